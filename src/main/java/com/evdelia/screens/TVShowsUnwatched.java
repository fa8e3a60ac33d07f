/*
 * Lists the distinct artist names of library items that have a play count of 0 and
 * extended-media-kind 64, along with a bottom player bar. The constructor inflates the layout and
 * wires the back, play and now-playing buttons. It then registers this screen in the session's
 * playerList and starts a worker thread that fetches and groups the items. The worker builds
 * organisedShows and hands a sorted name list to the UI thread, where it replaces showsArray.
 * TracksAdapter reads showsArray, and tapping a row opens TVShowsTracks with that name's group
 * from organisedShows.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TVShowsUnwatched extends RelativeLayout implements MiniPlayerControls {
public static final String TAG = AllSongList.class.toString();
public View view = null;
Global global = Global.getInstance();
/**
 * Side length in pixels of the scaled placeholder cover.
 */
protected static int imageSize = 45;
/**
 * Maps each artist name to its items; filled on the worker thread and read when a row is tapped.
 */
private HashMap<String, ArrayList<TVShow>>organisedShows = new HashMap<String, ArrayList<TVShow>>();
ListView list;
/**
 * Sorted distinct artist names backing the adapter; the worker replaces the whole list on the UI
 * thread rather than mutating it.
 */
public ArrayList<String> showsArray = new ArrayList<String>();
/**
 * Every parsed item, including those with a null artist, which are left out of the grouping.
 */
public ArrayList<TVShow> unorganisedShowArray = new ArrayList<TVShow>();

/**
 * Any message sent here refreshes the list on the UI thread; the message contents are ignored.
 */
public Handler resultsUpdated = new Handler(){
   		public void handleMessage(Message msg)
   		{
			global.act.runOnUiThread(new Runnable() {						
				public void run() {
				trackAdapter.notifyDataSetChanged();
				}});
				
   		}
   };
    TracksAdapter trackAdapter;
	public ImageButton playButton;

	Bitmap blank = null;
	
	@SuppressWarnings("deprecation")
public TVShowsUnwatched(final Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		
    	view = inflater.inflate(R.layout.generic_list, null);
    	Button editButton = (Button)view.findViewById(R.id.edit);
    	editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Undoes the playerList registration made later in the constructor, before
				// navigating back.
				global.backend.session.playerList.remove(TVShowsUnwatched.this);
				global.back();
			}
		});

    	list = (ListView) view.findViewById(R.id.mediaChoice);
    	
    	
    	TextView playerListTitle = (TextView)view.findViewById(R.id.title);
    	playerListTitle.setText("Unwatched TV Shows");
    	
    	
		addView(view);
		
		// The view must already be inflated because these methods look up children of the
		// bottom_player layout.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
    	Global.getInstance().backend.session.playerList.add(this);
    	

		// The Library is created only once and is then shared through Global.
		if(global.currentLibrary == null)
		{
			global.currentLibrary = new Library(global.backend.getSession());		
		}

		RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
		playButton = (ImageButton)bottomPlayer.findViewById(R.id.play);

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.getInstance().act.runOnUiThread(new Runnable(){
					public void run() { 
						Global.getInstance().backend.getSession().controlPlay();
			}});}});

		Button nowPlaying = (Button)view.findViewById(R.id.nowplaying);
		nowPlaying.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			global.act.runOnUiThread(new Runnable(){
    				public void run() { 
    					global.setView("NowPlaying", null);
    	    		}});
    		}
    	}); 

		blank = BitmapFactory.decodeResource(getResources(), 
											R.drawable.default_cover);
		// The default cover is decoded, then scaled to 45 by 45 without filtering.
		blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);  
		
    	// The adapter is kept in a field because the worker thread and the handler both call
    	// notifyDataSetChanged on it.
    	list.setAdapter(trackAdapter = new TracksAdapter(context)); 
    	list.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				
				// Any exception here is printed and swallowed, so a failed tap leaves the current
				// screen in place.
				try {
					// The row position indexes showsArray, and the name found there is the key
					// into organisedShows.
					String artistName = showsArray.get(position);
					ArrayList<TVShow> track = organisedShows.get(artistName);
					TVShowsTracks trackScreen = new TVShowsTracks(context, artistName, track);
					global.showView(trackScreen, true);
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			
			}});
   

    // The session is captured once so the worker uses one set of request base, database, container
    // and session ids.
    final Session session = Global.getInstance().backend.session;
    ThreadExecutor.runTask(new Runnable() {
	public void run() {
    try {
    		// Fetches only items matching both play count 0 and extended-media-kind 64, sorted by
    		// artist, from the TV show container of the current database.
    		Response data = RequestHelper.requestParsed(String.format(
    			"%s/databases/%d/containers/%d/items?" +
    			"meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbumartist,daap.songalbum," +
    			"com.apple.itunes.cloud-id,dmap.containeritemid,com.apple.itunes.has-video," +
    			"com.apple.itunes.itms-songid,com.apple.itunes.extended-media-kind," +
    			"dmap.downloadstatus,daap.songdisabled,daap.songtime," + 
    			"com.apple.itunes.cloud-id," +
    			"dmap.downloadstatus,daap.songbookmark,daap.songlongcontentdescription,daap.songhasbeenplayed," +
    			"daap.songuserplaycount,daap.songdatereleased,daap.songdateadded,com.apple.itunes.series-name," +
    			"daap.sortartist,daap.sortalbum,daap.songalbum,com.apple.itunes.season-num," +
    			"com.apple.itunes.episode-sort,com.apple.itunes.is-hd-video,com.apple.itunes.itms-songid," +
    			"com.apple.itunes.has-chapter-data,com.apple.itunes.content-rating,com.apple.itunes.extended-media-kind" +
    			"&type=music" +
    			"&sort=artist&" +
    			"query=('daap.songuserplaycount:0'+'com.apple.itunes.extended-media-kind:64')" +
    			"&session-id=%s",
    			session.getRequestBase() ,
    			session.databaseId,
    			session.tvShowLibraryID,
    			session.sessionId), false);
    		// Walks the parsed tree from apso to mlcl and collects every mlit entry, one per item.
    		Response[] shows = data.getNested("apso").getNested("mlcl").findArray("mlit");
    		for(Response showResponse : shows){
    			TVShow show = new TVShow(showResponse);
    			unorganisedShowArray.add(show);
    		}
    		// For example, three items by artist A and one by B give the set {A, B}, and
    		// organisedShows maps A to three items and B to one.
    		Set<String> set = new HashSet<String>();
    		for (TVShow show : unorganisedShowArray)
    		{
    			String artistName = show.artist;
    			if (artistName != null)
    			{
    				set.add(artistName);
    				new ArrayList<Track>();
	    			ArrayList<TVShow> current = organisedShows.get(artistName);
	    			if (current == null)
	    			{
	    				current = new ArrayList<TVShow>();
	    				organisedShows.put(artistName, current);
	    			}
	    			current.add(show);
    			}
    	    }
    		// The names are copied into a list and sorted because HashSet order is arbitrary;
    		// String ordering is case-sensitive, so "Zed" sorts before "alpha".
    		final ArrayList<String> names = new ArrayList<String>(set);
    		Collections.sort(names);
    		// The adapter may only be changed and notified on the UI thread; the list is built on
    		// a worker thread and the new showsArray is read by getCount and getItem.
    		global.act.runOnUiThread(new Runnable() {						
    			public void run() {
    			showsArray = names;
    			trackAdapter.notifyDataSetChanged();
    			}});
    }
	catch (Exception e){
		e.printStackTrace();
	}	
    }
  });
  }

