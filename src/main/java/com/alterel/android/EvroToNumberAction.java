/*
 * One ranged group of actions for a number: doAction runs the parsed actions through DoAction when
 * the value lies inside bounds that are read fresh on each call.
 */
package com.alterel.android;

import android.content.Context;

import java.util.LinkedList;

import org.w3c.dom.NodeList;

public class EvroToNumberAction {

	float min;
	float max;
	int minVariableID = -1;
	int maxVariableID = -1;
	
	GlobalVariables appState;
	
	LinkedList<EvroToAction> actions;
	Context context;
	
	public EvroToNumberAction(Context context, NodeList nodes, String min, String max, int minVariableID, int maxVariableID) {
		// Parse things from the nodelist. Populate actions list.
		appState = (GlobalVariables) context;
		this.min = Float.parseFloat(min);
		this.max = Float.parseFloat(max);
		this.minVariableID = minVariableID;
		this.maxVariableID = maxVariableID;
		this.context = context;
		this.actions = appState.getActions(nodes, "a", 0);
	}

	public void doAction(double value) {
		float min = this.min;
		float max = this.max;
		// Bound ids are 1-based; 0 or -1 keeps the fixed bound, and so does a null entry.
		if(minVariableID > 0) {
			EvroToNumber var = appState.numbers.get(minVariableID - 1);
			if(var != null) {
				min = var.current;
			}
		}
		if(maxVariableID > 0) {
			EvroToNumber var = appState.numbers.get(maxVariableID - 1);
			if(var != null) {
				max = var.current;				
			}
		}
		// Do action(s) if value is within the range.
		if (value >= min && value <= max) {
			// Both ends are inclusive: with min 0 and max 10, a value of 10 runs the actions and
			// 10.5 does not.
			new DoAction(actions, context);
		}
	}
	
}
