/*
 * Builds an artist record from a server response. It reads the id, song and album counts and name,
 * and keeps the BigInteger "mper" value as a decimal string in longId.
 */
package com.evdelia.screens;

import com.example.itunesmodule.Response;

import java.math.BigInteger;

public class Artist {
	
	public int id;
	public String name;
	public int numSongs;
	public int numAlbums;
	public String longId;

	public Artist(Response containedResponse){
		try{
			id = (int) containedResponse.getNumberLong("miid");
			numSongs = (int) containedResponse.getNumberLong("mimc");
			numAlbums = (int) containedResponse.getNumberLong("agac");

			name = containedResponse.getString("minm");
			BigInteger artistIds = (BigInteger)containedResponse.get("mper");
			longId = artistIds.toString();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

}
