/*
 * Holds the fields of one library item read from a response record.
 */
package com.evdelia.screens;

import android.graphics.Bitmap;

import com.example.itunesmodule.Response;

public class Track {
		
	String description; 
	int id;
	int containerId;
	int albumId;
	String name;
	String dateReleased;
	public Bitmap smallArt;
	String artist, album;
	int length;
	
	public Track(Response r) {
		try {
			// Each numeric tag is parsed as a long and narrowed to int; the first missing or bad
			// tag stops parsing and leaves later fields at their defaults.
			this.id = Long.valueOf(r.getNumberString("miid")).intValue();
			this.name = r.getString("minm");
			this.artist = r.getString("asar");
			this.album = r.getString("asal");
			this.containerId = Long.valueOf(r.getNumberString("mcti")).intValue();
			this.length = Long.valueOf(r.getNumberString("astm")).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
