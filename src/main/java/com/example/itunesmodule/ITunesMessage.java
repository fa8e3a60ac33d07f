/*
 * Wraps a string-to-string map: adding an existing key replaces its value, and an absent key
 * yields null.
 */
package com.example.itunesmodule;

import java.util.HashMap;
import java.util.Map;

public class ITunesMessage {
	Map<String, String> data = new HashMap<String, String>();
	
	public void addData(String key, String value){
		data.put(key, value);
	}
	
	public String retrieveData(String key){
		return data.get(key);
	}
}
