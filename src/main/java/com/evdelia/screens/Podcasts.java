/*
 * Shows a two-entry podcast menu above a mini-player bar that mirrors the backend session's play
 * state, current artist, title and artwork. Tapping an entry builds a new screen and pushes it
 * with global.showView, while the edit button removes this screen from the session's playerList
 * and calls global.back(). The constructor wires every listener, fills the bar from the session's
 * current values and then adds itself to playerList. Every view change goes through runOnUiThread
 * on global.act, so the update methods can be called from any thread.
 */
package com.evdelia.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.itunesmodule.Global;
import com.example.itunesmodule.ITunesMessage;
import com.example.itunesmodule.MediaChoiceArrayAdapter;
import com.example.itunesmodule.MiniPlayerControls;
import com.alterel.android.R;

import java.util.ArrayList;

public class Podcasts extends RelativeLayout implements MiniPlayerControls {
	public static final String TAG = Control.class.toString();
	public ImageButton playButton = null;
	public View view = null;
	Global global = Global.getInstance();
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
	/**
	 * Row labels for the list; the order matters because the click listener maps index 0 and index
	 * 1 to fixed screens.
	 */
	static final String[] types = { "Unplayed", "All Podcasts" };

    public Podcasts(final Context context) {
        super(context);

        LayoutInflater myInflater = LayoutInflater.from(context);
        // Inflated without a parent and attached to this layout by addView further down.
        view = myInflater.inflate(R.layout.mediachoice, null);

        Button edit = (Button) view.findViewById(R.id.edit);
        edit.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	// Undoes the playerList registration made at the end of the constructor before
            	// leaving the screen.
            	Global.getInstance().backend.session.playerList.remove(Podcasts.this);
            	global.back();
            }
        });

    	RelativeLayout bottomPlayerView = (RelativeLayout) view.findViewById(R.id.bottom_player);
    	playButton = (ImageButton)bottomPlayerView.findViewById(R.id.play);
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
            public void onClick(View arg0)
            {
            	global.act.runOnUiThread(new Runnable() {
    				public void run() {
    					global.setView("NowPlaying", null);
    				}
            	});
            }
        }); 
    	
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("Podcasts");
		
        final ListView list = (ListView)view.findViewById(R.id.mediaChoice);

        // The adapter receives only the label array, so the rows are these two fixed strings.
        list.setAdapter(new MediaChoiceArrayAdapter(context, types));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,final int position, long id)
            {
            			// Index 0 ("Unplayed") opens PodcastsUnplayed and index 1 ("All Podcasts")
            			// opens PodcastsAll; any other position does nothing.
            			if (position == 0){
            				PodcastsUnplayed pu = new PodcastsUnplayed(context);
            				global.showView(pu,true);
            			} else if (position == 1) {
            				PodcastsAll pa = new PodcastsAll(context);
            				global.showView(pa,true);
            			} 
            }
        });
        
		
        addView(view);

        // Fills the bar from the session's current state once, before this screen joins
        // playerList.
        updatePlayButton();

    	updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
    	updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();  
        Global.getInstance().backend.session.playerList.add(this);
    }
    
	/**
	 * Picks the pause icon while session.isPlaying is true and the play icon otherwise; the views
	 * are looked up on the calling thread, and only the image change is posted to the UI thread.
	 */
	public void updatePlayButton()
	{
		RelativeLayout bottomPlayerView = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton)bottomPlayerView.findViewById(R.id.play);
		if(Global.getInstance().backend.session.isPlaying)
		{
			Global.getInstance().act.runOnUiThread(new Runnable(){public void run() {play.setImageResource(R.drawable.pause_blue);}});
		}
		else
		{
			Global.getInstance().act.runOnUiThread(new Runnable(){public void run() {play.setImageResource(R.drawable.playblue);}});
		}
	}
	
	public void updateArtistLabel(final String artist)
	{
		RelativeLayout bottomPlayerView = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artistText = (TextView)bottomPlayerView.findViewById(R.id.drawerArtistName);
		// If the bar has no artist text view, the call is skipped without error.
		if (artistText != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				artistText.setText(artist);}});
		}
	}
	

	public void updateSongLabel(final String song) {
		RelativeLayout bottomPlayerView = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView songText = (TextView)bottomPlayerView.findViewById(R.id.drawerSongTitle);
		if (songText != null) {
			Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				songText.setText(song);}});
		}	
	}

	public void updateAlbumArt() {
		RelativeLayout bottomPlayerView = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView)bottomPlayerView.findViewById(R.id.drawerAlbumArt);
		Global.getInstance().act.runOnUiThread(new Runnable() {
			public void run() {
				// The bitmap is read inside the runnable, so it reflects the session's image when
				// the UI thread runs it, not when the method was called; a null or zero-width
				// image leaves the previous artwork in place.
				Bitmap art = Global.getInstance().backend.session.currentItemImage;
				if(art !=null  && art.getWidth() > 0)
					albumArt.setImageBitmap(art);
			}
		});
	}
}
