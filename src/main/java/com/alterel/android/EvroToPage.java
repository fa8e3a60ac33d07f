/*
 * Builds one screen page of a control panel from a list of XML elements. Each child widget (image,
 * colour wheel, web view, media view, gauge, button, label, page link) is placed at absolute pixel
 * coordinates and registered in shared lists on the GlobalVariables application object. The
 * constructor reads the page attributes and collects the page's actions, then calls AddChild for
 * each matching element in a fixed order of passes. addBitmapToChildren is called later to load
 * the page's images, following page links into linked pages. onDrag stores drag coordinates in the
 * shared state and, when a drag ends, moves and shows the first registered drag view.
 */
package com.alterel.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.DragEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import java.util.LinkedList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An AbsoluteLayout that holds the page's children at fixed coordinates and acts as its own drag
 * listener, so drag events anywhere over the page reach onDrag.
 */
public class EvroToPage extends AbsoluteLayout implements View.OnDragListener{
	
	
	//variables for drawing page
	String name = "-1";
	/**
	 * -1 means the page has no scroll area; it is set only when the ssp argument is non-empty.
	 */
	int ssp = -1;
	/**
	 * Becomes 1 for any non-empty scroll bar argument, even "0".
	 */
	int ssShowScrollBars = 0;
	/**
	 * Only the exact string "1" gives 1; any other value leaves 0.
	 */
	int ssPaging = 0;
	int pageLinkNum = 0;
	boolean subPageInUse = false;
	/**
	 * Index into appState.images for the page background, or -1 for none. The image is applied
	 * later by addBitmapToChildren, and backImageSet stops it from being applied twice.
	 */
	int backImage = -1;
	boolean backImageSet = false;
	public int pageID = -1;
	
	VideoView videoview;
	//access global variables
	GlobalVariables appState;
	//events
	LinkedList<EvroToAction> releaseActions;
	/**
	 * Actions from "dr" elements, while releaseActions come from "a" elements; the constructor
	 * tags both lists with this page's numeric id.
	 */
	LinkedList<EvroToAction> drActions;
	
	//dimensions

	int width = 0;
	/**
	 * Page size used for the layout params set at the end of the constructor; sswidth and ssheight
	 * hold the scroll area size.
	 */
	int height = 0;
	int sswidth = 0;
	int ssheight = 0;
	
