/*
 * Shows the library's playlists as a list under a mini-player bar and keeps that bar in step with
 * the playback session. The constructor inflates the layout, fills the bar from the session's
 * current artist, title, image and playing flag, then adds itself to the session's playerList as a
 * MiniPlayerControls. PlaylistsAdapter is handed to the shared Library's readPlaylists. Its
 * foundPlaylist collects entries without redrawing, and its searchDone posts a message to
 * resultsUpdated, which refreshes the list. Tapping a row opens a PlaylistSongs view, and the edit
 * button takes this screen out of playerList before going back.
 */
package com.evdelia.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.example.itunesmodule.ITunesMessage;
import com.example.itunesmodule.Library;
import com.example.itunesmodule.MiniPlayerControls;
import com.alterel.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Playlists extends RelativeLayout implements MiniPlayerControls {
	protected PlaylistsAdapter adapter;
	public View view = null;
	protected ListView list;
	Global global = Global.getInstance();
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
	final public static String TAG = Playlists.class.toString();
	public ImageButton playButton;
	protected Bitmap blank;

	public Playlists(final Context context) {
		super(context);

		// With a null root, the XML root's layout attributes are not applied; addView below
		// attaches the inflated tree with this container's default layout params.
		view = LayoutInflater.from(context).inflate(R.layout.playlist, null);
		list = (ListView) view.findViewById(R.id.mediaChoice);

		addView(view);

		// The bar is filled before the screen is registered, so its first contents come from the
		// session fields read here rather than from a later update call.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();

		// The edit handler below is the one place in this class that removes this entry again.
		Global.getInstance().backend.session.playerList.add(this);

		Button edit = (Button) view.findViewById(R.id.edit);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal comes before global.back() so this view is already out of the session's
				// playerList as it leaves.
				Global.getInstance().backend.session.playerList.remove(Playlists.this);
				global.back();

			}

		});

		RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		playButton = (ImageButton) bottomPlayer.findViewById(R.id.play);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// controlPlay is posted to the UI thread through the activity; the icon is not
				// changed here but only in updatePlayButton, from session.isPlaying.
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

		adapter = new PlaylistsAdapter(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				// The position indexes the adapter's results directly, so the tapped row maps to
				// the playlist at the same index in the order playlists were added.
				Playlist pl = (Playlist) Playlists.this.adapter.getItem(position);
				PlaylistSongs playlistSongs = new PlaylistSongs(context, pl);
				global.showView(playlistSongs, true);
			}

		});
		// The Library is created only when none exists and is then kept in global.currentLibrary,
		// so later openings reuse whatever library is already there.
		if (global.currentLibrary == null)
			global.currentLibrary = new Library(Global.getInstance().backend.getSession());

		// The list stays empty on screen until searchDone triggers a refresh, even if playlists
		// have already been added.
		global.currentLibrary.readPlaylists(adapter);

	}



	/**
	 * Rows come from results in the order playlists were reported; the list only grows and is
	 * never cleared.
	 */
	public class PlaylistsAdapter extends BaseAdapter {

		/**
		 * Being a LinkedList, results.get(position) walks from an end, so each lookup takes time
		 * that grows with position.
		 */
		final protected List<Playlist> results = new LinkedList<Playlist>();

		protected LayoutInflater inflater;
		protected Context context;

		public PlaylistsAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions; earlier positions never shift because results is only appended
			// to, which is what hasStableIds relies on.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				// A fresh row is inflated on every call, so convertView is returned only if
				// inflation itself throws.
				view = inflater.inflate(R.layout.list_item_subtitle, parent, false);

				Playlist pl = (Playlist) getItem(position);

				String title = pl.getName();
				// The subtitle is the playlist's count plus a suffix, e.g. getCount() of 12 gives
				// "12 Tracks".
				String subtitle = pl.getCount() + " Tracks";

				TextView title_text = (TextView) view.findViewById(android.R.id.text1);
				title_text.setText(title);
				TextView subtitle_text = (TextView) view.findViewById(android.R.id.text2);
				subtitle_text.setText(subtitle);
			} catch (Exception e) {
				// A failure is logged at warn level and a row is still returned: partly filled if
				// a later step threw, or convertView (possibly null) if inflation threw.
				Log.w(TAG, "getView:" + e.getMessage());
			}

			return view;
		}

		public void foundPlaylist(Playlist playlist) {


			// Only appends; the list is not redrawn until searchDone.
			results.add(playlist);
		}

		public void searchDone() {
			// Dropping pending messages with what -1 before sending one means several searchDone
			// calls in a row leave a single refresh queued.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs this view, and
	 * notifyDataSetChanged runs on that thread. Field initializers run before the constructor
	 * body, so the handler exists before readPlaylists is handed the adapter.
	 */
	public Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void updatePlayButton() {
		// The button is looked up in the layout rather than read from playButton, because the
		// constructor calls this method before that field is assigned.
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton imgButton = (ImageButton) rl.findViewById(R.id.play);

		// isPlaying is read at once on the caller's thread; only the icon change is posted to the
		// UI thread.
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
		// If the layout has no such text view, the label is left untouched instead of failing.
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
				// The bitmap is read when the runnable runs, not when the method is called. A null
				// or zero-width image leaves the previous art in place.
				Bitmap b = Global.getInstance().backend.session.currentItemImage;
				if (b != null &&
						b.getWidth() > 0)
					album_art.setImageBitmap(b);
			}
		});
	}
}
