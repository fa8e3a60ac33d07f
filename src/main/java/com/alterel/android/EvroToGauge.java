/*
 * A SeekBar subclass whose only addition is a public wrapper field, which is null until assigned;
 * the constructors just pass their arguments through.
 */
package com.alterel.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class EvroToGauge extends SeekBar {

    public EvroToGaugeWrapper wrapper = null;

    public EvroToGauge(Context c, AttributeSet attrs, int style) {

        super(c, attrs, style);
    }

    public EvroToGauge(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public EvroToGauge(Context c) {
        super(c);
    }

}
