/*
 * An Activity that plays a network video stream in a VideoView with playback controls, built in
 * onCreate and then added to the EvroToPage passed to the constructor. The constructor only parses
 * and stores position and size.
 */
package com.alterel.android;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

public class EvroToVideoView extends Activity {
	int x,y,height,width; 
	ImageButton top,bottom;
	EvroToPage page;
	VideoView videoHolder;


	MediaPlayer mp;
    
	/**
	 * Height comes before width in the arguments. Each string must be numeric, or parseInt throws.
	 */
	public EvroToVideoView(String l, String t, String hei, String wid, EvroToPage p) {
		
		
		x = Integer.parseInt(l);
		y = Integer.parseInt(t);
		height = Integer.parseInt(hei);
		width = Integer.parseInt(wid);
		page = p;
	
	  }
	    /** Called when the activity is first created. */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.main);   
	        
	     getWindow().setFormat(PixelFormat.TRANSPARENT);      
	     videoHolder = new VideoView(this);
         videoHolder.setMediaController(new MediaController(this));
         
        
         // The stream address is fixed, not taken from the constructor.
         Uri video = Uri.parse("rtsp://184.72.239.149/vod/mp4:BigBuckBunny_175k.mov");
         
         videoHolder.setVideoURI(video);
         videoHolder.requestFocus();
         videoHolder.setPadding(5, 0,5, 200);
          	      
         setContentView(videoHolder);
         // Playback is requested before the view is added to the page.
         videoHolder.start();
         
 		page.addView(videoHolder);
  }
    
   
	     
}
