/*
 * Places one shared page from appState, chosen by pid and orientation, at x,y inside an absolute
 * layout, and slides it in from or out to an offscreen point. addContent attaches the page, either
 * directly or inside an EvroToScrollView when its ssp is 1, and sets subPageInUse so it is
 * attached only once. removeContent clears that mark and detaches the page. enter and leave post
 * their view changes to the UI thread through appState.activity. onDrag records drag coordinates
 * in appState and, when a drag ends, shows the first view of appState.dragView.
 */
package com.alterel.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

public class EvroToPageLink extends AbsoluteLayout implements View.OnDragListener {

	Context context;

	/**
	 * x and y come from the constructor; w and h stay 0 until addContent copies the page size, so
	 * enter or leave before addContent lay the view out at 0 by 0.
	 */
	int x;
	int y;
	int w;
	int h;

	/**
	 * Zero-based index into appState.flags, or -1 when no flag string is given.
	 */
	int flag = -1;

	/**
	 * Defaults used in the duration formula of enter and leave when the strings are empty.
	 */
	double speed = 0.01;
	int frames = 25;

	/**
	 * 1 makes leave animate or hide the view; any other value jumps straight offscreen and hides.
	 */
	int reverseAnim;
	/**
	 * Start point for enter and end point for leave; 0,0 when not given.
	 */
	int offscreenX;
	int offscreenY;

	/**
	 * 4 shows or hides the view with no slide; any other value animates.
	 */
	int entry = -1;

	/**
	 * Lets the anonymous Runnables below reach this view.
	 */
	EvroToPageLink thisContext = this;
	EvroToScrollView scroller;

	// MAIN APPLICATION HOOK
	GlobalVariables appState;

	/**
	 * orientation 0 is portrait and 1 is landscape; addContent and removeContent index page arrays
	 * with pid, so both need a pid string.
	 */
	int orientation = -1;
	int pid = -1;

	boolean bringtofrontwhenrevealed = false;

	public EvroToPageLink(Context con, int orientation, String pid, String flag, String x, String y, String speed, String frames, String reverseAnim, String entry, String offscreenX,
			String offscreenY, String bringtofrontwhenrevealed) {
		super(con);

		// LINK TO MAIN APPLICATION
		appState = (GlobalVariables) con;

		this.orientation = orientation;

		context = con;

		// Integer.parseInt throws NumberFormatException on an empty x or y, so both are required.
		this.x = Integer.parseInt(x);
		this.y = Integer.parseInt(y);

		// The flag string is one-based: "3" becomes index 2, and the link starts hidden while that
		// flag's state is false.
		if (!flag.equals("")) {
			this.flag = Integer.parseInt(flag);
			this.flag--;

			if (appState.flags.get(this.flag).state == false)
				setVisibility(View.INVISIBLE);
		}

		// Only the exact string "1" turns this on.
		if (bringtofrontwhenrevealed.equals("1"))
			this.bringtofrontwhenrevealed = true;

		if (!speed.equals("")) {
			this.speed = Double.parseDouble(speed);
		}

		if (!pid.equals("")) {
			this.pid = Integer.parseInt(pid);
		}

		if (!frames.equals("")) {
			this.frames = Integer.parseInt(frames);
		}

		if (!reverseAnim.equals("")) {
			this.reverseAnim = Integer.parseInt(reverseAnim);
		}

		// offscreenY is parsed only when offscreenX is given, so the two must be set together.
		if (!offscreenX.equals("")) {
			this.offscreenX = Integer.parseInt(offscreenX);
			this.offscreenY = Integer.parseInt(offscreenY);
		}

		if (!entry.equals("")) {
			this.entry = Integer.parseInt(entry);
		}

		setOnDragListener(this);
	}

	//REMOVES CHILDREN
	public void removeContent() {
		// Any orientation other than 0 counts as landscape here, while addContent only handles 1.
		if (orientation == 0) {
			appState.pagesPortrait[pid].subPageInUse = false;
		} else {
			appState.pagesLandscape[pid].subPageInUse = false;
		}

		// With ssp 1 the page sits inside the scroller, so it is detached through removeMainView;
		// if scroller is null nothing is removed.
		if ((orientation == 0 ? appState.pagesPortrait[pid] : appState.pagesLandscape[pid]).ssp == 1) {
			if (scroller != null) {
				scroller.removeMainView();
				scroller.removeAllViews();
				removeAllViews();
			}
		} else {
			removeAllViews();
		}

	}


