/*
 * Holds label text with an id and zero-based dev index parsed from strings; a fourth argument
 * replaces networkNode.
 */
package com.alterel.android;

public class EvroToStringLabel {
	String content = "";

	int dev = -1;
	int id = -999;

	String networkNode = "10_10366_";

	public EvroToStringLabel(String content, String dev, String id) {
		if (!content.equals("")) {
			this.content = content;
		} else {
			this.content = "";
		}
		if (!id.equals("")) {
			this.id = Integer.parseInt(id);
		}
		// A dev of "3" becomes 2; an empty string or "-1" keeps -1.
		if (!dev.equals("") && !dev.equals("-1")) {
			this.dev = Integer.parseInt(dev);
			this.dev -= 1;
		}
	}

	public EvroToStringLabel(String content, String dev, String id, String networkNode) {
		this(content, dev, id);
		this.networkNode = networkNode;
	}
}
