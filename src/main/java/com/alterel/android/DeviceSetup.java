/*
 * A settings screen built from the pref_devices XML. Its one wired entry opens the OnLoad activity
 * with a "first" extra and closes this screen.
 */
package com.alterel.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class DeviceSetup extends PreferenceActivity {

    Context context = this;
    SharedPreferences settings;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_devices);


        // The key must exist in pref_devices, or backToSetup is null and the next line throws.
        Preference backToSetup = findPreference("backtosetup2");
        backToSetup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(context, OnLoad.class);
                intent.putExtra("first", "first");
                startActivityForResult(intent, 0);
                // finish removes this screen, so Back from OnLoad does not return to it.
                finish();
                // false leaves the click unconsumed, so the preference's default click handling
                // still runs.
                return false;
            }
        });




    }



}
