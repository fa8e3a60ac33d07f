/*
 * Builds a positioned TextView for a page from string settings, looking up font, colour, label
 * text and visibility flag in the shared GlobalVariables object, and slides it in and out. The
 * constructor parses all settings once. enter() and leave() then read the stored position, size,
 * entry direction, speed and frame count to build matching slide animations, and updateText()
 * refreshes the text from the label list. View changes in these three methods are posted to the
 * activity's UI thread, so callers need not be on it. The getters expose lighting settings parsed
 * in the constructor.
 */
package com.alterel.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class EvroToTextView extends TextView implements iLightComponent {
		
	///////VARIABLES
	int flag = -1; //flag number assigned to this component, light load off
	double speed = 0.01; //transition speed
	int frames = 25; //transition frames
	/**
	 * Zero-based index into appState.labels, which updateText() reads, so the constructor must
	 * have set it before that call.
	 */
	int vserialjoin = -1; //cleartext join for setting text
	int server = -1; //dual dynamic component
	int join = -1; //dual dynamic component
	int serialjoin = -1; //dual dynamic component
	int titlecolour = -1; //font color
	int titlecolour_a = -1; //font color from flag
	
	int w; //width
	int h; //height
	int x; //left
	int y; //top
	int entry; //animation entry point 0=up, 1=down, 2=left, 3=right, 4=none
	/**
	 * Only the value 1 changes behaviour: leave() then gives its exit animation a 1 ms duration.
	 */
	int reverse; //reverse entry and exit animation
	
	GlobalVariables appState; //storage key for activity variables
	
	/**
	 * Lets the anonymous Runnables below reach this view, since inside them this refers to the
	 * Runnable.
	 */
	EvroToTextView con = this;
	
	///////END VARIABLES
	
	///////CONSTRUCTOR
    public EvroToTextView(Context context,String l,String t,String wid, String hei, String fon, String tex, String col, String al, String fla, String sb, String sf, String ser, String ent, String rev, String sv, String jv, String jvs,String lightfunc, String lightarea, String lightschi, String lightlevel, String lightfade, String lightareanumber,String lightschinumber) {
		super(context);
		// The context must be the GlobalVariables application object; any other context fails this
		// cast with a ClassCastException.
		appState = ((GlobalVariables) context);
		
		// Position and size are parsed outside any try/catch, so a blank or non-numeric string
		// throws NumberFormatException out of the constructor; of the settings, only the lighting
		// values below are guarded.
		w = Integer.parseInt(wid);
		h = Integer.parseInt(hei);
		x = Integer.parseInt(l);
		y = Integer.parseInt(t);
		
		setPadding(0, 0, 0, 0);
		
		///////SHOW DEFAULT TEXT
		if (!tex.equals("-1")) {
			// "-1" marks no default text; escaped angle brackets are turned back into < and >
			// before display.
			setText(tex.replace("&gt;", ">").replace("&lt;", "<"));			
		}
		
		if (!fla.isEmpty()) {
			flag = Integer.parseInt(fla) - 1;
			// A flag that is off hides the view until enter() makes it visible.
			if (!appState.flags.get(flag).state) {
				setVisibility(View.INVISIBLE);
			}
		}
		
		if (!sb.isEmpty()) {
			speed = Double.parseDouble(sb);
		}
		
		if (!sf.isEmpty()) {
			frames = Integer.parseInt(sf);
		}
		
		//entry animation
		if (!ent.isEmpty()) {
			entry = Integer.parseInt(ent);
		} else {
			entry = 0; //default is up
		}
		
		///////TEXTVIEW METHOD
		setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		// Centred unless align is "1" (left) or "2" (right).
		setGravity(Gravity.CENTER);
		if (al.equals("1")) {
			setGravity(Gravity.LEFT);
		} else if (al.equals("2")) {
			setGravity(Gravity.RIGHT);
		}
		
		if (!rev.isEmpty()) {
			reverse = Integer.parseInt(rev);
		}
		
		//font size
    	setTextSize(TypedValue.COMPLEX_UNIT_PX,(float) appState.fonts.get(Integer.parseInt(fon)).size);

 	   // The font index is used as given, unlike fla and ser, which are decremented. Size is
 	   // applied in pixels, and the typeface only when the font entry has one.
 	   if (appState.fonts.get(Integer.parseInt(fon)).font != null) {
    	//font type
 	    Log.d("TextView", "> setting typeface to: " + appState.fonts.get(Integer.parseInt(fon)).name);  
 	    setTypeface(appState.fonts.get(Integer.parseInt(fon)).font);
 	    Log.d("TextView", "> set typeface to: " + appState.fonts.get(Integer.parseInt(fon)).font);
 	    } 
		
	    //set text color from look up list
		if (!col.equals("-1")) {			
			// The colour index is also used as given; "-1" keeps the TextView's default colour.
			titlecolour = Integer.parseInt(col);		
			setTextColor(appState.colors.get(titlecolour).colour);	
		} 	    
		
		if (!ser.isEmpty()) {
			// A serial join replaces any default text set above with the label's content; ser "1"
			// shows labels.get(0).
			vserialjoin = Integer.parseInt(ser) - 1; 			
			setText(appState.labels.get(vserialjoin).content.replace("&gt;", ">").replace("&lt;", "<"));
		}

		//component is dual dynamic
		if (!sv.equals("")) {
			server = Integer.parseInt(sv);
		}
		if (!jv.equals("")) {
			join = Integer.parseInt(jv);
		}
		if (!jvs.equals("")) {
			serialjoin = Integer.parseInt(jvs);
		}
		
		// iLight properties
		if (!lightfunc.isEmpty()) {
				// Each lighting value is parsed on its own; a malformed one only prints a stack
				// trace and leaves that field at its default.
				try {
					iLightFunction = Integer.parseInt(lightfunc);
				} catch (NumberFormatException e) { e.printStackTrace(); }
		}
		if (!lightarea.isEmpty()) {
				try {
					iLightArea = Integer.parseInt(lightarea);
				} catch (NumberFormatException e) { e.printStackTrace(); }
		}
		if (!lightschi.isEmpty()) {
				try {
					iLightSceneChannel = Integer.parseInt(lightschi);
				} catch (NumberFormatException e) { e.printStackTrace(); }
		}
		if (!lightlevel.isEmpty()) {
				try {
					iLightLevel = Integer.parseInt(lightlevel);
				} catch (NumberFormatException e) { e.printStackTrace(); }
		}
		if (!lightfade.isEmpty()) {
				try {
					iLightFade = Integer.parseInt(lightfade);
				} catch (NumberFormatException e) { e.printStackTrace(); }
		}
		 
		// These two may also be null. When null or empty they stay at -1.
		if (lightareanumber != null) {
			if (!lightareanumber.isEmpty()) {
				try {
					iLightAreaNumber = Integer.parseInt(lightareanumber);
				} catch (NumberFormatException e) { e.printStackTrace(); }
			}
		}
		if (lightschinumber != null) {
			if (!lightschinumber.isEmpty()) {
				try {
					iLightSceneChannelNumber = Integer.parseInt(lightschinumber);
				} catch (NumberFormatException e) { e.printStackTrace(); }
			}
		}


	}
    /**
     * Overloads rather than overrides TextView's setText, so only calls with a String-typed
     * argument pass through appState.replaceVariables; calls typed as CharSequence go straight to
     * TextView.
     */
    public void setText(String text) {
    		// Replace any variables
    		text = appState.replaceVariables(text, null);
    	   	super.setText(text);
    }
    int iLightFunction;
    int iLightArea;
    int iLightAreaNumber = -1;
    int iLightSceneChannel;
    int iLightSceneChannelNumber = -1;
    int iLightLevel;
    int iLightFade;
    
    
	//dual dynamic update for cleartext 
	public void updateText() {
	   // Posted to the UI thread so updateText() can be called from another thread.
	   appState.activity.runOnUiThread(new Runnable() {
	     
		@Override
		public void run() {

		// &gt; and &lt; are unescaped, as in the constructor.
		con.setText(appState.labels.get(vserialjoin).content.replace("&gt;", ">").replace("&lt;", "<"));

	        }  
	   });
	}
	
	//animation entrance of the TextView upon page enter
	public void enter() {
		if (entry == 1) { //from down
			
			// Starts shifted up by y+h, so the view's bottom edge begins at the top of the screen
			// and it slides down into place.
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0-y-h, Animation.ABSOLUTE, 0);
		    anim.setInterpolator(new DecelerateInterpolator(3.0f));
		    // Duration grows with the view's straight-line distance from the screen's top-left
		    // corner, not with the slide length. At x=300, y=400 the distance is 500, and with 25
		    // frames and speed 0.01 the result is 500/25*0.01*1500 = 300 ms. Every direction uses
		    // this formula.
		    double distance = Math.sqrt(Math.pow((0-x), 2) + Math.pow((0-y), 2)); 
		    anim.setDuration((long) (((distance/(double) frames)*speed*1500)));
		    final Animation animation = anim;
		    
		   appState.activity.runOnUiThread(new Runnable() {
		     
			@Override
			public void run() {
		    	con.setVisibility(View.VISIBLE);
		    	
		    	con.startAnimation(animation);
		        }  
		   });
		    
		} else if (entry == 0) { //from up
			
			// Starts shifted down by the screen height plus y+h, below the bottom edge, and slides
			// up into place.
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, appState.height+y+h, Animation.ABSOLUTE, 0);
		    anim.setInterpolator(new DecelerateInterpolator(3.0f));
		    double distance = Math.sqrt(Math.pow((0-x), 2) + Math.pow((0-y), 2)); //in pixels
		    anim.setDuration((long) (((distance/(double) frames)*speed*1500)));
		    final Animation animation = anim;
		    
		   appState.activity.runOnUiThread(new Runnable() {
		     
			@Override
			public void run() {
		    	con.setVisibility(View.VISIBLE);
		    	
		    	con.startAnimation(animation);
		        }  
		   });
		    
		} else if (entry == 2) { //from left
			
			// Starts shifted left by w+x, so its right edge begins at the screen's left edge.
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0-w-x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		    anim.setInterpolator(new DecelerateInterpolator(3.0f));
		    double distance = Math.sqrt(Math.pow((0-x), 2) + Math.pow((0-y), 2)); 
		    anim.setDuration((long) (((distance/(double) frames)*speed*1500)));
		    final Animation animation = anim;
		    
		   appState.activity.runOnUiThread(new Runnable() {
		     
			@Override
			public void run() {
		    	con.setVisibility(View.VISIBLE);
		    	
		    	con.startAnimation(animation);
		        }  
		   });
		    
		} else if (entry == 3) { //from right
			
			// Starts shifted right by the screen width plus w minus x, past the right edge.
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, appState.width+w-x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		    anim.setInterpolator(new DecelerateInterpolator(3.0f));
		    double distance = Math.sqrt(Math.pow((0-x), 2) + Math.pow((0-y), 2)); 
		    anim.setDuration((long) (((distance/(double) frames)*speed*1500)));
		    final Animation animation = anim;
		    
		   appState.activity.runOnUiThread(new Runnable() {
		     
			@Override
			public void run() {
		    	con.setVisibility(View.VISIBLE);
		    	
		    	con.startAnimation(animation);
		        }  
		   });
		    
		} else if (entry == 4) {
			// Entry 4 shows the view with no animation. Any value outside 0 to 4 makes enter() do
			// nothing, so a view hidden by its flag stays hidden.
			appState.activity.runOnUiThread(new Runnable() {
			     
				@Override
				public void run() {
			    	con.setVisibility(View.VISIBLE);
			        }  
			   });
		}
		
	}
	
	//animation exit of the TextView when page is exited or component is exited
	public void leave() {
		// The whole exit, including building the animation, runs on the UI thread, which also
		// binds the Handler created below to that thread's looper.
		appState.activity.runOnUiThread(new Runnable() {			     
			@Override
			public void run() {
		     //anim is constructed based on entry animation
		     //negative value swaps from and to direction
			TranslateAnimation anim = null;
			if (entry == 1) { //from down
		    	// Each exit moves toward the side its entry came from. For entry 1 the view slides
		    	// up by y+h, off the top.
		    	anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0-con.y-con.h);			
			} else if (entry == 0) { //from up
		    	anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, appState.height+con.h);
			} else if (entry == 2) { //from left
		    	anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0-x-w, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			} else if (entry == 3) { //from right
		    	anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, appState.width-con.x+con.w, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			}
			
			// The exit animation reuses the entry direction. An entry value outside 0 to 4 leaves
			// anim null, and the view hides at once as for 4.
			if (entry == 4 || anim == null) {
				con.setVisibility(View.INVISIBLE);

			} else {
				anim.setInterpolator(new DecelerateInterpolator(3.0f));
				if (reverse == 1) {
					// A 1 ms duration makes the exit effectively instant.
					anim.setDuration(1);
				} else {
					double distance = Math.sqrt(Math.pow((0-con.x), 2) + Math.pow((0-con.y), 2)); 
			    	anim.setDuration((long) (((distance/(double) con.frames)*con.speed*1500)));
				}
				// A TranslateAnimation without fill-after puts the view back in place when it
				// ends, so hiding is delayed by the animation's duration hint rather than done
				// before it starts.
				new Handler().postDelayed(new Runnable() {
					  @Override
					  public void run() {
							con.setVisibility(View.INVISIBLE);
					  }	  
				}, anim.computeDurationHint());		
				
				con.startAnimation(anim);
			}	
		   	
			}	  
		 });
	}
	@Override
	public int getiLightArea() {
		return iLightArea;
	}
	/**
	 * The area number and scene-channel number return -1 when the constructor received no value
	 * for them.
	 */
	@Override
	public int getiLightAreaNumber() {
		return iLightAreaNumber;
	}
	@Override
	public int getiLightSceneChannel() {
		return iLightSceneChannel;
	}
	@Override
	public int getiLightSceneChannelNumber() {
		return iLightSceneChannelNumber;
	}
}
