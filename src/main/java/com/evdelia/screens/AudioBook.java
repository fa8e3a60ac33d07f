/*
 * Holds one audiobook entry built from a library Response. The constructor prints the response and
 * then copies its id, name, artist, album, container id, length and "mper" value into fields.
 */
package com.evdelia.screens;

import android.graphics.Bitmap;

import com.example.itunesmodule.Response;

public class AudioBook {
	String name;
	int id;
	public Bitmap smallArt;
	int albumId;
	int containerId;
	String artist;
	String description;
	String dateReleased;
	int length;
	String album;
	long perID;
	
	public AudioBook(Response item) {
		

		try {
			// Fields are read in order. If a key is missing or unparseable, the exception is
			// printed and the later fields keep their defaults.
			System.out.print("Audio Book:"+item.toString());
			this.id = Long.valueOf(item.getNumberString("miid")).intValue();
			this.name = item.getString("minm");
			this.artist = item.getString("asaa");
			this.album = item.getString("asal");
			this.containerId = Long.valueOf(item.getNumberString("mcti")).intValue();
			this.length = Long.valueOf(item.getNumberString("astm")).intValue();
			this.perID = Long.valueOf(item.getNumberString("mper"));
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
