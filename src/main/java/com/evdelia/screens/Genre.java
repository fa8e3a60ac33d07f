package com.evdelia.screens;

import android.net.Uri;

import com.example.itunesmodule.Response;

/**
 * A genre of the library's songs (asgn), with its name as it goes into a query.
 */
public class Genre {
	public String name;
	public String nameURLEncoded;

	public Genre(Response r) {
		name = r.getString("asgn");
		// Encoded once here. Library.readAlbumsForGenre decodes it before building its own query.
		nameURLEncoded = Uri.encode(name);
	}
}