	//ADDS CHILDREN
	public void addContent() {

		if (orientation == 0) { //PORTRAIT CHILDREN
			w = appState.pagesSizePortraitWidth[pid];
			h = appState.pagesSizePortraitHeight[pid];

			// The page object is shared, so this guard keeps it from being attached to a second
			// link while in use.
			if (!appState.pagesPortrait[pid].subPageInUse) {
				if (appState.pagesPortrait[pid].ssp == 1) {
					// w and h go in as the scroller's max item sizes and sswidth/ssheight as its
					// item sizes.
					scroller = new EvroToScrollView(context, appState.pagesPortrait[pid].ssPaging, appState.pagesPortrait[pid].ssShowScrollBars, w, h,
							appState.pagesPortrait[pid].sswidth, appState.pagesPortrait[pid].ssheight);
					setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
					addView(scroller);
					// A View can have only one parent, and addView throws IllegalStateException
					// otherwise, so the page is first taken off its old parent.
					if (appState.pagesPortrait[pid].getParent() != null) {
						((ViewGroup) appState.pagesPortrait[pid].getParent()).removeView(appState.pagesPortrait[pid]);
					}
					scroller.addMainView(appState.pagesPortrait[pid]);
					scroller.setLayoutParams(new AbsoluteLayout.LayoutParams(appState.pagesPortrait[pid].sswidth, appState.pagesPortrait[pid].ssheight, 0, 0));
					// Adds a 1x1 image inside the page at offset (w, h).
					ImageView img = new ImageView(context);
					appState.pagesPortrait[pid].addView(img);
					img.setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, w, h));
				} else {
					addView(appState.pagesPortrait[pid]);
					setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
				}
				appState.pagesPortrait[pid].subPageInUse = true;
			}
		} else if (orientation == 1) { //LANDSCAPE CHILDREN
			// Same steps as the portrait branch, using the landscape arrays.
			w = appState.pagesSizeLandscapeWidth[pid];
			h = appState.pagesSizeLandscapeHeight[pid];

			if (!appState.pagesLandscape[pid].subPageInUse) {
				if (appState.pagesLandscape[pid].ssp == 1) {
					scroller = new EvroToScrollView(context, appState.pagesLandscape[pid].ssPaging, appState.pagesLandscape[pid].ssShowScrollBars, w, h,
							appState.pagesLandscape[pid].sswidth, appState.pagesLandscape[pid].ssheight);
					setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
					addView(scroller);
					if (appState.pagesLandscape[pid].getParent() != null) {
						((ViewGroup) appState.pagesLandscape[pid].getParent()).removeView(appState.pagesLandscape[pid]);
					}
					scroller.addMainView(appState.pagesLandscape[pid]);
					scroller.setLayoutParams(new AbsoluteLayout.LayoutParams(appState.pagesLandscape[pid].sswidth, appState.pagesLandscape[pid].ssheight, 0, 0));
					ImageView img = new ImageView(context);
					appState.pagesLandscape[pid].addView(img);
					img.setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, w, h));
				} else {
					addView(appState.pagesLandscape[pid]);
					setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
				}
				appState.pagesLandscape[pid].subPageInUse = true;
			}
		}
	}

	//DRAG EVENTS
	@Override
	public boolean onDrag(View box, DragEvent event) {
		// Only ACTION_DRAG_STARTED returns true, which asks Android for the rest of this drag's
		// events; every other case returns false.
		switch (event.getAction()) {
		//WHEN DRAG EVENT STARTS
		case DragEvent.ACTION_DRAG_STARTED:
			Log.d("Demo Scroll", "Drag event started");
			// dragWidth and dragHeight hold the event's x and y position, not a size.
			appState.dragWidth = event.getX();
			appState.dragHeight = event.getY();
			return true;
		//WHEN DRAG EVENT ENTERED INTO THIS BOX
		case DragEvent.ACTION_DRAG_ENTERED:
			Log.d("Demo Scroll", "Drag event entered into ");
			appState.dragWidth = event.getX();
			appState.dragHeight = event.getY();
			break;
		//WHEN DRAG EVENT EXITED FROM THIS BOX
		case DragEvent.ACTION_DRAG_EXITED:
			Log.d("Demo Scroll", "Drag event exited from ");
			break;
		//WHEN THE DRAG AND DROP OPERATION HAS CONCLUDED
		case DragEvent.ACTION_DROP:
			Log.d("Demo Scroll", "Dropped");
			break;
		//WHEN THE DRAG AND DROP OPERATION HAS ENDED
		case DragEvent.ACTION_DRAG_ENDED:
			Log.d("Demo Scroll", "Drag ended");
			// When isDragPerm is 1, the dragged view moves to the last recorded point and the flag
			// is reset so this happens once.
			if(appState.isDragPerm == 1){
				System.out.println("X: "+ box.getWidth() + " Y: " + box.getHeight());
				System.out.println("DRAG WIDTH: "+(appState.dragWidth/2) +" DRAG HEIGHT: " + appState.dragHeight/2);
				appState.dragView.get(0).setX(appState.dragWidth);
				appState.dragView.get(0).setY(appState.dragHeight);
				appState.isDragPerm = 0;
			}
			// Shown whether or not it moved; dragView needs at least one element or get(0) throws.
			appState.dragView.get(0).setVisibility(View.VISIBLE);
			break;
		// Covers other actions such as ACTION_DRAG_LOCATION, keeping the recorded point current.
		default:
			Log.d("Demo Scroll", "Nothing");
			appState.dragWidth = event.getX();
			appState.dragHeight = event.getY();
			break;
		}
		return false;
	}
	//ANIMATION
	public void enter() {

		//BRING TO FRONT WHEN ENTERING PAGE
		if (bringtofrontwhenrevealed) {
			System.out.println("DPDBG Setting Z to 10");
			// setZ exists only from API 21; raising MaxZ after each use puts each later revealed
			// link above the earlier ones.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				thisContext.setZ(appState.MaxZ);
				appState.MaxZ++;
			}
		}

		if (entry == 4) {
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setVisibility(View.VISIBLE);
					thisContext.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
				}
			});
		} else {

			// Type 0 is Animation.ABSOLUTE: the view starts drawn offscreenX - x, offscreenY - y
			// away and ends at its own place. With x 100 and offscreenX -200, it starts 300 pixels
			// left, at -200.
			TranslateAnimation anim = new TranslateAnimation(0, offscreenX - x, 0, 0f, 0, offscreenY - y, 0, 0f);

			double dx = 0 - (offscreenX - x);
			double dy = 0 - (offscreenY - y);

			//DISTANCE TRAVELLED
			double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

			// Duration in ms is distance / frames * speed * 2000; with the defaults and a 300
			// pixel distance, 300 / 25 * 0.01 * 2000 = 240 ms.
			anim.setDuration((long) ((distance / (double) frames) * speed * 2000));

			// Without AltTransEffect, Animation's default interpolator applies.
			if (appState.AltTransEffect) {
				anim.setInterpolator(new DecelerateInterpolator());
			}

			// Keeps the final transform so the view does not jump back when the animation ends.
			anim.setFillAfter(true);

			// Views must be changed on the UI thread, so the changes are posted there.
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setVisibility(View.VISIBLE);
					thisContext.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
					thisContext.startAnimation(anim);
				}
			});
		}
	}

	public void leave() {
		// Taken out of clicks at once, before any animation starts.
		thisContext.setClickable(false);

		if (reverseAnim == 1) {
			if (entry == 4) {
				appState.activity.runOnUiThread(new Runnable() {
					public void run() {
						thisContext.setVisibility(View.INVISIBLE);
					}
				});
			} else {
				// Deltas are measured from the view's current left and top, so a view at x,y moves
				// from 0 to the offscreen offset.
				TranslateAnimation anim = new TranslateAnimation(0, x - this.getLeft(), 0, offscreenX - this.getLeft(), 0, y - this.getTop(), 0, offscreenY - this.getTop());

				double dx = 0 - (offscreenX - x);
				double dy = 0 - (offscreenY - y);

				//DISTANCE TRAVELLED
				double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

				// Same distance as enter but a factor of 1500, so leaving takes three quarters of
				// the time: 180 ms in the 300 pixel example.
				anim.setDuration((long) ((distance / (double) frames) * speed * 1500));

				anim.setFillAfter(true);

				appState.activity.runOnUiThread(new Runnable() {
					public void run() {
						// Built inside the UI Runnable, so the Handler posts to the main thread's
						// looper.
						Handler handler = new Handler();

						final TranslateAnimation anim2 = anim;

						// After the animation's duration hint, the layout is moved to the
						// offscreen point and hidden, so the view stays there instead of snapping
						// back.
						handler.postDelayed(new Runnable() {
							public void run() {
								thisContext.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, offscreenX, offscreenY));
								thisContext.setVisibility(View.INVISIBLE);
							}
						}, anim2.computeDurationHint());
						thisContext.startAnimation(anim);
					}
				});
			}
		} else {
			// Without reverseAnim the view jumps offscreen and hides at once.
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, offscreenX, offscreenY));
					thisContext.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
