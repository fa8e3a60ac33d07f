package com.alterel.android;

import android.content.Context;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Vertical ScrollView around a horizontal EvroToHorScrollView. The page goes into the inner view,
 * so it scrolls both ways. With ssPaging 1, vertical scrolling snaps to multiples of itemHeight.
 */
public class EvroToScrollView extends ScrollView {
	int ssPaging = 0;

	private int scrollTo = 0;
	private int maxItemWidth = 0;
	private int activeItem = 0;
	private int maxItemHeight = 0;
	private int activeItemY = 0;
	private float prevScrollX = 0;
	private float prevScrollY = 0;

	private boolean start = true;

	private int itemWidth = 0;
	private int itemHeight = 0;

	private boolean flingDisable = false;
	
	private float currentScrollX;
	private float currentScrollY;
	private float mx;
	private float my;
	private static final int SWIPE_PAGE_ON_FACTOR = 100;

	// Checks for state based on the scroll callbacks
	private long lastScrollUpdate = -1;
	private int scrollingDirection = -1;
	private boolean ignoreScrolling = false;
	
	Context con;
	Scroller scroller;
	GlobalVariables appState;

	int x = 0;
	int y = 0;

	boolean returnTouch = false;
	
	EvroToHorScrollView horScroll;

	public EvroToScrollView(Context con, int ssPaging, int showScrollBars, int maxItemWidth, int maxItemHeight, int itemWidth, int itemHeight) {
		super(con);

		this.con = con;

		appState = (GlobalVariables) con;

		horScroll = new EvroToHorScrollView(con);
		
		addView(horScroll);
		
		scroller = new Scroller(this.con, new BounceInterpolator());
		
		System.out.println("DPDBG PAGING IS " + ssPaging + "width=" + itemWidth + " maxwidth=" + maxItemWidth);
		
		// The inner view always gets the widths, by which it tells whether there is anything to
		// scroll sideways. The other item sizes are kept only when paging. Otherwise they stay 0
		// and no snapping takes place.
		horScroll.itemWidth = itemWidth;
		horScroll.maxItemWidth = maxItemWidth;
		if (ssPaging == 1) {
			this.ssPaging = ssPaging;
			this.maxItemWidth = maxItemWidth;
			this.itemWidth = itemWidth;
			this.maxItemHeight = maxItemHeight;
			this.itemHeight = itemHeight;
			
			horScroll.ssPaging = ssPaging;
			horScroll.itemHeight = itemHeight;
			horScroll.maxItemHeight = maxItemHeight;
		}

		if (showScrollBars == 0) {
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			horScroll.setVerticalScrollBarEnabled(false);
			horScroll.setHorizontalScrollBarEnabled(false);
		} else {
			setVerticalScrollBarEnabled(true);
			setHorizontalScrollBarEnabled(true);
			horScroll.setVerticalScrollBarEnabled(true);
			horScroll.setHorizontalScrollBarEnabled(true);
		}

	}

	public void addMainView(View view) {
		horScroll.addView(view);
	}

	public void removeMainView() {
		horScroll.removeAllViews();
		removeAllViews();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		System.out.println("DPDBG HORSCROLL CHANGED l" + l + " t " + t + " paging=" + ssPaging);

		// Ignore scroll callbacks until the snap scroll settles
		if (ignoreScrolling) {
			return;
		}

		System.out.println("DPDBG PAGING NOW");

		// PAGE TIMEOUT
		appState.lastUserInteraction = System.currentTimeMillis() / 1000;

		appState.pageTimeoutDealtWith = false;

		// NIGHT MODE
		if (appState.nightModeDealtWith) {
			LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();

			// nightModeFlagID is 1-based, and 0 or less means the day level is sent.
			if (appState.nightModeFlagID > 0 && appState.flags.get(appState.nightModeFlagID - 1).state) {
				actions.add(new EvroToAction(13, "" + appState.nightModeMaxLevel, "", "", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0));
			} else {
				actions.add(new EvroToAction(13, "" + appState.dayModeMaxLevel, "", "", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0));
			}
			new DoAction(actions, appState.getApplicationContext());
		}

		// Cleared after one pass, so the level action is sent once per nightModeDealtWith.
		appState.nightModeDealtWith = false;

		if (ssPaging == 1) {
			// Start watching for the end of this scroll
			if (lastScrollUpdate == -1) {
				postDelayed(new ScrollStateHandler(), 100);
			}
			lastScrollUpdate = System.currentTimeMillis();

			x = getScrollX();
			y = getScrollY();

			// scrollingDirection is 1 for down, 0 for up and -1 for no scroll in progress.
			if (scrollingDirection < 0 && !ignoreScrolling) {
				// New scrolling
				if (t > oldt) {
					scrollingDirection = 1;
				} else {
					scrollingDirection = 0;
				}

				// Update the target position
				activeItem = (y / itemHeight);
				if (scrollingDirection == 1) {
					activeItem++;
				}
				if (activeItem >= maxItemHeight) {
					activeItem = maxItemHeight - 1;
				}
				if (activeItem < 0)
					activeItem = 0;
			} else if (scrollingDirection == 1 && y >= ((itemHeight * activeItem))) {
				// Catch the first scrolling event past the grid
				ignoreScrolling = true;
				onScrollEnd();
				return;
			} else if (scrollingDirection == 0 && y <= (itemHeight * activeItem)) {
				// Catch the first scrolling event past the grid
				ignoreScrolling = true;
				onScrollEnd();
				return;
			}
			
		}
	}

	private void onScrollEnd() {
		// Snaps to the target row and keeps x, ignoring the callbacks the snap itself produces.
		ignoreScrolling = true;
		smoothScrollTo(x, itemHeight * activeItem);

		// Resume handling scroll callbacks once the snap scroll has settled
		postDelayed(new ResetScrollStateHandler(), 300);
	}

	private class ScrollStateHandler implements Runnable {
		public void run() {
			// If this fires, we have enough time since the last scroll update
			// to say that the decelerate animation is done.
			if ((System.currentTimeMillis() - lastScrollUpdate) > 100) {
				// Reset so the next scroll starts a fresh watcher.
				lastScrollUpdate = -1;
				onScrollEnd();
			} else {
				postDelayed(this, 100);
			}
		}
	}

	private class ResetScrollStateHandler implements Runnable {
		public void run() {
			// If this fires, we have enough time since the last scroll update
			// to say that the decelerate animation is done.
			if ((System.currentTimeMillis() - lastScrollUpdate) > 100) {
				ignoreScrolling = false;
				// The direction is cleared so the next scroll picks a new target row.
				scrollingDirection = -1;
			} else {
				postDelayed(this, 100);
			}
		}
	}
}
