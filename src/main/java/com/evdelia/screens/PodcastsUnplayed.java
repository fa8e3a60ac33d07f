/*
 * Shows unplayed podcasts as album rows with artwork, above a mini-player bar for the current
 * session. The constructor builds the layout, fills the mini-player from the session, adds the
 * screen to session.playerList, and on a background task creates a new Library that reads unplayed
 * podcasts into AlbumsAdapter. Results reach the adapter through its searchDone callbacks, which
 * append Album rows and queue one list refresh through resultsUpdated. Each row's artwork is
 * fetched lazily by LoadPhotoTask and kept on the Album. Tapping a row opens
 * PodcastUnplayedSongList for that Album.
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

/**
 * Stays in session.playerList from construction until the edit button removes it, so the four
 * update methods below may be called on it while it is shown.
 */
public class PodcastsUnplayed extends RelativeLayout implements MiniPlayerControls{
    public static final String TAG = AllAlbumList.class.toString();
    /**
     * Used both to scale the blank placeholder and as the mw and mh values in the artwork request,
     * so rows get 45 by 45 images.
     */
    protected static int imageSize = 45;
    
	ListView list;
	Global global = Global.getInstance();
	public ImageButton playButton;
	public View view = null;
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
	
	/**
	 * Acts as both the list's data source and the TagListener handed to
	 * Library.readAllUnplayedPodcasts.
	 */
	public class AlbumsAdapter extends BaseAdapter implements TagListener
	{
		/**
		 * Rows stay in arrival order; nothing here sorts them, and each searchDone call appends
		 * without clearing.
		 */
		protected final ArrayList<Album> albumsUnsorted = new ArrayList<Album>();
	    protected Context context;
	    protected LayoutInflater inflater;

	    public AlbumsAdapter(Context context) {
	        this.context = context;
	        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public void searchDone() {
	    	// Removing pending -1 messages before sending one means several calls in a row
	    	// collapse into a single queued refresh.
	    	resultsUpdated.removeMessages(-1);
	    	resultsUpdated.sendEmptyMessage(-1);
	    }

	    @Override
	    public void searchDone(ArrayList<Response> response) {
	        // Each Response becomes one Album, and the whole batch triggers one refresh after the
	        // loop.
	        for (Response result:response)
	        {
	        	Album bi = new Album(result);
	        	this.albumsUnsorted.add(bi);
	        }
	        searchDone();
	    }

	    @Override
	    public Object getItem(int position) {
	        return this.albumsUnsorted.get(position);
	    }

	    @Override
	    public long getItemId(int pos) {
	        return pos;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }

	    @Override
	    public int getCount() {
	    	return albumsUnsorted.size();
	    }

	    @Override
	    public View getView(int position, View v, ViewGroup parent) {
	        AlbumViewHolder holder;
	        // A view is inflated only when none is recycled; otherwise the holder stored in its
	        // tag saves the findViewById lookups.
	        if (v == null) {

	            v = this.inflater.inflate(R.layout.list_item_subtitle_album_art, parent, false);

	            holder = new AlbumViewHolder();
	            holder.albumTitle = (TextView) v.findViewById(android.R.id.text1);
	            holder.albumArtist = (TextView) v.findViewById(android.R.id.text2);
	            holder.icon = (ImageView) v.findViewById(android.R.id.icon);
	            v.setTag(holder);       
	            // The position is written on every bind, new or recycled, so LoadPhotoTask can
	            // later tell whether this view now shows another row.
	            holder.position = position;
	        } else {
	            holder = (AlbumViewHolder) v.getTag();
	            holder.position = position;
	        }

	        Album album = (Album) this.getItem(position);
	        holder.albumTitle.setText(album.title);
	        holder.albumArtist.setText(album.artist);
	        // The placeholder shows at once; the task's arguments must stay in the order holder,
	        // album, position, matching the casts in doInBackground.
	        if (album.smallArt == null)
	        {
	        	holder.icon.setImageBitmap(blank);
	        	new LoadPhotoTask().execute( holder, album, position );
	        }
	        else
	        {
	        	holder.icon.setImageBitmap(album.smallArt);
	        }

	        return v;
	    }

		@Override
		public void foundTag(String code, Response response) {
			
		}
	}
	static class AlbumViewHolder {

	    TextView albumTitle;
	    TextView albumArtist;
	    ImageView icon;
	    int position;
	}
	
