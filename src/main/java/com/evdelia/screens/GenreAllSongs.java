/*
 * Lists every track of one genre under a mini player bar and starts playback of the track the user
 * taps. The constructor builds the layout, titles it with the genre name and syncs the player bar.
 * It registers the screen in the session's playerList, ensures a shared Library exists and
 * requests the genre's tracks. TracksAdapter keeps responses carrying "minm" as Track objects in
 * this screen's tracks list and refreshes through resultsUpdated. Tapping a row sends that track's
 * id to the session and switches to NowPlaying, and per-item artwork is loaded by LoadPhotoTask
 * and cached on each Track.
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

public class GenreAllSongs extends RelativeLayout implements MiniPlayerControls {

	public static final String TAG = AllSongList.class.toString();
	Global global = Global.getInstance();
	Boolean hasSong = false;
	public View view = null;
	public Genre genre;
	/**
	 * Shared by the adapter and the click listener. List positions map straight to indexes here,
	 * since there is no header row as on the album screen.
	 */
	ArrayList<Track> tracks = new ArrayList<Track>();
	TracksAdapter trackAdapter;
	ListView list;
	Track track;

	public ImageButton playButton;

	protected static int imageSize = 45;
	Bitmap blank;
	
	public GenreAllSongs(final Context context, Genre genre) {
		super(context);
		
		this.genre = genre;

		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
		Button cancel = (Button) view.findViewById(R.id.edit);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Global.getInstance().backend.session.playerList.remove(GenreAllSongs.this);
				global.back();
			}
		});
	
		list = (ListView) view.findViewById(R.id.mediaChoice);
		
		final TextView title = (TextView) view.findViewById(R.id.title);
		// genre.name is read without a null check, so this screen needs a non-null genre.
		title.setText(genre.name);

		this.addView(view);

		// Bring the player bar in line with the session's current state before the screen is
		// shown.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
		
		//Cleanly add/remove player from list.
		Global.getInstance().backend.session.playerList.add(GenreAllSongs.this);

		// Reuses the Library left by an earlier screen, and creates one only when none exists yet.
		if (global.currentLibrary == null) {
			global.currentLibrary = new Library(global.backend.getSession());
		}
		
		//Play Button
		RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
		playButton = (ImageButton) bottomPlayer.findViewById(R.id.play);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {
					public void run() {						
						Global.getInstance().backend.getSession().controlPlay();
					}
				});
			}
		});
		
		Button nowplaying = (Button) view.findViewById(R.id.nowplaying);
		nowplaying.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {
					public void run() {
						global.setView("NowPlaying", null);
					}
				});
			}
		});
		
		// Placeholder decoded and scaled to imageSize once, shared by all rows and stored on
		// tracks whose artwork fails to decode.
		blank = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
		blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);

		trackAdapter = new TracksAdapter(context);
		
		list.setAdapter(trackAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The tapped track's numeric id is sent as a decimal string, for example id 4021
				// becomes "4021".
				Global.getInstance().backend.session.controlPlayTrack(String.format("%d", tracks.get(position).id));
				global.act.runOnUiThread(new Runnable() {
					public void run() {
						global.setView("NowPlaying", null);
					}
				});
			}
		});
		
		// Unlike the album screen, this request is issued from the constructor itself rather than
		// through ThreadExecutor; results arrive through trackAdapter.searchDone.
		global.currentLibrary.readTracksForGenre(trackAdapter, genre.nameURLEncoded);
	}

	@Override
	public void updatePlayButton() {
			
		RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) bottomPlayer.findViewById(R.id.play);

		// Pause icon while the session is playing, play icon otherwise, posted with runOnUiThread
		// so any thread may call this.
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
		RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final TextView artistText = (TextView) bottomPlayer.findViewById(R.id.drawerArtistName);
		
		// The label is only updated when the layout contains that view.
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
	
		RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final TextView songText = (TextView) bottomPlayer.findViewById(R.id.drawerSongTitle);
		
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
		
		RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) bottomPlayer.findViewById(R.id.drawerAlbumArt);
		
		Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				Bitmap img = Global.getInstance().backend.session.currentItemImage;
				// Only a present bitmap with a nonzero width replaces the art; otherwise the old
				// image stays.
				if (img != null && img.getWidth() > 0) {
					albumArt.setImageBitmap(img);
				} 
			}
		});		
	}

	/**
	 * Caches a row's views, and position marks the row last bound so late artwork can detect
	 * reuse.
	 */
	static class SongViewHolder {
		public int position;
		TextView songTitle;
		TextView songArtist;
		ImageView icon;
	}
	
	public Handler resultsUpdated = new Handler() {
	
		public void handleMessage(Message msg) {
			global.act.runOnUiThread(new Runnable() {
		
				public void run() {
					trackAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * Orders tracks by name after normalizing both names, ignoring case.
	 */
	class TrackComparator implements Comparator<Track> {
		public int compare(Track obj1, Track obj2) {
			String str1 = removeMiscCharsEtc(obj1.name);
			String str2 = removeMiscCharsEtc(obj2.name);
			
			return str1.compareToIgnoreCase(str2);
		}
		
		/**
		 * Trims the string, then drops dots and every run of non-alphanumeric characters, so "Rock
		 * 'n' Roll!" becomes "RocknRoll".
		 */
		public String removeMiscCharsEtc(String str) {
			str = str.trim();
			str = str.replace(".", "");
			str = str.replaceAll("[^0-9a-zA-Z]+", "");
			if (str.length() > 5 && str.substring(0, 4).toLowerCase().equals("the")) {
				str = str.substring(4);
			}
			return str;
		}
	}

	public class TracksAdapter extends BaseAdapter implements TagListener {
	
		protected List<Response> results = new LinkedList<Response>();
		protected LayoutInflater inflater;
		protected Context context;
		
		public TracksAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void searchDone() {
			
			// Cancelling a queued refresh before sending one keeps quick successive results to at
			// most one pending refresh.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
	
		public void searchDone(ArrayList<Response> responses) {
			
			// Only responses with the key "minm" become tracks; others are skipped, and tracks are
			// appended unsorted.
			for (Response r : responses) {
				if (r.containsKey("minm")) {
					tracks.add(new Track(r));
				}
			}
			searchDone();
		}
	
		public void foundTag(String name, Response response) {
		}
		
		public long getItemId(int position) {
	
			return position;
		}
		
		public boolean hasStableIds() {
			return true;
		}

		public Track getItem(int position) {
			return tracks.get(position);
		}
		
		public int getCount() {
			return tracks.size();
		}
		
		/**
		 * Binds a track row, reusing the holder from a recycled view and recording the position it
		 * now shows.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			Track track = this.getItem(position);
			
			SongViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_subtitle_album_art, parent, false);
				
				holder = new SongViewHolder();
				holder.songTitle = (TextView) convertView.findViewById(android.R.id.text1);
				holder.songArtist = (TextView) convertView.findViewById(android.R.id.text2);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				convertView.setTag(holder);
				holder.position = position;
			} else {
				holder = (SongViewHolder) convertView.getTag();
				holder.position = position;
			}
			
			holder.songTitle.setText(track.name);
			holder.songArtist.setText(track.artist);
			// Tracks without cached art show the placeholder and start a load on each bind until
			// smallArt is set.
			if (track.smallArt == null) {
				holder.icon.setImageBitmap(blank);
				new LoadPhotoTask().execute(holder, track, position);
			} else {
				holder.icon.setImageBitmap(track.smallArt);
			}
			
			return convertView;
		}
	}
	/**
	 * Expects its parameters in the order holder, track, position.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
		
		Track track;
		SongViewHolder holder;
		int position;
	
		@Override
		public Bitmap doInBackground(Object... params) {
			
			holder = (SongViewHolder)params[0];
			track = (Track)params[1];
			
			position = (Integer) params[2];

			if (track.smallArt == null) {
				try {
					// Requests the track's artwork by item id, at imageSize in both dimensions.
					String r = String.format("%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=" + imageSize+"&mh=" + imageSize,
						global.backend.getSession().getRequestBase(), global.backend.getSession().databaseId,
						track.id, global.backend.getSession().sessionId);
					
					byte[] rawJPEG = RequestHelper.request(r, false);
					
					Bitmap bitmap = BitmapFactory.decodeByteArray(rawJPEG, 0, rawJPEG.length);
					
					// Undecodable bytes store the placeholder so the track is not fetched again.
					// An exception leaves smallArt null, so a later bind retries.
					if (bitmap == null) {
						track.smallArt = blank;
					} else {
						track.smallArt = bitmap;
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return track.smallArt;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
	
			// The image is applied only when the holder still shows the original position, so a
			// reused row never gets another track's art.
			if(result != null && position == holder.position) {
				holder.icon.setImageBitmap(result);
			}
		}
	}
	
}