/**
 * Shows the pause icon while the session is playing and the play icon otherwise, posting the
 * change to the UI thread so it can be called from any thread.
 */
public void updatePlayButton() {
	RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
	final ImageButton play = (ImageButton)bottomPlayer.findViewById(R.id.play);
	if (Global.getInstance().backend.session.isPlaying)
	{
		
		Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				play.setImageResource(R.drawable.pause_blue);
			}});
	}
	else
	{
		Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				play.setImageResource(R.drawable.playblue);		
			}});	}	
}

public void updateArtistLabel(final String string) {
	RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
	final TextView artistLabel = (TextView)bottomPlayer.findViewById(R.id.drawerArtistName);
	// The label is updated only if the layout contains it.
	if (artistLabel != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					artistLabel.setText(string);}});
}

public void updateSongLabel(final String string) {
	RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
	final TextView songLabel = (TextView)bottomPlayer.findViewById(R.id.drawerSongTitle);
	if (songLabel != null)
		Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() { songLabel.setText(string);}});
	}

/**
 * A null or zero-width current image is skipped, so the previous art stays on screen.
 */
public void updateAlbumArt() {
	RelativeLayout bottomPlayer = (RelativeLayout)view.findViewById(R.id.bottom_player);
	final ImageView albumArt = (ImageView)bottomPlayer.findViewById(R.id.drawerAlbumArt);
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					Bitmap newArt = Global.getInstance().backend.session.currentItemImage;
					if (newArt != null)
						if (newArt.getWidth() > 0)
							albumArt.setImageBitmap(newArt);
				}});
}

/**
 * Cached in each row's tag so a row's child views are looked up only when the row is first
 * inflated.
 */
static class TVViewHolder {
    @SuppressWarnings("unused")
	public int position;
    ImageView icon;
    TextView showTitle;
}

/**
 * Reads the outer showsArray directly, so after the worker swaps the list, notifyDataSetChanged is
 * enough to show the new names.
 */
public class TracksAdapter extends BaseAdapter
{
	  protected Context context;
	  protected LayoutInflater inflater;
	  protected List<Response> results = new LinkedList<Response>();

	  public TracksAdapter(Context context) {
	      this.context = context;
	      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }	    
	    
	    public String getItem(int position) {
	      return showsArray.get(position);
	    }

	    /**
	     * The id is just the row position.
	     */
	    public long getItemId(int position) {
	      return position;
	    }
	    
	    public int getCount() {
	        return showsArray.size();
	    }
	    
	    public boolean hasStableIds() {
	      return true;
	    }

		/**
		 * Reuses convertView when one is given and otherwise inflates list_item; in both cases the
		 * title is rebound to the name at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String show = getItem(position);
			TVViewHolder holder;
			if (convertView == null) {
		        convertView = inflater.inflate(R.layout.list_item, parent, false);
		        
		    	// Creates a ViewHolder and store references to the two children views
				holder = new TVViewHolder();

				holder.showTitle  	= (TextView)convertView.findViewById(android.R.id.text1);
				holder.icon 	= (ImageView)convertView.findViewById(android.R.id.icon);

				convertView.setTag(holder);
				holder.position = position;
			} 
			else
			{
				holder = (TVViewHolder)convertView.getTag();
				holder.position = position;
			}
			holder.showTitle.setText(show);
			return convertView;
		}	    	    
}

	}