	public EvroToPage(Activity act, Context con, NodeList list, String name, String pageID, int type, String bgcolor, String bgimage, int width, int height, String pl, String ssp, String sswidth, String ssheight, String ssPaging, String ssScrollBars, VideoView vv) {
		// The context is cast straight to GlobalVariables, so it must be that application object
		// or the cast throws ClassCastException.
		super(con);
		//set state
		appState = (GlobalVariables) con;

		this.name = name;
		videoview = vv;
		
		releaseActions = appState.getActions(list, "a", 0);
		drActions = appState.getActions(list, "dr", 0);
		// Each action records which page it belongs to. A non-numeric pageID throws
		// NumberFormatException here, before any child is built.
		for(int i = 0; i < drActions.size(); i++)
		{
			drActions.get(i).dependentPage = Integer.parseInt(pageID);
		}
		for(int i = 0; i < releaseActions.size(); i++)
		{
			releaseActions.get(i).dependentPage = Integer.parseInt(pageID);
		}
		
		
		//set width and height
		this.width = width;
		this.height = height;
		
		
		//set scroll area
		if(!ssp.isEmpty()) {
			// Once ssp is non-empty, sswidth and ssheight must also be numeric or parsing throws.
			this.ssp = Integer.parseInt(ssp);
			this.sswidth = Integer.parseInt(sswidth);
			this.ssheight = Integer.parseInt(ssheight);
			if(!ssScrollBars.isEmpty()) {
				ssShowScrollBars = 1;
			}
			if(!ssPaging.isEmpty()) {
				this.ssPaging = 0;
				if(ssPaging.equals("1")) {
					this.ssPaging = 1;
				}
			}
		}
		
		
		System.out.println("DPDBG Paging=" + ssPaging + " width=" + width + " sswidth=" + this.sswidth);
		
		
		//set page id
		this.pageID = Integer.parseInt(pageID);
		
		//add page to page link
		if(pl.equals("1")) {
			pageLinkNum = 1;
		}
		
		
		//set background color
		if(!bgcolor.equals("-1")) {
			// bgcolor is an index into appState.colors, not a colour value: "3" takes the colour
			// of the fourth entry.
			int colorIndex = Integer.parseInt(bgcolor);
			int color = appState.colors.get(colorIndex).colour;
			setBackgroundColor(color);
		}
		
		
		if(!bgimage.equals("-1")) {
			backImage = Integer.parseInt(bgimage);
		}
		
		// Registering here sends drag events over the whole page area to onDrag.
		this.setOnDragListener(this);
		

		//add the child elements, one element type per pass
		boolean done = false;
		// Each pass scans the whole list and adds only the elements whose tag matches localchild,
		// ignoring case. Children are therefore added in the order image, colorwheel, webview,
		// itunes, gauge, button, label, pl, whatever their order in the document. Later children
		// draw over earlier ones, so images sit at the bottom and page links on top. With n
		// elements this costs eight scans of n.
		String localchild = "image";
		while(!done) {
			for(int i=0; i<list.getLength(); i++) {
				Node curr = list.item(i);
				// Every node is cast to Element, so the list is expected to hold only element
				// nodes.
				Element e = (Element) curr;
				String tag = curr.getNodeName();
				String x = null;
				String y = null;
				String w = e.getAttribute("w");
				String h = e.getAttribute("h");
				String font = e.getAttribute("font");
					
				// type 1 is landscape and uses the lx/ly coordinates; any other type uses the
				// portrait x/y coordinates.
				if(type == 1) {
				//set x,y positions for landscape mode
					x = e.getAttribute("lx");
					y = e.getAttribute("ly");
				}
				else {
				//set x,y positions for portrait mode
					x = e.getAttribute("x");
					y = e.getAttribute("y");		
					// In portrait, a non-empty pw switches w, h and font together to pw, ph and
					// pfont.
					if (!e.getAttribute("pw").isEmpty()){
						w = e.getAttribute("pw");
						h = e.getAttribute("ph");
						font = e.getAttribute("pfont");
					}
				}
				if(tag.equalsIgnoreCase(localchild)) {
					//add the child to this page
					AddChild(act, con, e, tag, x,y,w,h,font,pageID, type);
				}

			}
			//move on to the next element type
			switch (localchild) { 
				case "image": {
					localchild = "colorwheel";
					break;
				}
				case "colorwheel": {
					localchild = "webview";
					break;
				}
				case "webview": {
					localchild = "itunes";
					break;
				}
				case "itunes": {
					localchild = "gauge";
					break;
				}
				case "gauge": {
					localchild = "button";
					break;
				}
				case "button": {
					localchild = "label";
					break;
				}
				case "label": {
					localchild = "pl";
					break;
				}
				// After the "pl" pass, the default case ends the loop, so a tag missing from this
				// chain is never added.
				default: {
					done = true;
					break;
				}
			}
		}
		//set position in overlay
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, 0));
	}
	
	/**
	 * dragWidth and dragHeight hold the latest x and y of the drag, not sizes. Only
	 * ACTION_DRAG_STARTED returns true, which tells Android this view wants the rest of that
	 * drag's events; every other case returns false.
	 */
	@Override
	public boolean onDrag(View view, DragEvent event) {
		System.out.println("ANYTHING HAPPENING HERE?");
		System.out.println("COORDS: " + event.getX()/2 + " " + event.getY()/2);
		System.out.println("WIDTH: " + view.getWidth() + " HEIGHT: " + view.getHeight());
		int dragEvent = event.getAction();

        switch (dragEvent) {

        case DragEvent.ACTION_DRAG_STARTED:
            Log.d("Demo Scroll", "Drag event started");
            // The start point is stored in case the drag ends before any other event updates it.
            appState.dragWidth = event.getX();
            appState.dragHeight = event.getY();
            return true;

        case DragEvent.ACTION_DRAG_ENTERED:
            Log.d("Demo Scroll", "Drag event entered into ");
            appState.dragWidth = event.getX();
            appState.dragHeight = event.getY();
            break;

        case DragEvent.ACTION_DRAG_EXITED:

            Log.d("Demo Scroll", "Drag event exited from ");
            break;

        case DragEvent.ACTION_DROP:

            Log.d("Demo Scroll", "Dropped");
            break;

        // If the drag was marked permanent (isDragPerm is 1), the first view in appState.dragView
        // moves to the last recorded x,y and the flag is cleared. The view is made visible either
        // way, so dragView must hold at least one entry whenever a drag ends here.
        case DragEvent.ACTION_DRAG_ENDED:
        	Log.d("Demo Scroll", "Drag ended");
	        if (appState.isDragPerm == 1) {
	        	System.out.println("COORDS: " + event.getX()/2 + " " + event.getY()/2);
    	        System.out.println("WIDTH: " + view.getWidth() + " HEIGHT: " + view.getHeight());
	        	System.out.println("X: " + view.getWidth() + " Y: " + view.getHeight());
    	        System.out.println("DRAG WIDTH: " + appState.dragWidth/2 + " DRAG HEIGHT: " + appState.dragHeight/2);
	        	appState.dragView.get(0).setX(appState.dragWidth);
	        	appState.dragView.get(0).setY(appState.dragHeight);
	        	appState.isDragPerm = 0;
		   	}
	        appState.dragView.get(0).setVisibility(View.VISIBLE);
            break;

        // ACTION_DRAG_LOCATION falls through to this case, so the stored coordinates follow the
        // pointer for the whole drag and the ended case uses the last position.
        default:
            Log.d("Demo Scroll", "Nothing");
            appState.dragWidth = event.getX();
            appState.dragHeight = event.getY();
            break;
        }
        return false;
		
	}
		
	/**
	 * Registers a button built elsewhere and adds it above the existing children. It does the same
	 * registration AddChild does for a button, but without attaching a video feed.
	 */
	public void updateButton(EvroToButton curr) {

			appState.projectButtons.add(curr);
			addView(curr);
		
		
	}
	
	
	
	//child creation
	public void AddChild(Activity act, Context con, Element e, String tag, String x, String y, String w, String h, String font, String pageID, int type) {
		// Dispatches on tag to build one child and register it in the matching appState list.
		// Except for page links, an element is skipped only when both x and y are "-1": x "-1"
		// with y "40" is still added.
		if("button".equalsIgnoreCase(tag)) {
			if(!x.equals("-1") || !y.equals("-1")) {
				//add new button
				System.out.println("ACTIVTY: " + act + " CONTEXT: " + con + " TITLE: " + e.getAttribute("title") + "ENABLE DRAGGING: " + e.getAttribute("enabledragging"));
				EvroToButton button = new EvroToButton(act, 
						con,
						e.getChildNodes(),
						x, 
						y, 
						w,
						h, 
						e.getAttribute("image"),
						e.getAttribute("title"), 
						e.getAttribute("titlecolor"),
						e.getAttribute("titlecolora"), 
						e.getAttribute("image_a"), 
						e.getAttribute("vdisplayjoin"), 
						e.getAttribute("vjoin"),
						e.getAttribute("ts"), 
						e.getAttribute("tp"), 
						e.getAttribute("fo"),
						e.getAttribute("title_a"), 
						e.getAttribute("pushhighlight"),
						font,
						e.getAttribute("vdt"), 
						e.getAttribute("viserialjoin"), 
						e.getAttribute("vihserialjoin"), 
						e.getAttribute("vserialjoin"), 
						e.getAttribute("imageurl"), 
						e.getAttribute("refresh"), 
						e.getAttribute("kcs"),
						e.getAttribute("df"),
						e.getAttribute("dfv"),
						e.getAttribute("disable"),
						e.getAttribute("server"),
						e.getAttribute("rkr"),
						e.getAttribute("rks"),
						e.getAttribute("rksc"),
						e.getAttribute("rkfu"),
						e.getAttribute("rkfd"),
						e.getAttribute("laddress"),
						e.getAttribute("lbutton"),
						e.getAttribute("join"),
						e.getAttribute("serialjoin"),
						e.getAttribute("hold"),
						e.getAttribute("ftxparam1"),
						e.getAttribute("ftxparam2"),
						e.getAttribute("ftxparam3"),
						e.getAttribute("ftxtype"),
						e.getAttribute("ftxadd"),
						e.getAttribute("hdltype"),
						e.getAttribute("hdlparam1"),
						e.getAttribute("hdlparam2"),
						e.getAttribute("hdlparam3"),
						e.getAttribute("hdldestinations"),
						e.getAttribute("disabledarken"),
						e.getAttribute("iltfunction"),
						e.getAttribute("iltarea"),
						e.getAttribute("iltscenechannel"),
						e.getAttribute("iltlevel"),
						e.getAttribute("iltfade"),
						e.getAttribute("iltfanspeed"),
						e.getAttribute("ilthvacmode"),
						e.getAttribute("iltfo"),
						e.getAttribute("iltareanumber"),
						e.getAttribute("iltscenechannelnumber"),
						e.getAttribute("enabledragging"),
						e.getAttribute("draglocationpermanent"),
						e.getAttribute("dragdropname"),
						e.getAttribute("videofeedurl"),
						e.getAttribute("videofeedllabel"),
						this,
						e.getAttribute("align"));
				
				// The button is registered in appState.projectButtons before it joins the layout.
				appState.projectButtons.add(button);
				addView(button);
				// A video feed puts a SurfaceView over the same box as the button, using the raw w
				// and h attributes rather than the portrait overrides. Because it is added after
				// the button, it draws above it. Non-numeric w, h, x or y throws
				// NumberFormatException.
				if (!e.getAttribute("videofeedurl").isEmpty()) {
					String VideoViewURL = e.getAttribute("videofeedurl");
					SurfaceView mSurface;
					mSurface = new SurfaceView(con);
					mSurface.setLayoutParams(new AbsoluteLayout.LayoutParams(Integer.parseInt(e.getAttribute("w")), Integer.parseInt(e.getAttribute("h")), Integer.parseInt(x), Integer.parseInt(y)));
					LibVLC libvlc = new LibVLC(getContext());
					MediaPlayer mMediaPlayer = new MediaPlayer(libvlc);
					
					// The surface is attached to the VLC video output before play starts, so
					// playback renders into it.
					mMediaPlayer.getVLCVout().setVideoSurface(mSurface.getHolder().getSurface(), mSurface.getHolder());
					mMediaPlayer.getVLCVout().setWindowSize(Integer.parseInt(e.getAttribute("w")), Integer.parseInt(e.getAttribute("h")));
		            mMediaPlayer.getVLCVout().attachViews();
		            Media m = new Media(libvlc, Uri.parse(VideoViewURL));
		            mMediaPlayer.setMedia(m);
		            
		            mMediaPlayer.play();
		            addView(mSurface);
		            // The player and its LibVLC instance are handed to the button and to the
		            // appState lists, so they can be reached after this method returns.
		            button.setPlayer(libvlc, mMediaPlayer);
		            appState.projectLibVLC.add(libvlc);
		            appState.projectMediaPlayer.add(mMediaPlayer);
				}
			}
		}
		else if("gauge".equalsIgnoreCase(tag)) {
			//check if coords valid
			if(!x.equals("-1") || !y.equals("-1")) {
				// The wrapper is the object registered in appState, but only its gauge view joins
				// the layout; addBitmapToChildren reaches back through gauge.wrapper.
				EvroToGaugeWrapper wrapper = new EvroToGaugeWrapper(con, 
						e.getChildNodes(),
						x, 
						y,
						w, 
						h, 
						e.getAttribute("image"),
						e.getAttribute("image_a"), 
						e.getAttribute("vdisplayjoin"), 
						e.getAttribute("ts"),
						e.getAttribute("tp"), 
						e.getAttribute("fo"),
						e.getAttribute("vdt"), 
						e.getAttribute("viserialjoin"), 
						e.getAttribute("vihserialjoin"),
						e.getAttribute("min"), 
						e.getAttribute("max"),
						e.getAttribute("vnum"),
						e.getAttribute("hg"),
						e.getAttribute("fiv"),
						e.getAttribute("gca"),
						e.getAttribute("server"),
						e.getAttribute("rkr"), 
						e.getAttribute("rks"), 
						e.getAttribute("laddress"),
						e.getAttribute("join"),
						e.getAttribute("gaugedisplayminoffset"),
						e.getAttribute("ftxadd"),
						"-1",
						"-1",
						e.getAttribute("ftxgaugetype"),
						e.getAttribute("ftxparam1"),
						e.getAttribute("hdltype"),
						e.getAttribute("hdlparam1"),
						e.getAttribute("hdlparam2"),
						e.getAttribute("hdlparam3"),
						e.getAttribute("hdldestinations"),
						e.getAttribute("iltfunction"),
						e.getAttribute("iltarea"),
						e.getAttribute("iltscenechannel"),
						e.getAttribute("iltlevel"),
						e.getAttribute("iltfade"),
						e.getAttribute("iltfo"),
						e.getAttribute("iltareanumber"),
						e.getAttribute("iltscenechannelnumber"));
				
				appState.projectGauges.add(wrapper);
				addView(wrapper.gauge);
			}
		}
		else if("image".equalsIgnoreCase(tag)) {
			//check if coords valid
			if(!x.equals("-1") || !y.equals("-1")) {
				EvroToImage image = new EvroToImage(con,
						x,
						y,
						w,
						h,
						e.getAttribute("image"), 
						e.getAttribute("vdisplayjoin"), 
						e.getAttribute("ts"), 
						e.getAttribute("tp"), 
						e.getAttribute("vdt"), 
						e.getAttribute("vserialjoin"),
						e.getAttribute("refresh"),
						e.getAttribute("imageurl"),
						e.getAttribute("fo"),
						e.getAttribute("server"),
						e.getAttribute("join"));
				appState.projectImages.add(image);
				addView(image);
			}
		}
		else if("colorwheel".equalsIgnoreCase(tag)) {
			String joinNumber = e.getAttribute("vdisplayjoin");
			String textSize = e.getAttribute("ts");
			String textColor = e.getAttribute("tp");			
			String defineType = e.getAttribute("vdt");			
			String serialAddress = e.getAttribute("fo");
			// For colour wheels, phx and phy are passed as the pagein and pageout values.
			String pagein = e.getAttribute("phx");
			String pageout = e.getAttribute("phy");

			//check if coords valid
			if(!x.equals("-1") || !y.equals("-1")) {
				// Built with the application context and appState.activity instead of the con and
				// act arguments.
				EvroToColourWheelView colorwheelView = new EvroToColourWheelView(appState.getApplicationContext(), appState.activity,
						e.getChildNodes(), x, y,	w, h,
						joinNumber, textSize, textColor, defineType, serialAddress, pageID,
						pagein, pageout,
						e.getAttribute("gca"), e.getAttribute("server"), e.getAttribute("rednum"), e.getAttribute("greennum"), e.getAttribute("bluenum"), 
						e.getAttribute("hdltype"), e.getAttribute("hdlparam1"), e.getAttribute("hdlparam2"),
						e.getAttribute("hdlparam3"), e.getAttribute("hdldestinations"), e.getAttribute("iltfunction"),
						e.getAttribute("iltarea"), e.getAttribute("iltscenechannel"), e.getAttribute("iltlevel"), e.getAttribute("iltfade"), e.getAttribute("iltareanumber"),
						e.getAttribute("iltscenechannelnumber")
						);
				appState.projectColorWheels.add(colorwheelView);
				addView(colorwheelView);
			}
		}
		else if("itunes".equalsIgnoreCase(tag)) {
			//get data
			String joinNumber = e.getAttribute("vdisplayjoin");
			String textSize = e.getAttribute("ts");
			String textColor = e.getAttribute("tp");
			String defineType = e.getAttribute("vdt");
			String serialAddress = e.getAttribute("fo");
			String offscreenX = e.getAttribute("lhx");
			String offscreenY = e.getAttribute("lhy");

			//check if coords valid
			if(!x.equals("-1") || !y.equals("-1")) {
				//create the view on the UI thread
				appState.activity.runOnUiThread(new Runnable() {		
			            // Activity.runOnUiThread runs this at once when called on the UI thread
			            // and otherwise posts it. In the posted case the view is added later and
			            // may end up above children from later passes.
			            public void run() {  
			            	DemoPadiTunesView itunes = new DemoPadiTunesView(appState.getApplicationContext(), appState.activity,
			            			x, y, w, h, 
			            			joinNumber, textSize, textColor, defineType, serialAddress, pageID,
			            			offscreenX, offscreenY);
			            	// Media views go into separate landscape and portrait lists, chosen by
			            	// the page type.
			            	if(type == 1) {
			            		appState.projectiTunesViewsLandscape.add(itunes);
			            	} else {
			            		appState.projectiTunesViewsPortrait.add(itunes);
			            	}
			            	addView(itunes);
			            }
				});
			}
		}
		else if("webview".equalsIgnoreCase(tag)) {
			//get data
			String title = e.getAttribute("title");
			String titlecolor = e.getAttribute("titlecolor");
			String url = e.getAttribute("wvadd");
			String VJoin = e.getAttribute("vdisplayjoin");
			String textsize = e.getAttribute("ts");
			String color = e.getAttribute("tp");
			String deftype = e.getAttribute("vdt");
			String disablewebui = e.getAttribute("disablewebui");
			String pageloaded = e.getAttribute("wvpl");
			String webviewlocalfile = e.getAttribute("wvlf");
			String webviewlocal = e.getAttribute("wvl");
			String fo = e.getAttribute("fo");
			String webhtml = e.getAttribute("webhtml");
			String wvopaque = e.getAttribute("wvopaque");
			String wvwhitebackground = e.getAttribute("wvwhitebackground");
					
			//check if coords valid
			if(!x.equals("-1") || !y.equals("-1")) {

				appState.activity.runOnUiThread(new Runnable() {		
		            public void run() {  
						// Receives the int field pageID rather than the string argument of
						// AddChild.
						EvroToWebView web = new EvroToWebView(appState.getApplicationContext(), appState.activity,
								x, y, w, h, font, 
								title, titlecolor,
								url, 
								VJoin, 
								textsize,
								color,
								deftype,
								disablewebui,
								pageloaded,
								webviewlocalfile,
								webviewlocal,
								fo,
								webhtml,
								wvopaque,
								wvwhitebackground,
								EvroToPage.this.pageID);
						appState.projectWebViews.add(web);
						addView(web);
		            }
		        });
			}
		}
		else if("label".equalsIgnoreCase(tag)) {
			if(!x.equals("-1") || !y.equals("-1")) {
				EvroToTextView label = new EvroToTextView(con, 
						x, 
						y, 
						w, 
						h, 
						font, 
						e.getAttribute("title"), 
						e.getAttribute("titlecolor"), 
						e.getAttribute("align"),
						e.getAttribute("vdisplayjoin"), 
						e.getAttribute("ts"), 
						e.getAttribute("tp"),
						e.getAttribute("vserialjoin"), 
						e.getAttribute("vdt"), 
						e.getAttribute("fo"),
						e.getAttribute("server"), 
						e.getAttribute("join"), 
						e.getAttribute("serialjoin"), 
						e.getAttribute("iltfunction"), 
						e.getAttribute("iltarea"), 
						e.getAttribute("iltscenechannel"),
						e.getAttribute("iltlevel"), 
						e.getAttribute("iltfade"),
						e.getAttribute("iltareanumber"),
						e.getAttribute("iltscenechannelnumber"));
				appState.projectLabels.add(label);
				addView(label);
			}
		}
		else if("pl".equalsIgnoreCase(tag)) {
			String pageX;
			String pageY;
			String phx;
			String phy;

			// Portrait pages (type 0) read px/py and phx/phy from the element. Other types use the
			// x,y passed in (lx/ly for type 1) and lhx/lhy.
			if(type == 0) {
				pageX = e.getAttribute("px");
				pageY = e.getAttribute("py");
				phx = e.getAttribute("phx");
				phy = e.getAttribute("phy");
			}
			else {
				phx = e.getAttribute("lhx");
				phy = e.getAttribute("lhy");
				pageX = x;
				pageY = y;
			}
				
			// Page links use their own marker and are skipped only when both coordinates are
			// "-999".
			if(!(pageX.equals("-999") && pageY.equals("-999"))){
				//create new pagelink
				System.out.println("Page : x:" + x + " y:" + y + " pagex:" + pageX + " pagey:" + pageY);
				EvroToPageLink pageLink = new EvroToPageLink(con,
						type,
						e.getAttribute("pid"),
						e.getAttribute("vdj"),
						pageX,
						pageY,
						e.getAttribute("ts"),
						e.getAttribute("tp"),
						e.getAttribute("fo"),
						e.getAttribute("vdt"),
						phx,
						phy,
						e.getAttribute("btfwr"));
				appState.projectPageLinks.add(pageLink);
				addView(pageLink);
			}
		}
	}

	
	// Set while this page's children are being loaded, so page links that lead back here end.
	boolean addingBitmaps = false;

	//lets all subElements know to update the image
	public void addBitmapToChildren() {
		// If page 1 links to page 2 and page 2 links back to page 1, the call on page 1 sets the
		// flag and recurses into page 2. Page 2 then calls page 1 again, which returns here at
		// once.
		if(addingBitmaps) {
			return;
		}
		addingBitmaps = true;
		if(!backImageSet && backImage != -1) {
			// newDrawable from the constant state gives this page its own drawable instance built
			// from the shared image state; backImageSet ensures this happens only once.
			setBackgroundDrawable(appState.images[backImage].useBitmap().getConstantState().newDrawable());
			backImageSet = true;
		}

		// Each child type loads its own images; page links instead pass the call on to the pages
		// they lead to.
		for(int i=0; i<getChildCount(); i++) {
			if(getChildAt(i) instanceof EvroToButton) {
				((EvroToButton)getChildAt(i)).addImage();
			}
			else if(getChildAt(i) instanceof EvroToGauge) {
				((EvroToGauge)getChildAt(i)).wrapper.addImage();
			}
			else if(getChildAt(i) instanceof EvroToImage) {
				((EvroToImage)getChildAt(i)).addImage();
			}
			else if(getChildAt(i) instanceof EvroToPageLink) {
				EvroToPageLink curr = (EvroToPageLink) getChildAt(i);
				// Both page arrays are indexed by the link's pid and null entries are skipped, so
				// a link loads images for both the landscape and portrait versions of its target.
				if(appState.pagesLandscape[curr.pid] != null) {
					appState.pagesLandscape[curr.pid].addBitmapToChildren();	
				}
				if(appState.pagesPortrait[curr.pid] != null) {
					appState.pagesPortrait[curr.pid].addBitmapToChildren();
				}
			}
		}
		// The flag is cleared so that later calls load images again; it only blocks re-entry
		// during the current call.
		addingBitmaps = false;
	}
}
