/*
 * Holds a flag's zero-based device index and on/off state, which always starts off, with an
 * optional network node replacing the default.
 */
package com.alterel.android;

public class EvroToFlag {
	int dev = -1;
	boolean state=false;
	String networkNode="10_10365_";
	public EvroToFlag(String device, String startState){
		try{

			// "3" stores 2; "-1" or a non-number keeps -1.
			if(Integer.parseInt(device)!=-1){dev=Integer.parseInt(device)-1;}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if(startState.equals("")){}
	}
	public EvroToFlag(String device, String startState, String networkNode){
		this(device, startState);
		this.networkNode = networkNode;
	}
}
