/*
 * Shows an extra settings screen with entries that open DeviceSetup, request device-admin
 * activation for HotelAdmin, or return to OnLoad. In the TSE_CAN flavour the admin category is
 * removed instead of wired. Key presses are posted to the event bus before normal handling, as in
 * OnLoad.
 */
package com.alterel.android;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.evroto.AppBuild;
import com.evroto.AppFlavour;
import com.evroto.platform.events.KeyDownEvent;
import com.evroto.platform.events.KeyUpEvent;

import org.greenrobot.eventbus.EventBus;

public class OtherSetup extends PreferenceActivity {
	SharedPreferences settings;
	/**
	 * Lets the anonymous listeners reach this activity.
	 */
	Context context = this;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, which otherwise returns null.
		addPreferencesFromResource(R.xml.prefothersettings);
		
		
		// Assumes "pref_othersettings" is a PreferenceScreen and "admincat" is a
		// PreferenceCategory inside it.
		if (AppBuild.getFlavour() == AppFlavour.TSE_CAN) {
			PreferenceScreen devicepref = (PreferenceScreen) findPreference("pref_othersettings");
			PreferenceCategory cat = (PreferenceCategory) findPreference("admincat");
			devicepref.removePreference(cat);
		}else{
		findPreference("admin").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					System.out.println("admin preference clicked");
					ComponentName cn = new ComponentName(getBaseContext(), HotelAdmin.class);    
					  // Starts the system prompt to activate HotelAdmin as a device administrator,
					  // with an empty explanation text.
					  Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);   
					  i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);    
					  i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "");  
					  startActivity(i);  
					return false;
		        	}
				});
			}
		

		findPreference("device_setup").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getBaseContext(), DeviceSetup.class);
				startActivity(i);
				return false;
	        	}
			});
		
		findPreference("backtosetup4").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(context, OnLoad.class);
				// The "first" extra makes OnLoad's extras non-null, so OnLoad shows its setup
				// screen instead of tapping "save" itself.
				i.putExtra("first", "first");
				startActivityForResult(i, 0);
				finish();
				return false;
				
			}
		
			
			
		});
		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Posts key codes to the event bus first, then keeps the default key handling through
		// super.
		EventBus.getDefault().post(new KeyDownEvent(keyCode));
        return super.onKeyDown(keyCode, event);

    }
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	EventBus.getDefault().post(new KeyUpEvent(keyCode));
        return super.onKeyUp(keyCode, event);
    }
}
