/*
 * Shows the project setup preferences and two ways to leave them. The "backtosetup" entry moves a
 * typed password into KeyStore, while "scanfromQR" launches an external QR scanner;
 * onActivityResult splits the scan into a project location and name and saves both in the default
 * shared preferences. Both paths then start OnLoad with the extra "first" and close this screen.
 * Key presses and releases are also posted to the default EventBus.
 */
package com.alterel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.evroto.KeyStore;
import com.evroto.platform.events.KeyDownEvent;
import com.evroto.platform.events.KeyUpEvent;

import org.greenrobot.eventbus.EventBus;

public class ProjectSetup extends PreferenceActivity {
	ToggleButton reloadImg;
	ToggleButton reloadDownload;
	SharedPreferences settings;
	/**
	 * The activity itself, held in a field so the anonymous click listeners below can pass it as a
	 * Context.
	 */
	Context context = this;
	
	// the intent action of the QR code scanner
	static final String ACTION_SCAN 		= "com.google.zxing.client.android.SCAN";

	/**
	 * Builds and shows a two-button dialog and returns it already showing. The yes button opens an
	 * app-store search for the scanner package and does nothing if no app handles that link; the
	 * no button only dismisses.
	 */
	public static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(message);
		downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					act.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					// Hmm, market is not installed
				}
			}
		});
		downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		return downloadDialog.show();
	}	
	
	/** 
	 * Begins the scan of a QR code
	 * @param view The view (button) that fired the scan. Not used by this application.
	 */
	public void scanQR(View view) {
		try {
			Intent intent = new Intent(ACTION_SCAN);
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException anfe) {
			showDialog(this, "No Scanner Found", "Download a scanner code activity?", "Yes", "No").show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// findPreference returns null for a key missing from this XML, so "backtosetup",
		// "scanfromQR" and "projectPass" must be defined there or these calls throw.
		addPreferencesFromResource(R.xml.pref2);

		findPreference("backtosetup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				EditTextPreference pass = (EditTextPreference) findPreference("projectPass");
				String password = pass.getText();
				// A real password goes to KeyStore and the field is replaced by the
				// "[savedpassword]" placeholder, so a later click that finds the placeholder
				// leaves the stored value alone; an empty or null field stores the
				// "[clearedpassword]" marker instead.
				if(password != null && !password.equals("")) {
					if(!password.equals("[savedpassword]")) {
						KeyStore.put(context, "projectPass", password);
						pass.setText("[savedpassword]");
					}
				} else {
					KeyStore.put(context, "projectPass", "[clearedpassword]");
					pass.setText("");
				}
				
				Intent i = new Intent(context, OnLoad.class);
				i.putExtra("first", "first");
				startActivityForResult(i, 0);
				finish();
				return false;
			}
		});
		
		findPreference("scanfromQR").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				scanQR(null);
				return false;
			}
		});
	}



	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				// The text is split at the last '/' and then at the last '.' of what follows, so
				// "a/b/name.ext" gives projectLoc "a/b" and projectName "name". Text with no '/',
				// or no '.' after the last '/', makes substring throw.
				String dot = contents.substring(contents.lastIndexOf('/')+1, contents.length());
				String projectName = dot.substring(0, dot.lastIndexOf('.'));
				String projectLocation = contents.substring(0, contents.lastIndexOf('/'));		
				SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(this).edit();
				sPref.putString("projectLoc",projectLocation);
				sPref.putString("projectName", projectName);
				// commit writes synchronously, so both values are stored before OnLoad is started.
				sPref.commit();
				Intent i = new Intent(context, OnLoad.class);
				i.putExtra("first", "first");
				startActivityForResult(i, 0);
				finish();
			} 
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key press and release is broadcast before normal handling, and super's result is
		// returned so default keys such as back keep working.
		EventBus.getDefault().post((new KeyDownEvent(keyCode)));
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		EventBus.getDefault().post((new KeyUpEvent(keyCode)));
		return super.onKeyUp(keyCode, event);
	}
}
