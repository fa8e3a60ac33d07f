package com.alterel.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * A WebView at absolute coordinates that shows a URL, a label's content, inline Base64 HTML or a
 * project file. It slides in and out from the side chosen by entry (0 bottom, 1 top, 2 left, 3
 * right, 4 instant).
 */
public class EvroToWebView extends WebView {

    GlobalVariables appState;
    int w;
    int h;
    int x;
    int y;
    String url;
    int entry;

    int reverse;
    int localfile;
    Double speed;
    int frames;
    int flag = -1;
    int label = -1;
    EvroToWebView con = this;
    boolean disableUI;
    boolean refreshMe;
    int refreshPageLoad;
    int pageID = -1;

    boolean loadedOnce = false;

    /**
     * x, y, w and h are parsed with no catch, so a non-numeric value throws. For the optional
     * string parameters, an empty string keeps the default set below.
     */
    public EvroToWebView(Context c, Context app, String x, String y, String w, String h, String javascript, String HTMLorLocal, String keepActive, String url_contentID, String visible, String speed, String frames, String entry, String disableUI, String refresh, String localfile, String label, String reverse, String HTMLstring, String transparent, String transparentColour, int pageID) {
        super(app);
        // c must be the GlobalVariables instance. The view itself is built on app.
        appState = (GlobalVariables)c;

        this.speed = 0.01;
        this.frames = 25;
        this.entry = 0;
        refreshPageLoad = 0;
        this.disableUI = false;

        this.localfile = 0;
        this.label = -1;
        this.refreshMe = false;
        this.w = Integer.parseInt(w);
        this.h = Integer.parseInt(h);
        this.x = Integer.parseInt(x);
        this.y = Integer.parseInt(y);
        this.pageID = pageID;

        // Check if the view visibility is tied to a flag
        if(!visible.equals(""))
        {

            // Flag numbers are one-based, so flag 1 is index 0 in appState.flags.
            flag = (Integer.parseInt(visible) - 1);
            if(!appState.flags.get(flag).state)
            {
                this.setVisibility(View.INVISIBLE);
            }
        }
        // Check if interaction with the page is to be disabled
        if(disableUI.equals("1"))
        {
            this.disableUI = true;
            this.setFocusableInTouchMode(false);
            this.setFocusable(false);
            this.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Any touch records the time of user activity in seconds and re-arms the page
                    // timeout.
                    appState.lastUserInteraction = System.currentTimeMillis() / 1000;

                    appState.pageTimeoutDealtWith = false;
                    // If the night mode had been deployed, normal lighting levels are restored.
                    if (appState.nightModeDealtWith) {
                        LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
                        EvroToAction dmpadaction;

                        // nightModeFlagID is one-based, and 0 or less means no flag. The night
                        // level is used only while that flag is set; otherwise the day level is
                        // used.
                        if (appState.nightModeFlagID > 0 && appState.flags.get(appState.nightModeFlagID - 1).state) {
                            dmpadaction = new EvroToAction(13, String.valueOf(appState.nightModeMaxLevel), "", "", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0);
                        } else {
                            dmpadaction = new EvroToAction(13, String.valueOf(appState.dayModeMaxLevel), "", "", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0);
                        }

                        actions.add(dmpadaction);
                        new DoAction(actions, appState.getApplicationContext());
                    }

                    // Cleared on every touch, so the level is restored only on the first touch
                    // after night mode was dealt with.
                    appState.nightModeDealtWith = false;

                    // Consuming only ACTION_MOVE keeps drags from scrolling the page, while taps
                    // and other events still reach it.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }else{
            this.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    appState.lastUserInteraction = System.currentTimeMillis() / 1000;

                    appState.pageTimeoutDealtWith = false;
                    // If the night mode had been deployed, normal lighting levels are restored.
                    if (appState.nightModeDealtWith) {
                        LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
                        EvroToAction dmpadaction;

                        if (appState.nightModeFlagID > 0 && appState.flags.get(appState.nightModeFlagID - 1).state) {
                            dmpadaction = new EvroToAction(13, String.valueOf(appState.nightModeMaxLevel), "", "", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0);
                        } else {
                            dmpadaction = new EvroToAction(13, String.valueOf(appState.dayModeMaxLevel), "", "", "", "", "", "", 0.0, -1, " ", 0, 0, 0, 0);
                        }

                        actions.add(dmpadaction);
                        new DoAction(actions, appState.getApplicationContext());
                    }

                    appState.nightModeDealtWith = false;

                    // Never consumes the event, so the page gets every touch.
                    return false;
                }
            });
        }

        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if(!refresh.equals(""))
        {
            // Any non-empty refresh value sets refreshPageLoad. The value itself is not read.
            refreshPageLoad = 1;
        }
        // Link the url provided
        if (!url_contentID.equals(""))
            this.url  = appState.replaceVariables(url_contentID, null);

        // This page has been made to load from the local file system

        if(localfile.equals("1"))
        {
            this.localfile = 1;
        }


        // Set the animation parameters
        if(!entry.equals("")) {
            this.entry = Integer.parseInt(entry);
        }

        // If the label setting is set, try to find the label currently linked to this page
        if(!label.equals(""))
        {
            // Label numbers are one-based. A label replaces any url set from url_contentID just
            // above.
            this.label = Integer.parseInt(label) - 1;
            this.url = appState.labels.get(this.label).content;
        }

        // Set the animation parameters
        if(!speed.equals("")) {
            this.speed = Double.parseDouble(speed);
        }

        // Set the animation parameters
        if(!frames.equals("")) {
            this.frames = Integer.parseInt(frames);
        }

        if(!reverse.equals("")) {
            this.reverse = Integer.parseInt(reverse);
        }

        this.setLayoutParams(new AbsoluteLayout.LayoutParams(Integer.parseInt(w),Integer.parseInt(h),Integer.parseInt(x),Integer.parseInt(y)));


        // The client gets disableUI to decide whether links may navigate.
        this.setWebViewClient(new EvrotoWebViewClient(this.disableUI));
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setSupportZoom(!appState.disablePinchZoom);

        // Unless the page comes from the local file system, load the HTML or the URL
        if(this.localfile != 1) {
            // If the HTML configuration script is present, no URL must be loaded
            if(HTMLstring.length() > 0)
            {
                // Inline HTML takes priority over url. loadedOnce stays false, so the first
                // updateWebview call loads url instead of reloading this HTML.
                System.out.println("Webview LOADING 2 html: " + HTMLstring);
                // Load the webview
                String html = new String(Base64.decode(HTMLstring.getBytes(), Base64.DEFAULT));
                this.loadData(html, "text/html", "UTF-8");
                loadedOnce = false;
            }
            else {
                // Load the URL of the page
                if((this.url != null) && !this.url.equals(""))
                {
                    // A single space counts as "no URL", the same as null or empty.
                    if(!this.url.equals(" "))
                    {
                        System.out.println("Webview LOADING 1 url: [" + this.url + "]");
                        this.loadUrl(this.url);
                        loadedOnce = true;
                    }
                }
            }
        }
        // If the project is reflected in the local file system than there is a different URL action
        else
        {

            // Here url is a path relative to the project folder in the app's files dir. It is
            // shown as a centred background image, scaled to fit on black, and wide viewport is
            // turned off for it.
            String filePath = c.getFilesDir()+ "/Evroto/" + appState.projectName;
            String url = "file://" + filePath + "/" + this.url;

            String data = "<html><head><style>body {background-image:url(\"" + " " + url + "\");" +
                    "background-color: #000000;background-repeat:no-repeat;background-attachment:fixed;background-position:center center;background-size:contain;}</style></head><body></body></html>";

            this.getSettings().setUseWideViewPort(false);

            this.loadDataWithBaseURL("", data, "text/html", "utf-8", "");

        }

        // Set the background colour of the view as transparent or solid depending on what the 'transparent' parameter is set to
        if(transparent.equals("1"))
        {
            // The view has a solid background, see what colour it is meant to be
            if(transparentColour.equals("1"))
            {
                // The background is meant to be white
                this.setBackgroundColor(Color.WHITE);
            }
            else
            {
                // The background is meant to be black
                this.setBackgroundColor(Color.BLACK);
            }
        }else{
            // The view is transparent
            this.setBackgroundColor(Color.TRANSPARENT);

        }

    }
    /**
     * Runs on the UI thread. clearCache(true) also drops cached files on disk. If the label's
     * content has changed, loadedOnce is cleared so the new URL is loaded instead of reloading the
     * old page. Local-file views are never reloaded here.
     */
    public void updateWebview()
    {
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                clearCache(true);

                // If the label is set and has been changed, force a refresh, but keep the file, just reload
                if(label != -1)
                {
                    if(!url.equals(appState.labels.get(label).content))
                    {
                        loadedOnce = false;
                    }
                    // Link the URL
                    url = appState.labels.get(label).content;
                }


                // Load the URL of the page
                if(localfile != 1) {
                    if(loadedOnce) { // Page is reloading
                        System.out.println("Webview Reloading");
                        reload();
                    }else if(url != null && !url.equals("") && !url.equals(" ")) { // Page is being opened for the first time

                        System.out.println("Webview loading url for FIRST TIME:" + url);

                        loadUrl(url);

                        loadedOnce = true;
                    }

                }

            }
        });
    }



    /**
     * Any entry outside 0 to 4 does nothing, and the view stays as it is. The duration depends on
     * the view's distance from the origin, not on how far it travels: sqrt(x²+y²) / frames * speed
     * * 1500 ms. For example, x=300 and y=400 give a distance of 500, and with frames 25 and speed
     * 0.01 that is 0.2, so 300 ms. The animation is built on the calling thread and started on the
     * UI thread.
     */
    public void enter() {

        // If the view has a entry style of from the top move it from the top
        if (this.entry == 1) {
            //Move the view off screen at the top

            final TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0 - (this.y + this.h), // From Yval
                    TranslateAnimation.ABSOLUTE, 0.0f); // To Yval

            // A factor of 3 gives a strong ease-out, so most of the movement happens early.
            animation.setInterpolator(new DecelerateInterpolator(3f));
            double distance = Math.sqrt(Math.pow((0 - this.x), 2) + Math.pow(0 - this.y, 2));
            double time = ((distance / this.frames) * (this.speed));
            animation.setDuration((long)(1500 * time));


            appState.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Draw the new view on screen from the top

                    con.setVisibility(VISIBLE);
                    con.startAnimation(animation);

                }
            });

        } else if (this.entry == 0) {
            //Move the view off screen at the bottom

            final TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, appState.height + this.y + this.h, // From Yval
                    TranslateAnimation.ABSOLUTE, 0.0f); // To Yval

            animation.setInterpolator(new DecelerateInterpolator(3f));
            double distance = Math.sqrt(Math.pow((0 - this.x), 2) + Math.pow(0 - this.y, 2));
            double time = ((distance / this.frames) * (this.speed));
            animation.setDuration((long)(1500 * time));


            appState.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Draw the new view on screen from the bottom

                    con.setVisibility(VISIBLE);
                    con.startAnimation(animation);

                }
            });

        } else if (this.entry == 2) {
            //Move the view off screen at the left

            final TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0 - this.w - this.x,
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f, // From Yval
                    TranslateAnimation.ABSOLUTE, 0.0f); // To Yval

            animation.setInterpolator(new DecelerateInterpolator(3f));
            double distance = Math.sqrt(Math.pow((0 - this.x), 2) + Math.pow(0 - this.y, 2));
            double time = ((distance / this.frames) * (this.speed));
            animation.setDuration((long)(1500 * time));


            appState.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Draw the new view on screen from the left

                    con.setVisibility(VISIBLE);
                    con.startAnimation(animation);

                }
            });

        } else if (this.entry == 3) {
            //Move the view off screen at the right

            final TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, appState.width + this.w - this.x,
                    TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f, // From Yval
                    TranslateAnimation.ABSOLUTE, 0.0f); // To Yval

            animation.setInterpolator(new DecelerateInterpolator(3f));
            double distance = Math.sqrt(Math.pow((0 - this.x), 2) + Math.pow(0 - this.y, 2));
            double time = ((distance / this.frames) * (this.speed));
            animation.setDuration((long) (1500 * time));


            appState.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Draw the new view on screen from the right

                    con.setVisibility(VISIBLE);
                    con.startAnimation(animation);

                }
            });
        }else if(this.entry == 4) // The view is to appear instantly
        {
            appState.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Show the view without animation

                    con.setVisibility(VISIBLE);
                }
            });
        }


    }
    /**
     * The exit direction mirrors entry, using the same duration formula. reverse 1 makes the exit
     * last 1 ms.
     */
    public void leave()
    {

        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TranslateAnimation animation = null;
                // If the view has a entry style of from the top move it from the top
                if (entry == 1) {
                    //Move the view off screen at the top

                    animation = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, 0.0f,
                            TranslateAnimation.ABSOLUTE, 0.0f,
                            TranslateAnimation.ABSOLUTE, 0.0f, // From Yval
                            TranslateAnimation.ABSOLUTE, 0 - con.y - con.h); // To Yval


                } else if (entry == 0) {
                    //Move the view off screen at the bottom

                    animation = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, 0.0f,
                            TranslateAnimation.ABSOLUTE, 0.0f,
                            TranslateAnimation.ABSOLUTE, 0.0f, // From Yval
                            TranslateAnimation.ABSOLUTE, appState.height + con.h); // To Yval

                } else if (entry == 2) {
                    //Move the view off screen at the left

                    animation = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, 0.0f,
                            TranslateAnimation.ABSOLUTE, 0 - x - w,
                            TranslateAnimation.ABSOLUTE, 0.0f, // From Yval
                            TranslateAnimation.ABSOLUTE, 0.0f); // To Yval
                } else if (entry == 3) {
                    //Move the view off screen at the right

                    animation = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, 0.0f,
                            TranslateAnimation.ABSOLUTE, appState.width - con.x + con.w,
                            TranslateAnimation.ABSOLUTE, 0.0f, // From Yval
                            TranslateAnimation.ABSOLUTE, 0.0f); // To Yval
                }

                // Animate the main view; an entry outside 0 to 4 has no animation and hides at once
                if(entry == 4 || animation == null)
                {
                    con.setVisibility(INVISIBLE);

                }else {

                    animation.setInterpolator(new DecelerateInterpolator(3f));
                    if (reverse == 1) {
                        animation.setDuration(1);
                    } else {
                        double distance = Math.sqrt(Math.pow((0 - con.x), 2) + Math.pow(0 - con.y, 2));
                        double time = ((distance / con.frames) * (con.speed));
                        animation.setDuration((long) (1500 * time));
                    }
                    // The Handler is created inside runOnUiThread, so it posts to the main looper.
                    // The view is hidden once the animation's duration has passed; otherwise, when
                    // the animation ends, the view would be drawn back at its place and stay
                    // visible.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            con.setVisibility(INVISIBLE);

                        }
                    }, animation.computeDurationHint());
                    con.startAnimation(animation);
                }
            }
        });

    }

    /**
     * On API 22 and above, when no WebView provider exists yet, this builds one through hidden
     * WebViewFactory members and stores it in sProviderInstance. API 22 uses getFactoryClass and
     * later versions use getProviderClass; below 22 it does nothing. Any failure, including a
     * hidden member that is missing on a given version, is caught and logged, so the call never
     * throws.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("EvroToWebView","sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.d("EvroToWebView","Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);

            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                Object chromiumWebViewFactoryProvider = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("EvroToWebView","sProviderInstance: " + chromiumWebViewFactoryProvider);
                field.set("sProviderInstance",chromiumWebViewFactoryProvider);
            }
            Log.d("EvroToWebView","> WebViewFactory hooked!");
        } catch (Throwable e) {
            Log.e("EvroToWebView",e.toString());
        }
    }

}
