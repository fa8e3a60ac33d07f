/*
 * Numeric variable built from XML: its range, current value, device and id, hex flags, and one
 * EvroToNumberAction for each nca child element. Each of those actions fires when a value falls
 * inside its own range.
 */
package com.alterel.android;

import android.content.Context;

import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EvroToNumber {

	Float min;
	Float max;
	Float current;
	int dev = -1;
	int id = -999;
	boolean isHex = false;
	boolean isLongHex = false;
	String networkNode = "10_10367_";
	
	LinkedList<EvroToNumberAction> numberActions;

	public EvroToNumber(Context context, NodeList nodes, String min,String max, String current ,String device, String id, String hex, String longHex) {
		// Populate min / max, device / id, then parse all actions and store
		// them in a list.
		this.min = Float.parseFloat(min);
		// Like min, these are parsed with no catch, so an empty or non-numeric string throws
		// NumberFormatException out of the constructor.
		this.max = Float.parseFloat(max);
		this.current = Float.parseFloat(current);
		if(hex.equals("1")) {
			this.isHex = true;
		}
		// A long hex number counts as hex too, so isLongHex true implies isHex true.
		if(longHex.equals("1")) {
			this.isHex = true;
			this.isLongHex = true;
		}
		// Devices are numbered from 1 and stored 0-based; an empty device or "-1" leaves -1.
		if (!device.equals("") && !device.equals("-1")) {
			this.dev = Integer.parseInt(device) - 1;
		}
		if (!id.equals("")) {
			this.id = Integer.parseInt(id);
		}
		numberActions = new LinkedList<EvroToNumberAction>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only element children named nca, in any letter case, become number actions; text and
			// other nodes are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& "nca".equalsIgnoreCase(node.getNodeName())) {
				Element e = (Element) node;
				// getAttribute returns an empty string for an absent attribute, which the float
				// parse in EvroToNumberAction rejects with NumberFormatException.
				String nMin = e.getAttribute("min");
				String nMax = e.getAttribute("max");
				// Get actions.
				NodeList n = nodes.item(i).getChildNodes();
				String minVarTmp = e.getAttribute("minvar");
				String maxVarTmp = e.getAttribute("maxvar");
				System.out.println("MINVAR " + minVarTmp + " MAXVAR " + maxVarTmp);
				int minVar = -1;
				int maxVar = -1;
				// minvar and maxvar give 1-based number ids whose current values replace the fixed
				// bounds; an empty or unparsable one stays -1, meaning use min and max.
				if(minVarTmp != null && !minVarTmp.isEmpty()) {
					try {
						minVar = Integer.parseInt(minVarTmp);
					} catch (NumberFormatException ex){
						ex.printStackTrace();
					} 
				} 
				if(maxVarTmp != null && !maxVarTmp.isEmpty()) {
					try {
						maxVar = Integer.parseInt(maxVarTmp);
					} catch (NumberFormatException ex){
						ex.printStackTrace();
					} 
				}
				EvroToNumberAction numberAction = new EvroToNumberAction(context, n, nMin, nMax, minVar, maxVar);
				this.numberActions.add(numberAction);
			}
		}
	}

	// Same as above, with an explicit network node
	public EvroToNumber(Context context, NodeList nodes, String min,
			String max, String current, String device, String id, String hex, String longHex, String networkNode) {
		this(context, nodes, min, max, current, device, id, hex, longHex);
		// Set after the shared constructor has run, so it replaces the default node.
		this.networkNode = networkNode;
	}
	
}
