/*
 * Static helpers that share a context and a GlobalVariables object set by init: version lookup,
 * hex formatting, iLight number resolution, regex checks and a clamped linear mapping. init must
 * run with the application object first, since the no-argument getVersion and the number lookups
 * read these fields.
 */
package com.alterel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	private static Context context;
	private static GlobalVariables appState;
	
	public static void init(Context context) {
		Utils.context = context;
		Utils.appState = (GlobalVariables)context;
	}
	
	public static String getVersion() {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String getVersion(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String toHexByte(int input)	{
		// Pads with zeros and keeps the last two hex digits: 10 gives "0A", 255 gives "FF", 256
		// gives "00".
		return ("00" + Integer.toHexString(input)).substring(Integer.toHexString(input).length()).toUpperCase();
	}
	
	public static String toTwoHexBytes(int input)	{
		return ("0000" + Integer.toHexString(input)).substring(Integer.toHexString(input).length()).toUpperCase();
	}
	
	public static int getiLightArea(iLightComponent comp)
	{
		// A number index of -1 or less means none is linked. Otherwise the index is 1-based, so 3
		// reads numbers.get(2), and any failure, such as index 0 or one past the end, falls back
		// to the fixed area; getiLightSceneChannel follows the same rule.
		if(comp.getiLightAreaNumber() > -1) {
			try {
				return appState.numbers.get(comp.getiLightAreaNumber() - 1).current.intValue();
			} catch(Exception e) {
				return comp.getiLightArea();
			}
		} else {
			return comp.getiLightArea();
		}
	}
	
	public static int getiLightSceneChannel(iLightComponent comp)
	{
		if(comp.getiLightSceneChannelNumber() > -1) {
			try {
				return appState.numbers.get(comp.getiLightSceneChannelNumber() - 1).current.intValue();
			} catch(Exception e) {
				return comp.getiLightSceneChannel();
			}
		} else {
			return comp.getiLightSceneChannel();
		}
	}

	/**
	 * Checks gauges, buttons, labels and color wheels in that order and stops at the first whose
	 * iLightAreaNumber equals nb.
	 */
	public static boolean doesNumberRepresentAreaNumber(int nb) {
		boolean found = false;
		
		for(int i=0; i < appState.projectGauges.size(); i++) {
			if(appState.projectGauges.get(i).iLightAreaNumber == nb) {
				found = true;
				break;
			}
		}
		if(!found) {
			for(int i=0; i < appState.projectButtons.size(); i++) {
				if(appState.projectButtons.get(i).iLightAreaNumber == nb) {
					found = true;
					break;
				}
			}
		}
		if(!found) {
			for(int i=0; i < appState.projectLabels.size(); i++) {
				if(appState.projectLabels.get(i).iLightAreaNumber == nb) {
					found = true;
					break;
				}
			}
		}
		if(!found) {
			for(int i=0; i < appState.projectColorWheels.size(); i++) {
				if(appState.projectColorWheels.get(i).iLightAreaNumber == nb) {
					found = true;
					break;
				}
			}
		}
		
		return found;
	}
	
	public static float lerp(float num, float inMin, float inMax, float outMin, float outMax) {
		// Maps num from the input range to the output range, clamped to its ends: num 5 in 0..10
		// onto 0..200 gives 50 percent and returns 100, while num 15 is clamped to 100 percent and
		// returns 200. When inMin equals inMax the division gives infinity, clamped to an end, or
		// NaN if num also equals inMin.
		float percent = ((num - inMin) / (inMax - inMin)) * 100.0f;
		
		float percentNew = Math.min(100, Math.max(0, percent));
		return (outMin * (1 - (percentNew/100))) + ((outMax * percentNew)/100);
	}
	
	public static boolean stringIsUrl(String url) {
        Pattern p = Pattern.compile("^https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()!@:%_\\+.~#?&\\/\\/=]*)$");
        Matcher m = p.matcher(url);
        if(!m.find()){
            return false; 
        } else{
            return true;
        }
	}
	
	public static boolean stringIsHostname(String hostname) {
        // The whole text must be a name ending in a dot and a 1 to 6 character suffix; slashes are
        // not allowed.
        Pattern p = Pattern.compile("^[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b$");
        Matcher m = p.matcher(hostname);
        if(!m.find()){
            return false; 
        } else{
            return true;
        }
	}
	
	public static boolean stringIsIp(String ip) {
        // Accepts exactly four dot-separated numbers from 0 to 255 with no leading zeros; the \b
        // after the optional dot keeps the digits of two numbers from running together.
        Pattern p = Pattern.compile("^((25[0-5]|(2[0-4]|1\\d|[1-9]|)\\d)\\.?\\b){4}$");
        Matcher m = p.matcher(ip);
        if(!m.find()){
            return false; 
        } else{
            return true;
        }
	}
	
	public static boolean stringContainsDotsOrSlashes(String subject) {
        // The pattern matches text with none of '.', '\' or '/', so the result is true when one of
        // them occurs, and also for the empty string.
        Pattern p = Pattern.compile("^[^\\.\\\\/]+$");
        Matcher m = p.matcher(subject);
        return !m.find();
	}
	
	public static void showAlertDialog(Context context, String title,
            String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.yes, null).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
}