	/**
	 * Built during field initialization, so it uses the Looper of the constructing thread; it
	 * still posts to act's UI thread, and reads adapter only when a message arrives, after the
	 * constructor has set it.
	 */
	public Handler resultsUpdated =  new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	public PodcastsUnplayed(final Context context)
    {
    	super(context);
    	LayoutInflater factory = LayoutInflater.from(context);
    	
		view = factory.inflate(R.layout.generic_list, null);
		list = (ListView) view.findViewById(R.id.mediaChoice);

		
		addView(view);
		// These calls read the view field set above; the screen joins playerList only after the
		// bar shows the current session state.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
		Global.getInstance().backend.session.playerList.add(this);
		
		Button edit = (Button) view.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removed from playerList before navigating back.
				Global.getInstance().backend.session.playerList.remove(PodcastsUnplayed.this);
				global.back();
			}
        });
        
        RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
        
        playButton = (ImageButton) bottom_player.findViewById(R.id.play);
        playButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				Global.getInstance().act.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						Global.getInstance().backend.getSession().controlPlay();
					}
				});
			}
        });
        
        Button nowPlaying = (Button) view.findViewById(R.id.nowplaying);
        nowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						global.setView("NowPlaying", null);
					}
				});
			}
        	
        });

    	// Must be ready before the adapter is attached, since getView shows blank for any Album
    	// without art.
    	blank = BitmapFactory.decodeResource( getResources(), R.drawable.default_cover );
    	blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);
    	adapter = new AlbumsAdapter(context);
    	list.setAdapter(adapter);
        list.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3)
			{
				Album item = (Album) adapter.getItem(position);
        		PodcastUnplayedSongList songs = new PodcastUnplayedSongList( context, item );
        		global.showView(songs, true);
			}
		});
        final TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("Unplayed Podcasts");
		// The library read runs off the UI thread and replaces global.currentLibrary; rows appear
		// only as the adapter's callbacks arrive.
		ThreadExecutor.runTask(new Runnable()
		{
			public void run()
			{
				global.currentLibrary = new Library(global.backend.getSession());
				global.currentLibrary.readAllUnplayedPodcasts(adapter);
			}
		});
		
		
    }
	Bitmap blank;
	 AlbumsAdapter adapter;
    
    public void updatePlayButton()
    {
    	RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
        final ImageButton play = (ImageButton) bottom_player.findViewById(R.id.play);
        // isPlaying is read on the calling thread; only the icon change is posted to the UI
        // thread.
        if (Global.getInstance().backend.session.isPlaying)
        {
			Global.getInstance().act.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					play.setImageResource(R.drawable.pause_blue);
				}
			});
        }
        else
        {
        	Global.getInstance().act.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					play.setImageResource(R.drawable.playblue);
				}
			});
        }
    }
    
    public void updateArtistLabel(final String artist)
    {
    	RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
        final TextView artistText = (TextView) bottom_player.findViewById(R.id.drawerArtistName);
        // Layouts without this label skip the update instead of failing.
        if (artistText != null)
        {
        	Global.getInstance().act.runOnUiThread(new Runnable()
	    	{
				@Override
				public void run()
				{
					artistText.setText(artist);
				}
	    	});
        }
    }
    
    public void updateSongLabel(final String song)
    {
    	RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
        final TextView songText = (TextView) bottom_player.findViewById(R.id.drawerSongTitle);
        if (songText != null)
        {
	        Global.getInstance().act.runOnUiThread(new Runnable()
	    	{
				@Override
				public void run() {
					songText.setText(song);
				}
	    	});
        }
    }
    
    public void updateAlbumArt()
    {
    	RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) bottom_player.findViewById(R.id.drawerAlbumArt);
    	
		Global.getInstance().act.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				Bitmap art = Global.getInstance().backend.session.currentItemImage;
				// The image is read when the runnable runs, not when the method is called; a null
				// or zero-width bitmap leaves the old art in place.
				if (art != null &&
					art.getWidth() > 0)
					albumArt.setImageBitmap(art);
			}
		});
    }
    
	/**
	 * Takes holder, album and position, fetches the album's artwork if it has none yet, and shows
	 * it only if the holder still displays the same position.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
	    // Decode image in background.
		AlbumViewHolder holder;
		Album album;
		int position;
	    @Override
	    public Bitmap doInBackground(Object... params) {
	    	holder = (AlbumViewHolder) params[0];
	    	album = (Album) params[1];
	    	position = (Integer) params[2];
	    	// An earlier task for the same Album may already have filled smallArt, in which case
	    	// no request is made.
	    	if (album.smallArt == null)
	        {
    			try {
					// With imageSize 45 the query ends with mw=45&mh=45&group-type=albums, using
					// the session's request base, database id and session id.
					byte[] imageData = RequestHelper.request(String.format("%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw="+imageSize+"&mh="+imageSize+"&group-type=albums",
	                        global.backend.getSession().getRequestBase(), global.backend.getSession().databaseId, album.id, global.backend.getSession().sessionId ), false);
					Bitmap result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					// Data that fails to decode caches blank, so that album is not requested
					// again; an exception instead leaves smallArt null, so the next bind retries.
					if (result == null)
	            		album.smallArt = blank;
	            	else
	            		album.smallArt = result;
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	        return album.smallArt;

	    }

	    // Once complete, see if ImageView is still bound to this holder

	    protected void onPostExecute(Bitmap image) {
	        super.onPostExecute(image);
	        // The image is null only after an exception; the position check stops a late result
	        // landing on a view reused for another row.
	        if (image != null)
	        	if (position == holder.position)
	        	{
	        		holder.icon.setImageBitmap(image);
	        	}
	    }
	}	
}
