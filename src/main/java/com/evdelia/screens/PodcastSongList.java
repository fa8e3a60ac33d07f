/*
 * Lists the tracks of one podcast, passed in as an Album, under a mini-player bar and starts
 * playback of a tapped track. The constructor sets the title from the album and attaches
 * TracksAdapter. It then runs a ThreadExecutor task that asks a new Library for all of that
 * podcast's tracks by a.longId. As a TagListener, the adapter receives the batch in
 * searchDone(ArrayList), wraps each Response as a Track in the outer tracks list, and queues a
 * single refresh through resultsUpdated. The bar is filled from the session and the screen joins
 * playerList; a row tap plays that track by id and switches to NowPlaying.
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

public class PodcastSongList extends RelativeLayout implements MiniPlayerControls {
	TracksAdapter trackAdapter;
	Global global = Global.getInstance();
	public View view;
	public static final String TAG = AlbumSongList.class.toString();
	/**
	 * The adapter fills this list and the item click handler reads ids from it, so rows and clicks
	 * use the same index.
	 */
	ArrayList<Track> tracks = new ArrayList<Track>();

	public PodcastSongList(final Context context, final Album a) {
		super(context);

		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
		Button backButton = (Button) view.findViewById(R.id.edit);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taken out of playerList before navigating back, so this view is not left
				// registered once closed.
				global.backend.session.playerList.remove(PodcastSongList.this);
				global.back();
			}
		});

		final ListView edit = (ListView) view.findViewById(R.id.mediaChoice);

		TextView titleText = (TextView) view.findViewById(R.id.title);
		// a must not be null: its title is read here, and its longId is read by the loading task
		// and the click handler.
		titleText.setText(a.title);

		// The adapter is attached here, on the UI thread; the Library is built on a ThreadExecutor
		// task. Each opening of the screen replaces global.currentLibrary.
		trackAdapter = new TracksAdapter(context);
		edit.setAdapter(trackAdapter);
		ThreadExecutor.runTask(new Runnable() {
			@Override
			public void run() {
				global.currentLibrary = new Library(global.backend.getSession());
				// The same a.longId is used by the click handler below, so loading and playback
				// refer to the same podcast.
				global.currentLibrary.readAllPodcastTracks(trackAdapter,a.longId);
			}
		});

		RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		// Stored in a View-typed field; only setOnClickListener is called on it, which View
		// provides.
		playButton = (ImageButton) bottomPlayer.findViewById(R.id.play);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.getInstance().act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Global.getInstance().backend.getSession().controlPlay();
					}
				});
			}
		});

		Button nowPlaying = (Button) view.findViewById(R.id.nowplaying);
		nowPlaying.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {

					public void run() {
						global.setView("NowPlaying", null);

					}
				});
			}
		});

		addView(view);

		// These run after addView and before registration, so the bar starts from the session
		// fields read at this point.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
		Global.getInstance().backend.session.playerList.add(this);

		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The position comes from the list, whose row count is tracks.size(), so it falls
				// within tracks.
				int idx = tracks.get(position).id;
				// Playback is requested by podcast id plus the Track's own id, not by row
				// position; e.g. a row whose Track id is 57 sends controlPlayIndex(a.longId, 57).
				Global.getInstance().backend.session.controlPlayIndex(a.longId, idx);
				// The switch to NowPlaying is posted to the UI thread only after the play request
				// has been issued.
				global.act.runOnUiThread(new Runnable() {

					public void run() {
						global.setView("NowPlaying", null);
						}
					});
			}

		});

	}

	/**
	 * Rows are served from the outer tracks list, which searchDone(ArrayList) fills.
	 */
	public class TracksAdapter extends BaseAdapter implements TagListener
	{

		protected List<Response> results = new LinkedList<Response>();

		protected LayoutInflater inflater;
		protected Context context;

		public TracksAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void foundTag(String tag, final Response resp) {
			// Null responses are dropped before anything is posted.
			if( resp==null ) return;
			global.act.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Only responses carrying a "minm" key are kept, and the add itself runs on
					// the UI thread.
					if (resp.containsKey("minm")) {
						results.add(resp);
					}
				}

			});
		}

		@Override
		public void searchDone() {
			// Pending messages with what -1 are removed first, so repeated calls leave one refresh
			// queued.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);

		}

		@Override
		public void searchDone(ArrayList<Response> albums) {
			// Each Response becomes one Track, appended in batch order; further batches append
			// too, since nothing is cleared.
			for ( Response a : albums )
				tracks.add(new Track(a));
			// The refresh is requested only after the whole batch is in tracks.
			searchDone();
		}

		@Override
		public Track getItem(int position) {
			return tracks.get(position);
		}

		@Override
		public int getCount()
		{
			return tracks.size();
		}

		@Override
		public long getItemId(int position)
		{
			// Position ids stay stable because tracks is only appended to.
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Re-use the given view if possible
			View view = convertView;
			Track a = null;
			SongViewHolder holder;
			a = this.getItem(position);
			// A row is inflated only when there is no recycled view; the holder stored in its tag
			// saves the findViewById lookups when the row is reused.
			if( view==null ){
				view = this.inflater.inflate(R.layout.list_item_subtitle, parent, false);
				holder = new SongViewHolder();
				holder.songTitle = (TextView) view.findViewById(android.R.id.text1);
				holder.songArtist = (TextView) view.findViewById(android.R.id.text2);
				view.setTag(holder);
			} else {
				// Recycled rows here were created by this adapter, so their tag is always a
				// SongViewHolder.
				holder = (SongViewHolder) view.getTag();
			}

			// The row shows Track.name in text1 and Track.artist in text2 of list_item_subtitle.
			holder.songTitle.setText(a.name);
			holder.songArtist.setText(a.artist);
			return view;
		}
	}

	/**
	 * Static, so a holder keeps no reference to the outer screen.
	 */
	static class SongViewHolder {
		TextView songTitle;
		TextView songArtist;
	}

	private View playButton;
	/**
	 * Handler() binds to the constructing thread's Looper; handleMessage still posts
	 * notifyDataSetChanged through the activity so the adapter refreshes on the UI thread.
	 */
	public Handler resultsUpdated = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			global.act.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					trackAdapter.notifyDataSetChanged();
				}

			});
		}
	};
	@Override
	public void updatePlayButton() {
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.bottom_player);
		// Looked up as an ImageButton, since the playButton field is typed View and has no
		// setImageResource.
		final ImageButton imgButton = (ImageButton) rl.findViewById(R.id.play);
		// isPlaying is sampled on the calling thread; the icon is set later, when the runnable
		// runs on the UI thread.
		if (Global.getInstance().backend.session.isPlaying) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					imgButton.setImageResource(R.drawable.pause_blue);
				}
			});

		} else {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					imgButton.setImageResource(R.drawable.playblue);
				}
			});
		}
	}

	@Override
	public void updateArtistLabel(final String label) {
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artist = (TextView) rl.findViewById(R.id.drawerArtistName);
		// If the layout lacks the artist view, the update is skipped.
		if (artist != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					artist.setText(label);
				}
			});
		}
	}

	@Override
	public void updateSongLabel(final String label) {
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artist = (TextView) rl.findViewById(R.id.drawerSongTitle);
		if (artist != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					artist.setText(label);
				}
			});
		}
	}

	@Override
	public void updateAlbumArt() {
		RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView album_art = (ImageView) bottom_player.findViewById(R.id.drawerAlbumArt);

		Global.getInstance().act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The session's image is read inside the runnable, at run time; a null or
				// zero-width bitmap leaves the old art showing.
				Bitmap b = Global.getInstance().backend.session.currentItemImage;
				if (b != null &&
						b.getWidth() > 0)
					album_art.setImageBitmap(b);
			}
		});
	}
}
