package com.example.itunesmodule;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.alterel.android.R;

/**
 * The module's frame: holds the screen shown, hidden while Global swaps it.
 */
public class MainWindow extends RelativeLayout {

    public MainWindow(Context context) {
        super(context);
    }

    public void hide(boolean hide) {
        // INVISIBLE keeps the frame's space in the layout, unlike GONE. hide(false) does the same
        // as show(true).
        setVisibility(hide ? INVISIBLE : VISIBLE);
    }

    public void show(boolean show) {
        setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /**
     * A screen shown again (by Back) has its list attached again, which takes no touches until it
     * is laid out anew: it is asked for that layout.
     */
    @Override
    public void onViewAdded(View child) {
        // Only screens that contain a mediaChoice list are laid out again.
        View list = child.findViewById(R.id.mediaChoice);
        if (list != null) {
            list.requestLayout();
        }
    }
}
