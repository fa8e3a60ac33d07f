/*
 * Advertises this device for pairing and records the library that pairs with it, with all shared
 * state kept in Global. The constructor creates a PairingServer wired to the paired handler and
 * stores a ServiceInfo with the TXT properties and a device-derived name in Global.pairservice.
 * run() then starts the server and registers that service, and destroy() stops and unregisters
 * them, both on ThreadExecutor. When the server posts a (code, host address) pair, the handler
 * finds the matching entry in global.known, adds it to pairedLibraries and storedKnown unless an
 * equal host is already there, and calls destroy. The constructor must finish before run(), since
 * run() registers the service it built.
 */
package com.example.itunesmodule;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Hashtable;
import java.util.UUID;

import javax.jmdns.ServiceInfo;

public class PairingThread extends Thread {
	/**
	 * Class.toString() prefixes "class ", so log entries are tagged "class
	 * com.example.itunesmodule.PairingThread".
	 */
	public static final String TAG = PairingThread.class.toString();
	Global global;
	/**
	 * Volatile because the task in destroy nulls this field on an executor thread while other
	 * threads may read it.
	 */
	private volatile PairingServer pairingServer;

	public PairingThread() {
		this.global = Global.getInstance();
		Log.d(TAG, "Begin pairing thread/process...");
		// Field initializers run before this body, so paired is already set when it is passed
		// here.
		this.pairingServer = new PairingServer(this.paired);
		Hashtable<String, String> values = new Hashtable<String, String>();
		// Build the service properties for the pairing service
		String name = "EvroTo - " + this.global.getDeviceName();
		values.put("DvNm", name);
		values.put("RemV", "10000");
		values.put("DvTy", Build.MANUFACTURER);
		values.put("RemN", "Android Remote");
		values.put("txtvers", "1");
		values.put("Pair", "0000000000000001");

		// Identifier to give to the pairing service, derived from device
		// identifiers; falls back to a fixed value if they are unavailable
		String service = "0000000000000000000000000000000000000006";
		// Appending "" turns a null identifier into "null" before hashCode. The ANDROID_ID hash
		// becomes the high 64 bits, and the device ID hash, shifted up 32 bits and ORed with the
		// SIM serial hash, becomes the low bits. Any exception keeps the fixed value.
		try {
			service = new UUID(
					((Settings.Secure.getString(
							this.global.context.getContentResolver(),
							Settings.Secure.ANDROID_ID) + "")).hashCode(),
					(((long) ((((TelephonyManager) this.global.context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId()) + "").hashCode()) << 32) | (((TelephonyManager) this.global.context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getSimSerialNumber() + "").hashCode())
					.toString();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		// Publishes the service with port 1024, weight 0 and priority 0.
		this.global.pairservice = ServiceInfo.create(
				Global.REMOTE_TYPE, service, 1024, 0, 0, values);
	}

	// Create a handler to handle the results of connecting
	public Handler paired = new Handler() {
		public void handleMessage(Message rsp) {
			// result[0] is kept as the host's code, and result[1] is matched against each known
			// service's host address.
			String[] result = (String[]) rsp.obj;
			for (int i = 0; i < global.known.size(); i++) {
				if (global.known.get(i).getHostAddress() != null
						&& global.known.get(i).getHostAddress().equals(result[1])) {
					// Correct resolve, add the permanent endpoint
					ServiceInfo si = global.known.get(i);
					if (si != null) {
						// Uses the CtlN property as the display name and falls back to the service
						// name when it is absent.
						String realName = si.getPropertyString("CtlN");
						if (realName == null) {
							realName = si.getName();
						}
						String info = String.format("%s - %s",
								si.getHostAddresses()[0],
								si.getPropertyString("DbId"));
						String addr = si.getHostAddress();
						String serverName = si.getServer();
						String address = String.format("%s", realName);
						// For example, the server "My-Mac.local." becomes "My Mac".
						String server = serverName.replace("-", " ").replace(
								".local.", "");
						ITunesHost host = new ITunesHost(address, realName,
								serverName, info, addr, server);
						host.info = si;
						host.code = result[0];
						// make sure we are not trying to add a duplicate
						int cnt = global.pairedLibraries.size();
						// With an empty list the host is added directly; otherwise it is added
						// only if no stored host has the same address and addr.
						if (cnt > 0) {
							boolean found = false;
							for (int j = 0; j < cnt; j++) {
								ITunesHost pairedHost = global.pairedLibraries.get(j);
								if (pairedHost.address.equals(address)
										&& pairedHost.addr.equals(serverName)) {
									found = true;
									break;
								}
							}
							if (!found) {
								global.pairedLibraries.add(host);
								global.storedKnown.add(si);
							}
						} else {
							global.pairedLibraries.add(host);
							global.storedKnown.add(si);
						}
					}
					// Pairing stops after the first matching service. If none matches, nothing is
					// stored and the server keeps running.
					destroy();
					break;
				}
			}
		}
	};

	public void run() {
		// Returns at once, because the startup happens as a task on ThreadExecutor rather than on
		// this thread.
		ThreadExecutor.runTask(new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "Starting PairingServer...");
					// Start the pairing server
					pairingServer.start();
					// Start the pairing service
					Global.getZeroConf().registerService(global.pairservice);
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		});
	}

	/**
	 * Overrides Thread.destroy, so calling destroy on this thread stops the pairing service
	 * instead.
	 */
	public void destroy() {
		// Stop all services
		ThreadExecutor.runTask(new Runnable() {
			public void run() {
				try {
					// Stop the pairing server
					Log.i(TAG, "Stopping PairingServer...");
					pairingServer.destroy();
					// A second destroy then finds the field null, and the resulting exception is
					// caught and logged below.
					pairingServer = null;
				} catch (Exception e) {
					Log.e(TAG, "Pairing OnStop:" + e.getMessage());
				}
				// A separate try lets unregistering run even when stopping the server failed.
				try {
					// Unregister the pairing service
					Global.getZeroConf().unregisterService(global.pairservice);
				} catch (Exception e) {
					Log.e(TAG, "Pairing Unregister" + e.getMessage());
				}
			}
		});
	}
}
