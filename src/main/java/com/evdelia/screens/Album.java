/*
 * Copies an album's id, persistent id, track count, title and artist from a Response; if a read
 * throws, the trace is printed and the later fields keep their defaults.
 */
package com.evdelia.screens;

import android.graphics.Bitmap;

import com.example.itunesmodule.Response;

public class Album {
	public String artist;
	public int id;
	public String longId;
	public int noOfTracks;
	public String title;
	public Bitmap smallArt;
	
	Album(Response r) {
		try {
			id = (int) r.getNumberLong("miid");
			longId = r.getNumberString("mper");
			noOfTracks = (int) r.getNumberLong("mimc");
			title = r.getString("minm");
			artist = r.getString("asaa");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
