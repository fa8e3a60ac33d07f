/*
 * Builds the now-playing screen by inflating the now_playing layout into this RelativeLayout and
 * wiring each control to a command on the shared session, which it reaches through the Global
 * singleton. Button and seek-bar handlers send commands for play, skip or seek, volume, shuffle,
 * repeat, fullscreen and the AirPlay speaker picker, and they mostly leave the widgets alone. The
 * public update methods read the session, or take values passed in, and repaint the widgets. Most
 * of them post their widget changes through runOnUiThread on the activity held by Global, so they
 * can be called from other threads. The constructor must finish first, because the update methods
 * use the fields it fills.
 */
package com.evdelia.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.itunesmodule.Global;
import com.example.itunesmodule.Session;
import com.alterel.android.R;

public class Player extends RelativeLayout {
	
	public Button back;
	
	public ImageButton albumBtn;
	
	public ImageButton shuffle;
	
	public ImageButton fullscreen;
	
	public ImageButton repeat;
	
	public ImageButton airplay;
	
	public ImageButton rewind;
	
	public ImageButton forward;
	
	public ImageButton play;
	
	/**
	 * Root of the inflated layout. Every widget field is looked up inside it, and it is added as a
	 * child of this layout at the end of the constructor.
	 */
	public View view = null;
	
	/**
	 * Its progress is passed unchanged to controlVolume, so its range is whatever the layout
	 * declares.
	 */
	public SeekBar volume = null;
	
	/**
	 * Counts whole seconds: changeTrack sets its max to duration/1000 and changeTrackProgress sets
	 * its position to elapsed/1000.
	 */
	public SeekBar progressSeek = null;
	
	public ScrollView scroll;
	
	public TextView artistName = null;
	
	public TextView trackName = null;
	
	public TextView albumName = null;
	
