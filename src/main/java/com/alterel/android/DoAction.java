/*
 * Runs lists of project actions: each DoAction starts one ExecuteAction task per EvroToAction, and
 * that task either runs the action at once or posts it to appState.main.uiHandler after its delay.
 * runAction checks the stop state and any dependent flag. doActionNow then switches on the
 * action's numeric type: device commands, flag, number and label changes, web calls, page changes,
 * screen, sound, socket, dialog and log actions. After that, repeat reschedules the action while
 * its repeat value asks for it. Flag, number and label changes update the matching on-screen
 * elements and, when a processor is present, queue an MM_ACTUATOR_REQUEST message to the linked
 * device. Every instance shares the static appState, context and wake lock, and the latest
 * constructor sets appState and context.
 */
package com.alterel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evroto.can.CanBus;
import com.evroto.platform.Platform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DoAction {

    /**
     * Shared by every instance and overwritten by each constructor. The constructor casts its
     * Context to GlobalVariables, so callers must pass a Context that is a GlobalVariables, or the
     * cast throws ClassCastException.
     */
    static GlobalVariables appState;
    /**
     * The same object as appState, kept as a plain Context. createDirIfNotExists and runAction
     * read it, so it always reflects whichever DoAction was built last.
     */
    static Context context;
    // The lock action 8 takes, for action 9 to let go.
    static PowerManager.WakeLock wakeLock;
    Timer timer;
    /**
     * Per instance. stop() sets it and runAction checks it first, so it cancels runs of this
     * instance that are still waiting on a delay or a repeat, but not runs already past that
     * check.
     */
    boolean stopped;
    /**
     * The caller's own list, assigned rather than copied, so stop() clears alreadyRunning on the
     * same EvroToAction objects the caller holds.
     */
    LinkedList<EvroToAction> actionsList;

    /**
     * Starts the actions in the list as separate ExecuteAction tasks from the constructor itself;
     * building the object is all a caller does, as setFlag below shows.
     */
    public DoAction(LinkedList<EvroToAction> actionsList, Context con) {

        this.timer = new Timer();
        this.stopped = false;
        this.actionsList = actionsList;
        appState = (GlobalVariables) con;
        context = con;

        for (int x = 0; x < actionsList.size(); x++) {

            // An action with a repeat interval that is already running is not started a second
            // time, so running the same list again does not stack a second loop. A one-shot action
            // (repeat -1) runs every time. alreadyRunning is set here and cleared only by stop().
            boolean execute = !actionsList.get(x).alreadyRunning || actionsList.get(x).repeat == -1;

            if (execute) {
                actionsList.get(x).alreadyRunning = true;
                // Delay 0 uses execute(), AsyncTask's default executor. Delayed actions go to
                // appState.executor, where doInBackground only posts them and returns.
                if (actionsList.get(x).delay == 0) {
                    new ExecuteAction().execute(actionsList.get(x));
                } else {
                    new ExecuteAction().executeOnExecutor(appState.executor, actionsList.get(x));
                }
            }
        }
    }

    /**
     * Stops the repeats still to come; a stopped action may be started again.
     */
    public void stop() {
        // runAction returns early once this is set. That includes runs already posted to uiHandler
        // and repeats queued by repeat(), because those tasks belong to this same instance.
        // Clearing alreadyRunning lets a later DoAction start the same actions again.
        this.stopped = true;
        for (EvroToAction action : actionsList) {
            action.alreadyRunning = false;
        }
    }

    /**
     * Resolves path under the app's private files directory and creates any missing parents with
     * mkdirs. Returns true when the directory already exists or was made, and false, after
     * logging, when mkdirs fails.
     */
    public static boolean createDirIfNotExists(String path) {
        boolean ret = true;
        File file = new File(context.getFilesDir(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                File children[] = file.listFiles();
                for (File child : children) {
                    child.delete();
                }
                Log.e("TravellerLog :: ", "Problem creating Image folder");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Turns a zero-based flag index and a state into the letter-plus-number command that the
     * setFlag helper inside ExecuteAction reads, then runs it through a new DoAction like any
     * other action.
     */
    public static void setFlag(Context con, int flagNumber, boolean state) {
        LinkedList<EvroToAction> drActions = new LinkedList<EvroToAction>();
        String actionString;

        if (state) {
            actionString = "X";
        } else {
            actionString = "Y";
        }

        // The text is one-based. For example, flagNumber 4 with state true becomes "X5" (switch
        // on), and with state false "Y5" (switch off).
        actionString += (flagNumber + 1);

        drActions.add(new EvroToAction(2, actionString, "", "", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
        new DoAction(drActions, con);
    }

    /**
     * Handles one action per task. As an inner class it reads the enclosing DoAction's stopped
     * field, so one stop() call reaches every task the instance starts, including later repeats.
     */
    private class ExecuteAction extends AsyncTask<EvroToAction, Void, String> {

        protected void onPreExecute() {
        }

        /**
         * With a delay, this posts runAction to appState.main.uiHandler and returns at once, so
         * the action runs on that handler's thread. Without a delay, it runs on this task's
         * background thread. Code reached from runAction therefore cannot assume its thread, which
         * is why the UI work below goes through runOnUiThread.
         */
        protected String doInBackground(final EvroToAction... params) {

        final EvroToAction action = params[0];

            if (action.delay != 0) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        runAction(action);
                    }
                };
                // The Runnable holds the action object itself, so any change made before it fires
                // is seen when it runs. The delay is in milliseconds, as postDelayed expects.
                appState.main.uiHandler.postDelayed(task, action.delay );
            } else {
                runAction(action);
            }
            return null;
        }

        /**
         * The gate before doActionNow: a stopped instance does nothing, and an action tied to a
         * flag runs only when that flag has the wanted state.
         */
        public void runAction(EvroToAction action) {

            if (stopped) {
                return;
            }

            // dependentFlag is one-based, and -1 means no condition. dependentFlagValue 1 runs the
            // action when the flag is on, 0 when it is off. For example, dependentFlag 3 with
            // value 1 reads flags.get(2) and runs only if its state is true.
            if (action.dependentFlag != -1) {
                if (appState.flags.get(action.dependentFlag - 1).state && action.dependentFlagValue == 1) {
                    doActionNow(action, context);
                } else if (!appState.flags.get(action.dependentFlag - 1).state && action.dependentFlagValue == 0) {
                    doActionNow(action, context);
                } else {
                    // When the condition fails, the action is skipped but still rescheduled, so a
                    // repeating action keeps checking the flag. doActionNow calls repeat itself,
                    // so each path reschedules once.
                    repeat(context, action);
                }
            } else {
                doActionNow(action, context);
            }
        }

        /**
         * Wraps a plain command in an MM_ACTUATOR_REQUEST JSON message: the key is
         * indirectProcessorID plus "_0_0", the value is the command and dst is the destination. A
         * string that already contains MM_ACTUATOR_REQUEST comes back unchanged, which stops an
         * action that was wrapped in place and later repeated from being wrapped twice.
         */
        public String WrapCommandForCentro(String commandstr, String indirectProcessorID, String destination) {
            if (commandstr.contains("MM_ACTUATOR_REQUEST")) {
                // Already formatted
                return commandstr;
            } else {
                return "{\"msg\": { \"type\": \"MM_ACTUATOR_REQUEST\", \"key\": \"" + indirectProcessorID + "_0_0\"," +
                        "\"value_type\": \"VAL_STRING\",\"value\": \"" + commandstr + "\", \"dst\":\"" + destination + "\"}}";
            }
        }

        /**
         * Calls addBitmapToChildren on the page at this index in both orientation arrays, so the
         * page has its images whichever orientation is shown.
         */
        public void addBitmapToLayoutChildren(int currentPage_Loaded) {

            appState.pagesPortrait[currentPage_Loaded].addBitmapToChildren();
            appState.pagesLandscape[currentPage_Loaded].addBitmapToChildren();
        }

        /**
         * Dispatches on action.type. Cancelled actions and actions tied to another page skip the
         * work but still reach repeat at the end. The early returns in the device and page
         * branches skip that repeat as well.
         */
        public void doActionNow(EvroToAction action, Context c) {

            if (!action.cancelled) {

                // A dependentPage of 0 or below means any page. Otherwise the action acts only
                // while appState.currentPage equals dependentPage.
                if (appState.currentPage == action.dependentPage || action.dependentPage <= 0) {

                    // Refresh all button images
                    if (action.type == 4) {
                        // Type 4 does this refresh and then also takes the type-4 branch further
                        // down.
                        for(int img = 0; img < appState.projectButtons.size(); img++) {
                            appState.projectButtons.get(img).refreshImage();
                        }
                    }

                    if (action.type == 1) {
                        // Device command
                        if (appState.devices.size() != 0) {
                            // Device commands need at least one device and appState.authorised.
                            // Without authorisation nothing is queued and only "Not Verified" is
                            // printed.
                            if (appState.authorised) {

                                int position = 0;

                                try {
                                    // action.dev holds the device index as text. If it does not
                                    // parse, position stays 0 and the first device is used.
                                    position = Integer.parseInt(action.dev);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                try {

                                    EvroToDevice device = appState.devices.get(position);

                                    // Variables are replaced on a clone, so the stored action
                                    // keeps its template and is replaced afresh on each repeat.
                                    // Only the CAN path below sends the clone.
                                    EvroToAction replacedAction = action.clone();
                                    replacedAction.command = appState.replaceVariables(action.command, action);

                                    boolean isCanCommand = false;
                                    String canCommand = "";

                                    // Two forms count as a CAN frame. The first is a JSON message
                                    // for one fixed key whose quotes appear as the literal text
                                    // \x22; group 1 captures the hex string after value. The
                                    // second is a bare frame of three hex digits, '#', and four or
                                    // more hex digits, such as "1A2#00FF", captured by group 2.
                                    Matcher m = Pattern.compile("(?:key\\\\x22: \\\\x227377_0_0\\\\x22,.+value\\\\x22 : \\\\x22([\\da-fA-F]+)\\\\x22,)|([\\da-fA-F]{3}#[\\da-fA-F]{4,})").matcher(replacedAction.command);

                                    if (m.find()) {
                                        // Only one alternative matches, so for the bare form group
                                        // 1 is null and group 2 is taken instead.
                                        canCommand = m.group(1);
                                        if (canCommand == null) {
                                            canCommand = m.group(2);
                                        }
                                        isCanCommand = true;
                                    }

                                    if (!isCanCommand) {
                                        Log.d("DoAction", "> replaced command: " + replacedAction.command);
                                    }

                                    Log.d("DoAction", "> doing action, type: " + device.type + " | isCanCommand: " + isCanCommand + " | canCommand: " + canCommand + " | preferOnboardCan: " + appState.preferOnboardCan);

                                    // This route needs the platform CAN interface and
                                    // preferOnboardCan. When both hold, a type-94 device or a
                                    // detected CAN command goes to the onboard device, even if the
                                    // device at position has another type.
                                    if ((device.type == 94 || isCanCommand) && Platform.hasCanInterface() && appState.preferOnboardCan == true) {

                                        if (isCanCommand) {
                                            // The CAN path sends only the extracted frame, not the
                                            // JSON around it.
                                            replacedAction.command = canCommand;
                                        }

                                        // Find the onboard CAN device
                                        EvroToDevice onboardDevice = null;
                                        // The first type-94 device in the list receives the frame,
                                        // whatever position was.
                                        for (EvroToDevice dev : appState.devices) {
                                            if (dev.type == 94) {
                                                onboardDevice = dev;
                                                break;
                                            }
                                        }

                                        // No onboard device present, return
                                        if (onboardDevice == null) {
                                            // Returning here also skips the repeat at the end of
                                            // doActionNow.
                                            return;
                                        }

                                        // Queue items carry a Unix time in whole seconds.
                                        long unix_time = System.currentTimeMillis() / 1000L;
                                        onboardDevice.addToQueue(new EvroToQueueItem(replacedAction, unix_time));

                                    } else if (device.indirectserverroutecommands > 0 && device.indirectserver >= 0) {
                                        // The indirect route rewrites action.command in place, so
                                        // the stored action holds the wrapped JSON afterwards.
                                        // Type-94 devices are addressed with dst BC, and all
                                        // others with device_ plus their processor id.
                                        if (device.type == 94) {
                                            action.command = WrapCommandForCentro(action.command, device.indirectProcessorID, "BC");
                                        } else {
                                            action.command = WrapCommandForCentro(action.command, device.indirectProcessorID, "device_" + device.indirectProcessorID);
                                        }
                                        // The wrapped message is queued on the device whose index
                                        // is the target's indirectserver, not on the target device
                                        // itself.
                                        EvroToDevice dev = appState.devices.get(appState.devices.get(position).indirectserver);
                                        long unix_time = System.currentTimeMillis() / 1000L;
                                        dev.addToQueue(new EvroToQueueItem(action, unix_time));
                                    } else {
                                        System.out.println("DBG1 sending command:" + position + action.command);
                                        // Direct route: the action itself, not replacedAction, is
                                        // queued on the device at position.
                                        EvroToDevice dev = appState.devices.get(position);
                                        long unix_time = System.currentTimeMillis() / 1000L;
                                        dev.addToQueue(new EvroToQueueItem(action, unix_time));
                                    }

                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                System.out.println("Not Verified");
                            }
                        }
                    } else if (action.type == 2) {
                        // Set flag, number or label

                        String command = action.command;

                        // The first letter picks the operation: Y switches a flag off, X on, T
                        // toggles, N sets a number and S a label. Any other letter does nothing,
                        // and the helper parses the rest of the string.
                        if (command.charAt(0) == 'Y') {
                            setFlag("Y", command, c, action);
                        } else if (command.charAt(0) == 'X') {
                            setFlag("X", command, c, action);
                        } else if (command.charAt(0) == 'T') {
                            setFlag("T", command, c, action);
                        } else if (command.charAt(0) == 'N') {
                            setNumber(command, c, action);
                        } else if (command.charAt(0) == 'S') {
                            setLabel(command, c, action);
                        }

                    } else if (action.type == 3) {
                        // Send data to web
                        new SendDataToWeb().executeOnExecutor(appState.executor, appState.replaceVariables(action.command, action));
                    } else if (action.type == 4) {

                        // Open website
                        String url = appState.replaceVariables(action.command, action);

                        // When HOTEL_APP is set, the text is read as a keyword, compared after CR
                        // and LF are stripped, and text matching no keyword does nothing. Web
                        // links and apps are opened only when HOTEL_APP is 0.
                        if (GlobalVariables.HOTEL_APP != 0) {
                            if (url.replaceAll("[\n\r]", "").equals("WAKEUP")) {
                                try {
                                    System.out.println("Wake up!");
                                    appState.main.wakeDevice();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (url.replaceAll("[\n\r]", "").equals("LOCK")) {
                                try {
                                    System.out.println("Lock device!");
                                    appState.main.lockDevice();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (url.replaceAll("[\n\r]", "").equals("STOPALARM")) {
                                try {
                                    if (appState.alarmPlayer != null) {
                                        appState.alarmPlayer.stop();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (url.replaceAll("[\n\r]", "").equals("STOPSNOOZE")) {
                                appState.shouldSnooze = false;
                                // Clears pending snooze callbacks and the shouldSnooze flag, so a
                                // SNOOZE that is already scheduled neither fires nor plays.
                                appState.main.snoozeHandler.removeCallbacksAndMessages(null);
                                try {
                                    if (appState.snoozePlayer != null) {
                                        appState.snoozePlayer.stop();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (url.replaceAll("[\n\r]", "").equals("SNOOZE")) {
                                appState.shouldSnooze = true;
                                // Schedules one snooze 300000 ms (five minutes) later.
                                // shouldSnooze is checked again when it fires, so a STOPSNOOZE in
                                // between cancels it.
                                appState.main.snoozeHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            if (appState.shouldSnooze == true) {
                                                // When it fires, it plays sounds.get(1) and keeps
                                                // the player in appState.snoozePlayer so STOPSNOOZE
                                                // can stop it. The completion listener resets and
                                                // releases the player once playback ends.
                                                appState.snoozePlayer = MediaPlayer.create(c, appState.sounds.get(1).uri);
                                                appState.snoozePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                    public void onCompletion(MediaPlayer mp) {
                                                        mp.reset();
                                                        mp.release();
                                                    }
                                                });
                                                appState.snoozePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                appState.snoozePlayer.start();

                                                // Snooze alarm
                                                EvroToDevice device = appState.devices.get(0);
                                                // Reports SNOOZEALARM to every non-null feedback
                                                // entry of the first device, passing each entry its
                                                // own index.
                                                for (int i = 0; i < device.feedback.size(); i++) {
                                                    if (device.feedback.get(i) != null) {
                                                        device.feedback.get(i).checkFeedBack("SNOOZEALARM", i, null);
                                                    }
                                                }
                                            }
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 300000);
                            }
                        } else {

                            // http and https addresses open in a viewer activity.
                            // FLAG_ACTIVITY_NEW_TASK is needed because starting an activity from a
                            // Context that is not an Activity requires it.
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                Uri webpage = Uri.parse(url);
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                c.startActivity(myIntent);
                            } else {

                                // Launch failures are reported by a toast posted to the UI thread,
                                // since this code may be running on a background thread.
                                if (url.startsWith("com.")) {
                                    // There is no http:// in front of the url so presume it is an APP and not a URL
                                    try {
                                        c.startActivity(c.getPackageManager().getLaunchIntentForPackage(url));
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                        appState.activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(c, "Application Could Not Be Found", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                        appState.activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(c, "Application Could Not Be Found", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } else {
                                    // Any other text is handed to ACTION_VIEW as a URI, for
                                    // example a tel: or geo: string, and started through
                                    // GlobalVariables.context.
                                    try {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        GlobalVariables.context.startActivity(i);
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                        appState.activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(c, "Application Could Not Be Found", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                        appState.activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(c, "Application Could Not Be Found", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }

                    } else if (action.type == 5) {

                        // For page changes, action.dev holds the target page index. A non-numeric
                        // value throws NumberFormatException, which is not caught in this method.
                        int command = Integer.parseInt(action.dev);

                        // A page of -1 returns to the last loaded page
                        if (command == -1) {
                            // For example, with lastPageLoaded 3, a dev of -1 goes to page 3. If
                            // no page was loaded before (still -1), the action stops here and
                            // skips repeat.
                            command = appState.lastPageLoaded;
                        }

                        if (command == -1) {
                            return;
                        }

                        // lastPageLoaded takes the page being left, so a later -1 comes back here.
                        appState.lastPageLoaded = appState.currentPage;
                        appState.currentPageLoaded = command;

                        // orientation 0 uses pagesPortrait and any other value uses
                        // pagesLandscape. The landscape branch below repeats these steps.
                        if (appState.orientation == 0) {

                            // All view changes happen on the UI thread. This Runnable reads
                            // appState.currentPageLoaded when it runs, not when it is posted.
                            appState.activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    for (int i = 0; i < appState.projectWebViews.size(); i++) {

                                        // Web views whose refreshPageLoad is not 1 are never
                                        // refreshed here; shouldRefresh matters only inside the
                                        // refreshPageLoad 1 case.
                                        boolean shouldRefresh = true;

                                        // A web view with refreshPageLoad 1 reloads on a page
                                        // change only if it lives on the target page or on a page
                                        // linked from it through a EvroToPageLink.
                                        if (appState.projectWebViews.get(i).refreshPageLoad == 1) {

                                            // Check if the web view and the next page being loaded have a common parent (then update the web view), otherwise do nothing
                                            if (appState.projectWebViews.get(i).pageID != appState.pagesPortrait[appState.currentPageLoaded].pageID) {

                                                shouldRefresh = false;

                                                // Scans the target page's direct children for an
                                                // EvroToPageLink whose pid is the web view's page; a
                                                // match sets shouldRefresh back to true.
                                                for (int x = 0; x < appState.pagesPortrait[appState.currentPageLoaded].getChildCount(); x++) {

                                                    View child = appState.pagesPortrait[appState.currentPageLoaded].getChildAt(x);
                                                    if (child instanceof EvroToPageLink) {
                                                        if (((EvroToPageLink) child).pid == appState.projectWebViews.get(i).pageID) {
                                                            shouldRefresh = true;
                                                        }
                                                    }
                                                }
                                            }

                                            if (shouldRefresh) {
                                                System.out.println("Webview page flip refresh");
                                                appState.projectWebViews.get(i).updateWebview();
                                            }
                                        }
                                    }

                                    // If the target slot is null, no page is swapped.
                                    if (appState.pagesPortrait[appState.currentPageLoaded] != null) {
                                        System.out.println("Changing to portrait page:" + appState.currentPageLoaded);

                                        EvroToPage pageBeingPushed;

                                        try {
                                            pageBeingPushed = appState.pagesPortrait[appState.currentPageLoaded];
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            return;
                                        }

                                        // Views in projectiTunesViewsPortrait whose parentID
                                        // matches the target page are moved onto it before it is
                                        // shown.
                                        for (DemoPadiTunesView mutliPortITview : appState.projectiTunesViewsPortrait) {
                                            System.out.println("Looping through");
                                            if (pageBeingPushed.pageID == mutliPortITview.parentID) {
                                                appState.transferiTunesViewToPage(mutliPortITview, pageBeingPushed);
                                            }
                                        }

                                        // A currentPageLoaded of -1, or the command "back", pops
                                        // the page stack; anything else pushes. In each case the
                                        // new page's drActions start before it is shown, and its
                                        // releaseActions start after setContentView.
                                        if (appState.currentPageLoaded == -1 && appState.pageStack != null) {

                                            // peek gives the page that handleSubPageDuplicatesPop
                                            // is about to make current, so its images and actions
                                            // are set up first.
                                            int _page = appState.pageStack.peek();
                                            addBitmapToLayoutChildren(_page);

                                            if (appState.pagesPortrait[_page].drActions.size() != 0) {
                                                new DoAction(appState.pagesPortrait[_page].drActions, c);
                                            }

                                            // The outgoing page is removed before currentPage
                                            // changes, because the pop and push helpers overwrite
                                            // currentPage and addView then uses the new value.
                                            appState.masterLayout.removeView(appState.pagesPortrait[appState.currentPage]);
                                            handleSubPageDuplicatesPop();
                                            appState.masterLayout.addView(appState.pagesPortrait[appState.currentPage]);

                                            appState.activity.setContentView(appState.masterLayout);
                                            if (appState.pagesPortrait[_page].releaseActions.size() != 0) {
                                                new DoAction(appState.pagesPortrait[_page].releaseActions, c);
                                            }
                                        } else if(action.command.equals("back") && appState.pageStack != null) {
                                            // Back, when there is a page to go back to
                                            if (appState.pageStack.isEmpty()) {
                                                // With an empty stack there is nothing to go back
                                                // to, so the page stays. This return ends only the
                                                // Runnable, and repeat has still been scheduled.
                                                return;
                                            }

                                            // For example, with 2 then 5 on the stack (5 on top)
                                            // and page 7 current, back peeks 5, removes page 7,
                                            // pops so that currentPage becomes 5, and shows page
                                            // 5.
                                            int _page = appState.pageStack.peek();
                                            addBitmapToLayoutChildren(_page);

                                            if (appState.pagesPortrait[_page].drActions.size() != 0) {
                                                new DoAction(appState.pagesPortrait[_page].drActions, c);
                                            }

                                            appState.masterLayout.removeView(appState.pagesPortrait[appState.currentPage]);
                                            handleSubPageDuplicatesPop();
                                            appState.masterLayout.addView(appState.pagesPortrait[appState.currentPage]);

                                            appState.activity.setContentView(appState.masterLayout);
                                            if (appState.pagesPortrait[_page].releaseActions.size() != 0) {
                                                new DoAction(appState.pagesPortrait[_page].releaseActions, c);
                                            }
                                        } else {
                                            // Forward
                                            addBitmapToLayoutChildren(appState.currentPageLoaded);

                                            // Forward: the target gets its images and drActions,
                                            // then handleSubPageDuplicatesPush pushes the old
                                            // currentPage and makes the target current. With
                                            // currentPage 3 and target 8, page 3 goes on the stack
                                            // and page 8 is shown.
                                            if (appState.pagesPortrait[appState.currentPageLoaded].drActions.size() != 0) {
                                                new DoAction(appState.pagesPortrait[appState.currentPageLoaded].drActions, c);
                                            }

                                            appState.masterLayout.removeView(appState.pagesPortrait[appState.currentPage]);
                                            handleSubPageDuplicatesPush(appState.currentPageLoaded);
                                            appState.masterLayout.addView(appState.pagesPortrait[appState.currentPage]);

                                            appState.activity.setContentView(appState.masterLayout);
                                            if (appState.pagesPortrait[appState.currentPageLoaded].releaseActions.size() != 0) {
                                                new DoAction(appState.pagesPortrait[appState.currentPageLoaded].releaseActions, c);
                                            }
                                        }
                                    }

                                    // If faceDetection mode is on, put the preview surface at the front (always on top)
                                    if (appState.faceDetection && appState.globalfaceDetect) {
                                        // This runs after the page swap so that the preview
                                        // surface ends up above the newly added page view.
                                        appState.surface.bringToFront();
                                    }
                                }
                            });

                        } else {

                            // Same steps as the portrait Runnable, against pagesLandscape. The pop
                            // and push helpers update both arrays in either case.
                            appState.activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    for (int i = 0; i < appState.projectWebViews.size(); i++) {

                                        boolean shouldRefresh = true;

                                        if (appState.projectWebViews.get(i).refreshPageLoad == 1) {

                                            // Check if the web view and the next page being loaded have a common parent (then update the web view), otherwise do nothing
                                            if (appState.projectWebViews.get(i).pageID != appState.pagesLandscape[appState.currentPageLoaded].pageID) {

                                                shouldRefresh = false;

                                                for (int x = 0; x < appState.pagesLandscape[appState.currentPageLoaded].getChildCount(); x++) {

                                                    View child = appState.pagesLandscape[appState.currentPageLoaded].getChildAt(x);
                                                    if (child instanceof EvroToPageLink) {
                                                        if (((EvroToPageLink) child).pid == appState.projectWebViews.get(i).pageID) {
                                                            shouldRefresh = true;
                                                        }
                                                    }
                                                }
                                            }

                                            if (shouldRefresh) {
                                                System.out.println("Webview parent match update webview");
                                                appState.projectWebViews.get(i).updateWebview();
                                            }
                                        }
                                    }

                                    if (appState.pagesLandscape[appState.currentPageLoaded] != null) {
                                        System.out.println("Changing to landscape page:" + appState.currentPageLoaded);

                                        EvroToPage pageBeingPushed;

                                        try {
                                            pageBeingPushed = appState.pagesLandscape[appState.currentPageLoaded];
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            return;
                                        }

                                        for (DemoPadiTunesView mutliLandITview : appState.projectiTunesViewsLandscape) {
                                            System.out.println("Looping through landscape");
                                            if (pageBeingPushed.pageID == mutliLandITview.parentID) {
                                                appState.transferiTunesViewToPage(mutliLandITview, pageBeingPushed);
                                            }
                                        }

                                        if (appState.currentPageLoaded == -1 && appState.pageStack != null) {

                                            int _page = appState.pageStack.peek();

                                            addBitmapToLayoutChildren(_page);

                                            if (appState.pagesLandscape[_page].drActions.size() != 0) {
                                                new DoAction(appState.pagesLandscape[_page].drActions, c);
                                            }

                                            appState.masterLayout.removeView(appState.pagesLandscape[appState.currentPage]);

                                            // This page exits, check for subPages
                                            handleSubPageDuplicatesPop();
                                            appState.masterLayout.addView(appState.pagesLandscape[appState.currentPage]);
                                            appState.activity.setContentView(appState.masterLayout);
                                            if (appState.pagesLandscape[_page].releaseActions.size() != 0) {
                                                new DoAction(appState.pagesLandscape[_page].releaseActions, c);
                                            }
                                        } else if(action.command.equals("back") && appState.pageStack != null) {
                                            if (appState.pageStack.isEmpty()) {
                                                return;
                                            }

                                            int _page = appState.pageStack.peek();

                                            addBitmapToLayoutChildren(_page);

                                            if (appState.pagesLandscape[_page].drActions.size() != 0) {
                                                new DoAction(appState.pagesLandscape[_page].drActions, c);
                                            }

                                            appState.masterLayout.removeView(appState.pagesLandscape[appState.currentPage]);

                                            // This page exits, check for subPages
                                            handleSubPageDuplicatesPop();
                                            appState.masterLayout.addView(appState.pagesLandscape[appState.currentPage]);
                                            appState.activity.setContentView(appState.masterLayout);
                                            if (appState.pagesLandscape[_page].releaseActions.size() != 0) {
                                                new DoAction(appState.pagesLandscape[_page].releaseActions, c);
                                            }
                                        } else {

                                            addBitmapToLayoutChildren(appState.currentPageLoaded);

                                            if (appState.pagesLandscape[appState.currentPageLoaded].drActions.size() != 0) {
                                                new DoAction(appState.pagesLandscape[appState.currentPageLoaded].drActions, c);
                                            }

                                            appState.masterLayout.removeView(appState.pagesLandscape[appState.currentPage]);

                                            // This page exits, check for subPages
                                            handleSubPageDuplicatesPush(appState.currentPageLoaded);
                                            appState.masterLayout.addView(appState.pagesLandscape[appState.currentPage]);
                                            appState.activity.setContentView(appState.masterLayout);
                                            if (appState.pagesLandscape[appState.currentPageLoaded].releaseActions.size() != 0) {
                                                new DoAction(appState.pagesLandscape[appState.currentPageLoaded].releaseActions, c);
                                            }
                                        }
                                    }

                                    // If faceDetection mode is on, put the preview surface at the front (always on top)
                                    if (appState.faceDetection && appState.globalfaceDetect) {
                                        appState.surface.bringToFront();
                                    }
                                }
                            });
                        }

                    } else if (action.type == 6) {

                        // Finishes the current activity; repeat is still scheduled afterwards.
                        appState.activity.finish();

                    } else if (action.type == 8) {

                        appState.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The keep-screen-on flag and the wake lock are both changed on
                                // the UI thread, next to each other.
                                appState.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
                                // A full wake lock under the tag "app:DoNotDimScreen". Together
                                // with FLAG_KEEP_SCREEN_ON, this keeps the screen from dimming
                                // while the activity is shown.
                                if (wakeLock == null) {
                                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "app:DoNotDimScreen");
                                }
                                // isHeld stops a second type-8 action from acquiring the lock
                                // again, so one type-9 release is enough to free it.
                                if (!wakeLock.isHeld()) {
                                    wakeLock.acquire();
                                }
                                appState.wakeLockAcquired = true;
                            }
                        });

                    } else if (action.type == 9) {

                        appState.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The lock is released only if it is held, so a type 9 without an
                                // earlier type 8 leaves the lock alone and only clears the window
                                // flag and wakeLockAcquired.
                                appState.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                if (wakeLock != null && wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                                appState.wakeLockAcquired = false;
                            }
                        });

                    } else if (action.type == 10) {

                        if (GlobalVariables.HOTEL_APP != 0) {
                            AudioManager audioManager = (AudioManager) appState.activity.getSystemService(Context.AUDIO_SERVICE);
                            // Sets music volume to two thirds of the maximum, dividing in integers
                            // first: a maximum of 15 gives 15/3*2 = 10, and 16 also gives 10.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3) * 2, 0);
                        }

                        // In hotel builds, a sound named "Alarm.mp3" is kept in alarmPlayer so
                        // that STOPALARM can stop it later; a new alarm ends the one before it.
                        // Other sounds use a throwaway player that frees itself on completion.
                        if ((GlobalVariables.HOTEL_APP != 0) && appState.sounds.get(Integer.parseInt(action.dev)).name.equals("Alarm.mp3") == true) {

                            if (appState.alarmPlayer != null) {
                                appState.alarmPlayer.release();
                            }
                            // The sound index comes from action.dev, both for the name check above
                            // and for the URI here.
                            appState.alarmPlayer = MediaPlayer.create(c, appState.sounds.get(Integer.parseInt(action.dev)).uri);
                            appState.alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                public void onCompletion(MediaPlayer mp) {
                                    mp.reset();
                                    mp.release();
                                }
                            });
                            appState.alarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            appState.alarmPlayer.start();
                        } else {
                            // Play sound
                            MediaPlayer mp = MediaPlayer.create(c, appState.sounds.get(Integer.parseInt(action.dev)).uri);
                            // The throwaway player frees itself on completion, so nothing else
                            // keeps it or releases it.
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    mp.reset();
                                    mp.release();
                                }
                            });
                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mp.start();
                        }

                    } else if (action.type == 11) {
                        // Disconnect from device

                        EvroToDevice tempDevice = appState.devices.get(Integer.parseInt(action.dev));

                        // closeSocket runs first. If the device keeps a connection
                        // (maintainConnection 1) and is now disconnected, it is reopened after 1.5
                        // seconds.
                        tempDevice.closeSocket();

                        if (tempDevice.maintainConnection == 1 && tempDevice.connected == false) {

                            try {
                                // The sleep holds the current thread: the thread of
                                // appState.main.uiHandler for delayed actions, a background task
                                // thread otherwise.
                                Thread.sleep(1500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            tempDevice.openSocket("Disconnect from Device");
                        }

                    } else if (action.type == 12) {
                        // Connect to device

                        EvroToDevice tempDevice = appState.devices.get(Integer.parseInt(action.dev));
                        // action.dev is the device index. A bad index throws
                        // IndexOutOfBoundsException, which this branch does not catch.
                        tempDevice.openSocket("Connect to device");
                    } else if (action.type == 13) {

                        // Adjust Screen Brightness Level
                        appState.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Brightness is worked out on the UI thread from the command after
                                // variable replacement; non-numeric text gives level 0.
                                WindowManager.LayoutParams lp = appState.activity.getWindow().getAttributes();

                                String command = appState.replaceVariables(action.command, action);
                                float level = 0;
                                if (appState.isNumeric(command)) {
                                    level = Float.parseFloat(command);
                                }

                                boolean overrideProfile = action.overrideCanProfiles;

                                // Unless overrideCanProfiles is set, the platform handles it
                                // first. It is told whether level reaches the current mode's
                                // maximum: nightModeMaxLevel while the one-based nightModeFlagID
                                // flag is on, dayModeMaxLevel otherwise. Only if the platform does
                                // not handle it is the percentage path tried.
                                if (overrideProfile || !Platform.handleBacklightUpdate(appState.nightModeFlagID > 0 && appState.flags.get(appState.nightModeFlagID - 1).state
                                        ? (level >= appState.nightModeMaxLevel) : (level >= appState.dayModeMaxLevel))) {
                                    if (!Platform.handlePercentageBacklightUpdate(level)) {
                                        Log.d("DoAction", "> setting screen brightness: " + level);
                                        // Values from 0 to 1 are a fraction and values above 1 up
                                        // to 100 are a percentage, so 0.5 and 50 both give 0.5.
                                        // Exactly 1 reads as full brightness, not 1%. Values
                                        // outside 0 to 100 leave screenBrightness as it was,
                                        // though setAttributes still runs.
                                        if (level <= 1 && level >= 0) {
                                            lp.screenBrightness = level;
                                        } else if (level <= 100 && level >= 0) {
                                            lp.screenBrightness = (level / 100);
                                        }
                                        appState.activity.getWindow().setAttributes(lp);
                                    }
                                }
                            }
                        });

                    } else if (action.type == 14) {
                        // Display a message box
                        appState.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // A modal box showing the replaced command, with no title;
                                // setCancelable(false) means only OK closes it. It is built on
                                // GlobalVariables.context, and a dialog needs an Activity context
                                // to show.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GlobalVariables.context);

                                // set dialog message
                                alertDialogBuilder.setTitle("");
                                alertDialogBuilder
                                        .setMessage(appState.replaceVariables(action.command, action))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });

                                // create alert dialog
                                AlertDialog alertDialog = alertDialogBuilder.create();

                                // show it
                                alertDialog.show();
                            }
                        });

                    } else if (action.type == 15) {

                        // appState is prepared first. Then, on the UI thread, OnLoad starts with
                        // the extra first=first, the current activity is finished, and the CAN
                        // data and time-change callbacks are unregistered, in that order.
                        appState.prepareForSettingsScreen();

                        // Run on ui thread as this runs in asynctask
                        appState.activity.runOnUiThread(new Runnable() {
                            public void run() {

                                Intent loadSettingsPage = new Intent(GlobalVariables.context, OnLoad.class);
                                loadSettingsPage.putExtra("first", "first");
                                appState.activity.startActivity(loadSettingsPage);

                                ((Activity) GlobalVariables.context).finish();

                                // Unregister all data callbacks (e.g. CAN)
                                CanBus.unregisterAllDataCallbacks();

                                // Unregister all system time change callbacks
                                Platform.unregisterAllSystemTimeChangeCallbacks();
                            }
                        });

                    } else if (action.type == 16) {
                        // Log event
                        MediaPlayer mp = MediaPlayer.create(c, appState.sounds.get(0).uri);
                        // Log event: plays sounds.get(0), then appends one <log/> element to a
                        // file under the files directory in Evroto/<projectName>/logs and starts
                        // SendLogFile.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        mp.start();

                        try {

                            // Generate log file id
                            String lFileID = Integer.toString((new Random()).nextInt(1000000));

                            // Create directory if needed
                            createDirIfNotExists("Evroto/" + appState.projectName + "/logs");

                            // The file name uses a random id from 0 to 999999, so most events get
                            // a file of their own. A repeated id appends to the existing file,
                            // because the writer opens in append mode.
                            String logPath = c.getFilesDir() + "/Evroto/" + appState.projectName + "/logs/log" + lFileID + ".log";
                            File f = new File(logPath);

                            if (!f.exists()) {
                                f.createNewFile();
                            }

                            Calendar calendar = Calendar.getInstance();

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // w is the local time as yyyy-MM-dd HH:mm:ss, t is logtype, d is the
                            // command and l is facetime. t and d are left out when empty, and l
                            // when it is 0. For example, logtype "door" with an empty command and
                            // facetime 0 gives <log w="..." t="door"/>.
                            String wal_string = "<log w=\"" + sdf.format(calendar.getTime()) + "\"";
                            if(!action.logtype.equals("")) {
                                wal_string += " t=\"" + action.logtype + "\"";
                            }
                            if(!action.command.equals("")) {
                                wal_string += " d=\"" + action.command + "\"";
                            }
                            if(action.facetime != 0) {
                                wal_string += " l=\"" + action.facetime + "\"";
                            }
                            wal_string += "/>";

                            FileWriter _fileWriter = new FileWriter(f, true);
                            BufferedWriter _bufferWriter = new BufferedWriter(_fileWriter);

                            _bufferWriter.write(wal_string);

                            _bufferWriter.close();

                            // An IOException from creating or writing the file is printed, and
                            // SendLogFile is then not started.
                            new SendLogFile(appState.context).execute("");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached for every outcome that did not return early, including cancelled and
            // off-page actions.
            repeat(c, action);
        }

        /**
         * Back-navigation helper. It takes page link content off the current page in both
         * orientations, pops the stack into currentPage, and attaches link content on the page
         * that is now current. pop throws on an empty stack; the back path checks isEmpty before
         * calling.
         */
        public void handleSubPageDuplicatesPop() {

            // Check for page link inside this page and remove from its parent
            for (int x = 0; x < appState.pagesLandscape[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesLandscape[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).removeContent();
                }
            }

            for (int x = 0; x < appState.pagesPortrait[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesPortrait[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).removeContent();
                }
            }

            // currentPage changes here, so the removal loops must stay before this line and the
            // attach loops after it.
            appState.currentPage = appState.pageStack.pop();

            // Check for page link inside this page and attach it to the new parent page
            for (int x = 0; x < appState.pagesLandscape[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesLandscape[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).addContent();
                }
            }

            for (int x = 0; x < appState.pagesPortrait[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesPortrait[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).addContent();
                }
            }
        }

        /**
         * Forward counterpart of the pop helper: it detaches page link content from the current
         * page, pushes currentPage, makes targetPageID current and attaches link content there.
         * targetPageID is an index into both page arrays.
         */
        public void handleSubPageDuplicatesPush(int targetPageID) {

            // Remove page link content from the current page
            for (int x = 0; x < appState.pagesLandscape[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesLandscape[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).removeContent();
                }
            }

            for (int x = 0; x < appState.pagesPortrait[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesPortrait[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).removeContent();
                }
            }

            // The page being left is pushed so that back returns to it.
            appState.pageStack.push(appState.currentPage);

            appState.currentPage = targetPageID;

            // Now attach page link content on the new page
            for (int x = 0; x < appState.pagesLandscape[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesLandscape[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).addContent();
                }
            }

            for (int x = 0; x < appState.pagesPortrait[appState.currentPage].getChildCount(); x++) {

                View child = appState.pagesPortrait[appState.currentPage].getChildAt(x);
                if (child instanceof EvroToPageLink) {
                    ((EvroToPageLink) child).addContent();
                }
            }
        }

        /**
         * Sets or clears a flag from a command such as "X5". The flag's state changes only at the
         * end, so every loop compares against the old state.
         */
        public void setFlag(String letter, String command, Context c, EvroToAction action) {
            Log.d("DoAction", "> setting flag, let: " + letter + " | numberString: " + command);
            try {
                // The text after the letter must be a number: "X5" gives 5 - 1 = 4. An
                // out-of-range index hits the empty IndexOutOfBoundsException catch and changes
                // nothing. A non-numeric suffix throws NumberFormatException, which that catch
                // does not cover.
                int number = Integer.parseInt(command.substring(1)) - 1;
                boolean flagState = appState.flags.get(number).state;

                // T toggles by calling this method again with Y when the flag is on and X when it
                // is off, passing the same command; substring(1) skips the T either way.
                if (letter.equals("T")) {
                    if (appState.flags.get(number).state) {
                        setFlag("Y", command, c, action);
                    } else {
                        setFlag("X", command, c, action);
                    }
                } else if (letter.equals("Y")) {
                    // Switch off
                    for (int x = 0; x < appState.projectButtons.size(); x++) {
                        // Each element bound to the flag gets leave() only while the flag is on,
                        // so switching off a flag that is already off changes no visuals. Buttons
                        // that use the flag as setAltFlag lose their highlight.
                        if (appState.projectButtons.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectButtons.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectButtons.size(); x++) {
                        if (appState.projectButtons.get(x).setAltFlag == number && appState.flags.get(number).state) {
                            appState.projectButtons.get(x).isHighlighted = false;
                            appState.projectButtons.get(x).setHoldImage(false);
                        }
                    }
                    for (int x = 0; x < appState.projectLabels.size(); x++) {
                        if (appState.projectLabels.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectLabels.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectImages.size(); x++) {
                        if (appState.projectImages.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectImages.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectColorWheels.size(); x++) {
                        if (appState.projectColorWheels.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectColorWheels.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectWebViews.size(); x++) {
                        if (appState.projectWebViews.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectWebViews.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectiTunesViewsPortrait.size(); x++) {
                        if (appState.projectiTunesViewsPortrait.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectiTunesViewsPortrait.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectiTunesViewsLandscape.size(); x++) {
                        if (appState.projectiTunesViewsLandscape.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectiTunesViewsLandscape.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectPageLinks.size(); x++) {
                        if (appState.projectPageLinks.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectPageLinks.get(x).leave();
                        }
                    }
                    for (int x = 0; x < appState.projectGauges.size(); x++) {
                        if (appState.projectGauges.get(x).flag == number && appState.flags.get(number).state) {
                            appState.projectGauges.get(x).leave();
                        }
                    }

                    // The processor is told only when the flag was on, a processor is present and
                    // action.dev is not "-365"; "-365" suppresses the message.
                    if (flagState && appState.processorPresent && !action.dev.equals("-365")) {

                        if (appState.flags.get(number).dev != -1) {

                            // The request goes to the flag's own device, dev, and is queued once
                            // for each type-99 device found in the list.
                            for (int n = 0; n < appState.devices.size(); n++) {

                                if (appState.devices.get(n).type == 99) {

                                    // The flag's networkNode is the key and "0" the value, sent
                                    // with dst BC; the X branch sends "1".
                                    String actionString = "{ \"msg\": { \"type\": \"MM_ACTUATOR_REQUEST\", \"key\": \"" + appState.flags.get(number).networkNode + "\", \"value_type\" : \"VAL_STRING\", \"value\" : \"" + "0" + "\" , \"dst\": \"BC\"}}";

                                    appState.devices.get(appState.flags.get(number).dev).addToQueue(new EvroToQueueItem(new EvroToAction(1, actionString, "0", Integer.toString(appState.flags.get(number).dev), "0", "0", "0", "0", 0, -1, "", 0, 0, 0, 0), System.currentTimeMillis() / 1000L));
                                }
                            }
                        }
                    }
                    // Set last, after all visuals and messages, which is why the loops above read
                    // the old state.
                    appState.flags.get(number).state = false;
                } else if (letter.equals("X")) {
                    // Switch on
                    boolean flagChanged = false;
                    // flagChanged records whether the flag was off, so the processor hears only
                    // real off-to-on changes.
                    if (!appState.flags.get(number).state) {
                        flagChanged = true;
                    }

                    // Switch on
                    for (int x = 0; x < appState.projectButtons.size(); x++) {
                        // Mirror of the Y loops: enter() runs only while the flag is still off,
                        // and setAltFlag buttons are highlighted.
                        if (appState.projectButtons.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectButtons.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectButtons.size(); x++) {
                        if (appState.projectButtons.get(x).setAltFlag == number && !appState.flags.get(number).state) {
                            appState.projectButtons.get(x).isHighlighted = true;
                            appState.projectButtons.get(x).setHoldImage(true);
                        }
                    }
                    for (int x = 0; x < appState.projectLabels.size(); x++) {
                        if (appState.projectLabels.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectLabels.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectImages.size(); x++) {
                        if (appState.projectImages.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectImages.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectColorWheels.size(); x++) {
                        if (appState.projectColorWheels.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectColorWheels.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectWebViews.size(); x++) {
                        if (appState.projectWebViews.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectWebViews.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectiTunesViewsPortrait.size(); x++) {
                        if (appState.projectiTunesViewsPortrait.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectiTunesViewsPortrait.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectiTunesViewsLandscape.size(); x++) {
                        if (appState.projectiTunesViewsLandscape.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectiTunesViewsLandscape.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectPageLinks.size(); x++) {
                        if (appState.projectPageLinks.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectPageLinks.get(x).enter();
                        }
                    }
                    for (int x = 0; x < appState.projectGauges.size(); x++) {
                        if (appState.projectGauges.get(x).flag == number && !appState.flags.get(number).state) {
                            appState.projectGauges.get(x).enter();
                        }
                    }

                    if (flagChanged && appState.processorPresent && !action.dev.equals("-365")) {
                        if (appState.flags.get(number).dev != -1) {
                            // Unlike the off path, this checks only the flag's own device for type
                            // 99 and queues one message.
                            if (appState.devices.get(appState.flags.get(number).dev).type == 99) {

                                String actionString = "{ \"msg\": { \"type\": \"MM_ACTUATOR_REQUEST\", \"key\": \"" + appState.flags.get(number).networkNode + "\", \"value_type\" : \"VAL_STRING\", \"value\" : \"" + "1" + "\" , \"dst\": \"BC\"}}";

                                appState.devices.get(appState.flags.get(number).dev).addToQueue(new EvroToQueueItem(new EvroToAction(1, actionString, "0", Integer.toString(appState.flags.get(number).dev), "0", "0", "0", "0", 0, -1, "", 0, 0, 0, 0), System.currentTimeMillis() / 1000L));
                            }
                        }
                    }
                    // Set last, as in the Y branch.
                    appState.flags.get(number).state = true;
                }
            } catch (IndexOutOfBoundsException ex) {
            }
        }

        /**
         * Reads "N", a four-digit one-based number index and a value, computes the new value and
         * clamps it to [min, max]. It then notifies the processor, numberActions, gauges, colour
         * wheels and area-linked elements. Any exception is logged and stops the update where it
         * happened.
         */
        public void setNumber(String command, Context c, EvroToAction action) {
            try {
                // Exactly four characters follow N: "N0012..." gives numberIndex 12 and list index
                // 11. With fewer digits, part of the value text is read as the index and the parse
                // fails.
                int numberIndex = Integer.parseInt(Character.toString(command.charAt(1)) + Character.toString(command.charAt(2)) + Character.toString(command.charAt(3)) + Character.toString(command.charAt(4)));
                int number = numberIndex - 1;
                // The value text after the index has its variables replaced before it is read.
                String value = appState.replaceVariables(command.substring(5), action);
                Float parts = 0F;
                Float newValue = parts;
                EvroToNumber currentNumber = appState.numbers.get(number);
                float oldValue = currentNumber.current;

                // Plain numbers, and hex text for numbers marked isHex, are set directly; anything
                // else is an operator form. Text that matches no form leaves newValue at 0, which
                // the clamp then raises to min when min is above 0.
                if (!appState.isNumeric(value) && !(appState.isHexadecimal(value) && currentNumber.isHex)) {
                    // [+], [-], [*] and [/] apply the rest of the text to the current value:
                    // current 20 with "[+]5" gives 25, with "[/]4" gives 5. A non-numeric operand
                    // keeps the current value.
                    if (value.charAt(0) == '[' && value.charAt(1) == '+' && value.charAt(2) == ']') {
                        if (appState.isNumeric(value.substring(3))) {
                            parts = Float.parseFloat(value.substring(3));
                            newValue = appState.numbers.get(number).current + parts;
                        } else {
                            newValue = appState.numbers.get(number).current;
                        }
                    } else if (value.charAt(0) == '[' && value.charAt(1) == '-' && value.charAt(2) == ']') {
                        if (appState.isNumeric(value.substring(3))) {
                            parts = Float.parseFloat(value.substring(3));
                            newValue = appState.numbers.get(number).current - parts;
                        } else {
                            newValue = appState.numbers.get(number).current;
                        }
                    } else if (value.charAt(0) == '[' && value.charAt(1) == '*' && value.charAt(2) == ']') {
                        if (appState.isNumeric(value.substring(3))) {
                            parts = Float.parseFloat(value.substring(3));
                            newValue = appState.numbers.get(number).current * parts;
                        } else {
                            newValue = appState.numbers.get(number).current;
                        }
                    } else if (value.charAt(0) == '[' && value.charAt(1) == '/' && value.charAt(2) == ']') {
                        if (appState.isNumeric(value.substring(3))) {
                            parts = Float.parseFloat(value.substring(3));
                            // Float division: "[/]0" on a positive value gives Infinity, which the
                            // clamp turns into max. 0/0 gives NaN, which fails every clamp test
                            // and so leaves current unchanged.
                            newValue = appState.numbers.get(number).current / parts;
                        } else {
                            newValue = appState.numbers.get(number).current;
                        }
                    } else if (value.contains("[ConvertToF]")) {
                        // substring(12) drops the 12-character tag, so the tag must come first.
                        // "[ConvertToF]25" gives 25*9/5+32 = 77.
                        String temp = value.substring(12);
                        if (appState.isNumeric(temp)) {
                            parts = Float.parseFloat(temp);
                            newValue = (float) Math.round((parts * 9 / 5) + 32);
                        } else {
                            newValue = appState.numbers.get(number).current;
                        }
                    } else if (value.contains("[ConvertToC]")) {
                        String temp = value.substring(12);
                        if (appState.isNumeric(temp)) {
                            parts = Float.parseFloat(temp);
                            // Rounded to whole degrees: "[ConvertToC]100" gives 68*5/9 = 37.8,
                            // stored as 38.
                            newValue = (float) Math.round((parts - 32) * 5 / 9);
                        } else {
                            newValue = appState.numbers.get(number).current;
                        }
                    }
                } else {
                    // Hex is read only for numbers marked isHex: "FF" gives 255.
                    if (appState.isHexadecimal(value) && currentNumber.isHex) {
                        newValue = ((float) Integer.parseInt(value, 16));
                    } else {
                        newValue = Float.parseFloat(value);
                    }
                }

                // Clamp: with min 0, max 100 and current 98, "[+]5" gives 103 and stores 100.
                if (newValue >= currentNumber.min && newValue <= currentNumber.max) {
                    currentNumber.current = newValue;
                } else if (newValue < currentNumber.min) {
                    currentNumber.current = currentNumber.min;
                } else if (newValue > currentNumber.max) {
                    currentNumber.current = currentNumber.max;
                }

                // The processor hears only real changes. The value is sent rounded to a whole
                // number by %.0f, so 12.6 goes as "13".
                if (oldValue != currentNumber.current && appState.processorPresent && !action.dev.equals("-365")) {

                    if (currentNumber.dev != -1) {

                        if (appState.devices.get(currentNumber.dev).type == 99) {

                            String actionString = "{ \"msg\": { \"type\": \"MM_ACTUATOR_REQUEST\", \"key\": \"" + currentNumber.networkNode + "\", \"value_type\": \"VAL_STRING\", \"value\": \"" + String.format("%.0f", currentNumber.current) + "\" , \"dst\": \"BC\"}}";

                            EvroToAction _action = new EvroToAction(1, actionString, "0", Integer.toString(currentNumber.dev), "0", "0", "0", "0", 0, -1, "", 0, 0, 0, 0);
                            appState.devices.get(currentNumber.dev).addToQueue(new EvroToQueueItem(_action, System.currentTimeMillis() / 1000L));
                        }
                    }
                }

                // A dev of "-99" or "-365" skips the number's own actions; only "-365" also skips
                // the processor message above.
                if (!action.dev.equals("-99") && !action.dev.equals("-365")) {

                    for (int x = 0; x < currentNumber.numberActions.size(); x++) {
                        currentNumber.numberActions.get(x).doAction(currentNumber.current);
                    }
                }

                // Update the number bar of any corresponding gauges that are connected to the number
                for (int x = 0; x < appState.projectGauges.size(); x++) {
                    // Gauges bound to this number redraw their bar, except while userSliding is
                    // true.
                    if (appState.projectGauges.get(x).vnum == number && appState.projectGauges.get(x).userSliding == false) {
                        appState.projectGauges.get(x).updateBarFill();
                    }
                }

                // Update the color wheel red/green/blue numbers
                for (int x = 0; x < appState.projectColorWheels.size(); x++) {

                    EvroToColourWheelView cw = appState.projectColorWheels.get(x);
                    int theNum = Math.round(currentNumber.current);

                    // Every colour wheel gets the value scaled from [min, max] to 0..255: min 0,
                    // max 100 and current 50 give 127.5, rounded to 128. Only the channel whose
                    // number id matches is set, tested red, then green, then blue.
                    parts = currentNumber.current - currentNumber.min;
                    parts = parts / (currentNumber.max - currentNumber.min);
                    parts = parts * 255;
                    theNum = Math.round(parts);

                    if (cw.redNumID == number) {
                        cw.setRed(theNum);
                    } else if (cw.greenNumID == number) {
                        cw.setGreen(theNum);
                    } else if (cw.blueNumID == number) {
                        cw.setBlue(theNum);
                    }
                }

                // If this number is an iLight area number then send notifications to data entities linked to iLight areas here
                if (Utils.doesNumberRepresentAreaNumber(numberIndex)) {

                    // The number's value, truncated, is the area: 3.7 gives area 3. Elements
                    // linked to that area take their levels from its area data.
                    int areaNumber = currentNumber.current.intValue();
                    final iLightAreaData a = appState.getiLightAreaData(areaNumber);

                    // Change gauges
                    for (int x = 0; x < appState.projectGauges.size(); x++) {
                        final EvroToGaugeWrapper g = appState.projectGauges.get(x);
                        if (Utils.getiLightArea(g) == areaNumber) {
                            g.setValue(a.getChannelLevel(Utils.getiLightSceneChannel(g)));
                        }
                    }

                    // Change label numbers
                    for (int x = 0; x < appState.projectLabels.size(); x++) {
                        final EvroToTextView label = appState.projectLabels.get(x);
                        if (Utils.getiLightArea(label) == areaNumber) {

                            int sceneChannel = Utils.getiLightSceneChannel(label);

                            // Functions up to 6 with a non-zero channel show that channel's level
                            // followed by %. Function 1 on channel 0 shows the current scene. The
                            // text is built here and set on the UI thread.
                            if ((label.iLightFunction <= 6) && (sceneChannel != 0)) {
                                final String text = a.getChannelLevel(sceneChannel) + "%";
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        label.setText(text);
                                    }
                                });
                            } else if (label.iLightFunction == 1 && sceneChannel == 0) {
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        label.setText(Integer.toString(a.currentScene));
                                    }
                                });
                            } else if (label.iLightFunction == 17) {
                                String text;
                                if (appState.iLightHVACFahrenheit) {
                                    // Shown in Fahrenheit when iLightHVACFahrenheit is set, to one
                                    // decimal: a set point of 21.5 gives 21.5*9/5+32 = 70.7.
                                    text = String.format("%.1f", ((a.currentSetPoint * 9.0 / 5.0) + 32.0));
                                } else {
                                    text = String.format("%.1f", a.currentSetPoint);
                                }
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        label.setText(text);
                                    }
                                });
                            } else if (label.iLightFunction == 18) {
                                String text;
                                if (appState.iLightHVACFahrenheit) {
                                    text = String.format("%.1f", ((a.currentTemperature * 9.0 / 5.0) + 32.0));
                                } else {
                                    text = String.format("%.1f", a.currentTemperature);
                                }
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        label.setText(text);
                                    }
                                });
                            }
                        }
                    }

                    // Change highlighted button states
                    for (int x = 0; x < appState.projectButtons.size(); x++) {
                        final EvroToButton button = appState.projectButtons.get(x);
                        if (Utils.getiLightArea(button) == areaNumber) {
                            final int channelLevel = a.getChannelLevel(Utils.getiLightSceneChannel(button));

                            // Buttons with function 5 or 6 are highlighted when their iLightLevel
                            // equals the channel level; otherwise the pressed image is cleared as
                            // well.
                            if (button.iLightFunction == 5 || button.iLightFunction == 6) {
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        boolean shouldHighlight = (button.iLightLevel == channelLevel);
                                        button.setHoldImage(shouldHighlight);
                                        if (!shouldHighlight) {
                                            button.changeImageOnPress(false);
                                        }
                                    }
                                });
                            } else if (button.iLightFunction == 14) {
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        boolean shouldHighlight = (button.iLightFanSpeed == a.currentFanSpeed);
                                        button.setHoldImage(shouldHighlight);
                                        if (!shouldHighlight) {
                                            button.changeImageOnPress(false);
                                        }
                                    }
                                });
                            } else if (button.iLightFunction == 13) {
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Buttons match when their HVAC mode equals the area's
                                        // mode. A button with mode 5 is also highlighted whenever
                                        // the area's mode is not 1.
                                        boolean shouldHighlight = (button.iLightHVACMode == a.currentHVACMode) || (a.currentHVACMode != 1 && button.iLightHVACMode == 5);
                                        button.setHoldImage(shouldHighlight);
                                        if (!shouldHighlight) {
                                            button.changeImageOnPress(false);
                                        }
                                    }
                                });
                            } else if (button.iLightFunction == 1) {
                                appState.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Highlighted when the button's scene channel is the
                                        // area's current scene.
                                        boolean shouldHighlight = (Utils.getiLightSceneChannel(button) == a.currentScene);
                                        button.setHoldImage(shouldHighlight);
                                        if (!shouldHighlight) {
                                            button.changeImageOnPress(false);
                                        }
                                    }
                                });
                            } else if (button.iLightFunction == 12) {
                                // Function 12 only stores the current scene on the button; nothing
                                // is redrawn here.
                                button.iLightSceneChannel = a.currentScene;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.w("DoAction", "> setNumber: " + ex);
            }
        }

        /**
         * Sets a label from "S", a four-digit one-based index and the text: "S0003Hello" sets list
         * index 2 to Hello after variable replacement. Display updates run unless the text is a
         * camera keyword; the processor message and video refresh run only when the text changed.
         */
        public void setLabel(String theString, Context c, EvroToAction action) {
            try {
                // A non-numeric index throws NumberFormatException, which passes the
                // IndexOutOfBoundsException catch and reaches the caller.
                int number = Integer.parseInt(Character.toString(theString.charAt(1)) + Character.toString(theString.charAt(2)) + Character.toString(theString.charAt(3)) + Character.toString(theString.charAt(4))) - 1;
                String command = theString.substring(5);
                String oldString = appState.labels.get(number).content;
                String newString;
                boolean isDifferent;

                // [DELETE] removes the last character, like a backspace: "abc" becomes "ab", and
                // an empty label stays empty.
                if (command.equals("[DELETE]")) {
                    if (oldString.length() > 0) {
                        newString = oldString.substring(0, oldString.length() - 1);
                    } else {
                        newString = oldString;
                    }
                } else {
                    newString = appState.replaceVariables(command, action);
                }

                isDifferent = !oldString.equals(newString);

                appState.labels.get(number).content = newString;

                // The texts frontcamera and backcamera are stored but skip every update below.
                if (!newString.equals("frontcamera") && !newString.equals("backcamera")) {

                    // Now update button images with the text
                    for (int x = 0; x < appState.projectButtons.size(); x++) {
                        if (appState.projectButtons.get(x).vserialjoin == number) {
                            appState.projectButtons.get(x).updateText();
                        }

                        // See if string matches an image file
                        if (appState.projectButtons.get(x).viserialjoin == number || appState.projectButtons.get(x).vihserialjoin == number) {

                            boolean set = false;
                            // If the text equals an image file name, that name's index becomes
                            // image for a viserialjoin match and image_a for a vihserialjoin
                            // match, and the hold image is redrawn from isHighlighted.
                            for (int i = 0; i < appState.imagefilenames.length; i++) {
                                if (newString.equals(appState.imagefilenames[i])) {
                                    if (appState.projectButtons.get(x).viserialjoin == number) {
                                        appState.projectButtons.get(x).image = i;
                                    }
                                    if (appState.projectButtons.get(x).vihserialjoin == number) {
                                        appState.projectButtons.get(x).image_a = i;
                                    }
                                    appState.projectButtons.get(x).setHoldImage(appState.projectButtons.get(x).isHighlighted);
                                    set = true;
                                }
                            }
                            // No name matched, so refreshImage redraws the button from its own
                            // settings.
                            if (!set) {
                                // If not then fallback to default image
                                appState.projectButtons.get(x).refreshImage();
                            }
                        }
                    }

                    for (int x = 0; x < appState.projectImages.size(); x++) {
                        if (appState.projectImages.get(x).vserialjoin == number) {
                            appState.projectImages.get(x).refreshImage();
                        }
                    }

                    // Now update label display if any
                    for (int x = 0; x < appState.projectLabels.size(); x++) {
                        if (appState.projectLabels.get(x).vserialjoin == number) {
                            appState.projectLabels.get(x).updateText();
                        }
                    }

                    // Now update the web views if any
                    for (int x = 0; x < appState.projectWebViews.size(); x++) {
                        if (appState.projectWebViews.get(x).label == number) {
                            System.out.println("Webview UPDATE " + appState.labels.get(number).content);
                            appState.projectWebViews.get(x).loadedOnce = false;
                            // The label text becomes the web view's url, and loadedOnce is cleared
                            // before updateWebview runs.
                            appState.projectWebViews.get(x).url = appState.labels.get(number).content;
                            appState.projectWebViews.get(x).updateWebview();
                        }
                    }

                    // Now update gauge images with the text
                    for (int x = 0; x < appState.projectGauges.size(); x++) {
                        if (appState.projectGauges.get(x).viserialjoin == number || appState.projectGauges.get(x).vihserialjoin == number) {

                            // See if string matches an image file
                            for (int i = 0; i < appState.imagefilenames.length; i++) {
                                if (newString.equals(appState.imagefilenames[i])) {
                                    if (appState.projectGauges.get(x).viserialjoin == number) {
                                        appState.projectGauges.get(x).image = i;
                                    }
                                    if (appState.projectGauges.get(x).vihserialjoin == number) {
                                        appState.projectGauges.get(x).image_a = i;
                                    }
                                    appState.projectGauges.get(x).refreshDynamicImages();
                                }
                            }
                        }
                    }

                    if (isDifferent) {

                        // videoCount starts at -1 and counts buttons with a video label up to the
                        // current one, so it ends as that button's zero-based position among video
                        // buttons: the third such button gets 2.
                        int videoCount = -1;

                        // The same processor rule as for flags and numbers: a type-99 device, dev
                        // not -1 and action.dev not "-365"; the new text is sent as the value.
                        if (appState.processorPresent && !action.dev.equals("-365")) {

                            if (appState.labels.get(number).dev != -1) {

                                if (appState.devices.get(appState.labels.get(number).dev).type == 99) {

                                    String actionString = "{ \"msg\": { \"type\": \"MM_ACTUATOR_REQUEST\", \"key\": \"" + appState.labels.get(number).networkNode + "\", \"value_type\" : \"VAL_STRING\", \"value\" : \"" + newString + "\" , \"dst\": \"BC\"}}";

                                    appState.devices.get(appState.labels.get(number).dev).addToQueue(new EvroToQueueItem(new EvroToAction(1, actionString, "0", Integer.toString(appState.labels.get(number).dev), "0", "0", "0", "0", 0, -1, "", 0, 0, 0, 0), System.currentTimeMillis() / 1000L));
                                }
                            }
                        }

                        for (int x = 0; x < appState.projectButtons.size(); x++) {

                            if (appState.projectButtons.get(x).videofeedllabel > 0) {
                                videoCount++;
                            }
                            // videofeedllabel is one-based, hence number + 1.
                            if (appState.projectButtons.get(x).videofeedllabel == (number + 1)) {

                                System.out.println("TARGET URL IS: " + appState.labels.get(number).content);
                                System.out.println("VIDEO LABEL ON BUTTON IS: " + appState.projectButtons.get(x).videofeedllabel);

                                if (appState.projectButtons.get(x).videofeedllabel > 0) {
                                    appState.projectButtons.get(x).refreshVideo(appState.labels.get(number).content, videoCount);
                                }
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
            }
        }

        /**
         * A repeat of -1 or -1000 means no repeat. Any other value becomes the action's delay in
         * milliseconds, and the stored delay keeps that value afterwards. A repeat of 0 gives
         * delay 0, so the new task runs the action again at once on a background thread, with no
         * pause.
         */
        public void repeat(Context c, EvroToAction action) {
            if (action.repeat != -1) {

                if (action.repeat != -1000) {
                    // Schedule the next run after the repeat interval

                    action.delay = action.repeat;
                    // The new task belongs to the same DoAction, so stop() ends the loop at the
                    // next runAction.
                    new ExecuteAction().executeOnExecutor(appState.executor, action);
                }
            }
        }

        protected void onPostExecute(String result) {
        }

        protected void onProgressUpdate(Void... values) {
        }
    }
}
