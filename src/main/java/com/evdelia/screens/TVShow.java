/*
 * Holds one show built from a Response: the constructor reads id, container id and length from
 * numeric keys, name, artist and album from string keys, and sets hexID from id.
 */
package com.evdelia.screens;

import android.graphics.Bitmap;

import com.example.itunesmodule.Response;

public class TVShow {
	int id;
	String name;
	String artist;
	String album;
	int containerId;
	String hexID;
	int length;
	public Bitmap smallArt;
		int albumId;
		String dateReleased;
		String description;
	
	public TVShow(Response response) {
		try {
			id = Long.valueOf(response.getNumberString("miid")).intValue();
			name = response.getString("minm");
			artist = response.getString("asar");
			album = response.getString("asal");

			containerId = Long.valueOf(response.getNumberString("mcti")).intValue();
			
			length = Long.valueOf(response.getNumberString("astm")).intValue();
			
			// Uppercase hex, e.g. id 255 gives FF; any exception above leaves later fields at
			// defaults.
			hexID = String.format("%X", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