	public Player(final Context context) {
		super(context);
		
		view = LayoutInflater.from(context).inflate(R.layout.now_playing, null);
		
		// Flips relativeLayout3 away from the visibility the layout file gives it, so the detailed
		// controls start in the opposite state. It only needs view, so it can run before the
		// widgets are looked up.
		toggleDetailedControls();
		
		this.artistName = (TextView)view.findViewById(R.id.artist_name);
		trackName = (TextView)view.findViewById(R.id.track_name);
		albumName = (TextView)view.findViewById(R.id.album_name);
		
		back = (Button)view.findViewById(R.id.edit);
		
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.getInstance().back();
			}
			
		});
		
		albumBtn = (ImageButton)view.findViewById(R.id.ImageView10);
		
		albumBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleDetailedControls();
			}
			
		});
		
		airplay = (ImageButton)view.findViewById(R.id.edit2);
		
		airplay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap creates a new AirplaySpeakers screen and stores it on the session,
				// replacing the earlier reference, before showing it.
				Global.getInstance().backend.session.airplayView = new AirplaySpeakers(context);
				Global.getInstance().showView(Global.getInstance().backend.session.airplayView, true);
			}
			
		});
		
		play = (ImageButton)view.findViewById(R.id.play);

		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // Posting through the activity runs controlPlay on the UI thread; since a click
                // already arrives there, runOnUiThread runs it at once.
                Global.getInstance().act.runOnUiThread(new Runnable() {
					public void run() {
						Global.getInstance().backend.getSession().controlPlay();
					}
				});
			}			
		});
		
		forward = (ImageButton)view.findViewById(R.id.fastforward);
		
		forward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Global.getInstance().act.runOnUiThread(new Runnable() {
					public void run() {
						Session session = Global.getInstance().backend.getSession();
						// For media kinds 2, 4, 8 and 0x40, forward jumps 30 seconds within the
						// track instead of moving to the next item. Time left shrinks by 30000 ms
						// and the elapsed seconds are sent: with totalTrackTime 300000 and 200000
						// left, left becomes 170000 and controlProgress(130) is sent.
						if(session.mediaKind == 2 || session.mediaKind == 4 || session.mediaKind == 8 || session.mediaKind == 0x40)
						{
							session.totalTrackTimeLeft = (session.totalTrackTimeLeft - (30 * 1000));
							session.controlProgress((int)((session.totalTrackTime - session.totalTrackTimeLeft) / 1000));
						} else {
							session.controlNext();
						}
					}
				});
			}
			
		});
		
		rewind = (ImageButton)view.findViewById(R.id.rewind);
		
		rewind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Global.getInstance().act.runOnUiThread(new Runnable() {
					public void run() {
						Session session = Global.getInstance().backend.getSession();
						// Mirrors forward for the same media kinds but adds 30000 ms to the time
						// left. With 300000 total and 200000 left, left becomes 230000 and
						// controlProgress(70) is sent; other kinds go to the previous item.
						if(session.mediaKind == 2 || session.mediaKind == 4 || session.mediaKind == 8 || session.mediaKind == 0x40)
						{
							session.totalTrackTimeLeft = (session.totalTrackTimeLeft + (30 * 1000));
							session.controlProgress((int)((session.totalTrackTime - session.totalTrackTimeLeft) / 1000));
						} else {
							session.controlPrev();
						}
					}
				});
			}
			
		});
		
		this.volume = (SeekBar)view.findViewById(R.id.seekBar1);
		
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, final int progress, boolean fromUser) {
	            // Only user drags are sent. setVolumeSeek moves the bar with fromUser false, so
	            // syncing the bar from the session does not echo a volume command back.
	            if(fromUser)
	            	Global.getInstance().act.runOnUiThread(new Runnable() {
						public void run() {
							Global.getInstance().backend.getSession().controlVolume(progress);
						}
					});
            }
        });
		
		fullscreen = (ImageButton)view.findViewById(R.id.fullscreen);
		
		fullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Session session = Global.getInstance().backend.getSession();
				// Sends the opposite of the session's current flag; the icon changes only when
				// handleFullscreen repaints it.
				session.controlFullscreen(!session.isFullscreen);
			}
			
		});
		
		shuffle = (ImageButton)view.findViewById(R.id.shuffle);
		
		shuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Session session = Global.getInstance().backend.getSession();
				// Sends 1 to turn shuffle on and 0 to turn it off, the opposite of isShuffling.
				session.controlShuffle(session.isShuffling ? 0 : 1);
			}
			
		});
		
		repeat = (ImageButton)view.findViewById(R.id.repeat);
		
		repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Session session = Global.getInstance().backend.getSession();
				int curRepeat = session.repeatStatus;
				
				int newRepeat = -1;
				// Cycles from off (0) to full repeat (2) to repeat one (1) and back to off, using
				// the same codes that handleRepeat draws. A status outside 0 to 2 leaves newRepeat
				// at -1.
				switch(curRepeat)
				{
					case 0:
						newRepeat = 2;
						break;
					case 1:
						newRepeat = 0;
						break;
					case 2:
						newRepeat = 1;
						break;
				}
				
				session.controlRepeat(newRepeat);
			}
			
		});
		
		progressSeek = (SeekBar)view.findViewById(R.id.seekBar2);

        progressSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, final int progress, boolean fromUser) {
	            // Only user drags seek; setSliderValue arrives with fromUser false. Progress is in
	            // seconds, so it goes to controlProgress unchanged and is turned back into
	            // milliseconds for the label, e.g. 95 becomes 95000 ms and "1:35".
	            if(fromUser)
	            	Global.getInstance().act.runOnUiThread(new Runnable() {
						public void run() {
							Global.getInstance().backend.getSession().controlProgress(progress);
							Player.this.setCurrentTime(calculateTimeStringFromMilliseconds(progress * 1000));
						}
					});
            }
        });

		addView(view);
	}
	
	/**
	 * Switches between VISIBLE and GONE; INVISIBLE counts as not visible and becomes VISIBLE. It
	 * runs on the caller's thread rather than through runOnUiThread, so it must be called from the
	 * UI thread.
	 */
	public void toggleDetailedControls() {
		View l = view.findViewById(R.id.relativeLayout3);
		
		if(l.getVisibility() == View.VISIBLE)
			l.setVisibility(View.GONE);
		else {
			l.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the bar directly on the calling thread, and the listener sees fromUser false, so no
	 * volume command is sent.
	 */
	public void setVolumeSeek(int value){ volume.setProgress(value); }
	
	/**
	 * Reads isAirPlaying on the calling thread and posts only the icon swap: blue while AirPlay is
	 * on, black otherwise.
	 */
	public void updateAirplayButton() {
		if(Global.getInstance().backend.session.isAirPlaying)
			Global.getInstance().act.runOnUiThread(new Runnable() {
			    public void run() {
			    	airplay.setImageResource(R.drawable.airplayicon_blue);
			    }
			});	
		else
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					airplay.setImageResource(R.drawable.airplayicon_black);
				}
			});
	}
	
	/**
	 * Shows the pause icon while playing and the play icon otherwise, so the button always offers
	 * the opposite action.
	 */
	public void handlePlayPause() {
		if(Global.getInstance().backend.session.isPlaying)
			Global.getInstance().act.runOnUiThread(new Runnable() {
			    public void run() {
			    	play.setImageResource(R.drawable.pause_black);
			    }
			});
		else
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					play.setImageResource(R.drawable.play);
				}
			});
	}
	
	public void handleShuffling() 
	{
		if(Global.getInstance().backend.session.isShuffling)
			Global.getInstance().act.runOnUiThread(new Runnable() {
			    public void run() {
			    	shuffle.setImageResource(R.drawable.shuffle_blue);
			    }
			});
		else
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					shuffle.setImageResource(R.drawable.shuffle_black);
				}
			});
	}
	
	public void handleFullscreen()
	{
		if(Global.getInstance().backend.session.isFullscreen)
			Global.getInstance().act.runOnUiThread(new Runnable() {
			    public void run() {
			    	fullscreen.setImageResource(R.drawable.fullscreen_blue);
			    }
			});
		else
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					fullscreen.setImageResource(R.drawable.fullscreen_black);
				}
			});
	}
	
	/**
	 * Draws the three repeat codes that the repeat button cycles through; any other status leaves
	 * the icon as it was.
	 */
	public void handleRepeat()
	{
		int repeatStatus = Global.getInstance().backend.session.repeatStatus;
		switch(repeatStatus) {
			case 0: //off
				Global.getInstance().act.runOnUiThread(new Runnable() {
				    public void run() {
				    	repeat.setImageResource(R.drawable.repeat_black);
				    }
				});
				break;
			case 1: //repeat one
				Global.getInstance().act.runOnUiThread(new Runnable() {
				    public void run() {
				    	repeat.setImageResource(R.drawable.repeat_blue_once);
				    }
				});
				break;
			case 2: //full repeat
				Global.getInstance().act.runOnUiThread(new Runnable() {
				    public void run() {
				    	repeat.setImageResource(R.drawable.repeat_blue);
				    }
				});
				break;
		}
	}
	
	/**
	 * Elapsed time is trackTime minus startTime, both in milliseconds. A negative difference, or a
	 * session that is not playing, shows 0. E.g. 185400 - 120000 = 65400 gives "1:05" and slider
	 * position 65.
	 */
	public void changeTrackProgress(long trackTime, long startTime) 
	{
		
		int value = (int) (trackTime - startTime);
		
		if(value < 0 || !Global.getInstance().backend.session.isPlaying) {
			value = 0;
		}
		setCurrentTime(calculateTimeStringFromMilliseconds(value));
		setSliderValue(value / 1000);
	}
	
	/**
	 * Duration in milliseconds sets the total-time label and the slider max in seconds, e.g.
	 * 245000 gives "4:05" and max 245, so changeTrackProgress positions use the same scale.
	 */
	public void changeTrack(long duration)
	{
		int value = (int)duration;
		setTotalTime(calculateTimeStringFromMilliseconds(value));
		setSliderMax(value / 1000);
	}
	
	public void setSliderValue(final int value)
	{
		Global.getInstance().act.runOnUiThread(new Runnable() {
		    public void run() {
		        progressSeek.setProgress(value);
		    }
		});
	}
	
	public void setSliderMax(final int max)
	{
		Global.getInstance().act.runOnUiThread(new Runnable() {
		    public void run() {
		        progressSeek.setMax(max);
		    }
		});		
	}
	
	/**
	 * Integer division drops leftover milliseconds, and whole days are taken off first and not
	 * shown. Hours appear only when they are non-zero: 3725000 ms gives "1:02:05" and 125000 ms
	 * gives "2:05".
	 */
	public String calculateTimeStringFromMilliseconds(int milliseconds) {
		int seconds = milliseconds/1000;
        int days = seconds / (60 * 60 * 24);
        seconds -= days * (60 * 60 * 24);
        int hours = seconds / (60 * 60);
        seconds -= hours * (60 * 60);
        int minutes = seconds / 60;
        seconds -= minutes * (60);

        return (hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds));
	}
	
	public void setCurrentTime(final String time)
	{
		// The label is looked up in view on every call rather than kept in a field.
		if(view != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					((TextView)view.findViewById(R.id.currenttime)).setText(time);
				}
			});
	}
	
	public void setTotalTime(final String time)
	{
		if(view != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
					((TextView)view.findViewById(R.id.totaltime)).setText(time);
				}
			});
	}
	
	public void reloadAlbumArt() {
		Global.getInstance().act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The bitmap is read on the UI thread when the post runs; a null or zero-width
                // image keeps the current artwork.
                Bitmap art = Global.getInstance().backend.session.currentItemImage;
                if(art != null && art.getWidth() > 0)
                	albumBtn.setImageBitmap(art);
            }
        });
	}
	
	public void setArtistName(final String name) {
		
		// A label that failed to be found in the layout is skipped, not posted.
		if(artistName != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
			        artistName.setText(name);
				}
			});
	}
	
	public void setTrackName(final String name) {
		
		if(trackName != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
			        trackName.setText(name);
				}
			});
	}
	
	public void setAlbumName(final String name) {
		
		if(albumName != null)
			Global.getInstance().act.runOnUiThread(new Runnable() {
				public void run() {
			        albumName.setText(name);
				}
			});
	}

}
