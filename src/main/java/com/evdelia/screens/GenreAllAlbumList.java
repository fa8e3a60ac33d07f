/*
 * Shows a list of albums, either every album or only those of one genre, with a mini player bar
 * that mirrors the session's current track. The constructor builds the layout and fills the player
 * bar. It registers the screen in the session's playerList and starts a background library read
 * that feeds AlbumsAdapter. The adapter turns search results into Album objects and posts to
 * resultsUpdated, which refreshes the list on the UI thread. With a genre, row 0 is an extra "All
 * Songs" entry, so list positions run one ahead of album indexes. Rows without artwork fetch it
 * through LoadPhotoTask, which caches the bitmap on the Album.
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

public class GenreAllAlbumList extends RelativeLayout implements MiniPlayerControls {

	public static final String TAG = AllAlbumList.class.toString();
	Global global = Global.getInstance();
	public View view = null;
	public Genre genre;
	/**
	 * True only when a non-null genre was passed in; it selects the title, the library query and
	 * the extra "All Songs" row at position 0.
	 */
	Boolean hasGenre = false;
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
	AlbumsAdapter adapter;
	ListView list;

	public ImageButton playButton;

	/**
	 * Edge length in pixels of the placeholder, and the mw and mh values sent when artwork is
	 * requested.
	 */
	protected static int imageSize = 45;
	/**
	 * Placeholder cover scaled to imageSize. It is shown while artwork loads and is stored on an
	 * album whose artwork bytes fail to decode.
	 */
	Bitmap blank;
	
	public GenreAllAlbumList(final Context context, Genre genre) {
		super(context);

		if (genre != null) {
			hasGenre = true;
			this.genre = genre;
		}
		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
		list = (ListView) view.findViewById(R.id.mediaChoice);

		this.addView(view);

		// Bring the player bar in line with the session's current state before the screen is
		// shown.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();

		//Cleanly add/remove player from list.
		Global.getInstance().backend.session.playerList.add(GenreAllAlbumList.this);
		Button cancel = (Button) view.findViewById(R.id.edit);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Take this screen back out of the session's playerList, where the constructor
				// added it, before going back.
				Global.getInstance().backend.session.playerList.remove(GenreAllAlbumList.this);
				global.back();
			}
		});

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
		
		blank = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
		// Scaled once here, so every row shares one small placeholder bitmap instead of decoding
		// the resource per row.
		blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);
		adapter = new AlbumsAdapter(context);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// With a genre, row 0 is the "All Songs" entry drawn in getView, and it opens
				// every track of the genre instead of one album.
				if (hasGenre && position == 0) {
					
					GenreAllSongs nextView = new GenreAllSongs(context, genre);
					Boolean addToHistory = true;
					global.showView(nextView, addToHistory);
				} else {
					// getItem subtracts the extra row, so with a genre position 3 maps to album
					// index 2.
					final Album album = (Album) adapter.getItem(position);
					
					AlbumSongList nextView = new AlbumSongList(context, album);
					Boolean addToHistory = true;
					global.showView(nextView, addToHistory);
				}
			}
		});
		
		final TextView title = (TextView) view.findViewById(R.id.title);
		// The title is set here, on the thread that built the view.
		title.setText(hasGenre ? genre.name : "Albums");

		// The library read runs off the calling thread. Each build of this screen replaces
		// global.currentLibrary, and results come back through adapter.searchDone.
		ThreadExecutor.runTask(new Runnable() {
			public void run() {
				
				global.currentLibrary = new Library(global.backend.getSession());
				
				if (hasGenre) {
					global.currentLibrary.readAlbumsForGenre(adapter, genre.nameURLEncoded);
				} else {
					global.currentLibrary.readAllAlbums(adapter);
				}
			}
		});
	}
	
	/**
	 * Shows the pause icon while the session is playing and the play icon otherwise. The change is
	 * posted with runOnUiThread, so session updates may call this from any thread.
	 */
	@Override
	public void updatePlayButton() {
			
		RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) bottomPlayer.findViewById(R.id.play);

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
		
		// The label is only updated when the layout actually contains that view.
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
				// The art is replaced only by a present bitmap with a nonzero width; otherwise the
				// previous image stays.
				if (img != null && img.getWidth() > 0) {
					albumArt.setImageBitmap(img);
				} 
			}
		});		
	}
	
	/**
	 * Caches one row's views. position records the row last bound to it, so a late artwork load
	 * can tell whether the row has since been reused for another item.
	 */
	static class AlbumViewHolder {
		int position;
		TextView albumTitle;
		TextView albumArtist;
		ImageView icon;
	}
	
	public Handler resultsUpdated = new Handler() {
	
		public void handleMessage(Message msg) {
			global.act.runOnUiThread(new Runnable() {
		
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
	
		public class AlbumsAdapter extends BaseAdapter implements TagListener {
	
		protected final ArrayList<Album> albumsUnsorted = new ArrayList<Album>();
		protected LayoutInflater inflater;
		protected Context context;
		
		public AlbumsAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void searchDone() {
			// Dropping any pending refresh before sending a new one means quick successive results
			// queue at most one refresh.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
		
		/**
		 * Each Response becomes an Album, appended in arrival order without sorting, and then the
		 * list is refreshed.
		 */
		public void searchDone(ArrayList<Response> responses) {
			
			for (Response response: responses) {
				Album album = new Album(response);
				this.albumsUnsorted.add(album);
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
		
		/**
		 * With a genre, positions are shifted down by one, so position 0 would index -1; callers
		 * handle row 0 before calling this.
		 */
		public Object getItem(int position) {
			if (hasGenre) {
				return this.albumsUnsorted.get(position-1);
			} else {
				return this.albumsUnsorted.get(position);
			}
		}
		
		/**
		 * Counts the extra "All Songs" row when there is a genre, for example 10 albums give 11
		 * rows.
		 */
		public int getCount() {
			if (hasGenre) {
				return this.albumsUnsorted.size() + 1;
			} else {
				return this.albumsUnsorted.size();
			}
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			AlbumViewHolder holder;
	
			
			// A recycled row reuses the holder stored in its tag, and only the bound position is
			// updated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_subtitle_album_art, parent, false);
				
				holder = new AlbumViewHolder();
				holder.albumTitle = (TextView) convertView.findViewById(android.R.id.text1);
				holder.albumArtist = (TextView) convertView.findViewById(android.R.id.text2);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				convertView.setTag(holder);
				holder.position = position;
			} else {
				holder = (AlbumViewHolder) convertView.getTag();
				holder.position = position;
			}
			if (hasGenre && position == 0) {
				holder.albumTitle.setText("All Songs");
				holder.albumArtist.setText("");
				holder.icon.setImageBitmap(null);
			} else { 
				Album album = (Album) this.getItem(position);
				holder.albumTitle.setText(album.title);
				holder.albumArtist.setText(album.artist);
				// A row whose album has no cached art shows the placeholder and starts a load, so
				// each bind of such a row starts a task until smallArt is set.
				if (album.smallArt == null) {
					holder.icon.setImageBitmap(blank);
					new LoadPhotoTask().execute(holder, album, position);
				} else {
					holder.icon.setImageBitmap(album.smallArt);
				}
			}
			
			return convertView;
		}
	}
	/**
	 * Expects its parameters in the order holder, album, position, as passed by getView.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
		
		Album album;
		AlbumViewHolder holder;
		int position;
	
		@Override
		public Bitmap doInBackground(Object... params) {
			
			holder = (AlbumViewHolder)params[0];
			album = (Album)params[1];
			
			position = (Integer) params[2];

			// Checked again here because an earlier task for the same album may already have
			// filled the cache.
			if (album.smallArt == null) {
				try {
					// Builds the artwork request from the request base, the database id, the album
					// id as a group id, the session id and the size, with group-type=albums.
					String r = String.format("%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw=" + imageSize+"&mh=" + imageSize + "&group-type=albums",
					global.backend.getSession().getRequestBase(), global.backend.getSession().databaseId,
					album.id, global.backend.getSession().sessionId);
					
					byte[] rawJPEG = RequestHelper.request(r, false);
					
					Bitmap bm = BitmapFactory.decodeByteArray(rawJPEG, 0, rawJPEG.length);
					
					// Bytes that do not decode still store the placeholder, so that album is not
					// requested again. An exception leaves smallArt null, so a later bind retries.
					if (bm == null) {
						album.smallArt = blank;
					} else {
						album.smallArt = bm;
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return album.smallArt;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
	
			// The image is applied only if the holder still shows the position captured at execute
			// time. If the row was reused, the bitmap stays cached on the album for its next bind.
			if(result != null && position == holder.position) {
				holder.icon.setImageBitmap(result);
			}
		}
	}
}
