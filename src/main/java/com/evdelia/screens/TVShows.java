/*
 * Shows a two-entry menu of TV show views above the mini-player bar used on the other screens.
 * Picking a row opens TVShowsUnwatched or TVShowsAllShows through global.showView, and the edit
 * button unregisters the screen and goes back. After the layout is added, the bar is filled from
 * the session and the screen joins session.playerList, so it can be updated while shown.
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

public class TVShows extends RelativeLayout implements MiniPlayerControls {
	public static final String TAG = Control.class.toString();
	public ImageButton playButton = null;
	public View view = null;
	Global global = Global.getInstance();
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
    /**
     * Array order sets the positions checked in onItemClick: 0 for Unwatched, 1 for All TV Shows;
     * a new entry needs a matching branch there.
     */
    static final String[] types = new String[] {"Unwatched", "All TV Shows"};
	
	public TVShows(final Context context) {
		super(context);
		LayoutInflater factory = LayoutInflater.from(context);
		view = factory.inflate(R.layout.mediachoice, null);
        Button edit = (Button) view.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving this screen unregisters it from playerList before navigating back; the
				// session stays connected.
				Global.getInstance().backend.session.playerList.remove(TVShows.this);
				global.back();
			}
        });
        
        RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
        
        playButton = (ImageButton) bottom_player.findViewById(R.id.play);
        // Play toggling is left to the session; the icon changes only when updatePlayButton is
        // called.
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
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("TV Shows");
		ListView list = (ListView) view.findViewById(R.id.mediaChoice);
		list.setAdapter(new MediaChoiceArrayAdapter(context,types));
		list.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Any other position does nothing.
				if (position == 0)
				{
					TVShowsUnwatched items = new TVShowsUnwatched(context);
					global.showView(items, true);
				}
				else if (position == 1)
				{
					TVShowsAllShows items = new TVShowsAllShows(context);
					global.showView(items, true);
				}
				
			}
		});
		
		// The update methods find their controls through the view field set at the top;
		// registration comes last, after the bar shows the current state.
		addView(view);
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
		Global.getInstance().backend.session.playerList.add(this);

	}

	/**
	 * isPlaying is read on the calling thread, and only the switch between the pause and play
	 * icons is posted to the UI thread.
	 */
	public void updatePlayButton()
    {
    	RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
        final ImageButton play = (ImageButton) bottom_player.findViewById(R.id.play);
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
    
    /**
     * The session image is read when the runnable runs on the UI thread; a null or zero-width
     * bitmap keeps the previous art.
     */
    public void updateAlbumArt()
    {
    	RelativeLayout bottom_player = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) bottom_player.findViewById(R.id.drawerAlbumArt);
    	
		Global.getInstance().act.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				Bitmap art = Global.getInstance().backend.session.currentItemImage;
				if (art != null &&
					art.getWidth() > 0)
					albumArt.setImageBitmap(art);
			}
		});
    }
}
