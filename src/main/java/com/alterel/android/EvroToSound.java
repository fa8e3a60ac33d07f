/*
 * Holds a sound's name and Uri, printing both when it is created.
 */
package com.alterel.android;

import android.net.Uri;

public class EvroToSound {

	Uri uri;

	String name;

	public EvroToSound(String name, Uri uri) {

		System.out.println("Sound created");

		System.out.println("Name: " + name);
		System.out.println("URI: " + uri);

		this.uri = uri;

		this.name = name;
	}
}
