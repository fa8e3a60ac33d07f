/*
 * Lists the tracks of one audiobook, with the same mini player bar used by the other screens. The
 * constructor inflates generic_list, sets the title from the book name and attaches a
 * TracksAdapter. It then runs the library query on ThreadExecutor, keyed by the book's "mper"
 * value formatted as a decimal string. The adapter's searchDone(responses) appends Track objects
 * to the outer tracks list and posts message -1 to resultsUpdated, which refreshes the list on the
 * UI thread. Tapping a row asks the session to play that track as a book and switches to the
 * NowPlaying view.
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

public class AudioBookTracks extends RelativeLayout implements MiniPlayerControls {
	
	TracksAdapter trackAdapter;
	Global global = Global.getInstance(); 
	private View playButton;
	public final static String TAG = AlbumSongList.class.toString();
	public View view;
	/**
	 * Shared by the adapter (getCount, getItem) and the row click listener, so list index i is
	 * always row i.
	 */
	ArrayList<Track> tracks = new ArrayList<Track>();
	
	/**
	 * Caches a row's two text views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class SongViewHolder {
		TextView songTitle;
		TextView songArtist; 
	}
	
	public AudioBookTracks(final Context context, final AudioBook book) {
		super(context);
		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
		
		Button b = (Button) view.findViewById(R.id.edit);
		b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes this screen from playerList before going back. No other path in this
                // class removes it.
                global.backend.session.playerList.remove(AudioBookTracks.this);
                global.back();
            }

        });

		final ListView edit = (ListView) view.findViewById(R.id.mediaChoice);		
		TextView title = (TextView) view.findViewById(R.id.title);
		// The header shows the book name parsed by AudioBook; it stays null if parsing stopped
		// before "minm".
		title.setText(book.name);

        // Library setup and the track query run through ThreadExecutor rather than inline. The
        // adapter is created and attached before, on the UI thread.
        trackAdapter = new TracksAdapter(context);
        edit.setAdapter(trackAdapter);
        ThreadExecutor.runTask(new Runnable() {
            public void run() {
                global.currentLibrary = new Library(global.backend.getSession());
                // perID is formatted with "%d", so a perID of 42 is sent as "42".
                global.currentLibrary.readAllAudioBookTracks(trackAdapter, String.format("%d", book.perID));
            }
        });
		
		playButton = (ImageButton) ((RelativeLayout)view.findViewById(R.id.bottom_player)).findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.getInstance().act.runOnUiThread(new Runnable() {
	  				  public void run() {
	  					global.backend.getSession().controlPlay();
	  				  }
	  			});
			}
		});
		
		Button nowPlayingButton = (Button) view.findViewById(R.id.nowplaying);
		nowPlayingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {
	  				  public void run() {
	  					  global.setView("NowPlaying", null);
	  				  }
	  			});
			}
		});
		
		// The view is attached only after all the listeners are wired; then the mini player is
		// filled from the current session state.
		this.addView(this.view);
		updatePlayButton();
		updateArtistLabel(global.backend.session.currentItemArtist);
		updateSongLabel(global.backend.session.currentItemTitle);
		updateAlbumArt();
		// Registers this screen for mini player updates; the back button removes it.
		Global.getInstance().backend.session.playerList.add(this);
		
		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				Track track = tracks.get(position);
				// controlPlayBook runs on the click thread. Only the switch to NowPlaying is
				// posted through runOnUiThread.
				Global.getInstance().backend.session.controlPlayBook(String.format("%d", track.id));
				global.act.runOnUiThread(new Runnable() {
	  				  public void run() {
	  					  global.setView("NowPlaying", null);
	  				  }
	  			});
			}
				
		});

	}

	
	public class TracksAdapter extends BaseAdapter implements TagListener {
		
		protected Context context;
		protected LayoutInflater inflater;
		protected List<Response> results = new LinkedList<Response>();
		public TracksAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Null responses are dropped; any other response is appended to results on the UI thread.
		 */
		public void foundTag(String code, final Response resp) {
			if (resp == null)
				return;
			global.act.runOnUiThread(new Runnable() {
  				  public void run() { 
  					  results.add(resp);
  				  }
  			});
		}
		
		public void searchDone() {
			// Removing any pending -1 message before sending a new one merges repeated completions
			// into one refresh.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}

		public void searchDone(ArrayList<Response> responses) {
			// Every response becomes a Track, with no key check. Tracks are appended in response
			// order, then one refresh is posted.
			for (Response response : responses) {
				Track t = new Track(response);
				tracks.add(t);
			}
			this.searchDone();
		}

		public Track getItem(int position) {
			return tracks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return tracks.size();
		}

		/**
		 * Inflates a row and its holder only when no convertView is given; reused rows take their
		 * holder from the tag. The title line shows the track name and the second line its artist.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Track item = this.getItem(position);
			AudioBookTracks.SongViewHolder holder;
			if(convertView==null){
			   convertView = inflater.inflate(R.layout.list_item_subtitle, parent, false);
			   holder = new AudioBookTracks.SongViewHolder();
			   holder.songTitle = (TextView) convertView.findViewById(android.R.id.text1); 
			   holder.songArtist = (TextView) convertView.findViewById(android.R.id.text2);
			   convertView.setTag(holder);
			} else 
			   holder=(AudioBookTracks.SongViewHolder)convertView.getTag();
			holder.songTitle.setText(item.name);
			holder.songArtist.setText(item.artist);
			return convertView;
		}
		
		 public boolean hasStableIds() {
		        return true;
		    }
			
	}
	
	public Handler resultsUpdated = new Handler() {
  		// Ignores the message content and posts notifyDataSetChanged to the UI thread.
  		public void handleMessage(Message message) {
  			global.act.runOnUiThread(new Runnable() {
  				  public void run() {
  					trackAdapter.notifyDataSetChanged();
  				  }
  			});
  		}
	};

	  	 /*
	     * Update mini player
	     */
	    
	    public void updatePlayButton() {
	    	final ImageButton play = (ImageButton) ((RelativeLayout)view.findViewById(R.id.bottom_player)).findViewById(R.id.play);
	    	// Picks the icon from isPlaying at call time; only the image change is posted to the
	    	// UI thread.
	    	if (global.backend.session.isPlaying)
	    		global.act.runOnUiThread(new Runnable() {
	    		public void run() {
	    			play.setImageResource(R.drawable.pause_blue);
	    		}
	    	});
	    	else
	    		global.act.runOnUiThread(new Runnable() {
	    		public void run() {
	    			play.setImageResource(R.drawable.playblue);
	    		}
	    		});
	    }
	    
	    public void updateArtistLabel(final String title) {
	    	final TextView artistText = (TextView) ((RelativeLayout)view.findViewById(R.id.bottom_player)).findViewById(R.id.drawerArtistName);
	    	// A missing label in the layout skips the update.
	    	if (artistText != null)
		    	global.act.runOnUiThread(new Runnable() {
		    		public void run() {
		    			artistText.setText(title);
		    		}
		    	});
	    }    
	    
	    public void updateSongLabel(final String title) {
	    	final TextView songText = (TextView) ((RelativeLayout)view.findViewById(R.id.bottom_player)).findViewById(R.id.drawerSongTitle);
	    	if (songText != null)
		    	global.act.runOnUiThread(new Runnable() {
		    		public void run() {
		    			songText.setText(title);
		    		}
		    	});
	    }
	
	    public void updateAlbumArt() {
	    	final ImageView albumArt = (ImageView) ((RelativeLayout)view.findViewById(R.id.bottom_player)).findViewById(R.id.drawerAlbumArt);
	    	global.act.runOnUiThread(new Runnable() {
	    		public void run() {
			    	// The bitmap is read when the runnable runs. A null or zero-width image leaves
			    	// the current art unchanged.
			    	Bitmap bitmap = global.backend.session.currentItemImage;
			    	if ((bitmap != null) && (bitmap.getWidth() > 0) && (bitmap.getWidth() > 0))
			    		albumArt.setImageBitmap(bitmap);
	    		}});
	    }

}
