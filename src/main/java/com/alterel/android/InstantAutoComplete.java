/*
 * An AutoCompleteTextView that always reports enough text to filter, so its suggestion list can
 * open and filter with nothing typed instead of waiting for the threshold.
 */
package com.alterel.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class InstantAutoComplete extends AutoCompleteTextView {    

	public InstantAutoComplete(Context context) {
        super(context);
    }      

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }      

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean enoughToFilter() {
    	//  Show auto complete list of files right away
        return true;
    }

    /**
     * Only delegates to the base class, so focus changes add no behaviour of their own here.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);  
    }
}
