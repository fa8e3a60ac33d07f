/*
 * Builds the genre browser screen: a titled list of genres with the shared bottom mini player
 * underneath. The constructor wires the buttons, seeds the mini player from the session and adds
 * the screen to the session's player list. It then starts a background read of genres into
 * GenresAdapter. Search results reach the list only through searchDone(ArrayList), which keeps one
 * entry per distinct genre, sorts them and triggers a redraw through resultsUpdated. Tapping a row
 * opens that genre's album list, and the edit button takes the screen off the player list and goes
 * back.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class Genres extends RelativeLayout implements MiniPlayerControls{
	public Global global = Global.getInstance();
	public View view = null;
	GenresAdapter genresAdapter;
	/**
	 * Backing list for the adapter: getCount, getItem and getView all read it, and only
	 * searchDone(ArrayList) adds to it, so no rows show until a search completes.
	 */
	ArrayList<Genre> genres = new ArrayList<Genre>();
	private ImageButton playButton;
	public Genres(final Context context) {
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.generic_list, null);
		final Button editButton = (Button) view.findViewById(R.id.edit);
		editButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Takes this screen off the session's player list before going back, so it no
				// longer sits among the registered MiniPlayerControls.
				Global.getInstance().backend.session.playerList.remove(Genres.this);
				global.back();
			}
		});
		final ListView result = (ListView) view.findViewById(R.id.mediaChoice);
		TextView title =(TextView) view.findViewById(R.id.title);
		title.setText("Genres");
		addView(view);
		// Seeds the bottom player with the session's current play state, artist, title and art
		// before this screen joins the player list.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
        Global.getInstance().backend.session.playerList.add(this);
        // The adapter is attached on the UI thread and the library created on the executor
        // thread. readGenres reports back through the adapter's TagListener callbacks.
        genresAdapter = new GenresAdapter(context);
        result.setAdapter(genresAdapter);
        // Creating the Library and reading genres happen on the executor thread, and the new
        // Library replaces the one shared through global.currentLibrary.
        ThreadExecutor.runTask(new Runnable() {
        	public void run(){
        		global.currentLibrary = new Library(global.backend.getSession());
        		global.currentLibrary.readGenres(genresAdapter);
        	}
        });
        result.setOnItemClickListener(new ListView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
    			// The position is captured as final, and the genre is looked up on the UI thread
    			// when the runnable runs, not at the moment of the click.
    			global.act.runOnUiThread(new Runnable() {
    	            public void run() {
    	            	Genre genre = genresAdapter.getItem(position);
    	            	GenreAllAlbumList genreAllAlbumList = new GenreAllAlbumList(context, genre);
    	            	global.showView(genreAllAlbumList, true);
    	            }
    	         });
    		}
        });
        RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		playButton = (ImageButton)bottomPlayer.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Global.getInstance().act.runOnUiThread(new Runnable() {
					public void run() {
						Global.getInstance().backend.getSession().controlPlay();
				    }
		        });
			}
		});
		final Button nowPlayingButton = (Button) view.findViewById(R.id.nowplaying);
		nowPlayingButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable() {
		            public void run() {
		            	global.setView("NowPlaying", null);
		            }
		        });
			}
		});
	}

	public class GenresAdapter extends BaseAdapter implements TagListener {
		/**
		 * Collects each non-null value passed to foundTag; the row methods read the outer genres
		 * list instead.
		 */
		protected List<Response> results;
		protected Context context;
		protected LayoutInflater inflater;			

		public GenresAdapter(Context c) {
			results = new LinkedList<Response>();
			context = c;
			inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		
		@Override
		public void foundTag(String tagName, final Response value) {
			// A null value is dropped before any work is posted to the UI thread.
			if (value == null) return;
			global.act.runOnUiThread(new Runnable() {
	            public void run() {
	            	try{
	            		results.add(value);
			        }catch(Exception e){
			        	e.printStackTrace();
			        }
	            }
	            
	         });		
		}

		/**
		 * Linear, case-sensitive scan of genres that skips entries with a null name: with "Rock"
		 * present, "Rock" returns false but "rock" returns true.
		 */
		public boolean genresDoesntContainGenre(String genre){
			for(Genre gen : genres ){
				if (gen.name!=null){
					if(gen.name.equals(genre)){
						return false;
					}
				}
			}
			return true;
		}
		
		@Override
		public void searchDone() {
			// Clearing pending -1 messages before sending collapses several finished searches into
			// one redraw.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}

		
		@Override
		public void searchDone(ArrayList<Response> arrayList) {
        	// A response is kept only if it has a non-empty "asgn" value not already held. For
        	// example, asgn values "Rock", "", "Rock" and "Jazz" add two genres, and a response
        	// that throws is logged and skipped.
        	for(Response resp:arrayList){
				 try{
					 if (resp.containsKey("asgn")){
						 if (!resp.getString("asgn").equals("")){
							 if(genresDoesntContainGenre(resp.getString("asgn"))){
								 genres.add(new Genre(resp));
							 }
						 }
					 }
				 }catch(Exception e){
					e.printStackTrace();
				 }
			}
        	// Sorting happens after every merge, so rows stay ordered even when several result
        	// batches arrive; searchDone() then asks for the redraw.
        	Collections.sort(genres, new GenreComparator());
			searchDone();
		}
		
		
		@Override
		public Genre getItem(int position){
			return genres.get(position);
		}
		
		@Override
		public long getItemId(int position) { 
			// The id is just the row index, which hasStableIds reports as stable.
			return position; 
		}

		@Override
		public int getCount() {
			return genres.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			final Genre genre = this.getItem(position);
			GenreHolder holder;
			
			// A new row inflates the layout once and keeps its TextView in a GenreHolder tag; a
			// recycled row reuses that holder and avoids another findViewById.
			if(rowView == null) {
				rowView = inflater.inflate(R.layout.list_item_subtitle, parent, false);
				holder = new GenreHolder();
				holder.genreName = (TextView)rowView.findViewById(android.R.id.text1);
				rowView.setTag(holder);
			} else {
				holder = (GenreHolder) rowView.getTag();
			}
			holder.genreName.setText(genre.name);

			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}	
		
	/**
	 * Row cache holding the genre name view for reuse by getView.
	 */
	static class GenreHolder {
		TextView genreName;
	}
	
	class GenreComparator implements Comparator<Genre>{
		@Override
		public int compare(Genre genre1, Genre genre2) {
			// Orders names without regard to case, so "blues", "Jazz", "rock" sort in that order.
			return genre1.name.compareToIgnoreCase(genre2.name);
		}
	}
	
	   // Refreshes the genre list on the UI thread once a search has finished.
	   public Handler resultsUpdated = new Handler() {
	        // The Handler is created in a field initializer with the default constructor, so it
	        // uses the looper of the thread building this screen; handleMessage still posts to the
	        // activity's UI thread before notifying the adapter.
	        @Override
	        public void handleMessage(Message msg) {
	            global.act.runOnUiThread(new Runnable() {
	                public void run() {
	                	genresAdapter.notifyDataSetChanged();
	                }
	            });
	        }

	    };
	    
	    
		@Override
		public void updatePlayButton() {
			RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
			final ImageButton play = (ImageButton)bottomPlayer.findViewById(R.id.play);
			// The playing flag is read when this method is called, and only the image change is
			// posted to the UI thread.
			boolean mPlaying = Global.getInstance().backend.session.isPlaying;
			if (mPlaying){
				Global.getInstance().act.runOnUiThread(new Runnable() {
		            public void run() {
		            	play.setImageResource(R.drawable.pause_blue);
		            }
		         });
			}else{
				Global.getInstance().act.runOnUiThread(new Runnable() {
		            public void run() {
		            	play.setImageResource(R.drawable.playblue);
		            }
		         });
			}
		}

		@Override
		public void updateArtistLabel(final String artist) {
			RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
			final TextView artistNameView = (TextView)bottomPlayer.findViewById(R.id.drawerArtistName);
			// The label is updated only when the layout contains that view.
			if (artistNameView!=null){
				Global.getInstance().act.runOnUiThread(new Runnable() {
		            public void run() {
		            	artistNameView.setText(artist);
		            }
		         });
			}
		}

		@Override
		public void updateSongLabel(final String song) {
			RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
			final TextView songTitleView = (TextView)bottomPlayer.findViewById(R.id.drawerSongTitle);
			if (songTitleView!=null){
				Global.getInstance().act.runOnUiThread(new Runnable() {
		            public void run() {
		            	songTitleView.setText(song);
		            }
		         });
			}
		}
		
		@Override
		public void updateAlbumArt() {
			RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
			final ImageView albumImageView = (ImageView)bottomPlayer.findViewById(R.id.drawerAlbumArt);
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					// The bitmap is read when the runnable runs; a null or zero-width image leaves
					// the previous art in place.
					Bitmap temp = Global.getInstance().backend.session.currentItemImage;
			    	if (temp!=null){
			    		if (temp.getWidth()>0){
			    			albumImageView.setImageBitmap(temp);
			    		}
			    	}
			    }
			});
		}

}
