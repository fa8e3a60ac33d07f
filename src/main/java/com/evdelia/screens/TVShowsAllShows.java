/*
 * Shows every TV show in the library as one sorted list of show names and opens a show's episodes
 * on tap. The constructor builds the layout, wires the back, play and now-playing buttons, and
 * adds this screen to the session's player list so that the session can drive the mini-player
 * update methods. It then fetches the library items on a background task, groups them by their
 * artist field into show names, and hands the sorted names to the adapter on the UI thread. A
 * tapped row's name is the key for its episode list in the grouping map.
 */
package com.evdelia.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.example.itunesmodule.Session;
import com.example.itunesmodule.ThreadExecutor;
import com.alterel.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TVShowsAllShows extends RelativeLayout implements MiniPlayerControls {
	public static final String TAG = AllSongList.class.toString();
	ListView list;
	public View view = null;
	Global g = Global.getInstance();
	public ImageButton playButton;
	Bitmap blank;
	/**
	 * Edge length in pixels of the square placeholder cover built in the constructor.
	 */
	protected static int imageSize = 45;

	/**
	 * Maps each show name (an item's artist) to its episodes in response order. It is filled on
	 * the background task and read when a row is tapped.
	 */
	private HashMap<String, ArrayList<TVShow>> organisedShows = new HashMap<String, ArrayList<TVShow>>();
	/**
	 * Sorted, distinct show names that back the adapter rows, so row position i is a key into
	 * organisedShows. The whole list is replaced on the UI thread rather than edited in place.
	 */
	public ArrayList<String> showsArray = new ArrayList<String>();
	/**
	 * Every parsed item, including items with a null artist, which are never grouped.
	 */
	public ArrayList<TVShow> unorganisedShowArray = new ArrayList<TVShow>();
	TracksAdapter trackAdapter;

	/**
	 * Any message received here refreshes the rows, with the refresh posted to the activity's UI
	 * thread.
	 */
	public Handler resultsUpdated = new Handler() {

		public void handleMessage(Message message) {
			g.act.runOnUiThread(new Runnable() {
				public void run() {
					trackAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	@SuppressWarnings("unchecked")
	public TVShowsAllShows(final Context context) {
		super(context);
		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
		Button edit = (Button) view.findViewById(R.id.edit);

		edit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Leaves the session's player list before going back, so the session stops pushing
				// mini-player updates to a screen that is no longer shown.
				g.backend.session.playerList.remove(TVShowsAllShows.this);
				g.back();

			}

		});

		ListView list = (ListView) view.findViewById(R.id.mediaChoice);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("All TV Shows");
		this.addView(view);

		// Seeds the mini-player from the current session state. After registration at the add call
		// below, the session keeps it current through these same methods.
		updatePlayButton();
		updateArtistLabel(g.backend.session.currentItemArtist);
		updateSongLabel(g.backend.session.currentItemTitle);
		updateAlbumArt();

		g.backend.session.playerList.add(this);
		// The shared library object is created once, by whichever screen finds it missing first.
		if (g.currentLibrary == null)
			g.currentLibrary = new Library(g.backend.getSession());

		RelativeLayout mini = (RelativeLayout) view.findViewById(R.id.bottom_player);
		playButton = (ImageButton) mini.findViewById(R.id.play);
		// Setting Button listener for the mini player
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				g.act.runOnUiThread(new Runnable() {
					public void run() {
						g.backend.getSession().controlPlay();
					}
				});
			}

		});
		Button nowPlayingButton = (Button) view.findViewById(R.id.nowplaying);

		nowPlayingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				g.act.runOnUiThread(new Runnable() {
					public void run() {
						g.setView("NowPlaying", null);

					}
				});
			}

		});

		blank = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_cover);
		blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);

		trackAdapter = new TracksAdapter(context);
		list.setAdapter(trackAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				try {
					// The row position indexes showsArray, and that name selects its episodes from
					// organisedShows. Any exception raised while building the next screen is
					// printed and the tap is ignored.
					String show = showsArray.get(position);

					@SuppressWarnings("rawtypes")
					ArrayList showArray = organisedShows.get(show);

					TVShowsTracks tvShows;
					tvShows = new TVShowsTracks(context, show, showArray);
					g.showView(tvShows, true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});



		// The session is captured once, so the background task builds its query from the same
		// session object.
		final Session session = g.backend.session;
		ThreadExecutor.runTask(new Runnable() {
			@Override
			public void run() {
				try {

					// Fills in the request base, the database id, the TV-show container id and the
					// session id. The query clause keeps only items whose extended media kind is
					// 64, sorted by artist, and the meta list names the fields to return.
					String query = String.format("%s/databases/%d/containers/%d/items?meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbumartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.containeritemid,com.apple.itunes.has-video,com.apple.itunes.itms-songid,com.apple.itunes.extended-media-kind,dmap.downloadstatus,daap.songdisabled,daap.songtime,com.apple.itunes.cloud-id,dmap.downloadstatus,daap.songbookmark,daap.songlongcontentdescription,daap.songhasbeenplayed,daap.songuserplaycount,daap.songdatereleased,daap.songdateadded,com.apple.itunes.series-name,daap.sortartist,daap.sortalbum,daap.songalbum,com.apple.itunes.season-num,com.apple.itunes.episode-sort,com.apple.itunes.is-hd-video,com.apple.itunes.itms-songid,com.apple.itunes.has-chapter-data,com.apple.itunes.content-rating,com.apple.itunes.extended-media-kind&type=music&sort=artist&query='com.apple.itunes.extended-media-kind:64'&session-id=%s",
									session.getRequestBase(),
									Long.valueOf(session.databaseId),
									Long.valueOf(session.tvShowLibraryID),
									session.sessionId);
					Response results = RequestHelper.requestParsed(
							query,
							false);

					// Walks the parsed tree apso, then mlcl, then the mlit array, turning each
					// mlit entry into one TVShow.
					for (Response r : results.getNested("apso").getNested("mlcl").findArray("mlit")) {
						unorganisedShowArray.add(new TVShow(r));
					}

					// Group each episode under its show (artist) name and
					// collect the distinct show names.
					Set<String> tempShowSet = new HashSet<String>();
					Iterator<TVShow> iter = unorganisedShowArray.iterator();

					while (iter.hasNext()) {
						TVShow s = iter.next();
						// Items without an artist belong to no show and do not appear in the list.
						if (s.artist != null) {
							tempShowSet.add(s.artist);
							ArrayList<TVShow> organisedShowArray = new ArrayList<TVShow>();
							organisedShowArray = organisedShows.get(s.artist);
							// The first episode of a show creates and stores its list. For
							// example, episodes A1, B1, A2 give {A:[A1,A2], B:[B1]} and the names
							// {A, B}.
							if (organisedShowArray == null) {
								organisedShowArray = new ArrayList<TVShow>();
								organisedShows.put(s.artist, organisedShowArray);
							}

							organisedShowArray.add(s);

						}

					}
					// Convert the set to a list and sort it alphabetically.
					// Sorted here, then handed to the adapter on the UI thread, which reads it.
					final ArrayList<String> shows = new ArrayList<String>(tempShowSet);
					// Natural String order is case-sensitive, so "Zoo" sorts before "alf".
					Collections.sort(shows);
					g.act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The swap happens on the UI thread, so getCount and getItem read one
							// consistent list during a layout pass.
							showsArray = shows;
							trackAdapter.notifyDataSetChanged();

						}});

				} catch (Exception e) {
					// If the request or parsing fails, the error is printed and the list keeps
					// whatever it already showed.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reads the outer screen's showsArray directly, so a new list appears only after
	 * notifyDataSetChanged.
	 */
	public class TracksAdapter extends BaseAdapter {
		protected Context context;
		protected LayoutInflater inflater;
		protected List<Response> results = new LinkedList<Response>();

		public TracksAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public String getItem(int position) {
			return showsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so they only stay stable while showsArray is not replaced.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			final String item = getItem(position);
			final TVViewHolder holder;

			// A new row is inflated only when there is none to recycle, and its holder caches the
			// child views so that later binds skip findViewById.
			if (convertView == null) {
				v = inflater.inflate(R.layout.list_item, parent, false);
				holder = new TVViewHolder();

				holder.showTitle = (TextView) v.findViewById(android.R.id.text1);
				holder.icon = (ImageView) v.findViewById(android.R.id.icon);
				v.setTag(holder);

				holder.position = position;
			} else {
				v = convertView;
				holder = (TVViewHolder) v.getTag();

				// Recycled row: update its position.
				holder.position = position;
			}

			// Only the show name is bound, and the icon view is left as the layout provides it.
			holder.showTitle.setText(item);
			return v;
		}

		@Override
		public int getCount() {
			return showsArray.size();
		}
	}

	static class TVViewHolder {
		TextView showTitle;
		ImageView icon;//Album Cover
		public int position;
	}

	@Override
	public void updatePlayButton() {
		RelativeLayout miniPlayerLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) miniPlayerLayout.findViewById(R.id.play);
		// Shows the pause icon while the session is playing and the play icon otherwise. The
		// change is posted to the UI thread, so it also works when this method is called from a
		// background thread.
		if (g.backend.session.isPlaying) {
			g.act.runOnUiThread(new Runnable() {
				public void run() {
					play.setImageResource(R.drawable.pause_blue);
				}
			});
		} else {
			g.act.runOnUiThread(new Runnable() {
				public void run() {
					play.setImageResource(R.drawable.playblue);
				}
			});
		}
	}

	@Override
	public void updateArtistLabel(final String artist) {
		RelativeLayout miniPlayerLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artistText = (TextView) miniPlayerLayout.findViewById(R.id.drawerArtistName);
		// If the layout has no artist label, the update is skipped without an error.
		if (artistText != null) {
			g.act.runOnUiThread(new Runnable() {
				public void run() {
					artistText.setText(artist);
				}
			});
		}

	}

	@Override
	public void updateSongLabel(final String song) {
		RelativeLayout miniPlayerLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView songTitle = (TextView) miniPlayerLayout.findViewById(R.id.drawerSongTitle);
		if (songTitle != null) {
			g.act.runOnUiThread(new Runnable() {
				public void run() {
					songTitle.setText(song);

				}
			});
		}
	}

	@Override
	public void updateAlbumArt() {
		RelativeLayout miniPlayerLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) miniPlayerLayout
				.findViewById(R.id.drawerAlbumArt);

		g.act.runOnUiThread(new Runnable() {
			public void run() {
				Bitmap test = g.backend.session.currentItemImage;
				// Only a non-null image with a positive width replaces the art. Otherwise the
				// previous image stays.
				if (test != null && test.getWidth() > 0) {
					albumArt.setImageBitmap(test);
				}
			}
		});

	}

}
