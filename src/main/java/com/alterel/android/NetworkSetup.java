/*
 * Settings screen that loads the network preferences and, when its back entry is clicked, applies
 * either DHCP or a static IP taken from the default shared preferences. Each change goes to the
 * Platform class and is also sent as a text command over a local socket. A valid setup shows a
 * toast, starts OnLoad and closes this screen; an invalid one shows an error toast and stays open.
 * Every key press and release is also posted to EventBus.
 */
package com.alterel.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evroto.platform.Platform;
import com.evroto.platform.events.KeyDownEvent;
import com.evroto.platform.events.KeyUpEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("deprecation")
public class NetworkSetup extends PreferenceActivity {
	
	Context context;
	SharedPreferences settings;
	
	public NetworkSetup() {
		super();
        this.context = this;
	}
	
    /**
     * Sends the string's bytes to the named local socket. Connect or write failures are swallowed,
     * so the Platform call made just before still stands. Try-with-resources closes the socket.
     */
    private void ethernetConfig(String buf) {
        try (LocalSocket s = new LocalSocket()) {
            s.connect(new LocalSocketAddress("com.zyk.ethernetconfig.localsocket"));
            s.getOutputStream().write(buf.getBytes());
            s.getOutputStream().flush();
            s.getOutputStream().close();
        } catch (IOException e) {
        }
    }//end ethernetConfig

    /**
     * Platform is set first, then the socket gets the literal command "dhcp".
     */
    private void ethernetDHCP() {
    	Platform.setNetworkDhcp();
        ethernetConfig("dhcp");
    }//end ethernetDHCP
        
    private void ethernetStaticIP(String ip, String mask, String gateway, String dns) {
    	Platform.setNetworkStaticIp(ip, mask, gateway, dns);
        ethernetConfig(ip + "," + mask + "," + gateway + "," + dns);
    }//end ethernetStaticIP
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.prefnetwork);
        
        //prep back button
        Preference backToSetup = findPreference("backtosetup3");
        backToSetup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
			public boolean onPreferenceClick(Preference preference) {
            	System.out.println("EvroToNetwork:apply settings");
            	
            	boolean saved=false;
            	
            	// The DHCP flag defaults to false, so with no saved choice the static path is
            	// taken.
            	if (settings.getBoolean("enableDHCP", false) == true) {
            		ethernetDHCP();
                	saved=true;
                }//end if DHCP
                else {
                	String a = settings.getString("StaticIPAddress", "");
            		// Only the subnet has a default; the other three default to empty.
            		String b = settings.getString("StaticIPSubnet", "255.255.255.0");
            		String c = settings.getString("StaticGateway", "");
            		String d = settings.getString("StaticDNS", "");
            		// The values are printed with no separator between them.
            		System.out.println("EvroToNetwork:apply settings: "+a+b+c+d);
            		// This starts true, and each of the four checks runs and clears it on failure,
            		// so one bad value blocks the static setup.
            		saved =  true;
            		if (!GlobalVariables.validIPAddress(a))
            			saved=false;
            		if (!GlobalVariables.validIPAddress(b))
            			saved=false;
            		if (!GlobalVariables.validIPAddress(c))
            			saved=false;
            		if (!GlobalVariables.validIPAddress(d))
            			saved=false;
            		//save network config       		
    	            if (saved==true) {
    	            	ethernetStaticIP(a, b, c, d);
    	            }//end if saved
                }//end else
            	
	            // Success is reached either through the DHCP path or when all four static values
	            // pass validation.
	            if (saved==true){
	                Toast.makeText(getApplicationContext(), "Network Settings Applied", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(context, OnLoad.class);
					intent.putExtra("first", "first");
					startActivityForResult(intent, 0);
	        		finish();
	            }//end if saved
	            else{
	            	Toast.makeText(getApplicationContext(), "Invalid Settings - please retry", Toast.LENGTH_SHORT).show();
	            }//end else not saved
	            
            	// Returning false reports the click as not handled by this listener.
            	return false;
            }//end onPreferenceClick
		});//end prefs listener
    }//end onCreate()
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The event is posted before the base class sees the key, so subscribers get every key
		// press even when the activity consumes it.
		EventBus.getDefault().post(new KeyDownEvent(keyCode));
		return super.onKeyDown(keyCode, event);
	}//end onKeyDown
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		EventBus.getDefault().post(new KeyUpEvent(keyCode));
		return super.onKeyUp(keyCode, event);
	}//end onKeyUp
}//end class
