package com.alterel.android;

import android.graphics.Color;

/**
 * One entry of the project's colour list, given as #RRGGBB or #AARRGGBB.
 */
public class EvroToColour {
    int colour;

    public EvroToColour(String value) {
        // Color.parseColor throws IllegalArgumentException on a value it cannot read, and that
        // fails the whole project load.
        colour = Color.parseColor(value);
    }
}
