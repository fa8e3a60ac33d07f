/*
 * Shows the library's artists as a list, with a mini player bar (play button, artist and song
 * labels, album art) along the bottom. The constructor inflates the layout, fills the mini player
 * from the session, adds this screen to the session's playerList and wires the buttons. It then
 * attaches an ArtistsAdapter and hands it to a new Library to read artists. The adapter's
 * searchDone(responses) turns each result into an Artist and posts message -1 to resultsUpdated,
 * whose handler refreshes the list on the UI thread. Tapping a row opens an AllAlbumList for that
 * artist.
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
import com.example.itunesmodule.Response;
import com.example.itunesmodule.TagListener;
import com.alterel.android.R;

import java.util.ArrayList;

public class ArtistList extends RelativeLayout implements  MiniPlayerControls {
	public final static String TAG = ArtistList.class.toString();
	Global global = Global.getInstance(); 
	public View view = null;
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
	private ImageButton playButton;
    ArtistsAdapter adapter;
	
	public ArtistList(Context context) {
		super(context);
		// The layout is inflated with no parent and is attached only by the addView call below, so
		// this RelativeLayout wraps the inflated tree.
		view = LayoutInflater.from(context).inflate(R.layout.artists, null);
		ListView edit = (ListView) view.findViewById(R.id.mediaChoice);
		this.addView(view);
		// Fills the mini player from the session's current state once, at construction.
		updatePlayButton();
		updateArtistLabel(global.backend.session.currentItemArtist);
		updateSongLabel(global.backend.session.currentItemTitle);
		updateAlbumArt();
        // Only the back button's listener removes this screen from playerList again.
        global.backend.session.playerList.add(this);
		// The play button sits inside the bottom_player bar, so it is looked up through that
		// container.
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
		
		Button b = (Button) view.findViewById(R.id.nowplaying);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {
	  				  public void run() {
	  					  global.setView("NowPlaying", null);
	  				  }
	  			});
			}
		});
		Button backButton = (Button) view.findViewById(R.id.edit);
		backButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Removes the screen from playerList before leaving it, so the session's list no
		        // longer holds this view once it is gone.
		        Global.getInstance().backend.session.playerList.remove(ArtistList.this);
                global.back();
		    }

		});
		adapter = new ArtistsAdapter(context);
		// The adapter is still empty at this point; rows appear only after the library reports
		// results and resultsUpdated refreshes the list.
		adapter.notifyDataSetChanged();
		edit.setAdapter(adapter);
		adapter.notifyDataSetChanged();
        edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row positions index the adapter's artists list directly, so the row tapped and
                // the Artist passed on always match.
                Artist a = adapter.getItem(position);
                AllAlbumList list = new AllAlbumList(context, a);
                global.showView(list, true);
            }

            });

        // A new Library bound to the current session replaces global.currentLibrary each time this
        // screen is built. The adapter is passed as its TagListener for the artist query.
        global.currentLibrary = new Library(global.backend.getSession());
        global.currentLibrary.readArtists(adapter);

	}
	
	 /**
	  * isPlaying is read on the calling thread when the method runs. Only the icon change is
	  * posted to the UI thread: the pause icon while playing, the play icon otherwise.
	  */
	 public void updatePlayButton() {
    	final ImageButton play = (ImageButton) ((RelativeLayout)view.findViewById(R.id.bottom_player)).findViewById(R.id.play);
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
    	// If the layout has no artist label, the update is skipped silently.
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
    	// The session bitmap is read inside the runnable, so the image shown is the one current
    	// when the UI thread runs it. A null or zero-width bitmap leaves the previous image in
    	// place.
    	global.act.runOnUiThread(new Runnable() {
    		public void run() {
		    	Bitmap bitmap = global.backend.session.currentItemImage;
		    	if ((bitmap != null) && (bitmap.getWidth() > 0))
		    		albumArt.setImageBitmap(bitmap);
    		}});
    }


    /**
     * Supplies artist rows to the list and receives the library's query results through
     * TagListener.
     */
    public class ArtistsAdapter extends BaseAdapter implements TagListener {
        protected LayoutInflater inflater;
        protected Context context;
        protected ArrayList<Artist> artists = new ArrayList<Artist>();

        public ArtistsAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void searchDone() {
            try {
                // Dropping any queued -1 message before sending a new one merges a burst of
                // completions into a single refresh. An exception here is logged, not rethrown.
                resultsUpdated.removeMessages(-1);
                resultsUpdated.sendEmptyMessage(-1);
            } catch (Exception e) {
                Log.w(TAG, "searchDone:" +e);
            }
        }

        public void searchDone(ArrayList<Response> responses) {
            for (Response response : responses) {
                try {
                    // Only responses holding a "miid" key become Artists. If one response throws,
                    // its stack trace is printed and the loop goes on. Example: three responses,
                    // one without "miid", add two artists.
                    if (response.containsKey("miid")) {
                        Artist a = new Artist(response);
                        artists.add(a);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            searchDone();
        }

        /**
         * Single tags are ignored; this adapter fills its list only from the batch passed to
         * searchDone(responses).
         */
        public void foundTag(String code, Response resp) {
        }

        public Artist getItem(int position) {
            return artists.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return this.artists.size();
        }

        /**
         * Reuses convertView when given and inflates list_item_subtitle otherwise. For an artist
         * with 2 albums and 15 songs, the subtitle reads "2 Album, 15 Songs". Any exception is
         * logged and the row is returned as it stands.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            try {
                if (result == null) {
                    result = inflater.inflate(R.layout.list_item_subtitle, parent, false);
                }

                Artist a = artists.get(position);

                TextView title = (TextView) result.findViewById(android.R.id.text1);
                TextView subtitle = (TextView) result.findViewById(android.R.id.text2);
                title.setText(a.name);
                subtitle.setText(a.numAlbums + " Album, " + a.numSongs + " Songs");
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "getView:" + e);
            }
            return result;
        }

        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * The message content is ignored. Every message leads to one notifyDataSetChanged, posted
     * through the activity's UI thread.
     */
    public Handler resultsUpdated = new Handler() {
        public void handleMessage(Message message) {
            global.act.runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };




}
