/*
 * Shows the tracks of one playlist in a list, with a bottom mini-player bar that mirrors the
 * session's current item. The constructor adds this screen to the session's playerList, creates
 * the shared Library if needed and asks it to read the playlist into TracksAdapter. The adapter's
 * searchDone callback appends each response that has a "minm" key to tracks and signals
 * resultsUpdated, which refreshes the list on the UI thread. Rows show a scaled default cover
 * until LoadPhotoTask fetches the track's artwork in the background and caches it on the Track.
 * Tapping a row asks the session to play the playlist from that track and switches to the
 * NowPlaying view.
 */
package com.evdelia.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.itunesmodule.Global;
import com.example.itunesmodule.Library;
import com.example.itunesmodule.MiniPlayerControls;
import com.example.itunesmodule.RequestHelper;
import com.example.itunesmodule.Response;
import com.example.itunesmodule.TagListener;
import com.alterel.android.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PlaylistSongs extends RelativeLayout implements MiniPlayerControls {
	public View view = null;
	Track track;
	ListView list;
	Bitmap blank;
	TracksAdapter trackAdapter;
	Global global = Global.getInstance();
	Boolean hasSong = false;
	
	/**
	 * Backing list for TracksAdapter. The code here only appends to it, through searchDone, and
	 * row positions in it serve as item ids.
	 */
	ArrayList<Track> tracks = new ArrayList<Track>();
	
    /**
     * The message content is ignored and only its arrival matters. The refresh is still posted
     * through runOnUiThread, because notifyDataSetChanged must run on the UI thread.
     */
    public Handler resultsUpdated = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            global.act.runOnUiThread(new Runnable() {
                public void run() {
                    trackAdapter.notifyDataSetChanged();
                }
            });
        }
    };
    
    public Playlist playlist;
    public ImageButton playButton;
	
	public PlaylistSongs(Context context, final Playlist playlist) {
		super(context);
		this.playlist = playlist;
		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
                
        Button back = (Button)view.findViewById(R.id.edit);
        
        back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes this screen from the session's playerList before leaving, undoing the
				// add made in the constructor.
				Global.getInstance().backend.session.playerList.remove(PlaylistSongs.this);
				global.back();
			}
        	
        });
        
        ListView records = (ListView)view.findViewById(R.id.mediaChoice);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(playlist.name);
        
		addView(view);
		
		// Seeds the bottom bar from the session's current state before this screen joins
		// playerList.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
		
		Global.getInstance().backend.session.playerList.add(this);
		
		// The Library is shared through Global and created once, by the first screen that finds it
		// missing.
		if(global.currentLibrary == null)
	    	global.currentLibrary = new Library(global.backend.getSession());
		
		RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.bottom_player);
		playButton = (ImageButton)bar.findViewById(R.id.play);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Global.getInstance().act.runOnUiThread(new Runnable() {
					public void run() {
						Global.getInstance().backend.getSession().controlPlay();
					}
				});
			}	
		});

        Button playing = (Button)view.findViewById(R.id.nowplaying);
        
        playing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {
        			public void run() {
        				global.setView("NowPlaying", null);
        			}
        		});
			}
        	
        });
        
        // The default cover is scaled to imageSize (45) pixels square. It serves as the row
        // placeholder and as the cached art when downloaded bytes do not decode.
        blank = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_cover);

		blank = Bitmap.createScaledBitmap(blank, imageSize ,imageSize, false);
        
        trackAdapter = this.new TracksAdapter(context);
        records.setAdapter(trackAdapter);
        
        records.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Both IDs are sent as decimal strings: the playlist's ID and the tapped track's
        		// containerId.
        		Global.getInstance().backend.session.controlPlayPlaylist(String.format("%d", playlist.ID), String.format("%d", tracks.get(position).containerId));
        		global.act.runOnUiThread(new Runnable() {
        			public void run() {
        				global.setView("NowPlaying", null);
        			}
        		});
        	}
        });
        
        // Started last, after the adapter exists, because the library reports back through the
        // adapter's TagListener callbacks.
        global.currentLibrary.readPlaylist(trackAdapter, playlist);
	}
	
	class TrackComparator implements Comparator<Track>
	{
		/**
		 * Orders tracks by name, ignoring case, after each name goes through removeMiscCharsEtc.
		 */
		public int compare(Track a, Track b)
		{
			return removeMiscCharsEtc(a.name).compareToIgnoreCase(removeMiscCharsEtc(b.name));
		}
		
		public String removeMiscCharsEtc(String source)
		{
			String working = source.trim();
			working.replace(".", "");
			working.replaceAll("[^0-9a-zA-Z]+", "");
			if(working.length() > 5)
			{ //remove 'the' if necessary because it screws up sorting
				String tempString = working.substring(0, 4);
				if(tempString.toLowerCase().equals("the"))
					return working.substring(4);
			}
			return working;
		}
	}
	
	static class SongViewHolder {
    	TextView songTitle;
    	TextView songArtist;
    	ImageView icon;
    	/**
    	 * Records which row the holder currently shows, so a late artwork result can tell whether
    	 * the row has been recycled.
    	 */
    	public int position;
    }
	
	public class TracksAdapter extends BaseAdapter implements TagListener {
		protected Context context;
		protected LayoutInflater inflater;

		protected List<Response> results = new LinkedList<Response>();
		
		public TracksAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void searchDone()
		{
            // Removing any pending -1 message before sending a new one collapses several quick
            // completions into a single refresh.
            resultsUpdated.removeMessages(-1);
            resultsUpdated.sendEmptyMessage(-1);
		}

		@Override
		public void searchDone(ArrayList<Response> ResponseValues) {
			
			Iterator<Response> i = ResponseValues.iterator();
            
            while(i.hasNext())
            {
            	Response response = i.next();
            	// Only responses that contain "minm" become tracks; all others are skipped.
            	if(response.containsKey("minm"))
            		tracks.add(new Track(response));
            }

            searchDone();
		}

		@Override
		public Track getItem(int position) {
			return tracks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return tracks.size();
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which stay stable because tracks is only appended to.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Track item = getItem(position);
			
			SongViewHolder holder;
			// A new row is inflated once and keeps its view lookups in a SongViewHolder tag. A
			// recycled row reuses that holder and only updates its position.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item_subtitle_album_art, parent, false);
	        	
	        	holder = new SongViewHolder();
	        	holder.songTitle = (TextView) convertView.findViewById(android.R.id.text1);
	        	holder.songArtist = (TextView) convertView.findViewById(android.R.id.text2);
	        	holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
	        	convertView.setTag(holder);
	        	holder.position = position;
			}
			else
			{
				holder = (SongViewHolder)convertView.getTag();
				holder.position = position;
			}
			holder.songTitle.setText(item.name);
			holder.songArtist.setText(item.artist);
			// A row with no cached art shows the blank cover at once and starts a LoadPhotoTask.
			// Each bind starts its own task, so a row bound again before its fetch ends starts
			// another one.
			if(item.smallArt == null)
			{
				holder.icon.setImageBitmap(blank);
				new LoadPhotoTask().execute(holder, item, position);
			}
			else
			{
				holder.icon.setImageBitmap(item.smallArt);
			}
			
			return convertView;
		}

		@Override
		public void foundTag(String tag, Response data) {
			
		}
	}
	
	private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
		
		SongViewHolder holder;
		Track track;
		int position;
		@Override
		public Bitmap doInBackground(Object... params) {
			// Params are the holder, the Track and the row position, in that order.
			holder = (SongViewHolder)params[0];
			track = (Track)params[1];
			position = (Integer)params[2];
			// Checked again because another task may have filled the cache since this one started.
			if(track.smallArt == null)
			{
				try {
					byte [] fetchBuffer = RequestHelper.request(
							String.format("%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw="+imageSize+"&mh="+imageSize, 
									global.backend.getSession().getRequestBase(), 
									global.backend.getSession().databaseId, 
									track.id, 
									global.backend.getSession().sessionId),
							false
					);
					
					// Bytes that do not decode cache the blank cover, so the row stops fetching.
					// An exception leaves smallArt null, so null is returned, nothing is drawn,
					// and the next bind tries again.
					Bitmap permaBit = BitmapFactory.decodeByteArray(fetchBuffer, 0, fetchBuffer.length);
					if(permaBit == null)
						track.smallArt = blank;
					else
						track.smallArt = permaBit;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return track.smallArt;
		}

		 @Override
		 protected void onPostExecute(Bitmap image) {
             super.onPostExecute(image);
             if(image != null) {
                 /**
                  * Verify the ImageView contained in this holder still needs this image.
                  */
                 if(position == holder.position) {
                     holder.icon.setImageBitmap(image);
                 }
             }
		 }
		
	}
	
	/**
	 * Static, so it is already set when the constructor scales blank and when task URLs ask for
	 * artwork of this width and height.
	 */
	protected static int imageSize = 45;
	
    public static final String TAG = AllSongList.class.toString();

	/**
	 * The bar widgets are looked up on every call. The play icon shows pause while the session
	 * plays and play otherwise.
	 */
	@Override
	public void updatePlayButton() {
		
		final RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton)bar.findViewById(R.id.play);
		if(Global.getInstance().backend.session.isPlaying)
			Global.getInstance().act.runOnUiThread(new Runnable() {
			    public void run() {
			    	play.setImageResource(R.drawable.pause_blue);
			    }
			});
		else
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					play.setImageResource(R.drawable.playblue);
				}
			});
	}

	@Override
	public void updateArtistLabel(final String artistName) {
		
		final RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final TextView artist = (TextView)bar.findViewById(R.id.drawerArtistName);
		// A bar without this label is skipped.
		if(artist != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					artist.setText(artistName);
				}
			});
	}

	@Override
	public void updateSongLabel(final String songName) {
		
		final RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final TextView song = (TextView)bar.findViewById(R.id.drawerSongTitle);
		if(song != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					song.setText(songName);
				}
			});
	}

	@Override
	public void updateAlbumArt() {
		
		final RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final ImageView art = (ImageView)bar.findViewById(R.id.drawerAlbumArt);
		// currentItemImage is read on the UI thread when the post runs; null or zero-width art
		// keeps the image already shown.
		Global.getInstance().act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Bitmap artBit = Global.getInstance().backend.session.currentItemImage;
                if(artBit != null && artBit.getWidth() > 0)
                	art.setImageBitmap(artBit);
            }
        });
	}
}
