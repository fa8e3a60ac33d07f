/*
 * Horizontal scroller that, while its item width differs from its max item width, treats each
 * scroll as user activity and can snap to whole items; when the two are equal it ignores scroll
 * changes and passes touches to its children. onScrollChanged records activity and may queue one
 * action of type 13 carrying the night or day level. With ssPaging at 1 it also picks a direction
 * and target item on the first move. ScrollStateHandler then waits for scrolling to settle,
 * onScrollEnd smooth-scrolls to the target, and ResetScrollStateHandler unlocks scrolling
 * afterwards.
 */
package com.alterel.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.LinkedList;

// Overrides onInterceptTouchEvent() so that if not scrollable the touch event gets distributed to other buttons
public class EvroToHorScrollView extends HorizontalScrollView {

//INACTIVITY CHECK
private long lastScrollUpdate = -1;
private int scrollingDirection = -1; // 0 is left (back), 1 is right (forward)
/**
 * While true, onScrollChanged does nothing; it is set for the snap scroll so that scroll is not
 * taken as user movement, and ResetScrollStateHandler clears it.
 */
private boolean ignoreScrolling = false;

/**
 * Snapping to whole items runs only when this is 1; any other value leaves plain scrolling.
 */
int ssPaging = 0;
/**
 * When itemWidth equals maxItemWidth the view counts as not scrollable: scroll changes are ignored
 * and touches are not intercepted.
 */
int itemWidth = 0;
int itemHeight = 0;
int maxItemWidth = 0;
int maxItemHeight = 0;
/**
 * Index of the item to snap to; the snap target is itemWidth * activeItem pixels.
 */
int activeItem = 0;

int x = 0;
int y = 0;

boolean returnTouch = false;

GlobalVariables appState;

/**
 * Casts the given context itself, so it must be the GlobalVariables instance; the other
 * constructors cast the application context instead.
 */
public EvroToHorScrollView(Context context) {
	 super(context);
	 appState = ((GlobalVariables) context);
 }

 public EvroToHorScrollView(Context context, AttributeSet attrs) {
	 super(context, attrs);
	 appState = ((GlobalVariables) context.getApplicationContext());
 }

 public EvroToHorScrollView(Context context, AttributeSet attrs, int defStyle) {
	 super(context, attrs, defStyle);
	 appState = ((GlobalVariables) context.getApplicationContext());
 }
 
 protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	 if(!ignoreScrolling && itemWidth != maxItemWidth) {        
		 // Stored in whole seconds, and the timeout flag is cleared so a new page timeout can be
		 // handled.
		 appState.lastUserInteraction = System.currentTimeMillis() / 1000;
		 appState.pageTimeoutDealtWith = false;
		 if(appState.nightModeDealtWith) {
			 LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
			 EvroToAction action;
			 // Flag ids are 1-based; the night level is used only when an id is set and that flag
			 // is on, otherwise the day level.
			 if(appState.nightModeFlagID > 0) {
				 if(appState.flags.get(appState.nightModeFlagID - 1).state) {
					 action = new EvroToAction(13, String.valueOf(appState.nightModeMaxLevel),"","", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0);
				 }
				 else {
					 action = new EvroToAction(13, String.valueOf(appState.dayModeMaxLevel),"","", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0);
				 }
			 }
			 else {
				 action = new EvroToAction(13, String.valueOf(appState.dayModeMaxLevel),"","", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0);
			 }
			 actions.add(action);
			 new DoAction(actions, appState.getApplicationContext());
		 }
		 // Cleared after each scroll, so the level action is queued only on the first scroll after
		 // nightModeDealtWith is set again.
		 appState.nightModeDealtWith = false;
		 
		 System.out.println("DPDBG PAGING HOR");
		 if(ssPaging == 1) {
			 // start the settle check if it is not already running
			 if(lastScrollUpdate == -1) {
				 postDelayed(new ScrollStateHandler(), 100);
			 }
			 // Refreshed on every user scroll, so ScrollStateHandler keeps waiting until no scroll
			 // has come in for over 100 ms.
			 lastScrollUpdate = System.currentTimeMillis();
			 
			 x = getScrollX();
			 y = getScrollY();
			 // if direction not yet defined
			 if(this.scrollingDirection < 0 && !ignoreScrolling) {
				 //Set direction accordingly
				 if(l > oldl) {
					 this.scrollingDirection = 1;
				 }
				 else {
					 this.scrollingDirection = 0;
				 }
				 this.activeItem = 0;
				 // Integer division gives the item under the left edge, and a rightward drag
				 // targets the next one: itemWidth 300, x 450, moving right gives 450 / 300 = 1,
				 // plus 1 = 2, then clamped to at most maxItemWidth - 1.
				 this.activeItem = x / itemWidth;
				 if(this.scrollingDirection == 1) {
					 this.activeItem = this.activeItem + 1;
				 }
				 if(activeItem >= maxItemWidth) {
					 this.activeItem = maxItemWidth - 1;
				 }
				 if(activeItem < 0) {
					 this.activeItem = 0;
				 }
			 }
			 else {
				 // going right
				 if(this.scrollingDirection == 1 && x >= itemWidth * activeItem) {
					 // not checking the y position, so will fail if user swipes upwards
					 ignoreScrolling = true;
					 // Reaching the target edge in the drag direction snaps at once, without
					 // waiting for the settle check.
					 this.onScrollEnd();
				 }
				 else if(this.scrollingDirection == 0 && x <= itemWidth * activeItem) {
					 // not checking the holder view position, so will fail if users swipes upwards
					 ignoreScrolling = true;
					 this.onScrollEnd();
				 }
			 }
		 }
	 }       
 }

 private void onScrollEnd() {
	 this.ignoreScrolling = true;
	 // Keeps the vertical offset and moves to the target item's left edge; the reset is posted 300
	 // ms later so the smooth scroll runs while its own scroll changes are ignored.
	 this.smoothScrollTo(this.itemWidth * this.activeItem,this.y);
	 this.postDelayed(new ResetScrollStateHandler(),300);
 }

	 @Override
	 public boolean onInterceptTouchEvent (MotionEvent ev) {
		 System.out.println("DPDBG HOR SCROLL NOT ALLOWED " + itemWidth + " " + maxItemWidth);
		 // Returning false leaves every touch to the children while the view is in its
		 // not-scrollable state.
		 if(itemWidth == maxItemWidth) {
			 return false;
		 }
		 return super.onInterceptTouchEvent (ev);
	 }

	 private class ScrollStateHandler implements Runnable {
		 public void run() {
			 // Polls every 100 ms; once over 100 ms pass with no scroll update, lastScrollUpdate
			 // goes back to -1 so the next scroll starts a new check, and the view snaps.
			 if(System.currentTimeMillis() - lastScrollUpdate > 100) {
				 lastScrollUpdate = -1;
				 onScrollEnd();
			 } else {
				 postDelayed(this, 100);
			 }
		 }
	 }

	 private class ResetScrollStateHandler implements Runnable {
		 public void run() {
			 // Waits for the same quiet period before unlocking, then clears the direction so the
			 // next drag sets it again from its first move.
			 if(System.currentTimeMillis() - lastScrollUpdate > 100) {
				 ignoreScrolling = false;
				 scrollingDirection = -1;
			 } else {
				 postDelayed(this, 100);
			 }
		 }
	 }
	 
}
