/*
 * Lists every podcast as a row with its title, artist and a small cover image, under the same
 * mini-player bar as the podcast menu. After the view is built, a background task replaces
 * global.currentLibrary with a new Library and asks it to read all podcasts, with the adapter as
 * the TagListener. Each result batch is turned into Album rows, and resultsUpdated then posts
 * notifyDataSetChanged to the UI thread. A row without a cached cover shows a blank placeholder
 * and starts a LoadPhotoTask. That task fetches the artwork, stores it on the Album and draws it
 * only if the row still shows that album. Tapping a row opens PodcastSongList for that album.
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
import com.example.itunesmodule.ITunesMessage;
import com.example.itunesmodule.Library;
import com.example.itunesmodule.MiniPlayerControls;
import com.example.itunesmodule.RequestHelper;
import com.example.itunesmodule.Response;
import com.example.itunesmodule.TagListener;
import com.example.itunesmodule.ThreadExecutor;
import com.alterel.android.R;

import java.util.ArrayList;

public class PodcastsAll extends RelativeLayout implements MiniPlayerControls {
	public static final String TAG = AllAlbumList.class.toString(); 
	public View view = null;

	AlbumsAdapter adapter;
	Global global = Global.getInstance();
	public ImageButton playButton;
	ListView list;
	Bitmap blank;
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();

	/**
	 * Side length in pixels for the placeholder cover and for the mw/mh artwork request
	 * parameters, so both are 45×45; changing it changes both.
	 */
	protected static int imageSize = 45;

	/**
	 * Any message triggers a refresh, because its what code is never checked; the refresh itself
	 * is posted to the UI thread.
	 */
	public Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message m) {
			global.act.runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	public PodcastsAll(final Context context) {

		super(context);
		LayoutInflater myInflater = LayoutInflater.from(context);
		view = myInflater.inflate(R.layout.generic_list, null);
		list = (ListView) view.findViewById(R.id.mediaChoice);
		addView(view);
		
		// Fills the bar from the session's current values as soon as the layout is attached,
		// before the listeners are wired.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();  
		
		// Joins the session's playerList; the edit button removes this screen again before calling
		// global.back().
		Global.getInstance().backend.session.playerList.add(this);
		
		Button edit = (Button) view.findViewById(R.id.edit);
		edit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Global.getInstance().backend.session.playerList.remove(PodcastsAll.this);
				global.back();
			}
		});

		RelativeLayout bottomPlayerView = (RelativeLayout) view.findViewById(R.id.bottom_player);
		playButton = (ImageButton) bottomPlayerView.findViewById(R.id.play);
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

		Button nowplaying = (Button) view.findViewById(R.id.nowplaying);
		nowplaying.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				global.act.runOnUiThread(new Runnable() {
					public void run() {
						global.setView("NowPlaying", null);
					}
				});
			}
		});

		// Decoded once and scaled to imageSize without filtering; it is shared by every row as the
		// placeholder and as the fallback when downloaded artwork cannot be decoded.
		blank = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_cover);
		blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);

		adapter = new AlbumsAdapter(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent1, View view1, final int position, long id) {

				// The position indexes albumsUnsorted directly, so rows appear in the order the
				// results arrived.
				Album selectedAlbum = (Album) adapter.getItem(position);
				// Open the song list of the selected podcast
				PodcastSongList pl = new PodcastSongList(
						context,
						selectedAlbum);
				global.showView(pl, true);
				
			}
		});

		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("All Podcasts");
		// Library loading runs off the UI thread; because it overwrites global.currentLibrary, any
		// later reader of that field sees the library bound to the current session.
		ThreadExecutor.runTask(new Runnable() {
			public void run() { 
				//We need to repopulate the library for this load
				global.currentLibrary = new Library( global.backend.getSession());
		        global.currentLibrary.readAllPodcasts(adapter);				
			}
		});
	}

	public void updatePlayButton() {
		RelativeLayout bottomPlayerView = (RelativeLayout) view
				.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) bottomPlayerView
				.findViewById(R.id.play);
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

	public void updateArtistLabel(final String artist) {
		RelativeLayout bottomPlayerView = (RelativeLayout) view
				.findViewById(R.id.bottom_player);
		final TextView artistText = (TextView) bottomPlayerView
				.findViewById(R.id.drawerArtistName);
		if (artistText != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					artistText.setText(artist);
				}
			});
		}
	}

	public void updateSongLabel(final String song) {
		RelativeLayout bottomPlayerView = (RelativeLayout) view
				.findViewById(R.id.bottom_player);
		final TextView songText = (TextView) bottomPlayerView
				.findViewById(R.id.drawerSongTitle);
		if (songText != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					songText.setText(song);
				}
			});
		}
	}

	public void updateAlbumArt() {
		RelativeLayout bottomPlayerView = (RelativeLayout) view
				.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) bottomPlayerView
				.findViewById(R.id.drawerAlbumArt);
		Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				Bitmap art = Global.getInstance().backend.session.currentItemImage;
				if (art != null
						&& art.getWidth() > 0)
					albumArt.setImageBitmap(art);
			}
		});
	}

	/**
	 * Caches a row's three views; position records which list index the row currently shows, so a
	 * late artwork load can tell whether its row was recycled.
	 */
	static class AlbumViewHolder {
		TextView albumTitle;
		TextView albumArtist;
		ImageView icon;
		int position;
	}

	public class AlbumsAdapter extends BaseAdapter implements TagListener {
		/**
		 * Results are only appended here, in arrival order, and are never sorted or cleared by
		 * this class.
		 */
		protected final ArrayList<Album> albumsUnsorted = new ArrayList<Album>();
		protected Context context;
		protected LayoutInflater inflater;

		public AlbumsAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void searchDone() {
			// Removing pending -1 messages before sending one merges several quick result batches
			// into a single list refresh.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}

		@Override
		public void searchDone(ArrayList<Response> results) {
			// Each Response becomes one Album, so a response delivered twice produces two rows.
			for (Response r : results) {
				Album album = new Album(r);
				this.albumsUnsorted.add(album);
			}

			searchDone();
		}

		@Override
		public void foundTag(String tag, Response response) {
			// Single-tag callbacks are ignored; the list changes only when a whole result list
			// arrives.
			return;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int position) {
			return this.albumsUnsorted.get(position);
		}

		@Override
		public int getCount() {
			return this.albumsUnsorted.size();
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the list index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlbumViewHolder holder;

			// Builds a row and its holder only when there is no recycled view; otherwise it reuses
			// the holder stored in the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.list_item_subtitle_album_art, parent, false);

				holder = new AlbumViewHolder();
				holder.albumTitle = (TextView) convertView
						.findViewById(android.R.id.text1);
				holder.albumArtist = (TextView) convertView
						.findViewById(android.R.id.text2);
				holder.icon = (ImageView) convertView
						.findViewById(android.R.id.icon);

				convertView.setTag(holder);
				// The position is updated in both branches so the image check in LoadPhotoTask
				// always compares against the row's current index.
				holder.position = position;
			} else {
				holder = (AlbumViewHolder) convertView.getTag();
				holder.position = position;
			}

			Album album = (Album) getItem(position);

			holder.albumTitle.setText(album.title);
			holder.albumArtist.setText(album.artist);

			// For example, if row 3's view is recycled for row 10 before its download finishes,
			// holder.position becomes 10 and the finished task for 3 leaves the icon alone, but
			// album 3 still keeps the cached image.
			if (album.smallArt == null) {
				holder.icon.setImageBitmap(blank);
				// This downloads the data
				new LoadPhotoTask().execute(holder, album, position);
			} else {
				holder.icon.setImageBitmap(album.smallArt);
			}

			return convertView;
		}

	}

	/**
	 * Expects its execute arguments in this order: holder, Album, then position as an Integer.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
		AlbumViewHolder holder;
		Album album;
		int position;

		@Override
		public Bitmap doInBackground(Object... params) {
			holder = (AlbumViewHolder) params[0];
			album = (Album) params[1];
			position = (Integer) params[2];

			if (album.smallArt == null) {
				try {
					// The URL combines the session's request base, the database id and album.id as
					// the group (both formatted with %d, so they must be integer types), and the
					// session id, and it adds "&mw=45&mh=45" with the default imageSize.
					byte[] data = RequestHelper.request(
							String.format("%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw="
									+ imageSize
									+ "&mh="
									+ imageSize
									+ "&group-type=albums",
									global.backend.getSession().getRequestBase(),
									global.backend.getSession().databaseId, 
									album.id,
									global.backend.getSession().sessionId), false);

					Bitmap b = BitmapFactory.decodeByteArray(data, 0,data.length);

					// When the data cannot be decoded, the placeholder is cached, so the row never
					// retries; if the request throws, smallArt stays null and the next getView for
					// that row starts a new task.
					if (b == null)
						album.smallArt = blank;
					else
						album.smallArt = b;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return album.smallArt;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A null result means the download failed, so the placeholder already set by getView
			// stays.
			if (result != null) {
				// verify we're still waiting for the same photo
				if (position == holder.position)
					holder.icon.setImageBitmap(result);
			}
		}
	}
}
