/*
 * Disabled button placed at an absolute position that shows a picture, either a bundled image or
 * one downloaded from a URL held in a label, and can slide on and off the screen. The constructor
 * parses its string settings, keeping defaults for any that fail to parse, may hide itself by a
 * flag, and may start a download at once or on a repeating timer. refreshImage and
 * refreshImageString fetch off the UI thread and set the background back on it. enter and leave
 * choose their animation from entry, and addImage sets the bundled picture once.
 */
package com.alterel.android;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class EvroToImage extends Button{
	
	/**
	 * Index into appState.flags, stored 0-based once the constructor subtracts 1; -1 means no
	 * flag.
	 */
	int flag = -1;
	/**
	 * speed and frames scale the animation durations in enter and leave.
	 */
	double speed = .01;
	int frames = 25;
	int w = 0;
	int h = 0;
	int x = 0;
	int y = 0;
	/**
	 * Direction code for enter and leave: 0 from below, 1 from above, 2 from the left, 3 from the
	 * right, 4 no animation.
	 */
	int entry = -1;
	/**
	 * 0-based index of the label whose content is the download URL for refreshImage.
	 */
	int vserialjoin = -1;
	/**
	 * Refresh period in milliseconds; -1, or any value not above 0, means no timer.
	 */
	int refresh = -1;
	int server = -1;
	int join = -1;
	/**
	 * Set while a download runs, so refreshImage and refreshImageString skip starting another.
	 */
	boolean refreshing = false;
	/**
	 * Lets the anonymous runnables reach this view and its fields.
	 */
	EvroToImage con = this;
	GlobalVariables appState;
	
	/**
	 * Index into appState.images; -1 leaves addImage with no picture to set.
	 */
	int image = -1;
	boolean imageSet = false;
	
	/**
	 * A value of 1 makes the leave animation last 1 ms.
	 */
	int reverse;
	
	/**
	 * A numeric string that fails to parse is printed and leaves the field's default. Empty
	 * strings skip the parse for the optional settings, but w, h, x and y are always parsed.
	 */
	public EvroToImage(Context context, String xTmp,String yTmp, String wTmp, String hTmp, String imageTmp, String flagTmp, String speedTmp, String framesTmp, String entryTmp, String vserialjoinTmp, String refreshTmp, String refreshFlagTmp, String reverseTmp, String serverTmp, String joinTmp) {
		super(context);	
			
		try {
			w = Integer.parseInt(wTmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			h = Integer.parseInt(hTmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			x = Integer.parseInt(xTmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			y = Integer.parseInt(yTmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Casts the context itself, so callers must pass the GlobalVariables instance.
		appState = (GlobalVariables) context;
		       			
		if(!serverTmp.equals("")) {
			
			try {
				server = Integer.parseInt(serverTmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}	
			
		}
		
		if(!joinTmp.isEmpty()) {
			
			try {
				join = Integer.parseInt(joinTmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}	
			
		}
		
		if(!vserialjoinTmp.equals("")) {
			try {
				vserialjoin = Integer.parseInt(vserialjoinTmp);
				// The label number is given from 1, while labels is indexed from 0.
				vserialjoin = vserialjoin - 1;
				if(!appState.labels.get(vserialjoin).content.equals("#FRONTCAMERA")) {
					appState.labels.get(vserialjoin).content.equals("#BACKCAMERA");
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		if(!flagTmp.equals("")) {
			try {
				flag = Integer.parseInt(flagTmp);
				// Flags are numbered from 1; an off flag starts the view invisible.
				flag = flag - 1;
				if(!appState.flags.get(flag).state) {
					this.setVisibility(View.INVISIBLE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		if(!reverseTmp.equals("")) {
			try {
				reverse = Integer.parseInt(reverseTmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		if(!entryTmp.equals("")) {
			try {
				entry = Integer.parseInt(entryTmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		else {
			// An empty entry means 0, slide from below; an unparsable one keeps -1, for which
			// enter does nothing and leave hides at once.
			entry = 0;
		}
		if(!speedTmp.equals("")) {
			try {
				speed = Double.parseDouble(speedTmp);	
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if(!framesTmp.equals("")) {
			try {
				frames = Integer.parseInt(framesTmp);	
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Disabled, so the button takes no clicks and serves only to show the picture.
		this.setEnabled(false);
		// Sized w by h at pixel position x, y inside an AbsoluteLayout parent.
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
		
		//if there isn't one attached just default to load blank
		if(!imageTmp.equals("-1")) {
			try {
				image = Integer.parseInt(imageTmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		
		if(!refreshFlagTmp.equals("")) {
			// A non-empty refresh flag starts one download straight from the constructor.
			refreshImage();
		}
		
		if(!refreshTmp.equals("")) {
			// Refresh is given in seconds and stored in milliseconds, e.g. "2.5" becomes 2500 ms;
			// one that is not a number, or not above 0, sets no timer.
			try {
				this.refresh = Math.round(Float.parseFloat(refreshTmp) * 1000);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			//set timer to refresh
			if(this.refresh > 0) {
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
						refreshImage();
					}
				};// Create the task.
				// First run comes after one period, then once every period, on the Timer's own
				// thread; refreshImage hands the work to the executor.
				timer.schedule(task, this.refresh, this.refresh);
			}
		}
		
	}

	public void refreshImage() {
		// force image to download again and replace relevant picture
		if(!this.refreshing) {
			//This only calls the thread to be ran at a later date, so does not hold up chain of commands
			Runnable r = new Thread() {
				public void run() {
					try {
						refreshing = true;
						String url = appState.labels.get(vserialjoin).content;
						String urlReplace = url;

						if(urlReplace.substring(0, 7).equals("http%3a")) {
							urlReplace = urlReplace.replace("http%3a", "http:");
							urlReplace = urlReplace.replaceAll("%2f", "/");
						}
						// Loads the picture scaled to w by h off the UI thread; only setting the
						// background goes through runOnUiThread, since views may be changed only
						// on that thread.
						final Drawable b = new BitmapDrawable(appState.loadImageFromWeb(urlReplace,w,h));
						appState.activity.runOnUiThread(new Runnable() {
							public void run() {
								setBackgroundDrawable(b);
							}
						});
						refreshing = false;
					} catch (IndexOutOfBoundsException e) { 
						// Clearing the flag here lets later refreshes run after a failed label
						// lookup or a short URL.
						refreshing = false; }
				}
			};
			appState.executor.execute(r);
		}
	}
	public void refreshImageString(final String url) {
		// force image to download again and replace relevant picture
		if(!refreshing) {
			// Runs on a new thread of its own rather than the executor, and checks with
			// startsWith, so a short URL needs no guard.
			Thread r = new Thread() {
				public void run() {
					refreshing = true;
					String urlReplace = url;

					if(urlReplace.startsWith("http%3a")) {
						urlReplace = urlReplace.replace("http%3a", "http:");
						urlReplace = urlReplace.replaceAll("%2f", "/");
					}
					final Drawable b = new BitmapDrawable(appState.loadImageFromWeb(urlReplace,w,h));
					appState.activity.runOnUiThread(new Runnable() {
						public void run() {
							setBackgroundDrawable(b);
						}
					});
					refreshing = false;
				}
			};
			r.start();
		}
	}
	
	/**
	 * Slides from off screen to the laid-out place. The duration is the distance of (x, y) from
	 * the origin / frames * speed * 1500 ms: x 300, y 400 gives 500, and with frames 25 and speed
	 * .01 that is 500 / 25 * .01 * 1500 = 300 ms. Entry values outside 0 to 4 do nothing.
	 */
	public void enter() {
		if(entry == 1) {
			// Starts y + h above its place, so the view begins just past the top edge.
			final TranslateAnimation a = new TranslateAnimation(
				    Animation.ABSOLUTE, 0,       
				    Animation.ABSOLUTE, 0,
				    Animation.ABSOLUTE, 0 - y - h,
				    Animation.ABSOLUTE, 0);   
				a.setInterpolator(new DecelerateInterpolator(3)); 
				double d = Math.sqrt(Math.pow(0 - x,2) + Math.pow(0 - y,2));
				a.setDuration((long) (d / frames * speed * 1500));
				appState.activity.runOnUiThread(new Runnable() {
					public void run() {     
						if(entry == 4) {
							con.setVisibility(View.VISIBLE);
						}
						else {
							con.setVisibility(View.VISIBLE);
							con.startAnimation(a); 
						}
					}
				});
		}
		else if(entry == 0) {
			// Starts appState.height + y + h below its place, beyond the bottom edge.
			final TranslateAnimation a = new TranslateAnimation(
				    Animation.ABSOLUTE, 0,       
				    Animation.ABSOLUTE, 0,
				    Animation.ABSOLUTE, appState.height + y + h,
				    Animation.ABSOLUTE, 0);   
			a.setInterpolator(new DecelerateInterpolator(3)); 
			double d = Math.sqrt(Math.pow(0 - x,2) + Math.pow(0 - y,2));
			a.setDuration((long) (d / frames * speed * 1500));
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {     
					con.setVisibility(View.VISIBLE);
					con.startAnimation(a); 
				}
			});
		}
		else if(entry == 2) {
			// Shifted left by x + w, so its right edge starts at the screen's left edge.
			final TranslateAnimation a = new TranslateAnimation(
				    Animation.ABSOLUTE, 0 - w - x,       
				    Animation.ABSOLUTE, 0,
				    Animation.ABSOLUTE, 0,
				    Animation.ABSOLUTE, 0);   
			a.setInterpolator(new DecelerateInterpolator(3)); 
			double d = Math.sqrt(Math.pow(0 - x,2) + Math.pow(0 - y,2));
			a.setDuration((long) (d / frames * speed * 1500));
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {     
					con.setVisibility(View.VISIBLE);
					con.startAnimation(a); 
				}
			});
		}
		else if(entry == 3) {
			// Shifted right by appState.width + w - x, so its left edge starts at appState.width +
			// w, past the right edge.
			final TranslateAnimation a = new TranslateAnimation(
				    Animation.ABSOLUTE, appState.width + w - x,       
				    Animation.ABSOLUTE, 0,
				    Animation.ABSOLUTE, 0,
				    Animation.ABSOLUTE, 0);   
			a.setInterpolator(new DecelerateInterpolator(3)); 
			double d = Math.sqrt(Math.pow(0 - x,2) + Math.pow(0 - y,2));
			a.setDuration((long) (d / frames * speed * 1500));
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {     
					con.setVisibility(View.VISIBLE);
					con.startAnimation(a); 
				}
			});
		}
		else if(entry == 4) {
			// Entry 4 only shows the view, with no animation.
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {     
					con.setVisibility(View.VISIBLE); 
				}
			});
		}
	}

	/**
	 * Runs on the UI thread, sliding the view out the same side it came in from and then making it
	 * invisible.
	 */
	public void leave() {
		appState.activity.runOnUiThread(new Runnable() {
			public void run() {
				TranslateAnimation a = null;
				if(entry == 1) {
					a = new TranslateAnimation(
						    Animation.ABSOLUTE, 0,       
						    Animation.ABSOLUTE, 0,
						    Animation.ABSOLUTE, 0,
						    Animation.ABSOLUTE, 0 - con.y - con.h
						);  
					}
				else if(entry == 0) {
					a = new TranslateAnimation(
						    Animation.ABSOLUTE, 0,       
						    Animation.ABSOLUTE, 0,
						    Animation.ABSOLUTE, 0,
						    Animation.ABSOLUTE, appState.height + con.h
						);
				}
				else if(entry == 2) {
					a = new TranslateAnimation(
						    Animation.ABSOLUTE, 0,       
						    Animation.ABSOLUTE, 0 - x - w,
						    Animation.ABSOLUTE, 0,
						    Animation.ABSOLUTE, 0
						    
						);
				}
				else if(entry == 3) {
					a = new TranslateAnimation(
						    Animation.ABSOLUTE, 0,       
						    Animation.ABSOLUTE, appState.width - con.x + con.w,
						    Animation.ABSOLUTE, 0,
						    Animation.ABSOLUTE, 0
						);	
				}
				// An entry outside 0 to 4 has no animation either and hides at once.
				if(entry == 4 || a == null) {
					con.setVisibility(View.INVISIBLE);
				}
				else {
					a.setInterpolator(new DecelerateInterpolator(3)); 
					
					if(reverse == 1) {
						// With reverse set to 1 the exit is near instant.
						a.setDuration(1);
					}
					else {
						double d = Math.sqrt(Math.pow(0 - con.x,2) + Math.pow(0 - con.y,2));
						a.setDuration((long) (d / con.frames * con.speed * 1500));
					}
					// Created on the UI thread inside runOnUiThread, so the hide also runs there,
					// timed to the animation's duration hint.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					        // hide once the animation has finished
					    	con.setVisibility(View.INVISIBLE); 
					    }
					}, a.computeDurationHint());
					con.startAnimation(a);
				}
			}
		});
		
	}
	
	
	public void addImage() {
		if(!this.imageSet) {
			if(image != -1) {
				// newDrawable gives this view its own Drawable built from the shared bitmap state.
				this.setBackgroundDrawable(appState.images[image].useBitmap().getConstantState().newDrawable());
			}
			// Set even when image is -1, so addImage acts only on its first call.
			this.imageSet = true;
		}
	}
	
}
