/*
 * Builds one touch-screen button of a project page from string attributes and turns touches on it
 * into sequences of EvroToAction run by DoAction. The constructor parses each attribute into
 * fields, positions the button absolutely, picks its action lists from the actions NodeList and
 * may append generated command text for the rkr, laddress or join settings. onTouch drives
 * everything afterwards: a down event shows press feedback, sends push, hdl*, futronix* and
 * iLight* commands, and starts drags and hold repeats, while a release chooses between release
 * actions, swipes and a 200 ms double-tap window. Images, labels, flags, colours and fonts are
 * read by index from the shared GlobalVariables, and a drag hands its actions to the drop target
 * through the static GlobalVariables.tempActions list and appState.dragView. View changes are
 * posted to the UI thread because timers, hold loops and double-tap checks run on background
 * threads.
 */
package com.alterel.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.w3c.dom.NodeList;

/**
 * Each instance is one on-screen button that acts as its own touch listener and exposes its
 * iLight* area and channel values through iLightComponent. Most fields hold configuration parsed
 * once in the constructor and read later by onTouch and the image methods.
 */
public class EvroToButton extends Button implements View.OnTouchListener, View.OnDragListener, iLightComponent {
	/**
	 * 0-based index into appState.flags that decides the starting visibility; -1 when no flag was
	 * given. The constructor subtracts one from the configured 1-based number.
	 */
	int flag = -1;
	/**
	 * speed and frames only scale the animation durations in enter and leave.
	 */
	double speed = 0.01;
	int frames = 25;
	Context context;
	/**
	 * thisContext and theButton both alias this, so anonymous Runnables and threads can reach the
	 * button's fields and methods.
	 */
	EvroToButton thisContext = this;
	GlobalVariables appState;
	int w, h, x, y;
	EvroToButton theButton = this;
	/**
	 * Only the value 1 turns on the highlight path in changeImageOnPress and the alternate-title
	 * swap on a down event.
	 */
	int pushHighLight = -1;
	/**
	 * 0-based flag index that is checked when a highlighted press ends; -1 means unset.
	 */
	int setAltFlag = -1;
	/**
	 * image_a and image index appState.images, with -1 meaning no image; title_a is the alternate
	 * text shown while highlighted or held.
	 */
	int image_a = -1;
	String title_a = "";
	int image = -1;
	String title = "";
	/**
	 * 0-based indexes into appState.labels: viserialjoin names the label whose content is the
	 * image address for refreshImage, and vserialjoin the label whose content becomes the button
	 * text. -1 means unset.
	 */
	int viserialjoin = -1;
	int vihserialjoin = -1;
	int vserialjoin = -1;
	/**
	 * Double-tap state: "null", "singleTap" or "doubleTap". onTouch sets it on release and
	 * doubleTapTimer resets it.
	 */
	String state = "null";
	long singleTapTime = -1;
	/**
	 * Set during a move once the finger leaves rect, the button's bounds in parent coordinates
	 * captured on the down event; a release while outside fires no actions.
	 */
	boolean outside = false;
	Rect rect = null;
	boolean isHighlighted = false;
	String keySound;
	int dependentFlag = 0;
	int dependentFlagValue = 0;
	int disableUI = 0;
	/**
	 * True from the down event until release or cancel; the repeat loops in pressAndHold stop when
	 * it turns false.
	 */
	boolean pressing = false;
	boolean dragging = false;
	int titlecolour = -1;
	int titlecolour_a = -1;
	int entry;
	int reverse;
	/**
	 * Device index given to the generated commands; -1 when absent or not a number.
	 */
	int server = -1;
	int rkr = -1;
	int rks = -1;
	boolean rksc = false;
	boolean rkfu = false;
	boolean rkfd = false;
	boolean rkss = false;
	String laddress = "";
	String lbutton = "";
	int join = -1;
	int serialjoin = -1;
	String hold = "";
	/**
	 * refreshing keeps refreshImage runs from overlapping, pressedImage is true while setHoldImage
	 * shows the alternate image so press feedback does not paint over it, and imageSet lets
	 * addImage draw the first image only once.
	 */
	boolean refreshing = false;
	boolean pressedImage = false;
	boolean imageSet = false;
	boolean disableDarken = false;
	/**
	 * The latest sequence of each kind, kept so that a new click can stop the previous one first.
	 */
	DoAction doReleaseAction = null;
	DoAction doPressAction = null;
	DoAction doGestureAction = null;
	/**
	 * 0-based; a value of 0 or more makes a down event send futronix* commands.
	 */
	int futronixAddress = -1;
	String hdlDestinations = null;
	int iLightAreaNumber = -1;
	int iLightSceneChannelNumber = -1;
	int label = -1;

	/**
	 * Image refresh period in milliseconds, derived from refresh_time.
	 */
	int refresh;

	int futronixParam1, futronixParam2, futronixParam3;
	int futronixType;

	/**
	 * Action lists built in the constructor from the actions NodeList; the constructor may append
	 * generated commands to releaseActions and pushActions.
	 */
	LinkedList<EvroToAction> releaseActions;
	LinkedList<EvroToAction> pushActions;
	LinkedList<EvroToAction> swipeUpActions;
	LinkedList<EvroToAction> swipeDownActions;
	LinkedList<EvroToAction> swipeLeftActions;
	LinkedList<EvroToAction> swipeRightActions;
	LinkedList<EvroToAction> doubleTapActions;
	LinkedList<EvroToAction> pressAndHoldActions;
	LinkedList<EvroToAction> dragActions;

	int hdlFunctionType;
	int hdlParam1, hdlParam2, hdlParam3;

	int iLightFunction;
	int iLightArea;
	int iLightSceneChannel;
	int iLightLevel;
	int iLightFade;

	int iLightFanSpeed;
	int iLightHVACMode;

	// feedback only to prevent sending commands to the iLight system
	int iLightFeedbackOnly;

	int enabledragging;
	int draglocationpermanent;
	/**
	 * Class-wide values, shared by every button, which a cancel event copies into w and h.
	 */
	static double newWidth;
	static double newHeight;

	private float downX, downY, upX, upY;
	String dragdropname;
	String videoFeedUrl;
	int videofeedllabel;
	LibVLC libVLC;
	MediaPlayer mediaPlayer;
	/**
	 * Minimum finger travel in pixels, on either axis, for a release to count as a swipe.
	 */
	final static int MIN_DISTANCE = 100;

	public void setPlayer(LibVLC player, MediaPlayer mp) {
		libVLC = player;
		mediaPlayer = mp;
	}

	/**
	 * videoIndex indexes the project-wide LibVLC and MediaPlayer lists, not the fields set by
	 * setPlayer.
	 * The new media replaces whatever that player was showing and starts at once.
	 */
	public void refreshVideo(String url, final int videoIndex) {
		System.out.println("URL: " + url);
		System.out.println(videofeedllabel);
		System.out.println("J: " + videoIndex);
		// videoIndex must be within both project lists, or get throws.
		Media m = new Media(appState.projectLibVLC.get(videoIndex), Uri.parse(url));
		System.out.println("WORKING URL: " + url);
		System.out.println("WORKING VIDEOFEED LABEL: " + videofeedllabel);
		System.out.println("WORKING J: " + videoIndex);
		appState.projectMediaPlayer.get(videoIndex).setMedia(m);
		appState.projectMediaPlayer.get(videoIndex).play();
	}

