package com.example.itunesmodule;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.android.R;

public class ITunesModule extends RelativeLayout{
    Activity act;
    Global global = Global.getInstance();
    public LayoutParams params;
    
	/**
	 * The Global fields must be set before setView, because it uses context, act and mainWindow.
	 */
	public ITunesModule(final Activity act, Context ctx, LayoutParams params){
		super(ctx);
	    this.act = act;
	    
	    View itLayout = LayoutInflater.from(act).inflate(R.layout.main, null);
        itLayout.setBackgroundColor(Color.WHITE);
	    LinearLayout lay = (LinearLayout) itLayout.findViewById(R.id.contentLayout);
        global.context = ctx;
        global.act = act;
        
		global.mainWindow = new MainWindow(ctx);
		
		// The title id comes from a different R class than the rest of the layout.
		global.title = (TextView) itLayout.findViewById(ch.acra.acra.R.id.title);
		global.albumImage = (ImageView)itLayout.findViewById(R.id.cover);
		
		this.params = params;
		this.setLayoutParams(params);
		global.mainWindow.setLayoutParams(params);
		this.addView(itLayout);
        // mainWindow goes inside contentLayout, so the library list shows inside the inflated
        // frame.
        lay.addView(global.mainWindow);
        // The module always opens on the library list, which becomes the bottom of uiStack.
        global.setView("library", null);
        
	}

}
