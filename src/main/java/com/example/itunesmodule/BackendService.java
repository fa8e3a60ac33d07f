/*
 * Android service that owns the module's current iTunes Session; local components bind to it and
 * receive the service object itself through BackendBinder. setLibrary opens a session to a chosen
 * host. It also saves that host's pairing code in shared preferences, keyed by its zeroconf
 * service name, so a later connection can reuse the code.
 */
package com.example.itunesmodule;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class BackendService extends Service {
	public static final String TAG = BackendService.class.toString();
	
	public static final String PREFS = "itunesmodule";
	public static final String PREF_LASTADDR = "lastaddress";

	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_LIBRARY = "library";
	public static final String EXTRA_CODE    = "code";

	protected static SharedPreferences prefs;

	public Session         session = null;

	
	Global global = Global.getInstance();

	public Session getSession() {
		return session;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "starting backend service");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "stopping backend service");
	}

    /**
     * Class which is returned as a local binder, to be used by local
     * components to interact with the service.
     */
    public class BackendBinder extends Binder {
        public BackendService getService() {
            return BackendService.this;
        }
    }

    private final IBinder binder = new BackendBinder();

    /**
     * Returns the internal binder implementation to local components
     * which are binding to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	
	/**
	 * A null host is ignored. If the Session constructor throws, the failure is only printed,
	 * session keeps its previous value, and the code is still saved.
	 */
	public void setLibrary(ITunesHost host) {
		if (host != null) {
			try
			{
				session = new Session(host.ipAddr, host.code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedPreferences preferences = global.context.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// host.info must be set before this call or getName throws; commit writes
			// synchronously before returning.
			editor.putString(host.info.getName(), host.code);
			editor.commit();
		}
	
	}
}
