/*
 * Embeds the iTunes module in a host Activity. The constructor inflates the main layout, publishes
 * the context, activity, title, cover image and main window into Global, binds BackendService,
 * starts zeroconf discovery once per process and opens the library screen. Discovery runs as a
 * background task that builds a JmDNS instance, browses for touch-able services and keeps
 * Global.known in step with services as they resolve and disappear. Because binding is
 * asynchronous, Global.backend is still null when the library screen first appears.
 */
package com.example.itunesmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.android.R;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ITunesModule extends RelativeLayout{
    public static final String TAG = ITunesModule.class.toString();
    Activity act;
    Global global = Global.getInstance();
    public LayoutParams params;
    
	public ITunesModule(final Activity act, Context ctx, LayoutParams params){
		super(ctx);
	    this.act = act;
	    
	    View itLayout = LayoutInflater.from(act).inflate(R.layout.main, null);
        itLayout.setBackgroundColor(Color.WHITE);
	    LinearLayout lay = (LinearLayout) itLayout.findViewById(R.id.contentLayout);
        global.context = ctx;
        global.act = act;
        
		// The window must exist before the setView call at the end, because setView and showView
		// draw into it.
		global.mainWindow = new MainWindow(ctx);
		
		global.title = (TextView) itLayout.findViewById(R.id.title);
		global.albumImage = (ImageView)itLayout.findViewById(R.id.cover);
		
		this.params = params;
		this.setLayoutParams(params);
		global.mainWindow.setLayoutParams(params);
		this.addView(itLayout);
        lay.addView(global.mainWindow);
        // The module's service holds the session; zeroconf finds the libraries.
        act.bindService(new Intent(act, BackendService.class), global.connection, Context.BIND_AUTO_CREATE);
        // The check is on the static field, so later instances reuse a running JmDNS. The field
        // stays null until the background task finishes, and after a failed start the next
        // instance tries again.
        if (Global.zeroConf == null) {
            startZeroConf(ctx.getApplicationContext());
        }
        global.setView("library", null);
        
	}

	/**
	 * Zeroconf on the device's Wi-Fi address (the loopback one without Wi-Fi), under the multicast
	 * lock, collecting the libraries it resolves in global.known.
	 */
	void startZeroConf(final Context app) {
		ThreadExecutor.runTask(new Runnable() {
			public void run() {
				try {
					WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
					Global.mLock = wifi.createMulticastLock("itunesmodule");
					Global.mLock.acquire();
					// getIpAddress packs IPv4 in little-endian order, with 0 meaning no address,
					// so 0x0101A8C0 is split low byte first into 192.168.1.1.
					int ip = wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
					InetAddress address = ip == 0 ? InetAddress.getLoopbackAddress()
							: InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
					final JmDNS zeroConf = JmDNS.create(address, Global.HOSTNAME);
					zeroConf.addServiceListener(Global.TOUCH_ABLE_TYPE, new ServiceListener() {
						public void serviceAdded(ServiceEvent event) {
							// Resolution is requested with a 1000 ms timeout; the list itself only
							// changes in serviceResolved and serviceRemoved.
							zeroConf.requestServiceInfo(event.getType(), event.getName(), 1000);
						}

						public void serviceRemoved(ServiceEvent event) {
							// Every access to known locks the list itself, because JmDNS delivers
							// these callbacks on its own threads.
							synchronized (global.known) {
								global.known.remove(Libraries.find(global.known, event.getName()));
							}
						}

						public void serviceResolved(ServiceEvent event) {
							// a later resolution may bring the properties an earlier one lacked
							synchronized (global.known) {
								ServiceInfo before = Libraries.find(global.known, event.getName());
								if (before == null) {
									global.known.add(event.getInfo());
								} else {
									// Replacing in place keeps the library's position in the list
									// instead of moving it to the end.
									global.known.set(global.known.indexOf(before), event.getInfo());
								}
							}
						}
					});
					Global.zeroConf = zeroConf;
				} catch (Exception e) {
					// Any failure leaves Global.zeroConf null, and a multicast lock that was
					// already acquired stays held.
					Log.w(TAG, e);
				}
			}
		});
	}

}
