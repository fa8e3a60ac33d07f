/*
 * Pairs an EvroToAction with a long timestamp in two public fields.
 */
package com.alterel.android;

public class EvroToQueueItem {
	public EvroToAction action;
	public long timestamp;
	
	public EvroToQueueItem(EvroToAction action,long timestamp) {
		this.action = action;
		this.timestamp = timestamp;
	}
}
