/*
 * Lists an album's tracks and hosts a mini player at the bottom. The constructor attaches a
 * TracksAdapter, then on the executor replaces global.currentLibrary and asks it to read the
 * album's tracks with the adapter as listener. searchDone(data) turns the results into Track
 * objects in tracks, and a coalesced handler message refreshes the list on the UI thread. The
 * screen registers itself in the session's playerList so that the MiniPlayerControls methods can
 * update the play icon, labels and art, and it removes itself when its edit button is pressed.
 * Tapping a track plays it within the album and opens NowPlaying.
 */
package com.evdelia.screens;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.example.itunesmodule.Response;
import com.example.itunesmodule.TagListener;
import com.example.itunesmodule.ThreadExecutor;
import com.alterel.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlbumSongList extends RelativeLayout implements MiniPlayerControls {

	public static final String TAG = AlbumSongList.class.toString();
	Global global = Global.getInstance();
	public View view;
	ArrayList<Track> tracks = new ArrayList<Track>();
	/**
	 * Any message makes the list re-read tracks on the UI thread.
	 */
	public Handler resultsUpdated = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	global.act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					trackAdapter.notifyDataSetChanged();
				}
	    	});
	    }
    };
	TracksAdapter trackAdapter;
	private View playButton;

	public AlbumSongList(final Context ctx, final Album album) {
		super(ctx);
		 
		view = LayoutInflater.from(ctx).inflate(R.layout.generic_list, null);
		
		Button done = (Button) view.findViewById(R.id.edit);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unregistering before going back means the session's playerList no longer holds
				// this screen.
				global.backend.session.playerList.remove(AlbumSongList.this);
				global.back();
			}
		});
		final ListView trackList = (ListView)view.findViewById(R.id.mediaChoice);
		
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(album.title);
		
		// The adapter is created and attached here, on the UI thread, and fed on the executor
		// thread.
		trackAdapter = new TracksAdapter(ctx);
		trackList.setAdapter(trackAdapter);
		ThreadExecutor.runTask(new Runnable() { public void run() {
			global.currentLibrary = new Library(global.backend.getSession());			
			// Tracks arrive through the adapter's TagListener callbacks; until then the list is
			// empty, because getCount reads tracks.
			global.currentLibrary.readTracks(album.longId, trackAdapter);
		}});

		RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);

		playButton = (ImageButton) bottomPlayer.findViewById(R.id.play);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				global.act.runOnUiThread(new Runnable() {
					public void run() {
						global.backend.getSession().controlPlay();
					}
				});
			}
		});
		
		Button nowPlayingBtn = (Button) view.findViewById(R.id.nowplaying);
		nowPlayingBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {
					public void run() {
						global.setView("NowPlaying", null);
					}
				});
			}
		});
		
		addView(view);
		// These calls read view, so they must follow its inflation, and registration in playerList
		// comes only after the bottom player has been filled from the session's current values.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
		Global.getInstance().backend.session.playerList.add(this);
		
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
				// Position indexes tracks, the same list the adapter shows, so the tapped row maps
				// to its Track id; playback starts from the album's persistent id and that track
				// id.
				final int trackId = tracks.get(position).id;
				global.backend.session.controlPlayIndex(album.longId, trackId);
				
				global.act.runOnUiThread(new Runnable() {
					public void run() {
						global.setView("NowPlaying", null);
					}
				});
			}
		});
	}
	
	// ----------------------------------------------------
    // Player Controls
	@Override
	public void updatePlayButton() {

		RelativeLayout drawerMusicPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) drawerMusicPlayer.findViewById(R.id.play);

		// Picks the pause icon while playing and the play icon otherwise; only the icon change is
		// posted to the UI thread.
		if (Global.getInstance().backend.session.isPlaying) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					play.setImageResource(R.drawable.pause_blue);
				}
			});
		} else {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					play.setImageResource(R.drawable.playblue);
				}
			});
		}
	}

	@Override
	public void updateArtistLabel(final String artist) {
		RelativeLayout drawerMusicPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artistText = (TextView) drawerMusicPlayer.findViewById(R.id.drawerArtistName);

		// The update is skipped if the bottom player has no artist label.
		if (artistText != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					artistText.setText(artist);
				}
			});
		}
	}

	@Override
	public void updateSongLabel(final String song) {
		RelativeLayout drawerMusicPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView songText = (TextView) drawerMusicPlayer.findViewById(R.id.drawerSongTitle);

		if (songText != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					songText.setText(song);
				}
			});
		}
	}
	
	@Override
	public void updateAlbumArt() {

		RelativeLayout drawerMusicPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) drawerMusicPlayer.findViewById(R.id.drawerAlbumArt);

		Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				// The image is read when the runnable runs, not when the method is called, and a
				// null or zero-width bitmap leaves the previous art in place.
				Bitmap image = Global.getInstance().backend.session.currentItemImage;
				if (image == null || image.getWidth() <= 0)
					return;

				albumArt.setImageBitmap(image);
			}
		});
	}

	static class SongViewHolder {
        TextView songTitle;
        TextView songArtist;
    }
    
    /**
     * Adapter for the album's tracks.
     */
    public class TracksAdapter extends BaseAdapter implements TagListener {


    	protected Context context;
    	protected List<Response> results = new LinkedList<Response>();
    	protected LayoutInflater inflater;
    	
    	public TracksAdapter(Context context) {
    		this.context = context;
    		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	@Override
    	public void foundTag(String tag, final Response data) {
    		// Null records are dropped, and the rest are kept in results only if they carry a
    		// "minm" value; the rows shown come from tracks, not from results.
    		if(data == null) {
    			return;
    		}
    		global.act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (data.containsKey("minm")) {
						results.add(data);
					}
				}
    		});
    	}

    	@Override
    	public void searchDone() {
    		// Removing pending -1 messages before sending keeps at most one refresh queued.
    		resultsUpdated.removeMessages(-1);
    		resultsUpdated.sendEmptyMessage(-1);
    	}
    	
    	@Override
    	public void searchDone(ArrayList<Response> data) {
    		// Each Response becomes a Track appended to the outer tracks list, and searchDone()
    		// then announces the change.
    		for(Response r : data) {
				tracks.add(new Track(r));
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
    	public boolean hasStableIds() {
    		return true;
    	}
    	
    	@Override
    	public int getCount() {
    		return tracks.size();
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		SongViewHolder tracksHolder;
          
    		final Track t = getItem(position);

    		// The two text views are found and cached only for a new row; a reused row takes the
    		// holder from its tag, and title and artist are set on every call.
    		if (convertView == null) {
    			convertView = inflater.inflate(R.layout.list_item_subtitle, parent, false);

    			tracksHolder = new SongViewHolder();
    			tracksHolder.songTitle = (TextView) convertView.findViewById(android.R.id.text1);
    			tracksHolder.songArtist = (TextView) convertView.findViewById(android.R.id.text2);
    			convertView.setTag(tracksHolder);
    		} else {
    			tracksHolder = (SongViewHolder) convertView.getTag();
    		}
    		tracksHolder.songTitle.setText(t.name);
    		tracksHolder.songArtist.setText(t.artist);
    		return convertView;
    	}
    }
}
