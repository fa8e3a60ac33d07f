/*
 * A white AbsoluteLayout panel with a fixed size and position, all parsed from string settings,
 * that starts hidden if its linked global flag is off. The constructor turns each setting from a
 * string into a field and keeps the default when a setting is empty. enter and leave later show or
 * hide the panel by posting to the UI thread of the activity held in the shared GlobalVariables.
 */
package com.alterel.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;

public class DemoPadiTunesView extends AbsoluteLayout {

    GlobalVariables appState;
    int w;
    int h;
    int x;
    int y;
    int entry;
    int parentID;
    int offscreenX;
    int offscreenY;

    int reverse;
    Double speed;
    int frames;
    /**
     * -1 means visibility is not tied to a flag; otherwise it is a zero-based index into
     * appState.flags.
     */
    int flag = -1;
    /**
     * Lets the anonymous Runnables in enter and leave reach the view, because inside them this is
     * the Runnable.
     */
    DemoPadiTunesView thisContext = this;

    public DemoPadiTunesView(Context appContext, Context context, String x, String y, String w, String h, String visible, String speed, String frames, String entry, String reverse, String parentID, String offscreenx, String offscreeny) {
        super(context);

        // appContext must be the GlobalVariables application object, or this cast throws
        // ClassCastException.
        appState = (GlobalVariables) appContext;

        this.speed = 0.01;
        this.frames = 25;
        this.entry = 0;
        this.parentID = -1;

        try {
            this.w = Integer.parseInt(w);
            this.h = Integer.parseInt(h);
            this.x = Integer.parseInt(x);
            this.y = Integer.parseInt(y);
            this.parentID = (Integer.parseInt(parentID));
        }catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        // Check if the view visibility is tied to a flag
        if(!visible.equals(""))
        {

            // The setting is one-based: "3" reads appState.flags.get(2), and a false state there
            // hides the view.
            flag = Integer.parseInt(visible) - 1;
            if(!appState.flags.get(flag).state)
            {
                this.setVisibility(INVISIBLE);
            }
        }
        // Background colour
        this.setBackgroundColor(Color.WHITE);

        // Set the animation parameters

        if(!entry.equals("")) {
            this.entry = Integer.parseInt(entry);
        }

        // Set the animation parameters
        if(!speed.equals("")) {
            this.speed = Double.parseDouble(speed);
        }

        // Set the animation parameters
        if(!frames.equals("")) {
            this.frames = Integer.parseInt(frames);
        }

        if(!reverse.equals("")) {
            this.reverse = Integer.parseInt(reverse);
        }

        if(!offscreenx.equals("")) {
            this.offscreenX = Integer.parseInt(offscreenx);
            // offscreenY is read only when offscreenx is non-empty, so both must be given
            // together.
            this.offscreenY = Integer.parseInt(offscreeny);
        }

        this.setLayoutParams(new AbsoluteLayout.LayoutParams(Integer.parseInt(w),Integer.parseInt(h),Integer.parseInt(x),Integer.parseInt(y)));
    }


    public void enter()
    {
        // Posting to the UI thread lets enter be called from any thread, but the view becomes
        // visible only after this method has returned.
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Show the view

                thisContext.setVisibility(VISIBLE);

            }
        });



    }
    public void leave()
    {
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Hide the view

                thisContext.setVisibility(INVISIBLE);

            }
        });


    }

}