	public EvroToButton(Activity theActivity, Context context,

			NodeList actions, String x, String y, String w, String h, String image, String title,

			String title_c, String title_c_a, String image_a,

			String flag, String setAltFlag, String speed, String frames, String reverse, String title_a,

			String pushHighLight, String font,

			String entry, String viserialjoin, String vihserialjoin, String vserialjoin,

			String refresh_image, String refresh_time, String keySound, String dependentFlag, String dependentFlagValue,
			String disableUI, String server, String rkr, String rks, String rksc, String rkfu, String rkfd,
			String laddress, String lbutton, String join, String serialjoin, String hold, String futronixParam1,
			String futronixParam2, String futronixParam3, String futronixType, String futronixAddress,
			String hdlFunctionType, String hdlParam1, String hdlParam2, String hdlParam3, String hdlDestinations,
			String disableDarken, String iLightFunction, String iLightArea, String iLightSceneChannel,
			String iLightLevel, String iLightFade, String iLightFanSpeed, String iLightHVACMode,
			String iLightFeedbackOnly, String iLightAreaNumber,

			String iLightSceneChannelNumber,

			String enabledragging, String draglocationpermanent, String dragdropname, String videoFeedUrl,
			String videofeedllabel, EvroToPage evroToPage, String gravity) {
		super(context);
		this.page = evroToPage;

		System.out.println("SPEED" + speed);
		System.out.println("FLAGS: " + flag);

		this.context = context;
		// appState has to be set before any setText call, because the setText overload below reads
		// it.
		appState = (GlobalVariables) context;

		this.setPadding(0, 0, 0, 0);

		// A bad number only prints the trace and leaves the field at its default; most attributes
		// below follow the same pattern.
		try {
			this.w = Integer.parseInt(w);
			this.h = Integer.parseInt(h);
			this.x = Integer.parseInt(x);
			this.y = Integer.parseInt(y);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Only "1" turns off the darkening filter on press; an empty value keeps the default
		// false.
		if (disableDarken.isEmpty() == false) {
			if (disableDarken.equals("1")) {
				this.disableDarken = true;
			} else {
				this.disableDarken = false;
			}
		}

		// The flag's current state decides whether the button starts invisible; enter makes it
		// visible again.
		if (!flag.isEmpty()) {
			try {
				this.flag = Integer.parseInt(flag) - 1;
				if (appState.flags.get(this.flag).state == false) {
					setVisibility(View.INVISIBLE); 
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// The dependency flag is 1-based as above; 0 means none.
		if (!dependentFlag.isEmpty()) {
			try {
				this.dependentFlag = Integer.parseInt(dependentFlag);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// Only "1" counts; any other value keeps 0, and the dependency then needs the flag to be
		// false.
		if (dependentFlagValue.equals("1")) {
			this.dependentFlagValue = 1;
		}

		// A disableUI of 1 makes onTouch ignore every touch apart from the timeout and night mode
		// bookkeeping.
		if (disableUI.equals("1")) {
			this.disableUI = 1;
		}

		// A keySound of "1" turns off the platform click sound; playClick depends separately on
		// appState.keyclicks.
		if (!keySound.isEmpty()) {
			this.keySound = keySound;

			if (keySound.equals("1")) {
				this.setSoundEffectsEnabled(false);
			}
		}

		// Clearing the transformation method stops Button from showing its text in capitals.
		this.setTransformationMethod(null);

		if (!image_a.isEmpty()) {
			try {
				this.image_a = Integer.parseInt(image_a);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!title_a.isEmpty()) {
			this.title_a = title_a;
		}

		if (!image.isEmpty()) {
			try {
				this.image = Integer.parseInt(image);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!title.isEmpty()) {
			this.title = title;
		}

		// An empty entry means 0, the bottom-up slide in enter and leave.
		if (!entry.isEmpty()) {
			try {
				this.entry = Integer.parseInt(entry);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			this.entry = 0;
		}

		if (!pushHighLight.isEmpty()) {
			try {
				this.pushHighLight = Integer.parseInt(pushHighLight);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// Stored 0-based like flag.
		if (!setAltFlag.isEmpty()) {
			try {
				this.setAltFlag = Integer.parseInt(setAltFlag) - 1;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!speed.isEmpty()) {
			try {
				this.speed = Double.parseDouble(speed);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!frames.isEmpty()) {
			try {
				this.frames = Integer.parseInt(frames);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!reverse.isEmpty()) {
			try {
				this.reverse = Integer.parseInt(reverse);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// font indexes appState.fonts directly with no offset; the size is applied in pixels, and
		// the typeface only when the font defines one.
		try {
			if (!font.isEmpty()) {
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) appState.fonts.get(Integer.parseInt(font)).size);
				if (appState.fonts.get(Integer.parseInt(font)).font != null) {
					this.setTypeface(appState.fonts.get(Integer.parseInt(font)).font);
				}
			}
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		try {
			// Places the button at absolute x, y with size w by h inside an AbsoluteLayout parent.
			this.setLayoutParams(new AbsoluteLayout.LayoutParams(Integer.parseInt(w), Integer.parseInt(h),
					Integer.parseInt(x), Integer.parseInt(y)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Centred by default; "1" aligns left and "2" aligns right, both centred vertically.
		this.setGravity(Gravity.CENTER);

		if(gravity.equals("1")){
			this.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		}
		else if(gravity.equals("2")){
			this.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		}

		// A title of "-1" leaves the text empty.
		if (!title.equals("-1")) { 
			setText(title);
		}

		// A text label overrides the title: its current content is shown at once, and
		// changeImageOnPress refreshes it through updateText.
		if (!vserialjoin.isEmpty()) {
			this.vserialjoin = Integer.parseInt(vserialjoin) - 1;
			setText(appState.labels.get(this.vserialjoin).content); 
		}

		if (!viserialjoin.isEmpty()) {
			this.viserialjoin = Integer.parseInt(viserialjoin) - 1;
		}

		if (!vihserialjoin.isEmpty()) {
			this.vihserialjoin = Integer.parseInt(vihserialjoin) - 1;
		}

		// A non-empty refresh_image loads the label image once straight away.
		if (!refresh_image.isEmpty()) {
			refreshImage();
		}

		if (!refresh_time.isEmpty()) {
			// refresh_time is in seconds. For example, "2.5" becomes 2500 ms for both the first
			// delay and the period; a time that is not a number, or not above 0, sets no timer.
			// The Timer thread is never cancelled, and refreshImage itself skips a run that would
			// overlap one in progress.
			try {
				this.refresh = Math.round(Float.parseFloat(refresh_time) * 1000);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (refresh > 0) {
				Timer moveTimer = new Timer(); 
				moveTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						refreshImage(); 
					}
				}, refresh, refresh); 
			}
		}

		// Colour attributes index appState.colors directly; the alternate colour is only applied
		// by setHoldImage.
		if (!title_c.equals("")) {
			this.titlecolour = Integer.parseInt(title_c);
			setTextColor(appState.colors.get(titlecolour).colour);
		}

		if (!title_c_a.equals("")) {
			this.titlecolour_a = Integer.parseInt(title_c_a);
		}

		// Each list is what getActions returns for one tag and number pair; for example "gesta"
		// with 3 fills swipeUpActions and "gesta" with 50 fills dragActions.
		releaseActions = appState.getActions(actions, "a", 0);
		pushActions = appState.getActions(actions, "pa", 0); 

		swipeUpActions = appState.getActions(actions, "gesta", 3); 
		swipeDownActions = appState.getActions(actions, "gesta", 4); 
		swipeLeftActions = appState.getActions(actions, "gesta", 5); 
		swipeRightActions = appState.getActions(actions, "gesta", 6); 
		doubleTapActions = appState.getActions(actions, "gesta", 7); 
		pressAndHoldActions = appState.getActions(actions, "gesta", 8); 
		dragActions = appState.getActions(actions, "gesta", 50); 

		System.out.println("DRAG SIZE: " + dragActions.size());

		// A server that is missing or not a number becomes -1.
		if (!server.isEmpty()) {
			try {
				this.server = Integer.parseInt(server); 
			} catch (NumberFormatException e) {
				this.server = -1;
				e.printStackTrace();

			}
		} else {
			this.server = -1;
		}

		// At most one generated command scheme applies, picked in this order: rkr, then laddress,
		// then join. The generated actions carry the raw server string rather than the parsed
		// field.
		if (!rkr.isEmpty()) {
			try {
				this.rkr = Integer.parseInt(rkr);
				this.rks = Integer.parseInt(rks);
			} catch (NumberFormatException e) {
				this.server = -1;
				e.printStackTrace();
			}
			// Within rkr, rksc adds a save-scene command on release; rkfu or rkfd add a fade on
			// push and a fade stop on release, so the fade lasts while the button is held;
			// otherwise a scene command goes on release.
			if (!rksc.isEmpty()) {
				this.rksc = true;
				String button = createRakoSaveSceneCommand(this.rks, this.rkr); 
				this.releaseActions
						.add(new EvroToAction(1, button, "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
			} else if (!rkfu.isEmpty()) {
				this.rkfu = true;
				String button = createRakoFadeCommand(this.rkr, true);
				this.pushActions
						.add(new EvroToAction(1, button, "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
				String buttonoff = createRakoFadeStopCommand(Integer.parseInt(rkr)); 
				this.releaseActions
						.add(new EvroToAction(1, buttonoff, "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
			}

			else if (!rkfd.isEmpty()) {
				this.rkfd = true;
				String button = createRakoFadeCommand(this.rkr, false); 
				this.pushActions
						.add(new EvroToAction(1, button, "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
				String buttonoff = createRakoFadeStopCommand(Integer.parseInt(rkr));

				this.releaseActions
						.add(new EvroToAction(1, buttonoff, "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
			} else {
				this.rkss = true; 
				String button = createRakoSceneCommand(this.rks, this.rkr); 
				this.releaseActions
						.add(new EvroToAction(1, button, "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
			}
		} else if (!laddress.isEmpty()) {
			this.laddress = laddress;
			this.lbutton = lbutton;

			try {
				this.server = Integer.parseInt(server);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// The laddress scheme sends the KBP text on press and KBR on release. The \x0D\x0A
			// parts are literal backslash text in these Java strings, not control bytes.
			this.releaseActions.add(new EvroToAction(1,
					"KBR, " + laddress + ", " + lbutton + "\\x0D\\x0A", "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
			this.pushActions.add(new EvroToAction(1,
					"KBP, " + laddress + ", " + lbutton + "\\x0D\\x0A", "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
		}

		else if (!join.isEmpty()) {
			try {
				this.join = Integer.parseInt(join);
				this.serialjoin = Integer.parseInt(serialjoin);
				this.server = Integer.parseInt(server);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			this.hold = hold;

			// join is written as four lowercase hex digits, so join 26 gives "001a". With hold
			// set, press sends U and release sends D; without it a single X command goes on
			// release, e.g. "X001a" followed by the literal suffix.
			if (!hold.isEmpty()) {
				this.releaseActions.add(new EvroToAction(1,
						"D" + String.format("%04x", this.join) + "\\x0D\\x0A", "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
				this.pushActions.add(new EvroToAction(1,
						"U" + String.format("%04x", this.join) + "\\x0D\\x0A", "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
			} else {
				this.releaseActions.add(new EvroToAction(1,
						"X" + String.format("%04x", this.join) + "\\x0D\\x0A", "", server, "", "", "", "", 0, -1, "", 0, 0, 0, 0));
			}

		}

		// The futronix* values are read only when an address is given; the address is stored
		// 0-based.
		if (!futronixAddress.isEmpty()) {
			try {
				this.futronixAddress = Integer.parseInt(futronixAddress) - 1;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			if (!futronixParam1.isEmpty()) {
				try {
					this.futronixParam1 = Integer.parseInt(futronixParam1);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (!futronixParam2.isEmpty()) {
				try {
					this.futronixParam2 = Integer.parseInt(futronixParam2);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (!futronixParam3.isEmpty()) {
				try {
					this.futronixParam3 = Integer.parseInt(futronixParam3);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (!futronixType.isEmpty()) {
				try {
					this.futronixType = Integer.parseInt(futronixType);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		// hdl* and iLight* values stay 0 when empty or not a number, so a function type or
		// function of 0 sends none of those commands in onTouch.
		if (!hdlFunctionType.isEmpty()) {
			try {
				this.hdlFunctionType = Integer.parseInt(hdlFunctionType);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!hdlParam1.isEmpty()) {
			try {
				this.hdlParam1 = Integer.parseInt(hdlParam1);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!hdlParam2.isEmpty()) {
			try {
				this.hdlParam2 = Integer.parseInt(hdlParam2);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!hdlParam3.isEmpty()) {
			try {
				this.hdlParam3 = Integer.parseInt(hdlParam3);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!hdlDestinations.isEmpty()) {
			this.hdlDestinations = hdlDestinations;
		}

		if (!iLightFunction.isEmpty()) {
			try {
				this.iLightFunction = Integer.parseInt(iLightFunction);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!iLightArea.isEmpty()) {
			try {
				this.iLightArea = Integer.parseInt(iLightArea);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!iLightSceneChannel.isEmpty()) {
			try {
				this.iLightSceneChannel = Integer.parseInt(iLightSceneChannel);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!iLightLevel.isEmpty()) {
			try {
				this.iLightLevel = Integer.parseInt(iLightLevel);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!iLightFade.isEmpty()) {
			try {
				this.iLightFade = Integer.parseInt(iLightFade);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!iLightFanSpeed.isEmpty()) {
			try {
				this.iLightFanSpeed = Integer.parseInt(iLightFanSpeed);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!iLightHVACMode.isEmpty()) {
			try {
				this.iLightHVACMode = Integer.parseInt(iLightHVACMode);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!iLightFeedbackOnly.isEmpty()) {
			try {
				this.iLightFeedbackOnly = Integer.parseInt(iLightFeedbackOnly);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// These two may be null and stay -1 when absent; the iLightComponent getters return them.
		if (iLightAreaNumber != null && !iLightAreaNumber.isEmpty()) {
			try {
				this.iLightAreaNumber = Integer.parseInt(iLightAreaNumber);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (iLightSceneChannelNumber != null && !iLightSceneChannelNumber.isEmpty()) {
			try {
				this.iLightSceneChannelNumber = Integer.parseInt(iLightSceneChannelNumber);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// enabledragging of 1 makes a down event start a system drag; draglocationpermanent is
		// copied to appState.isDragPerm when that drag starts.
		if (!enabledragging.isEmpty()) {
			try {
				this.enabledragging = Integer.parseInt(enabledragging);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (!draglocationpermanent.isEmpty()) {
			try {
				this.draglocationpermanent = Integer.parseInt(draglocationpermanent);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// A drop-target name makes this button a drop receiver. Only buttons without one get this
		// class as their touch listener here, but the end of the constructor sets it for every
		// button anyway.
		if (!dragdropname.isEmpty()) {
			// executeDrag compares each queued action's dropTarget against this dragdropname.
			this.dragdropname = dragdropname;
			this.setTag(dragdropname);

			this.setOnDragListener(new OnDragListener() {
				@Override
				public boolean onDrag(final View v, DragEvent event) {
					System.out.println("DRAG LISTENER SUB");
					System.out.println("COORDS: " + (event.getX() / 2) + " " + (event.getY() / 2));
					System.out.println("WIDTH: " + v.getWidth() + " HEIGHT: " + v.getHeight());
					int action = event.getAction();
					switch (action) {
						// The shared static list holds the dragged button's drag actions, which
						// it put there when the drag began; a drop target leaves them as they are.
						case DragEvent.ACTION_DRAG_STARTED:
							Log.d("Demo Scroll", "Drag event started"); 
							return true;
						// The platform only delivers DROP and ENDED to views that returned true
						// for STARTED; every other event falls through to return false.
						case DragEvent.ACTION_DRAG_LOCATION:
							return true;
						case DragEvent.ACTION_DRAG_ENTERED:
							Log.d("Demo Scroll", "Drag event entered into "); 
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							Log.d("Demo Scroll", "Drag event exited from "); 
							break;
						case DragEvent.ACTION_DROP:
							Log.d("Demo Scroll", "Drag Dropped"); 

							System.out.println(" DRAGACTION SIZE: " + dragActions.size());
							System.out.println("DRAG TEMP SIZE: " + GlobalVariables.tempActions.size());

							// Only a drag that carried actions runs them; executeDrag filters them
							// by this target's name and then empties the shared list.
							if (GlobalVariables.tempActions.size() != 0) {
								dragging = true;
								executeDrag();
							}

							break;
						case DragEvent.ACTION_DRAG_ENDED: 
							Log.d("Demo Scroll", "Drag ended 1"); 
							// ENDED reaches every view that accepted the drag, so the dragged view
							// is shown again whether or not it was dropped here; post runs that on
							// the view's UI queue.
							final View dragview = appState.dragView.get(0);

							v.post(new Runnable() {
								@Override
								public void run() {
									dragview.setVisibility(View.VISIBLE); 
								}
							});

							if (appState.isDragPerm == 1) {
								System.out.println("COORDS: " + (event.getX() / 2) + " " + (event.getY() / 2));
								System.out.println("WIDTH: " + v.getWidth() + " HEIGHT: " + v.getHeight());
							}

							break;
						default: 
							Log.d("Demo Scroll", "Drag Default " + action);
							break;
					}

					return false;
				}
			});
		}
		else if (enabledragging.isEmpty() == false) {
			this.setOnTouchListener(this);
		}

		if (!videoFeedUrl.isEmpty()) {
			this.videoFeedUrl = videoFeedUrl;
			if (videoFeedUrl.startsWith("rtsp://")) {
			}
		}
		if (!videofeedllabel.isEmpty()) {

			System.out.println(videofeedllabel);
			// Parsed without a catch, so a value that is not a number throws out of the
			// constructor, as do vserialjoin and the colour indexes above.
			this.videofeedllabel = Integer.parseInt(videofeedllabel);
		}

		// Registered last, so every button, drop targets included, routes touches to onTouch.
		this.setOnTouchListener(this);
	}

	/**
	 * Fetches the image whose address is the content of label viserialjoin, sized w by h, and sets
	 * it as the background.
	 */
	public void refreshImage() {
		if (refreshing) {
			return;
		}
		// The guard is set before the task is queued and cleared when it ends, so timer ticks
		// during a slow download are dropped instead of piling up.
		refreshing = true;
		// The Thread object serves only as a Runnable: the executor calls run on its own worker
		// and start is never called.
		Thread thread = new Thread() {
			public void run() {
				// Any failure, such as a label index out of range or a failed download, is
				// swallowed and leaves the background unchanged.
				try {
					if (appState.labels != null && appState.labels.size() != 0
							&& appState.labels.get(viserialjoin).content != ""
							&& appState.labels.get(viserialjoin).content != null) {
						final Drawable d = new BitmapDrawable(appState.loadImageFromWeb(
								appState.labels.get(viserialjoin).content, w, h)); 
						// Views may only be changed on the UI thread, hence runOnUiThread for the
						// new background.
						appState.activity.runOnUiThread(new Runnable() {
							public void run() {
								setBackgroundDrawable(d);
							}
						});
					}
				} catch (Exception e) {

				}
				refreshing = false;
			}
		};
		appState.executor.execute(thread);

	}

	/**
	 * Stops the previous press sequence before starting another, so only one sequence started
	 * through this method runs per button; the release and gesture methods below keep the same
	 * rule with their own fields.
	 */
	public void doPressActionClick(LinkedList<EvroToAction> actions, Context context) {
		if (doPressAction == null) {
			doPressAction = new DoAction(actions, context);
		} else {
			doPressAction.stop();
			doPressAction = new DoAction(actions, context);
		}
	}

	public void doReleaseActionClick(LinkedList<EvroToAction> actions, Context context) {
		if (doReleaseAction == null) {
			doReleaseAction = new DoAction(actions, context);
		} else {
			doReleaseAction.stop();
			doReleaseAction = new DoAction(actions, context);

		}
	}

	public void doGestureActionClick(LinkedList<EvroToAction> actions, Context context) {
		if (doGestureAction == null) {
			doGestureAction = new DoAction(actions, context);
		} else {
			doGestureAction.stop();
			doGestureAction = new DoAction(actions, context);

		}
	}

	/**
	 * The key click, when the setup screens turn key clicks on.
	 */
	public void playClick() {
		// MediaPlayer.create returns null when the sound cannot be prepared, and each player
		// releases itself on completion so repeated clicks do not leave players open.
		if (appState.keyclicks) {
			android.media.MediaPlayer mp = android.media.MediaPlayer.create(context, R.raw.button1);
			if (mp != null) {
				mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
					public void onCompletion(android.media.MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
			}
		}
	}

	/**
	 * Always returns false, so the event still goes on to the Button's own touch handling.
	 */
	public boolean onTouch(View view, MotionEvent event) {

		// Records the touch time in whole seconds and clears pageTimeoutDealtWith on every touch,
		// even when disableUI is set.
		appState.lastUserInteraction = System.currentTimeMillis() / 1000;
		appState.pageTimeoutDealtWith = false;
		
		//Check if night mode should be returned
		if(appState.nightModeDealtWith == true){
			LinkedList<EvroToAction> tmpnightModeAction = new LinkedList<EvroToAction>();
			if(appState.nightModeFlagID > 0 && appState.flags.get(appState.nightModeFlagID-1).state == true){
				tmpnightModeAction.add(new EvroToAction(
						13,
						String.valueOf(appState.nightModeMaxLevel),
						"",
						"",
						"",
						"",
						"",
						"",
						0,-1," ",0,0,0,0
						));
			} else {
				tmpnightModeAction.add(new EvroToAction(
						13,
						String.valueOf(appState.dayModeMaxLevel),
						"",
						"",
						"",
						"",
						"",
						"",
						0,-1," ",0,0,0,0
						));
			}
			
			new DoAction(tmpnightModeAction, appState.getApplicationContext());
		}
		appState.nightModeDealtWith = false;

		if (disableUI != 0) {

		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// getX and getY are relative to this view, so adding getLeft and getTop puts the
				// point in the parent coordinates that rect uses.
				if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
					outside = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();

				// rect holds this button's bounds in its parent at the moment of the down event.
				rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

				// Skipped while the alternate image is showing, so that state stays on screen.
				if (!pressedImage) {
					changeImageOnPress(true);
				}

				if (!thisContext.title_a.isEmpty()) {
					if (thisContext.pushHighLight == 1) {
						thisContext.setText(thisContext.title_a);
					}
				}

				// The flag dependency only gates the configured push actions; the generated hdl*,
				// futronix* and iLight* commands below are sent regardless.
				if (checkFlagDependency()) {
					doPressActionClick(pushActions, context);
				}

				if (theButton.hdlFunctionType >= 1) {
					LinkedList<EvroToAction> tmpHDLAction = new LinkedList<EvroToAction>();

					// One command per comma-separated destination, all in one sequence; the params
					// are cast to byte, so only the low 8 bits are kept, e.g. 300 becomes 44.
					if (!(theButton.hdlDestinations == null || theButton.hdlDestinations.isEmpty())) {
						String[] destinations = theButton.hdlDestinations.split(",");
						for (int i = 0; i < destinations.length; i++) {
							System.out.println("Added HDL Action:" + theButton.hdlFunctionType);

							tmpHDLAction.add(new EvroToAction(1, appState.createHDLCommand(
									theButton.hdlFunctionType, (byte) theButton.hdlParam1, (byte) theButton.hdlParam2,
									(byte) theButton.hdlParam3, destinations[i]), "", Integer
									.toString(theButton.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));

						}

						new DoAction(tmpHDLAction, context);

					}
				}

				if (theButton.futronixAddress >= 0) {
					LinkedList<EvroToAction> tmpFutronixAction = new LinkedList<EvroToAction>();

					// futronixType picks the command set: 2 sets a channel level and then requests
					// it, 0 recalls a scene and requests the scene and the affected levels, and 1,
					// 3 and 4 save scenes from gauge values.
					if (theButton.futronixType == 2) {
						tmpFutronixAction.add(new EvroToAction(1, appState
								.createFutronixChannelLevelCommand(theButton.futronixAddress, theButton.futronixParam1,
										theButton.futronixParam3), "", Integer.toString(theButton.server), "", "", "",
								"", 0, -1, "", 0, 0, 0, 0));

						tmpFutronixAction.add(new EvroToAction(1, appState
								.createFutronixLevelRequestCommand(appState.getFutronixChannelLocalAddress(
										theButton.futronixAddress, theButton.futronixParam1)), "", Integer
								.toString(theButton.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
					}

					if (theButton.futronixType == 0) {
						tmpFutronixAction.add(new EvroToAction(1, appState
								.createFutronixSceneCommand(theButton.futronixAddress, theButton.futronixParam1,
										theButton.futronixParam2), "", Integer.toString(theButton.server), "", "", "",
								"", 0, -1, "", 0, 0, 0, 0));

						tmpFutronixAction.add(new EvroToAction(1, appState
								.createFutronixSceneRequestCommand(theButton.futronixAddress), "", Integer
								.toString(theButton.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));

						// Gauges on the same address, zone and server contribute their channel
						// addresses; the linear search keeps each address once, comparing by value
						// because the Integer is unboxed against the int.
						List<Integer> channelList = new ArrayList<Integer>();
						for (int i = 0; i < appState.projectGauges.size(); i++) {
							EvroToGaugeWrapper wrapper = appState.projectGauges.get(i);
							if (wrapper.futronixAddress != theButton.futronixAddress
									|| wrapper.futronixZone != theButton.futronixParam1
									|| theButton.server != wrapper.server) {
								continue;
							}

							int currentSceneChannelLocalAddress = appState.getFutronixChannelLocalAddress(
									wrapper.futronixAddress, wrapper.futronixParam1);

							boolean found = false;
							for (int index = 0; index < channelList.size(); index++) {
								if (channelList.get(index) != currentSceneChannelLocalAddress)
									continue;

								found = true;
								break;
							}

							if (!found) {
								channelList.add(currentSceneChannelLocalAddress);
							}
						}

						for (int index = 0; index < channelList.size(); index++) {
							int channelAddress = channelList.get(index);
							tmpFutronixAction
									.add(new EvroToAction(1, appState
											.createFutronixLevelRequestCommand(channelAddress), "", Integer
											.toString(theButton.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
						}
					}

					if (theButton.futronixType == 1) {

						// Saves one scene per matching gauge from its current scene and value;
						// gauges with a negative zone or current scene are skipped.
						for (int i = 0; i < appState.projectGauges.size(); i++) {
							EvroToGaugeWrapper wrapper = appState.projectGauges.get(i);

							if (wrapper.futronixAddress != theButton.futronixAddress
									|| wrapper.futronixParam1 != theButton.futronixParam1
									|| theButton.server != wrapper.server || wrapper.futronixZone < 0
									|| wrapper.futronixCurrentScene < 0) {
								continue;
							}

							tmpFutronixAction.add(new EvroToAction(1, appState
									.createFutronixSceneSaveCommand(theButton.futronixAddress, theButton.futronixParam1,
											wrapper.futronixCurrentScene, wrapper.getValue()), "", Integer
									.toString(theButton.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
						}
					}
					
					if (theButton.futronixType == 3 || theButton.futronixType == 4) {

						for (int i = 0; i < appState.projectGauges.size(); i++) {
							EvroToGaugeWrapper wrapper = appState.projectGauges.get(i);

							if (wrapper.futronixAddress != theButton.futronixAddress
									|| wrapper.futronixZone != theButton.futronixParam1
									|| theButton.server != wrapper.server) {
								continue;
							}

							// check scene
							
							int tmpScene = 0;
							
							// futronixParam2 of 0 uses each gauge's current scene and any other
							// value forces that scene; e.g. param2 0 with a gauge on scene 5 saves
							// scene 5.
							if(theButton.futronixParam2 == 0){
								System.out.println("Futronix - == 0");
								tmpScene = wrapper.futronixCurrentScene;
							} else {
								System.out.println("Futronix - != 0");
								tmpScene = theButton.futronixParam2;
							}
							
							
							
							System.out.println("Futronix - tmpScene:"+tmpScene);
									
							tmpFutronixAction.add(new EvroToAction(1, appState
									.createFutronixSceneSaveCommand(theButton.futronixAddress, wrapper.futronixParam1,
											tmpScene, wrapper.getValue()), "", Integer
									.toString(theButton.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
						}
					}

					// All futronix commands from this press go out in one sequence, in the order
					// built above.
					new DoAction(tmpFutronixAction, context);

				}

				if (theButton.iLightFunction > 0 && theButton.iLightFeedbackOnly == 0) {
					LinkedList<EvroToAction> tmpiLightAction = new LinkedList<EvroToAction>();
					int tmpiLightFunction = theButton.iLightFunction;
					int tmpiLightLevel = theButton.iLightLevel;

					//Toggle lights with push states
					if (theButton.iLightFunction == 6) {
	                   if (theButton.pressedImage){
						tmpiLightFunction = 5;
						tmpiLightLevel = 0;
	                   } else {
	                	   tmpiLightFunction = 5;
	                   }
					}

					// Function 19 only flips the shared Fahrenheit setting and reports it through
					// setiLightHVACTemperatureUnit; nothing is sent through DoAction here.
					if (theButton.iLightFunction == 19) {
						appState.iLightHVACFahrenheit ^= true;
						appState.setiLightHVACTemperatureUnit(appState.iLightHVACFahrenheit, theButton.server);
					} else {
						// The device type picks the command builder; type 94 gets the variant that
						// also carries fan speed, HVAC mode and server.
						if (appState.devices.get(theButton.server).type == 94) {
							tmpiLightAction.add(new EvroToAction(1, appState.createiLightCANCommand(
									tmpiLightFunction, Utils.getiLightArea(theButton), Utils.getiLightSceneChannel(theButton),
									tmpiLightLevel, theButton.iLightFade, theButton.iLightFanSpeed, theButton.iLightHVACMode,
									theButton.server), "", Integer.toString(theButton.server), "", "", "", "", 0, -1,
									"", 0, 0, 0, 0));
						} else {

							tmpiLightAction.add(new EvroToAction(1, appState.createiLightCommand(
									tmpiLightFunction, Utils.getiLightArea(theButton), Utils.getiLightSceneChannel(theButton),
									tmpiLightLevel, theButton.iLightFade), "", Integer.toString(theButton.server), "", "",
									"", "", 0, -1, "", 0, 0, 0, 0));
						}
						new DoAction(tmpiLightAction, context);
					}
				}

				// A draggable button hides itself, records itself as the single drag view, and
				// starts a system drag. The drag ENDED handlers of pages and drop targets make it
				// visible again.
				if (theButton.enabledragging == 1) {
					ClipData data = ClipData.newPlainText("", "");
					DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

					// The drag's actions are this button's own, none when it has none.
					GlobalVariables.tempActions = (LinkedList<EvroToAction>) dragActions.clone();
					System.out.println("TEMP SIZE: " + GlobalVariables.tempActions.size());
					view.setVisibility(View.INVISIBLE);
					appState.dragView.clear();
					appState.dragView.add(view);
					System.out.println("SIZE: " + appState.dragView.size());
					appState.isDragPerm = draglocationpermanent;
					// The button itself is passed as the drag's local state, with no ClipData
					// attached.
					theButton.startDrag(null, shadowBuilder, theButton, 0);
				}

				// Each hold action gets its own thread, repeating at that action's repeat interval
				// while pressing stays true.
				if (pressAndHoldActions.size() != 0) {
					pressing = true;


					for (int count = 0; count < pressAndHoldActions.size(); count++) {
						pressAndHold(count,  pressAndHoldActions.get(count).repeat);
					}

				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				// Clearing pressing ends each repeat loop after its current sleep.
				if (pressAndHoldActions.size() != 0) {
					pressing = false;
				}

				// Restores the normal title unless setHoldImage has put the button in its
				// highlighted state.
				if (thisContext.pushHighLight == 1 && thisContext.isHighlighted == false) {
					thisContext.setText(thisContext.title);
				}

				// A release after the finger left the bounds only restores the image; no release,
				// gesture or double-tap actions run.
				if (outside) {

					if (pressedImage == false) {
						changeImageOnPress(false);
					}
					outside = false;
				} else {
					if (pressedImage == false) {
						changeImageOnPress(false);
					}

					playClick();
					upX = event.getX();
					upY = event.getY();

					boolean swipe = false;
					// Deltas are down minus up, so a negative value means the finger moved right
					// or down; e.g. down at x 50 and up at x 200 gives -150, past 100, so
					// swipeRightActions run. Both axes are checked, so a diagonal can run two
					// gestures.
					float deltaX = downX - upX;
					float deltaY = downY - upY;

					if (Math.abs(deltaX) > MIN_DISTANCE) {

						if (deltaX < 0) {
							if (pressedImage == false) {
								changeImageOnPress(false);
							}
							if (checkFlagDependency()) {
								doGestureActionClick(swipeRightActions, context);
							}
							swipe = true;

						} else if (deltaX > 0) {
							if (pressedImage == false) {
								changeImageOnPress(false);
							}
							if (checkFlagDependency()) {
								doGestureActionClick(swipeLeftActions, context);
							}
							swipe = true;
						}
					}

					if (Math.abs(deltaY) > MIN_DISTANCE) {

						if (deltaY < 0) {
							if (pressedImage == false) {
								changeImageOnPress(false);
							}
							if (checkFlagDependency()) {
								doGestureActionClick(swipeDownActions, context);
							}
							swipe = true;
						} else if (deltaY > 0) {
							if (pressedImage == false) {
								changeImageOnPress(false);
							}
							if (checkFlagDependency()) {
								doGestureActionClick(swipeUpActions, context);

							}
							swipe = true;

						}
					}

					System.out.println("DBLTAP:0" + " swiped:" + swipe + " action:" + doubleTapActions.size()
							+ " dbltapactioncount:" + doubleTapActions.size());

					// Without double-tap actions a plain tap runs the release actions at once.
					// With them, the first tap starts a 200 ms timer and a second tap inside that
					// window sets doubleTap; a swipe skips this step.
					if ((doubleTapActions.size() == 0) && (swipe == false)) {
						if (pressedImage == false) {
							changeImageOnPress(false);
						}

						if (checkFlagDependency()) {
							doReleaseActionClick(releaseActions, context);
						}
					} else {
						if (state.equals("singleTap") && swipe == false) {
							System.out.println("DBLTAP:1");
							state = "doubleTap";
							singleTapTime = System.currentTimeMillis();
						} else if (swipe == false) {
							System.out.println("DBLTAP:2");
							state = "singleTap";
							doubleTapTimer();
							singleTapTime = System.currentTimeMillis();
						}
					}
				}
			}

			// A cancel, which the platform sends when the gesture is taken away from the view,
			// stops hold repeats, restores the image and copies the shared newWidth and newHeight
			// into w and h.
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				System.out.println("SHOULD MOVE");
				h = (int) newHeight;
				w = (int) newWidth;
				if (pressAndHoldActions.size() != 0) {
					pressing = false;
				}

				if (pressedImage == false) {
					changeImageOnPress(false);
				}
			}
		}
		return false;
	}

	/**
	 * Waits 200 ms on a new thread, then runs the double-tap actions if a second tap arrived,
	 * otherwise the release actions, and resets the state. The double-tap sequence uses a new
	 * DoAction rather than a tracked field, so later clicks do not stop it.
	 */
	public void doubleTapTimer() {
		Thread thread = new Thread() {
			public void run() {
				try {
					System.out.println("DBLTAP:3");
					sleep(200);
					if (state == "doubleTap") {
						if (pressedImage == false) {
							changeImageOnPress(false);
						}
						System.out.println("DBLTAP:4");
						if (checkFlagDependency()) {
							new DoAction(doubleTapActions, context);
						}
					} else {
						if (pressedImage == false) {
							changeImageOnPress(false);
						}
						if (checkFlagDependency()) {
							doReleaseActionClick(releaseActions, context);
						}
					}
					state = "null";
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Sends a copy of pressAndHoldActions[count] at once, then again every delay ms while pressing
	 * is true; a delay of 0 or less sends it once. E.g. delay 500 held for 1.2 s sends at about 0,
	 * 500 and 1000 ms, and the check after the next sleep sees the release.
	 */
	public void pressAndHold(final int count, final int delay) {
		System.out.println("ACTION NUMBER: " + count + "DELAY: " + delay);
		Thread thread = new Thread() {
			public void run() {
				try {
					LinkedList<EvroToAction> tempPressAndHoldAction = new LinkedList<EvroToAction>();

					// Each send builds a fresh one-element list from the stored action's fields.
					tempPressAndHoldAction.add(new EvroToAction(pressAndHoldActions.get(count).type,
							pressAndHoldActions.get(count).command, Integer.toString(pressAndHoldActions.get(count).delay),
							pressAndHoldActions.get(count).dev, Integer.toString(-1), Integer
							.toString(pressAndHoldActions.get(count).dependentFlag), Integer
							.toString(pressAndHoldActions.get(count).dependentFlagValue),
							pressAndHoldActions.get(count).logtype, pressAndHoldActions.get(count).facetime, -1,
							"", 0, 0, 0, 0));

					new DoAction(tempPressAndHoldAction, context);

					while (pressing) {
						if (delay <= 0) {
							break;
						}
						sleep(delay);
						if (pressing) {
							LinkedList<EvroToAction> tempPressAndHoldAction2 = new LinkedList<EvroToAction>();

							tempPressAndHoldAction2.add(new EvroToAction(pressAndHoldActions.get(count).type,
									pressAndHoldActions.get(count).command,
									Integer.toString(pressAndHoldActions.get(count).delay),
									pressAndHoldActions.get(count).dev, Integer.toString(-1), Integer
									.toString(pressAndHoldActions.get(count).dependentFlag), Integer
									.toString(pressAndHoldActions.get(count).dependentFlagValue),
									pressAndHoldActions.get(count).logtype, pressAndHoldActions.get(count).facetime,
									-1, "", 0, 0, 0, 0));

							new DoAction(tempPressAndHoldAction2, context);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs on the drop target: on a new thread it picks the queued actions whose dropTarget equals
	 * this button's dragdropname, sends them as one sequence, then empties the shared list so
	 * another drop does not repeat them.
	 */
	public void executeDrag() {
		Thread thread = new Thread() {
			public void run() {
				System.out.println("DRAGGING DDN: " + dragdropname);
				try {

					LinkedList<EvroToAction> tempDragAction = new LinkedList<EvroToAction>();

					for (int i = 0; i < GlobalVariables.tempActions.size(); i++) {

						if (dragdropname.equals(GlobalVariables.tempActions.get(i).dropTarget)) {

							tempDragAction
									.add(new EvroToAction(GlobalVariables.tempActions.get(i).type,
											GlobalVariables.tempActions.get(i).command, Integer
											.toString(GlobalVariables.tempActions.get(i).delay), GlobalVariables.tempActions
											.get(i).dev, Integer.toString(-1), Integer
											.toString(GlobalVariables.tempActions.get(i).dependentFlag), Integer
											.toString(GlobalVariables.tempActions.get(i).dependentFlagValue),
											GlobalVariables.tempActions.get(i).logtype, GlobalVariables.tempActions
											.get(i).facetime, -1, GlobalVariables.tempActions.get(i).dropTarget, 0, 0, 0, 0));

						}
					}
					// The list is cleared even when nothing matched, so a drop on a different
					// target discards the drag's actions.
					new DoAction(tempDragAction, context);
					GlobalVariables.tempActions.clear();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

	}

	/**
	 * Switches between the alternate look (image_a, title_a, titlecolour_a) and the normal look,
	 * recording the choice in isHighlighted; pressedImage only changes when the matching image
	 * index is set.
	 */
	public void setHoldImage(final boolean changeBackground) {

		appState.activity.runOnUiThread(new Runnable() {
			public void run() {

				addImage();
				isHighlighted = changeBackground;
				if (changeBackground == true) {


					if (image_a != -1) {
						setBackgroundDrawable(appState.images[image_a].useBitmap().getConstantState().newDrawable());
						pressedImage = true;
					}

					if (!title_a.isEmpty()) {
						setText(title_a);
					}

					if (titlecolour_a != -1) {
						thisContext.setTextColor(appState.colors.get(thisContext.titlecolour_a).colour);
					}
				} else {


					if (image != -1) {
						setBackgroundDrawable(appState.images[image].useBitmap().getConstantState().newDrawable());
						pressedImage = false;
					}

					setText(title);

					if (titlecolour != -1) {
						thisContext.setTextColor(appState.colors.get(thisContext.titlecolour).colour);
					}
				}

			}
		});

		// Runs after the Runnable above: from a background thread both are queued in order, and on
		// the UI thread both run at once in order, so the resting image is drawn last.
		if (changeBackground == false) {
			changeImageOnPress(false);
		}

	}

	/**
	 * Draws press feedback on the UI thread: true means the finger is down, false restores the
	 * resting image.
	 */
	public void changeImageOnPress(final boolean changeBackground) {
		Log.d("EvroToButton", "> changeImageOnPress, pushHighlight: " + pushHighLight );
		appState.activity.runOnUiThread(new Runnable() {
			public void run() {
				// With pushHighLight 1 a press shows image_a when set, otherwise image with a
				// colour filter in SRC_ATOP mode unless disableDarken is set.
				if (pushHighLight == 1) {

					if (changeBackground == true) {

						Drawable tmp_d;
						if (image_a != -1) {
							tmp_d = appState.images[image_a].useBitmap().getConstantState().newDrawable();
						} else {
							tmp_d = appState.images[image].useBitmap().getConstantState().newDrawable();
							if (disableDarken == false) {
								tmp_d.setColorFilter(Color.parseColor("#60000000"), PorterDuff.Mode.SRC_ATOP);

							}
						}

						thisContext.setBackground(tmp_d);

					} else {

						// On release, a set alternate flag that is false gives the plain image;
						// otherwise the image gets a white MULTIPLY filter, which leaves its
						// colours as they are.
						if (setAltFlag != -1 && appState.flags.get(setAltFlag).state == false) {

							Drawable tmp = appState.images[image].useBitmap().getConstantState().newDrawable();
							setBackground(tmp);
						} else {
							Drawable tmp = appState.images[image].useBitmap().getConstantState().newDrawable();
							tmp.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
							thisContext.setBackground(tmp);
						}

						if (vserialjoin != -1) {
							updateText();
						}
					}
				} else {

					// Without highlighting a press always uses image with the filter, and failures
					// are printed instead of thrown.
					if (changeBackground) {

						try {
							Drawable tmp_d = appState.images[image].useBitmap().getConstantState().newDrawable();
							if (disableDarken == false) {
								tmp_d.setColorFilter(Color.parseColor("#60000000"), PorterDuff.Mode.SRC_ATOP);
								
							}
							thisContext.setBackground(tmp_d);
						} catch (Exception e) {
							System.out.println(" EvrotoButton line 1410 ");
							e.printStackTrace();
						}
					} else {

						Log.d("EvroToButton", "> disabling onPress image" );
						try {
							Drawable tmp = appState.images[image].useBitmap().getConstantState().newDrawable();
							tmp.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
							thisContext.setBackground(tmp);
						} catch (Exception e) {
							System.out.println(" EvrotoButton line 1416 ");
							e.printStackTrace();
						}
					}
					// The bound text label, if any, is refreshed after every feedback change on
					// this path.
					if (vserialjoin != -1) {
						updateText();
					}
				}
			}
		});
	}

	/**
	 * Scene numbers above 0 are shifted up by 2. The checksum is the 8-bit negation of address + 5
	 * + scene, so the sum plus checksum is a multiple of 256; e.g. address 3, scene 1 gives 3 + 5
	 * + 3 = 11 and checksum 0xF5, and 11 + 0xF5 = 256. Address and scene are written as two hex
	 * digits after literal \x text.
	 */
	public String createRakoSceneCommand(int scene, int address) {
		if (scene > 0) {
			scene += 2;
		}
		byte checkSum = (byte) ~(byte) (address + 5 + 0 + scene);
		checkSum++;
		return "R\\x05\\x00\\x" + String.format("%02x", address) + "\\x00\\x"
				+ String.format("%02x", scene) + (char) checkSum;
	}

	/**
	 * The checksum uses the fixed value 13, matching the 0D text, and is negated in 16-bit char
	 * arithmetic, whose low byte equals the 8-bit negation; e.g. address 3 gives 3 + 5 + 13 = 21,
	 * then 0xFFEB with low byte 0xEB.
	 */
	public String createRakoSaveSceneCommand(int scene, int address) {
		int scenepl = 13;
		char checkSum = (char) ~(char) (address + 5 + 0 + scenepl);
		checkSum++;
		return "R\\x05\\x00\\x" + String.format("%02x", address) + "\\x00" + "\\x" + "0D"
				+ checkSum;
	}

	/**
	 * Fade up uses the value 1 and fade down the value 2, in both the checksum and the \x01 or
	 * \x02 text; e.g. address 3 fading down sums to 10, negated to 0xFFF6.
	 */
	public String createRakoFadeCommand(int address, boolean fade) {
		int scene = 1;
		char checkSum = (char) (address + 5 + 0 + scene);
		if (fade == false) {
			scene++;
			checkSum = (char) (address + 5 + 0 + scene);
		}
		checkSum = (char) ~checkSum;
		checkSum++;
		if (fade == true) {
			return "R\\x05\\x00\\x" + String.format("%02x", address) + "\\x00\\x01" + checkSum;
		} else {
			return "R\\x05\\x00\\x" + String.format("%02x", address) + "\\x00\\x02" + checkSum;
		}
	}

	/**
	 * The stop command uses the fixed value 15, written as \x0F; e.g. address 3 sums to 23, giving
	 * 0xFFE9.
	 */
	public String createRakoFadeStopCommand(int address) {
		int scene = 15;
		char checkSum = (char) ~(char) (address + 5 + 0 + scene);
		checkSum++;
		return "R\\x05\\x00\\x" + String.format("%02x", address) + "\\x00\\x0F" + checkSum;
	}

	/**
	 * Shows the button with the slide picked by entry: 0 from below, 1 from above, 2 from the
	 * left, 3 from the right, 4 with no animation; other values leave it unchanged. The
	 * eight-argument TranslateAnimation takes absolute pixel offsets from the laid-out position
	 * and ends at offset 0.
	 */
	public void enter() {

		if (entry == 1)
		{ // from top down
			// Starts y + h above the final place, so the bottom edge begins at the top of the
			// parent; e.g. y 100 and h 50 start at -150.
			TranslateAnimation animMove = new TranslateAnimation(0, 0, 0, 0, 0, 0 - y - h, 0, 0); 
			animMove.setInterpolator(new DecelerateInterpolator(3));
			// Duration scales with the distance of x, y from the origin, not with the slide
			// length: x 300, y 400 gives 500, and with the defaults of 25 frames and speed 0.01
			// that is 500 / 25 * 0.01 * 1500 = 300 ms.
			double c = Math.sqrt(Math.pow((0 - x), 2) + Math.pow((0 - y), 2)); 
			animMove.setDuration((long) ((c / frames) * speed * 1500)); 
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setVisibility(View.VISIBLE); 
					thisContext.startAnimation(animMove);
				}
			});
		} else if (entry == 0) { // from bottom up
			// An offset of appState.height + y + h starts the button below the bottom edge of the
			// parent.
			TranslateAnimation animMove = new TranslateAnimation(0, 0, 0, 0, 0, (appState.height + y + h), 0, 0);
			animMove.setInterpolator(new DecelerateInterpolator(3));
			double c = Math.sqrt(Math.pow((0 - x), 2) + Math.pow((0 - y), 2)); 
			animMove.setDuration((long) ((c / frames) * speed * 1500)); 
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setVisibility(View.VISIBLE); 
					thisContext.startAnimation(animMove);
				}
			});
		} else if (entry == 2) { // from left to right
			// An offset of -w - x puts the right edge at the parent's left side.
			TranslateAnimation animMove = new TranslateAnimation(0, (0 - w - x), 0, 0, 0, 0, 0, 0); 
			animMove.setInterpolator(new DecelerateInterpolator(3));
			double c = Math.sqrt(Math.pow((0 - x), 2) + Math.pow((0 - y), 2)); 
			animMove.setDuration((long) ((c / frames) * speed * 1500)); 
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setVisibility(View.VISIBLE); 
					thisContext.startAnimation(animMove);
				}
			});
		} else if (entry == 3) { // from right to left
			// An offset of width + w - x puts the left edge at width + w, past the right side.
			TranslateAnimation animMove = new TranslateAnimation(0, ((appState.width + w) - x), 0, 0, 0, 0, 0, 0); 
			animMove.setInterpolator(new DecelerateInterpolator(3));
			double c = Math.sqrt(Math.pow((0 - x), 2) + Math.pow((0 - y), 2)); 
			animMove.setDuration((long) ((c / frames) * speed * 1500)); 
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setVisibility(View.VISIBLE); 
					thisContext.startAnimation(animMove);
				}
			});
		} else if (entry == 4) { // static
			appState.activity.runOnUiThread(new Runnable() {
				public void run() {
					thisContext.setVisibility(View.VISIBLE); 
				}
			});
		}
	}

	/**
	 * Moves the view recorded when the drag started to x, y; appState.dragView must not be empty.
	 */
	public void stayDropped(float x, float y) {
		appState.dragView.get(0).setX(x);
		appState.dragView.get(0).setY(y); 
	}

	/**
	 * Slides the button out the way it came in and hides it. The animation does not move the view
	 * itself, so a Handler hides it once the duration hint has passed, before it would be drawn
	 * back at its place.
	 */
	public void leave() {
		appState.activity.runOnUiThread(new Runnable() {
			public void run() {
				TranslateAnimation animMove = null;

				if (entry == 1) { //from top down
					animMove = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, (0 - thisContext.y - thisContext.h));
				} else if (entry == 0) { // from bottom up
					animMove = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, (appState.height + thisContext.h));
				} else if (entry == 2) { //from left to right
					animMove = new TranslateAnimation(0, 0, 0, (0 - x - w), 0, 0, 0, 0); 
				} else if (entry == 3) { //from right to left
					animMove = new TranslateAnimation(0, 0, 0, ((appState.width - thisContext.x) + thisContext.w), 0, 0, 0, 0);
				}

				if (entry == 4 || animMove == null) { // static, or an entry with no animation
					thisContext.setVisibility(View.INVISIBLE);
				} else {
					animMove.setInterpolator(new DecelerateInterpolator(3));
					// reverse 1 makes the exit almost instant at 1 ms.
					if (reverse == 1) {
						animMove.setDuration(1);
					} else {
						double c = Math.sqrt(Math.pow((0 - thisContext.x), 2) + Math.pow((0 - thisContext.y), 2));
						animMove.setDuration((long) ((c / thisContext.frames) * thisContext.speed * 1500)); 
					}
					// The Handler is created inside the UI-thread Runnable, so it posts back to
					// the UI thread.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							thisContext.setVisibility(View.INVISIBLE);
						}
					}, animMove.computeDurationHint());

					thisContext.startAnimation(animMove);
				}
			}
		});
	}

	/**
	 * True when no dependency is set (0); otherwise the 1-based flag's state must match
	 * dependentFlagValue, e.g. dependentFlag 3 with value 1 needs appState.flags index 2 to be
	 * true.
	 */
	public boolean checkFlagDependency() {
		if (dependentFlag > 0) {
			if ((appState.flags.get(dependentFlag - 1).state == true && dependentFlagValue == 1)
					|| (appState.flags.get(dependentFlag - 1).state == false && dependentFlagValue == 0)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	
	EvroToPage page;
	
	/**
	 * Every string set through this overload passes through replaceVariables first, label content
	 * from updateText included.
	 */
	public void setText(String text) {
		super.setText(appState.replaceVariables(text, null)); 
	}

	/**
	 * The label content is read when the posted Runnable runs, not when updateText is called.
	 */
	public void updateText() {

		appState.activity.runOnUiThread(new Runnable() {
			public void run() {
				thisContext.setText(appState.labels.get(vserialjoin).content);
			}
		});
	}

	/**
	 * Sets the normal image once; later calls do nothing because imageSet stays true.
	 */
	public void addImage() {

		if (imageSet == false) {
			if (image != -1) {
				setBackgroundDrawable(appState.images[image].useBitmap().getConstantState().newDrawable());
			}

			if (image_a != -1) {
				Drawable tmp_d = appState.images[image_a].useBitmap().getConstantState().newDrawable();
			}

			imageSet = true;
		}

	}

	/**
	 * Draws a light grey box half the view's size, held at its centre; e.g. a 200 by 100 view
	 * gives a 100 by 50 box held at 50, 25. The drawable is static, so every instance shares it
	 * and each new builder replaces it.
	 */
	public static class MyDragShadowBuilder extends View.DragShadowBuilder {

		private static Drawable shadow;

		public MyDragShadowBuilder(View v) {

			super(v);
			shadow = new ColorDrawable(Color.LTGRAY);
		}

		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {

			int width = getView().getWidth() / 2;
			int height = getView().getHeight() / 2;

			shadow.setBounds(0, 0, width, height);

			size.set(width, height);

			touch.set(width / 2, height / 2);

		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			shadow.draw(canvas);

		}

	}

	/**
	 * The iLightComponent getters return the parsed values; the two Number getters give -1 when
	 * unset and the others 0.
	 */
	@Override
	public int getiLightAreaNumber() {
		return iLightAreaNumber;
	}

	@Override
	public int getiLightArea() {
		return iLightArea;
	}

	@Override
	public int getiLightSceneChannelNumber() {
		return iLightSceneChannelNumber;
	}

	@Override
	public int getiLightSceneChannel() {
		return iLightSceneChannel;
	}


	/**
	 * Returns false for every event; false from ACTION_DRAG_STARTED tells the platform this
	 * listener wants no more events from that drag.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		return false;
	}

}
