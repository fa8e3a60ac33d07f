/*
 * Builds the music home screen: a fixed menu of Songs, Albums, Artists, Playlists and Genres above
 * the shared bottom mini player. A tap on a row opens the matching browser. Songs and Albums are
 * built and pushed directly, and the others are opened by name through the global view switcher.
 * The constructor wires the buttons, seeds the mini player from the session and then adds the
 * screen to the session's player list. The edit button takes it off that list again before going
 * back.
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

public class Music extends RelativeLayout implements MiniPlayerControls{
	Global global = Global.getInstance();
	public static final String TAG = Music.class.toString();
	public View view = null;

    /**
     * Row order here must match the position branches in the click listener, since rows are told
     * apart only by index.
     */
    static final String[] types = new String[] {
    	"Songs",
    	"Albums",
    	"Artists",
    	"Playlists",
    	"Genres"
    };
	public ImageButton playButton;

	ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
	
	public Music(final Context context) {
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.music, null);
		final Button editButton = (Button) view.findViewById(R.id.edit);
		editButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Leaves the session's player list before navigating back, so this screen is no
				// longer among the registered mini player screens.
				Global.getInstance().backend.session.playerList.remove(Music.this);
				global.back();
			}
		});
		     
		final ListView result = (ListView) view.findViewById(R.id.mediaChoice);
		result.setAdapter(new MediaChoiceArrayAdapter(context, types));
		result.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Positions 0 and 1 construct their screens here and push them with showView;
				// positions 2 to 4 are opened through setView by lowercase key, and any other
				// position does nothing.
				if (position==0){
					AllSongList allSongList = new AllSongList(context);
					global.showView(allSongList, true);
				}else if (position==1){
					AllAlbumList allAlbumList = new AllAlbumList(context, null);
					global.showView(allAlbumList, true);
				}else if (position==2){
					global.setView("artists", null);
				}else if (position==3){
					global.setView("playlists", null);
				}else if (position==4){
					global.setView("genres", null);
				}
			}
        });
		
		RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		playButton = (ImageButton)bottomPlayer.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The play control is handed to the session on the UI thread; the icon change
				// comes through updatePlayButton.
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
		
		// Registration comes last, after all views are wired and the mini player shows the current
		// session state.
		addView(view);
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();
        Global.getInstance().backend.session.playerList.add(this);
	}
	
	@Override
	public void updatePlayButton() {
		RelativeLayout bottomPlayer = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton)bottomPlayer.findViewById(R.id.play);
		// The playing flag is read when this method is called, choosing the pause icon while
		// playing and the play icon otherwise.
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
				// The bitmap is read when the runnable runs; a null or zero-width image leaves the
				// previous art shown.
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
