/*
 * Lists the episodes of one show that the caller passes in, with the show name as the title.
 * Tapping an episode asks the session to play it by its hexID and switches to the now-playing
 * view. The mini-player wiring and the player-list registration follow the same pattern as the
 * all-shows screen. This screen fetches nothing itself: its rows come only from the constructor's
 * list.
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
import com.example.itunesmodule.Response;
import com.alterel.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TVShowsTracks extends RelativeLayout implements MiniPlayerControls {
	public static final String TAG = AllSongList.class.toString();
	ListView list;
	public View view = null;
	Global g = Global.getInstance();
	public ImageButton playButton;
	Bitmap blank;
	/**
	 * Replaced by the constructor's list. When this screen is opened from the all-shows screen,
	 * that is the same list stored in that screen's grouping map, so the rows keep the order in
	 * which the episodes were parsed.
	 */
	public ArrayList<TVShow> showArray = new ArrayList<TVShow>();
	TracksAdapter trackAdapter;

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
	public TVShowsTracks(final Context context, String theshow, ArrayList<TVShow> tvArray) {
		super(context);
		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);

		Button edit = (Button) view.findViewById(R.id.edit);

		edit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Unregisters before navigating back, so the session stops updating this screen's
				// mini-player.
				g.backend.session.playerList.remove(TVShowsTracks.this);
				g.back();

			}

		});

		ListView list = (ListView) view.findViewById(R.id.mediaChoice);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(theshow);
		// Assigned before the adapter is attached, so the first layout pass already sees the
		// episodes.
		this.showArray = tvArray;
		this.addView(view);

		// Mini-player state is seeded here and kept current by the session once this screen is
		// added to its player list.
		updatePlayButton();
		updateArtistLabel(g.backend.session.currentItemArtist);
		updateSongLabel(g.backend.session.currentItemTitle);
		updateAlbumArt();

		g.backend.session.playerList.add(this);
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
		// The local size of 45 matches the static imageSize in TVShowsAllShows.
		int imageSize = 45;
		blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);

		trackAdapter = new TracksAdapter(context);
		list.setAdapter(trackAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position indexes the same showArray that the adapter binds, so the tapped
				// row and the episode played always match.
				TVShow show = showArray.get(position);
				g.backend.session.controlPlayTVShowInLibrary(show.hexID);
				g.act.runOnUiThread(new Runnable() {
					public void run() {
						// The view switch is posted to the UI thread after the play request has
						// been issued.
						g.setView("NowPlaying", null);
					}
				});
			}
		});
	}

	public class TracksAdapter extends BaseAdapter {
		protected Context context;
		protected LayoutInflater inflater;
		protected List<Response> results = new LinkedList<Response>();

		public TracksAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public TVShow getItem(int position) {
			return showArray.get(position);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			final TVShow item = getItem(position);
			final TVViewHolder holder;

			if (convertView == null) {
				// The two-line row layout gives each episode a title line and a second text line.
				v = inflater.inflate(R.layout.list_item_subtitle, parent, false);
				holder = new TVViewHolder();

				holder.showTitle = (TextView) v.findViewById(android.R.id.text1);
				holder.showArtist = (TextView) v.findViewById(android.R.id.text2);
				holder.icon = (ImageView) v.findViewById(android.R.id.icon);
				v.setTag(holder);

				holder.position = position;

			} else {
				v = convertView;
				holder = (TVViewHolder) v.getTag();
				holder.position = position;
			}

			// The name goes in the first line and the album in the second, so the holder's
			// showArtist field actually displays the album.
			holder.showTitle.setText(item.name);
			holder.showArtist.setText(item.album);

			return v;
		}

		@Override
		public int getCount() {
			return showArray.size();
		}
	}

	static class TVViewHolder {
		TextView showTitle;
		TextView showArtist;
		ImageView icon; // Album Cover
		public int position;
	}

	@Override
	public void updatePlayButton() {
		RelativeLayout miniPlayerLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) miniPlayerLayout.findViewById(R.id.play);
		// The icon reflects isPlaying at the moment of the call, and the change is posted to the
		// UI thread.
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
		// Layouts without an artist label skip this update.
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
		// Layouts without a song title view skip this update.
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
		final ImageView albumArt = (ImageView) miniPlayerLayout.findViewById(R.id.drawerAlbumArt);

		g.act.runOnUiThread(new Runnable() {
			public void run() {
				Bitmap test = g.backend.session.currentItemImage;
				// The current image is read inside the posted task, so the newest session image is
				// used, and a missing or zero-width image leaves the previous art in place.
				if (test != null && test.getWidth() > 0) {
					albumArt.setImageBitmap(test);
				}
			}
		});

	}

}
