/*
 * Builds the audiobook list screen: it inflates a generic list layout, titles it, wires the bottom
 * mini-player drawer and adds itself to the session's player list, so the session can push play
 * state, labels and art through the MiniPlayerControls methods. The constructor asks the current
 * library to read all audiobooks with TracksAdapter as the listener. The adapter turns each
 * response that has a "minm" key into an AudioBook in the shared tracks list, then posts to
 * resultsUpdated, which refreshes the list on the UI thread. Rows show a blank cover and start
 * LoadPhotoTask to fetch and cache artwork, and tapping a row opens AudioBookTracks for that book.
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
import java.util.LinkedList;
import java.util.List;

public class AudioBooks         
extends RelativeLayout
implements MiniPlayerControls
{

	public final static String TAG = AllSongList.class.toString();
	public View view = null;
	Global global = Global.getInstance();
	ListView list;
	Boolean hasSong = false;
	/**
	 * Shared by the adapter and the click listener: searchDone appends to it, and getCount,
	 * getItem and onItemClick index into it, so rows keep arrival order.
	 */
	ArrayList<AudioBook> tracks = new ArrayList<AudioBook>();
	AudioBook track;
	/**
	 * Placeholder cover scaled to imageSize, shown while artwork loads and stored as the art when
	 * a download fails to decode.
	 */
	Bitmap blank;
	
	public ImageButton playButton;
	TracksAdapter trackAdapter;
    /**
     * Pixel side used both to scale the placeholder and as the mw and mh values in the artwork
     * query, so fetched art and the placeholder come in the same size.
     */
    protected static int imageSize = 45;
	
	/**
	 * Any message refreshes the adapter; runOnUiThread moves notifyDataSetChanged onto the UI
	 * thread even when the message comes from a listener callback.
	 */
	public Handler resultsUpdated = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					trackAdapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	public AudioBooks(final Context context)
	{
		super(context);
		// Final copy kept for the row click listener, which needs a context to build
		// AudioBookTracks.
		final Context thatContext = context;
		
		//inflate the view
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.generic_list, null);
		
		//add edit button handler
		Button editButton = (Button) view.findViewById(R.id.edit);
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unregistering before going back keeps the session from updating this screen's
				// drawer once it is gone.
				global.backend.session.playerList.remove(AudioBooks.this);
				global.back();
			}
		});
		
		ListView listView = (ListView) view.findViewById(R.id.mediaChoice);
		
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("Audio Books");
		
		addView(view);
		
		// Syncs the drawer with the session's current state first, then registers so later changes
		// are pushed here.
		updatePlayButton();
		updateArtistLabel(global.backend.session.currentItemArtist);
		updateSongLabel(global.backend.session.currentItemTitle);
		updateAlbumArt();
		global.backend.session.playerList.add(this);
		
		// The library is created from the session only when none exists yet, so it is shared with
		// other screens.
		if (global.currentLibrary == null)
			global.currentLibrary = new Library(global.backend.getSession()); 
		
		//setup drawer
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		
		playButton = (ImageButton) drawer.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				global.act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						global.backend.getSession().controlPlay();
					}
				});
			}
		});
		
		Button drawerOpenButton = (Button) view.findViewById(R.id.nowplaying);
		drawerOpenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				global.act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						global.setView("NowPlaying", null);
					}
				});
			}
		});
		
		blank = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
		blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);
		
		// trackAdapter must be set before the library read starts, because resultsUpdated
		// dereferences it when results arrive.
		trackAdapter = new TracksAdapter(context);
		listView.setAdapter(trackAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The row position indexes tracks directly, the same list getItem reads.
				AudioBook audioBook = tracks.get(position);

				AudioBookTracks audioBookTracks = new AudioBookTracks(thatContext, audioBook);
				
				global.showView(audioBookTracks, true);
			}
		});
		
		global.currentLibrary.readAllAudioBooks(trackAdapter);
	}
	
	/**
	 * Looks up the play button from the drawer on each call and shows the pause icon while the
	 * session is playing, the play icon otherwise, posting the change to the UI thread.
	 */
	@Override
	public void updatePlayButton()
	{
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) drawer.findViewById(R.id.play);
		
		if (global.backend.session.isPlaying)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					play.setImageResource(R.drawable.pause_blue);
				}
			});
		}
		else
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					play.setImageResource(R.drawable.playblue);
				}
			});
		}
	}

	@Override
	public void updateArtistLabel(final String artistName)
	{
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artistLabel = (TextView) drawer.findViewById(R.id.drawerArtistName);
		
		// Skips the update when the drawer has no artist label.
		if (artistLabel != null)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					artistLabel.setText(artistName);
				}
			});
		}
	}
	
	@Override
	public void updateSongLabel(final String songTitle)
	{
		RelativeLayout drawer = (RelativeLayout) this.view.findViewById(R.id.bottom_player);
		final TextView songLabel = (TextView) drawer.findViewById(R.id.drawerSongTitle);
		
		if (songLabel != null)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					songLabel.setText(songTitle);
				}
			});
		}
	}
	
	/**
	 * Caches a row's views; position records which row the holder shows now, so LoadPhotoTask can
	 * drop art that arrives after the row has been reused.
	 */
	static class SongViewHolder
	{
		TextView songTitle;
		TextView songArtist;
		ImageView icon;
		public int position;
	}
	
	
	@Override
	public void updateAlbumArt()
	{
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) drawer.findViewById(R.id.drawerAlbumArt);
		
		global.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap currentItemImage = global.backend.session.currentItemImage;
				
				// A null or zero-width image leaves the previous art in place.
				if (currentItemImage != null && currentItemImage.getWidth() > 0)
				{
					albumArt.setImageBitmap(currentItemImage);
				}
			}
		});
	}
	
	/**
	 * Adapter and library listener in one: it fills tracks from search results and draws each
	 * AudioBook as a titled row with artist and cover.
	 */
	public class TracksAdapter
	extends BaseAdapter
	implements TagListener
	{
		protected List<Response> results = new LinkedList<Response>();
		protected LayoutInflater inflater;
		protected Context context;
		
		public TracksAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void searchDone()
		{
			// Removing pending -1 messages before sending folds several completions into one
			// refresh.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
		
		@Override
		public void searchDone(final ArrayList<Response> newResults)
		{
			for (Response response: newResults)
			{
				// Only responses with a "minm" key become rows; for a batch of three where two
				// have it, two AudioBooks are added.
				if (response.containsKey("minm"))
					tracks.add(new AudioBook(response));
			}

			searchDone();
		}
		
		@Override
		public AudioBook getItem(int i)
		{
			return tracks.get(i);
		}
		@Override
		public long getItemId(int index) { return index; }
		@Override
		public int getCount() { return tracks.size(); }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SongViewHolder holder;
			AudioBook track = getItem(position);
			
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item_subtitle_album_art, parent, false);
				holder = new SongViewHolder();
				holder.songTitle = (TextView) convertView.findViewById(android.R.id.text1);
				holder.songArtist = (TextView) convertView.findViewById(android.R.id.text2);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				
				convertView.setTag(holder);
				// The position is stored on every bind, new or recycled, so the holder always
				// names the row it shows.
				holder.position = position;
			}
			else
			{
				holder = (SongViewHolder) convertView.getTag();
				holder.position = position;
			}
			
			holder.songTitle.setText(track.name);
			holder.songArtist.setText(track.artist);
			
			// Art is cached on the AudioBook; until then the row shows blank, and each bind of an
			// uncached row starts another fetch.
			if (track.smallArt == null)
			{
				holder.icon.setImageBitmap(blank);
				new LoadPhotoTask().execute(holder, track, position);
			}
			else
			{
				holder.icon.setImageBitmap(track.smallArt);
			}
			
			return convertView;
		}
		
		@Override
		public boolean hasStableIds() { return true; }

		@Override
		public void foundTag(String tagName, Response tag)
		{
		}
	}

	/**
	 * Fetches one book's artwork off the UI thread; execute takes holder, track and position in
	 * that order.
	 */
	private class LoadPhotoTask
	extends AsyncTask<Object, Void, Bitmap>
	{
		SongViewHolder holder;
		AudioBook track;
		int position;
		
		@Override
	    public Bitmap doInBackground(Object...params)
	    {
			holder = (SongViewHolder) params[0];
			track = (AudioBook) params[1];
			position = (Integer) params[2];
			
			// Checked again because an earlier task for the same book may already have filled the
			// cache.
			if (track.smallArt == null)
			{
				try
				{
					// With imageSize 45 the query asks for mw=45 and mh=45, using the book's id as
					// the group id with group-type albums plus the session's database and session
					// ids.
					String query = String.format(
							"%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw="+imageSize+"&mh="+imageSize+"&group-type=albums",
							global.backend.getSession().getRequestBase(), global.backend.getSession().databaseId, track.id, global.backend.getSession().sessionId);
					
					byte[] data = RequestHelper.request(query, false);
					
					Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
					// A failed decode caches the placeholder so later binds stop refetching; an
					// exception leaves smallArt null, so the next bind tries again.
					if (image == null)
						track.smallArt = blank;
					else
						track.smallArt = image;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			return track.smallArt;
	    }
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
	         
			// If the holder now shows another row its position differs and the image is skipped,
			// though the book still keeps its cached art.
			if (bitmap != null && (position == holder.position))
	            holder.icon.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Orders books by name, comparing each name after removeMiscCharsEtc and ignoring case.
	 */
	class TrackComparator
	  implements Comparator<AudioBook>
	{
		@Override
	  	public int compare(AudioBook info1, AudioBook info2)
		{
	  		String name1 = removeMiscCharsEtc(info1.name);
	  		String name2 = removeMiscCharsEtc(info2.name);
	  		return name1.compareToIgnoreCase(name2);
		}
		
		public String removeMiscCharsEtc(String title)
		{
			String cleanTitle = title.trim();
			cleanTitle.replace(".", "");
			cleanTitle.replaceAll("[^0-9a-zA-Z]+", "");
			
			//remove "the" in front of the title
			if (cleanTitle.length() > 5)
			{
				String firstFour = cleanTitle.substring(0, 4).toLowerCase();
				if (firstFour.equals("the"))
					cleanTitle = cleanTitle.substring(4);
			}
			
			return cleanTitle;
		}
	}
}
