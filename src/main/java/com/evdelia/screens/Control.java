/*
 * Top-level chooser of media types: it inflates the mediachoice layout, titles it with the
 * library's name and lists five fixed categories whose tapped position picks a global view key. It
 * carries the same mini-player drawer as the list screens, syncing it from the session and then
 * registering in the session's player list so later play state, labels and art are pushed through
 * the MiniPlayerControls methods. The edit button undoes the registration, destroys the session's
 * update server and goes back.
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

public class Control
  extends RelativeLayout
  implements MiniPlayerControls
 {
	public final static String TAG = Control.class.toString();
	
	/**
	 * The order must match the position checks in the click listener: index 0 "Music" opens
	 * "music" and index 4 "Audiobooks" opens "audiobooks", so reordering one without the other
	 * sends taps to the wrong screen.
	 */
	static final String[] types = new String[] { "Music", "Movies", "TV Shows", "Podcasts", "Audiobooks"};
	
	public ImageButton playButton = null;
	public View view = null;
	Global global = Global.getInstance();
	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
	
	
	public Control(final Context context)
	{
		super(context);
		
		//inflate the view
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.mediachoice, null);
		
		//add edit button handler
		Button editButton = (Button) view.findViewById(R.id.edit);
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leaving this screen both unregisters it and destroys the session's update server
				// before going back.
				global.backend.session.playerList.remove(Control.this);
				global.backend.session.updateServer.destroy();
				global.back();
			}
		});
		
		//setup drawer
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		
		playButton = (ImageButton) drawer.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				global.act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						global.backend.getSession().controlPlay();
					}
				});
			}
		});
		
		Button drawerOpenButton = (Button) view.findViewById(R.id.nowplaying);
		drawerOpenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				global.act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						global.setView("NowPlaying", null);
					}
				});
			}
		});
		
		//set library name
		TextView title = (TextView) view.findViewById(R.id.title);
		// The header shows the title of the library held in Global.
		title.setText(global.library.title);
		
		ListView listView = (ListView) view.findViewById(R.id.mediaChoice);
		listView.setAdapter(new MediaChoiceArrayAdapter(context, types));
		
		//what to do when an item is clicked
		//if music clicked -> bring up music screen
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Each of positions 0 to 4 maps to one view key; any other position does nothing.
				if (position == 0)
				{
					global.setView("music", null); 	
				}
				else if (position == 1)
				{
					global.setView("movies", null);
				}
				else if (position == 2)
				{
					global.setView("tvshows", null);
				}
				else if (position == 3)
				{
					global.setView("podcasts", null);
				}
				else if (position == 4)
				{
					global.setView("audiobooks", null);
				}
			}
		});
		
		addView(view);
		
		// Drawer state is filled from the session before registering, so the screen starts current
		// and later changes arrive through the player list.
		updatePlayButton();
		updateArtistLabel(global.backend.session.currentItemArtist);
		updateSongLabel(global.backend.session.currentItemTitle);
		updateAlbumArt();
		global.backend.session.playerList.add(this);
	} 
	
	/**
	 * Shows the pause icon while the session is playing and the play icon otherwise, posting the
	 * change to the UI thread.
	 */
	@Override
	public void updatePlayButton()
	{
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) drawer.findViewById(R.id.play);
		
		if (global.backend.session.isPlaying)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					play.setImageResource(R.drawable.pause_blue);
				}
			});
		}
		else
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					play.setImageResource(R.drawable.playblue);
				}
			});
		}
	}

	@Override
	public void updateArtistLabel(final String artistName)
	{
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artistLabel = (TextView) drawer.findViewById(R.id.drawerArtistName);
		
		// Skips the update when the drawer has no artist label.
		if (artistLabel != null)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					artistLabel.setText(artistName);
				}
			});
		}
	}
	
	@Override
	public void updateSongLabel(final String songTitle)
	{
		RelativeLayout drawer = (RelativeLayout) this.view.findViewById(R.id.bottom_player);
		final TextView songLabel = (TextView) drawer.findViewById(R.id.drawerSongTitle);
		
		// Skips the update when the drawer has no song label.
		if (songLabel != null)
		{
			global.act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					songLabel.setText(songTitle);
				}
			});
		}
	}
	
	@Override
	public void updateAlbumArt()
	{
		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) drawer.findViewById(R.id.drawerAlbumArt);
		
		global.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap currentItemImage = global.backend.session.currentItemImage;
				
				// A null or zero-width image leaves the previous art in place.
				if (currentItemImage != null && currentItemImage.getWidth() > 0)
				{
					albumArt.setImageBitmap(currentItemImage);
				}
			}
		});
	}
}
