/*
 * Asks the user for a serial number in a dialog, checks it against the licence server on a
 * background thread, and reports the outcome in a second dialog on the UI thread. A valid answer
 * sets the shared application state to authorised and out of lite mode. An invalid answer leaves
 * that state as it was, so a failed check never withdraws an earlier authorisation.
 */
package com.alterel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The licence check behind the setup screen's serial row: the serial typed in is sent to the
 * licence server (the "licenceServer" setting) and only its "VALID" answer authorises the panel.
 */
public class Verification {
    Activity activity;
    Context context;
    GlobalVariables appState;

    public Verification(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // The application object is the shared state, so the flags set after a good check are
        // visible to the rest of the app.
        appState = (GlobalVariables) activity.getApplicationContext();
    }

    public void verificationPopUp() {
        final EditText serial = new EditText(activity);
        serial.setHint("Serial number");
        new AlertDialog.Builder(activity).setTitle("Serial number").setView(serial)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read on the UI thread before the network thread starts, and
                        // trimmed so that stray spaces do not make a good serial fail.
                        final String entered = serial.getText().toString().trim();
                        // The server is asked off the UI thread, because Android forbids network
                        // calls on it.
                        new Thread() {
                            public void run() {
                                final boolean valid = ask(entered);
                                if (valid) {
                                    appState.authorised = true;
                                    appState.liteApp = false;
                                }
                                // The result dialog must be shown on the UI thread, so it is
                                // posted back there once the answer is known.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Utils.showAlertDialog(activity, "Serial number",
                                                valid ? "The serial number has been accepted." : "The serial number is not valid.");
                                    }
                                });
                            }
                        }.start();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * True only when the licence server answers "VALID" for this serial.
     */
    boolean ask(String serial) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("licenceServer", "");
        // With no server configured or an empty serial, nothing is sent and the check fails.
        if (server.isEmpty() || serial.isEmpty()) {
            return false;
        }
        try {
            // Uri.encode stops characters such as & or spaces from breaking the query string; for
            // example, "AB 12" is sent as serial=AB%2012.
            HttpURLConnection c = (HttpURLConnection) new URL(server + "?serial=" + Uri.encode(serial)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            // getInputStream throws on an error status, which lands in the catch and yields false.
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String answer = in.readLine();
            in.close();
            // Only the first line of the body is compared, so "VALID" followed by more lines still
            // passes.
            return c.getResponseCode() == 200 && "VALID".equals(answer);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
