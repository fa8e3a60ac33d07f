/*
 * Robolectric tests of the setup activities (OnLoad, ProjectSetup, NetworkSetup, OtherSetup and
 * DeviceSetup), driven through their preference rows. Each test commits values to the default
 * SharedPreferences, starts an activity, and fires a row's click listener through click. It then
 * reads the outcome from Robolectric's record of started activities, dialogs and toasts.
 * RecordingPlatform shadows Platform so that network changes are recorded as strings instead of
 * applied, and setUp clears that record and installs the key store provider that stored passwords
 * need. The licence test runs its own LicenceServer and polls until that server's answer replaces
 * the serial dialog.
 */
package com.alterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.evroto.KeyStore;
import com.evroto.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreStandIn;
import standin.LicenceServer;

/**
 * Listing com.evroto.platform in instrumentedPackages makes Robolectric load that package through
 * its own class loader, which the shadow needs in order to replace Platform's static methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupScreensTest.RecordingPlatform.class, instrumentedPackages = "com.evroto.platform")
public class SetupScreensTest {

    /** Records what the network screen hands to the Platform stand-in. */
    @Implements(Platform.class)
    public static class RecordingPlatform {
        /**
         * The list is static and shared by every test, so setUp clears it; that way get(0) is
         * always this test's first call.
         */
        static List<String> calls = new ArrayList<>();

        @Implementation
        public static void setNetworkDhcp() {
            calls.add("dhcp");
        }

        @Implementation
        public static void setNetworkStaticIp(String ip, String mask, String gateway, String dns) {
            calls.add(ip + "," + mask + "," + gateway + "," + dns);
        }
    }

    /**
     * Activities read these values when a row is clicked as well as at start, as
     * saveChecksTheSettingsBeforeStartingMain shows by editing them between clicks.
     */
    SharedPreferences settings;

    @Before
    public void setUp() {
        // Needed before any password is stored or read through KeyStore, since Robolectric has no
        // AndroidKeyStore provider.
        AndroidKeyStoreStandIn.install();
        RecordingPlatform.calls.clear();
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T start(Class<T> type) {
        // Every activity gets the "first" extra, which keeps OnLoad on its setup screen instead of
        // going on to Main.
        return Robolectric.buildActivity(type, new Intent().putExtra("first", "first")).setup().get();
    }

    static void click(PreferenceActivity activity, String key) {
        Preference p = activity.findPreference(key);
        // The listener is called directly, so a row with no listener throws NullPointerException.
        // Idling afterwards runs anything the listener posted, such as a dialog.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowLooper.idleMainLooper();
    }

    static String lastDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void launchShowsTheRowsAndTheVersion() {
        OnLoad onLoad = start(OnLoad.class);
        assertEquals("2.10P", onLoad.findPreference("versionno").getTitle());
        for (String key : new String[] { "projectsetup", "othersetup", "serial", "save" }) {
            assertTrue(key, onLoad.findPreference(key).isEnabled());
        }
        assertNull(shadowOf(onLoad).getNextStartedActivity());
    }

    @Test
    public void saveChecksTheSettingsBeforeStartingMain() {
        // The three saves below trace the order of checks. A bad location is reported first; once
        // the location is fixed, the device 2 address is reported. Each failure shows a titled
        // dialog and starts nothing, and only the third save, with both values valid, starts Main.
        settings.edit().putString("projectLoc", "not a url").commit();
        OnLoad onLoad = start(OnLoad.class);
        click(onLoad, "save");
        assertEquals("Invalid project location", lastDialogTitle());
        assertNull(shadowOf(onLoad).getNextStartedActivity());

        settings.edit().putString("projectLoc", "http://127.0.0.1/projects").putString("deviceTwoMainAddress", "bad address!").commit();
        click(onLoad, "save");
        assertEquals("Invalid device 2 address", lastDialogTitle());
        assertNull(shadowOf(onLoad).getNextStartedActivity());

        settings.edit().putString("deviceTwoMainAddress", "192.168.1.20").putString("projectName", "demo").commit();
        click(onLoad, "save");
        Intent started = shadowOf(onLoad).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        // Main receives the same "first" extra, the project name is copied into the application
        // state, and OnLoad finishes itself.
        assertEquals("first", started.getStringExtra("first"));
        assertEquals("demo", ((GlobalVariables) onLoad.getApplication()).projectName);
        assertTrue(onLoad.isFinishing());
    }

    @Test
    public void aStoredProjectGoesOnWithoutExtras() {
        // a first launch, with no project stored, stays on the setup screen
        OnLoad first = Robolectric.buildActivity(OnLoad.class).setup().get();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(first.isFinishing());

        settings.edit().putString("projectLoc", "http://127.0.0.1/projects").putString("projectName", "demo").commit();
        // With both a location and a name stored and no extras, OnLoad starts Main during setup
        // and finishes.
        OnLoad onLoad = Robolectric.buildActivity(OnLoad.class).setup().get();
        assertEquals(Main.class.getName(), shadowOf(onLoad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onLoad.isFinishing());
    }

    @Test
    public void projectSetupKeepsTheNameAndThePassword() {
        ProjectSetup setup = start(ProjectSetup.class);
        // a tap on the name row opens its dialog with the autocomplete field
        setup.getListView().performItemClick(null, 2, 0);
        EditTextPreference name = (EditTextPreference) setup.findPreference("projectName");
        // isShown is true only while the dialog is open, which proves the tap opened it.
        assertTrue(name.getEditText() instanceof InstantAutoComplete && name.getEditText().isShown());
        name.getEditText().setText("demo");
        ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("demo", settings.getString("projectName", ""));

        EditTextPreference pass = (EditTextPreference) setup.findPreference("projectPass");
        // setText stores the value directly, without going through the dialog.
        pass.setText("s3cret");
        // Leaving the screen moves the password into KeyStore, leaves the "[savedpassword]" marker
        // in the field, and goes back to OnLoad.
        click(setup, "backtosetup");
        assertEquals("[savedpassword]", pass.getText());
        assertEquals("s3cret", KeyStore.pull(setup, "projectPass"));
        assertEquals(OnLoad.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        // the marker left in the field does not overwrite the stored password
        click(setup, "backtosetup");
        assertEquals("s3cret", KeyStore.pull(setup, "projectPass"));
    }

    @Test
    public void networkSettingsAreCheckedAndApplied() {
        // only the Eaton build's launcher has the row that opens the network screen
        assertNull(start(OnLoad.class).findPreference("networksetup"));
        // The flag is static and global, so the finally block resets it even if an assert fails;
        // later tests then see the plain launcher.
        GlobalVariables.EATON_APP = true;
        try {
            OnLoad eaton = start(OnLoad.class);
            click(eaton, "networksetup");
            assertEquals(NetworkSetup.class.getName(), shadowOf(eaton).getNextStartedActivity().getComponent().getClassName());
        } finally {
            GlobalVariables.EATON_APP = false;
        }

        // Each of the four parts must lie in 0..255. A part of 256 fails, and so does an address
        // with only three parts.
        assertTrue(GlobalVariables.validIPAddress("192.168.0.254"));
        assertFalse(GlobalVariables.validIPAddress("192.168.0.256"));
        assertFalse(GlobalVariables.validIPAddress("10.0.0"));

        // The address part 300 is out of range, while the gateway and DNS are valid.
        settings.edit().putString("StaticIPAddress", "10.0.0.300").putString("StaticGateway", "10.0.0.1")
                .putString("StaticDNS", "10.0.0.2").commit();
        NetworkSetup network = start(NetworkSetup.class);
        click(network, "backtosetup3");
        // A rejected setting shows this toast, makes no Platform call and stays on the screen.
        assertEquals("Invalid Settings - please retry", ShadowToast.getTextOfLatestToast());
        assertTrue(RecordingPlatform.calls.isEmpty());
        assertNull(shadowOf(network).getNextStartedActivity());

        // Only the address changes; the stored gateway and DNS carry over.
        settings.edit().putString("StaticIPAddress", "10.0.0.30").commit();
        click(network, "backtosetup3");
        assertEquals("10.0.0.30,255.255.255.0,10.0.0.1,10.0.0.2", RecordingPlatform.calls.get(0));
        assertEquals(OnLoad.class.getName(), shadowOf(network).getNextStartedActivity().getComponent().getClassName());

        // enableDHCP wins over the static values still stored, so the next call is recorded as
        // "dhcp" at index 1, after the static call at index 0.
        settings.edit().putBoolean("enableDHCP", true).commit();
        click(start(NetworkSetup.class), "backtosetup3");
        assertEquals("dhcp", RecordingPlatform.calls.get(1));
    }

    @Test
    public void otherSetupRowsLeadOn() {
        OtherSetup other = start(OtherSetup.class);
        // The admin row asks the system to add HotelAdmin as a device administrator.
        click(other, "admin");
        Intent admin = shadowOf(other).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(other, HotelAdmin.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        click(other, "device_setup");
        assertEquals(DeviceSetup.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        click(other, "backtosetup4");
        assertEquals(OnLoad.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        DeviceSetup devices = start(DeviceSetup.class);
        click(devices, "backtosetup2");
        assertEquals(OnLoad.class.getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSerialTheLicenceServerRefusesDoesNotAuthorise() throws Exception {
        // A fresh server for this test, stopped in finally even when an assert fails.
        LicenceServer licence = new LicenceServer();
        try {
            settings.edit().putString("licenceServer", licence.url()).commit();
            OnLoad onLoad = start(OnLoad.class);
            click(onLoad, "serial");
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            // The popup's custom view is the field the serial is typed into.
            EditText serial = (EditText) shadowOf(popup).getView();
            serial.setText("ABC-123");
            popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The answer arrives off the main thread, so the loop polls up to 100 times at 50 ms
            // (about 5 s), idling each time, until a new dialog replaces the popup.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == popup; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // The server's record shows the serial was sent as the form field "serial=ABC-123".
            assertEquals("serial=ABC-123", licence.asked.get(0));
            assertEquals("The serial number is not valid.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            GlobalVariables appState = (GlobalVariables) onLoad.getApplication();
            // A refused serial leaves the app neither authorised nor in lite mode.
            assertFalse(appState.authorised);
            assertFalse(appState.liteApp);
        } finally {
            licence.stop();
        }
    }
}
