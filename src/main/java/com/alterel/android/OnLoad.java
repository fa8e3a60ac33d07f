/*
 * Shows a preference screen that loads stored settings into the shared application object and
 * opens the sub-setup screens. Its "save" entry checks the project location, the project name and
 * six device addresses. It stops at the first bad value and shows an alert; if all pass,
 * showMainViewAndSave reloads the settings, starts Main and finishes this activity. When started
 * with no extras, with reloadNext off and a stored project name, onCreate taps "save" itself so
 * the screen is passed over. In lock mode the window runs full screen, and losing focus posts a
 * check that toggles the system recents screen away.
 */
package com.alterel.android;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.evroto.platform.events.KeyDownEvent;
import com.evroto.platform.events.KeyUpEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class OnLoad extends PreferenceActivity {
    /**
     * Holds the Verification built when the "serial" entry is clicked, so it outlives the click
     * handler.
     */
    Verification veri;
    boolean loaded = false;
    ActionBar bar;
    SharedPreferences settings;
    GlobalVariables appState;
    /**
     * Set only when onCreate triggers the "save" entry by itself.
     */
    boolean skip = false;
    /**
     * Both fields refer to this activity, so the anonymous listeners can reach it without the
     * listener's own `this`.
     */
    OnLoad content = this;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a GlobalVariables, or this cast throws
        // ClassCastException.
        appState = ((GlobalVariables) getApplicationContext());
        appState.shuttingDown = false;
        appState.releaseMemory();
        // lockItIn is a static flag, so every OnLoad created while it is set runs full screen.
        if (GlobalVariables.lockItIn) {

            //hide the statusbar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // While this screen has focus, the volume keys adjust the media stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The XML must be inflated before any findPreference call below, or those calls return
        // null.
        addPreferencesFromResource(R.xml.pref1main);
        findPreference("versionno").setTitle(Utils.getVersion(getApplicationContext()) + "P");
        appState = ((GlobalVariables) getApplicationContext());
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // showMainViewAndSave reads these same keys again, because the sub-setup screens may
        // change them in between. There, the project name defaults to "notfound" instead of "".
        appState.reloadNext = settings.getBoolean("reloadNext", false);
        appState.reloadImages = settings.getBoolean("reloadImages", false);
        appState.projectLoc = settings.getString("projectLoc", "notfound");
        // An empty name, as on a first launch, keeps the setup screen up.
        appState.projectName = settings.getString("projectName", "");
        appState.projectPass = settings.getString("projectPass", "notfound");
        appState.startUpString = settings.getString("startupmessage", "notfound");
        appState.remoteAccess = settings.getBoolean("remoteaccess", false);
        appState.multitasking = settings.getBoolean("multitasking", true);
        appState.rememberLastPage = settings.getBoolean("rememberlastpage", false);
        appState.keyclicks = settings.getBoolean("keyclicks", false);
        appState.disablePinchZoom = settings.getBoolean("disablepinchzoom", false);
        appState.AltTransEffect = settings.getBoolean("alttranseffect", true);
        appState.preferOnboardCan = settings.getBoolean("preferonboardcan", true);
        // May be null, which is why showMainViewAndSave checks it before hiding it.
        bar = this.getActionBar();
        System.out.println("Setting Up 1");
        Preference setup = findPreference("projectsetup");
        setup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getBaseContext(), ProjectSetup.class);
                startActivity(i);
                // Returning false leaves the click unconsumed, so the framework's default handling
                // of the entry still runs.
                return false;
            }
        });
        System.out.println("Setting Up 2");

        // Only these builds keep the network setup entry. Other builds remove it from the
        // "setupcat" category, so that category must exist and contain it.
        if (GlobalVariables.EATON_APP) {
            Preference netsetup = findPreference("networksetup");
            if (netsetup != null)
                netsetup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Intent i = new Intent(getBaseContext(), NetworkSetup.class);
                        startActivity(i);
                        return false;
                    }
                });
        } else {
            ((PreferenceCategory) findPreference("setupcat")).removePreference(findPreference("networksetup"));
        }
        System.out.println("Setting Up 3");
        System.out.println("Setting Up 4");
        findPreference("othersetup").setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getBaseContext(), OtherSetup.class);
                startActivity(i);
                return false;
            }
        });

        // Each check skips an empty value and returns at the first failure, so only one alert
        // shows per tap.
        findPreference("save").setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Re-reads the default preferences, since the sub-setup screens write to the same
                // store. This local shadows the field.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String projectLoc = settings.getString("projectLoc", "");
                if ((!projectLoc.equals("")) && (!projectLoc.equals("http://")) && (!Utils.stringIsUrl(projectLoc))) {
                    Utils.showAlertDialog(context, "Invalid project location", "Please enter a valid project location. This will be a URL starting with http://");
                    return false;
                }

                String projectName = settings.getString("projectName", "");
                // A non-empty name fails whenever Utils.stringContainsDotsOrSlashes returns true
                // for it.
                if ((!projectName.equals("")) && ((Utils.stringContainsDotsOrSlashes(projectName)))) {
                    Utils.showAlertDialog(context, "Invalid project name", "Please enter a valid project name.");
                    return false;
                }

                String deviceOneMainAddress = settings.getString("deviceOneMainAddress", "");
                // An address passes if either stringIsIp or stringIsHostname accepts it. The same
                // rule is used for all six device addresses.
                if ((!deviceOneMainAddress.equals("")) && !Utils.stringIsIp(deviceOneMainAddress) && (!Utils.stringIsHostname(deviceOneMainAddress))) {
                    Utils.showAlertDialog(context, "Invalid device 1 address", "Please enter a valid IP or hostname for device 1");
                    return false;
                }

                String deviceTwoMainAddress = settings.getString("deviceTwoMainAddress", "");
                if ((!deviceTwoMainAddress.equals("")) && !Utils.stringIsIp(deviceTwoMainAddress) && (!Utils.stringIsHostname(deviceTwoMainAddress))) {
                    Utils.showAlertDialog(context, "Invalid device 2 address", "Please enter a valid IP or hostname for device 2");
                    return false;
                }

                String deviceThreeMainAddress = settings.getString("deviceThreeMainAddress", "");
                if ((!deviceThreeMainAddress.equals("")) && !Utils.stringIsIp(deviceThreeMainAddress) && (!Utils.stringIsHostname(deviceThreeMainAddress))) {
                    Utils.showAlertDialog(context, "Invalid device 3 address", "Please enter a valid IP or hostname for device 3");
                    return false;
                }


                String deviceOneRemoteAddress = settings.getString("deviceOneRemoteAddress", "");
                if ((!deviceOneRemoteAddress.equals("")) && !Utils.stringIsIp(deviceOneRemoteAddress) && (!Utils.stringIsHostname(deviceOneRemoteAddress))) {
                    Utils.showAlertDialog(context, "Invalid device 1 remote address", "Please enter a valid remote IP or hostname for device 1");
                    return false;
                }

                String deviceTwoRemoteAddress = settings.getString("deviceTwoRemoteAddress", "");
                if ((!deviceTwoRemoteAddress.equals("")) && !Utils.stringIsIp(deviceTwoRemoteAddress) && (!Utils.stringIsHostname(deviceTwoRemoteAddress))) {
                    Utils.showAlertDialog(context, "Invalid device 2 remote address", "Please enter a valid remote IP or hostname for device 2");
                    return false;
                }

                String deviceThreeRemoteAddress = settings.getString("deviceThreeRemoteAddress", "");
                if ((!deviceThreeRemoteAddress.equals("")) && !Utils.stringIsIp(deviceThreeRemoteAddress) && (!Utils.stringIsHostname(deviceThreeRemoteAddress))) {
                    Utils.showAlertDialog(context, "Invalid device 3 remote address", "Please enter a valid remote IP or hostname for device 3");
                    return false;
                }

                // Reached only after all seven checks have passed.
                showMainViewAndSave(preference);
                return false;
            }
        });
        // The "serial" entry is wired only when not an EATON_APP build.
        if (!GlobalVariables.EATON_APP) {
            final OnLoad activity = this;
            findPreference("serial").setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    System.out.println("Serial Clicked");
                    // runOnUiThread runs the Runnable at once when called from the UI thread, as
                    // in a click handler, so the popup opens before this handler returns.
                    OnLoad.this.runOnUiThread(new Runnable() {
                        public void run() {
                            System.out.println("LiteApp?" + appState.liteApp);
                            if (!appState.liteApp) {
                                try {
                                    veri = new Verification(activity, getBaseContext());
                                    // The start time is stored in whole seconds (milliseconds
                                    // divided by 1000) before the verification popup opens.
                                    appState.appStartupTime = System.currentTimeMillis() / 1000;
                                    veri.verificationPopUp();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    return false;
                }
            });
        }
        // Landscape maps to 1 and every other orientation value maps to 0.
        int orientation = getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            appState.orientation = 1;
        } else {
            appState.orientation = 0;
        }
        // For example, a relaunch with no extras, reloadNext false and projectName "Home" skips
        // ahead. OtherSetup's return path adds a "first" extra, so that path keeps this screen up.
        if (getIntent().getExtras() == null && !settings.getBoolean("reloadNext", false) && !appState.projectName.equals("")) {
            skip = true;
            // Simulates a tap on the "save" row, so its validation runs and, if it passes, Main
            // starts. If the row is not found, position 0 targets the first row instead.
            getPreferenceScreen().onItemClick(null, null, getPreferencePosition(), 0);
            if (appState.globalfaceDetect) {

            }
        }
    }

    /**
     * Called only from the save listener in the shown code. preference may be null: only the
     * action bar and the Main launch still happen.
     */
    public void showMainViewAndSave(Preference preference) {
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        appState.reloadNext = settings.getBoolean("reloadNext", false);
        appState.reloadImages = settings.getBoolean("reloadImages", false);
        appState.projectLoc = settings.getString("projectLoc", "notfound");
        appState.projectName = settings.getString("projectName", "notfound");
        appState.projectPass = settings.getString("projectPass", "notfound");
        appState.startUpString = settings.getString("startupmessage", "notfound");
        appState.remoteAccess = settings.getBoolean("remoteaccess", false);
        appState.multitasking = settings.getBoolean("multitasking", true);
        appState.rememberLastPage = settings.getBoolean("rememberlastpage", false);
        appState.keyclicks = settings.getBoolean("keyclicks", false);
        appState.disablePinchZoom = settings.getBoolean("disablepinchzoom", false);
        appState.AltTransEffect = settings.getBoolean("alttranseffect", true);
        appState.preferOnboardCan = settings.getBoolean("preferonboardcan", true);

        if (bar != null) {
            bar.hide();
        }
        if (preference != null) {
            // Disables the tapped entry so it cannot fire again before finish takes effect.
            preference.setEnabled(false);
        }
        Intent i = new Intent(getBaseContext(), Main.class);

        // Main receives the string extra "first" on every launch from here.
        i.putExtra("first", "first");
        startActivity(i);
        content.finish();
    }

    // Position of the "save" entry in the flattened list of categories and their preferences
    private int getPreferencePosition() {
        // Counts each category header as a row, then each of its children. For example, with
        // categories A[x, y] and B[save], the rows are A0 x1 y2 B3 save4, and this returns 4.
        // Every top-level item must be a PreferenceCategory, and every child must have a key, or
        // this throws.
        PreferenceScreen ps = this.getPreferenceScreen();
        int counter = 0;

        for (int i = 0; i < ps.getPreferenceCount(); i++) {
            PreferenceCategory pc = (PreferenceCategory) ps.getPreference(i);
            counter++;
            for (int j = 0; j < pc.getPreferenceCount(); j++) {
                if (pc.getPreference(j).getKey().contentEquals("save")) {
                    return counter;
                }
                counter++;
            }
        }
        return 0;
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity.
     */
    private Handler windowCloseHandler = new Handler();
    private Runnable windowCloserRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityManager mActivityManager = (ActivityManager) getApplicationContext().
                    getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);

            // Assumes the returned task list is non-empty and inspects only the top task.
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity != null) {
                if (topActivity.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
                    OnLoad.this.toggleRecents();
                }
            }


        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only when focus is lost in lock mode. A 0 ms delay still runs the check after the
        // current callback returns.
        if (!hasFocus) {
            //close the window
            if (GlobalVariables.lockItIn)
            //post a call through the handler
                windowCloseHandler.postDelayed(windowCloserRunnable, 0);
        }
    }

    private void toggleRecents() {

        Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        // The explicit systemui component and the TOGGLE_RECENTS action flip the open recents
        // screen closed, and the flags keep this intent's task out of recents.
        closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeRecents.setComponent(recents);
        this.startActivity(closeRecents);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Listeners on the event bus see the key before the normal activity handling, which super
        // still performs.
        EventBus.getDefault().post(new KeyDownEvent(keyCode));
        return super.onKeyDown(keyCode, event);

    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        EventBus.getDefault().post(new KeyUpEvent(keyCode));
        return super.onKeyUp(keyCode, event);
    }
}
