package com.alterel.android;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

/**
 * The panel: shows the pages of the project named in the settings and runs them.
 */
public class Main extends Activity {

    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public Handler snoozeHandler = new Handler(Looper.getMainLooper());

    /**
     * Turns the screen on for the hotel build's wake-up call.
     */
    public void wakeDevice() {
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        });
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:WakeDevice");
        wl.acquire(5000);
    }

    /**
     * Locks the screen, when HotelAdmin has been made a device administrator.
     */
    public void lockDevice() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isAdminActive(new ComponentName(this, HotelAdmin.class))) {
            dpm.lockNow();
        }
    }
}
