package com.example.itunesmodule;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The module's frame: holds the screen shown, hidden while Global swaps it.
 */
public class MainWindow extends RelativeLayout {

    public MainWindow(Context context) {
        super(context);
    }

    public void hide(boolean hide) {
        setVisibility(hide ? INVISIBLE : VISIBLE);
    }

    public void show(boolean show) {
        setVisibility(show ? VISIBLE : INVISIBLE);
    }
}
