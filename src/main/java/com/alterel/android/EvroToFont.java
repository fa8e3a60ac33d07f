/*
 * Loads a typeface for a named font and a size. Names in the custom set load from bundled assets,
 * other names load from system font files, and any load failure leaves font null.
 */
package com.alterel.android;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EvroToFont {
	
	double size;
	String name;
	Typeface font = null;
    /**
     * Matched case-insensitively, so "Roboto" loads fonts/roboto.ttf from assets.
     */
    private Set<String> customInstalledFonts = new HashSet<String>(Arrays.asList("verdana","courier","arial-boldmt","monseratt","roboto","helvetica"));

	public EvroToFont(AssetManager mngr, String name, String size){
		// An unparsable size is logged and leaves size at 0.
		try {
			this.size = Double.parseDouble(size);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
		this.name = name;
		try {
            if ( customInstalledFonts.contains(name.toLowerCase() ) ){
                font = Typeface.createFromAsset(mngr,"fonts/"+name.toLowerCase()+".ttf");
            } else {
                font = Typeface.createFromFile("/system/fonts/" + name + ".ttf");
            }
		} catch (Exception ex) {
            Log.e("EvroToFont", "> " + ex.toString());
            font = null;
		}
	}
}
