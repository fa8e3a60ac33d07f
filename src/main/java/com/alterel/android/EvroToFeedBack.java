/*
 * Turns incoming feedback text from a connected device into widget updates and queued actions,
 * following the settings held by this object. checkFeedBack is the entry point. When use_wire is 0
 * it hands the data to the handler chosen by the type code. It then splits the data into records
 * on the record terminator and runs the configured actions for each record that matches the stored
 * pattern, either as a regex or as a plain substring. The handlers and the updateiLight methods
 * read and write shared state in the GlobalVariables application object, such as widget lists,
 * area data, flags, labels, numbers and devices, and post image and text changes to the UI thread
 * through appState.activity. handleProcessor also tracks a device's session ID and sequence
 * number, and returns a key prefix and value that checkFeedBack uses in place of the raw data for
 * prefixes 1000 to 2000.
 */
package com.alterel.android;

import android.content.Context;
import android.util.Log;

import com.evroto.platform.Platform;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

/**
 * Widgets are tied to an instance through their server field, which the handlers compare with ID;
 * handleProcessor also uses ID as an index into appState.devices.
 */
public class EvroToFeedBack {

	Context context;
	/**
	 * Stays -1 when ID_in does not parse as an integer.
	 */
	int ID = -1;
	/**
	 * checkFeedBack passes this to String.split as a regex, so it is regex text. The constructor
	 * always overwrites this default.
	 */
	String recordTerminator = "\\x0D";
	/**
	 * Holds the pattern after XML unescaping and convertCharData. It is compiled as a regex when
	 * usesPatternMatch is 1 and otherwise tested as a literal substring.
	 */
	String pattern;
	/**
	 * Only the exact string "1" given to the constructor sets this; any other value leaves 0 and
	 * selects the substring test.
	 */
	int usesPatternMatch;
	/**
	 * addActions replaces this list rather than appending to it. checkFeedBack runs the whole list
	 * once per regex match, or once per matching record on the substring path.
	 */
	LinkedList<EvroToAction> actions = new LinkedList<>();
	/**
	 * -1 means the matched text is not stored. When both this and storeInLabel are set, only
	 * storeInLabel is written, because checkFeedBack tests it first.
	 */
	int storeInNumber = -1;
	int storeInLabel = -1;
	/**
	 * The application context cast to GlobalVariables; every handler reads widgets and shared
	 * state from it.
	 */
	GlobalVariables appState;
	/**
	 * Selects the handler in checkFeedBack. It stays 0 when type_in is empty or not numeric, and 0
	 * matches no handler, so only the pattern test runs.
	 */
	int type;
	/**
	 * Records the new scene for the area, then refreshes three kinds of widget. Scene labels
	 * (function 1) on this server whose scene/channel number is 0 show the scene number. Scene
	 * buttons (function 1) in the area are lit only when their scene/channel number equals the
	 * scene. Function 12 buttons on the same server and area have their stored scene replaced by
	 * the reported one.
	 */
	public void updateiLightSceneFeedback(int area, int scene, int server) {
		appState.getiLightAreaData(area).currentScene = scene;
		
		for (int x = 0; x < appState.projectLabels.size(); x++) {
			final EvroToTextView label = appState.projectLabels.get(x);
			// Only labels whose scene/channel number is 0 take the scene number.
			if (label.iLightFunction == 1 && label.server == server) {	//Scene Label
				if (Utils.getiLightArea(label) == area && Utils.getiLightSceneChannel(label) == 0) {
					appState.activity.runOnUiThread(new Runnable() {
						public void run() {	label.setText(Integer.toString(scene)); }
					});
				}
			}
		}
		
		for (int x = 0; x < appState.projectButtons.size(); x++) {
			EvroToButton button = appState.projectButtons.get(x);
			if (button.iLightFunction == 1 && (Utils.getiLightArea(button) == area)) { //Scene Button
				// Worked example: when scene 3 is reported, buttons with scene/channel 3 get true
				// and every other scene button in the area gets false, so a previously lit one is
				// cleared.
				final boolean highlight = (Utils.getiLightSceneChannel(button) == scene);
				// The runnable looks the button up again by this index when it runs, so
				// appState.projectButtons must still hold the same button at that position by
				// then.
				final int i = x;
				appState.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() { // Make this dependent on set alternate image flag
						// A button with an alternate-image flag has its highlight routed through
						// DoAction.setFlag on that flag; otherwise the hold image is switched
						// directly.
						if (appState.projectButtons.get(i).setAltFlag != -1) {
							DoAction.setFlag(context, appState.projectButtons.get(i).setAltFlag, highlight);
						} else appState.projectButtons.get(i).setHoldImage(highlight);
					}
				});
			}
			// These buttons are not highlighted; only their stored scene number changes. Unlike
			// the scene buttons above, they must also match the server.
			if (button.iLightFunction == 12 && (server == button.server) && Utils.getiLightArea(button) == area) { //Sync Scene
				button.iLightSceneChannel = scene;
			}
		}
	}
	
	/**
	 * Clamps the level to 0..100, stores it in the area data, then updates the widgets bound to
	 * this area and channel on this server. Level labels show it as a percentage. On/off channel
	 * buttons (functions 5 and 6) light when their preset level equals it exactly. Gauges take the
	 * value directly. Example: when 100 is reported, a function 5 button with iLightLevel 100
	 * lights and one with 0 goes dark.
	 */
	public void updateiLightChannelFeedback(int area, int channel, int val, int server) {
		// Example: a CAN value of 0xFF (255) is stored and shown as 100, and any negative value as
		// 0.
		if (val < 0) { val = 0; }
		if (val > 100) { val = 100; }
		
		appState.getiLightAreaData(area).setChannelLevel(channel, val);
		
		for (int x = 0; x < appState.projectLabels.size(); x++) {
			final EvroToTextView label = appState.projectLabels.get(x);
			// Any function up to 6 counts here, so a label is matched only by area and by its
			// scene/channel number equalling the channel.
			if (label.iLightFunction <= 6 && label.server == server) { //Level Label
				if (Utils.getiLightArea(label) == area && Utils.getiLightSceneChannel(label) == channel) {
					// The clamping above reassigns val, so it is not effectively final, and the
					// anonymous Runnable needs this final copy.
					final int val_argument = val;
					appState.activity.runOnUiThread(new Runnable() {						
						public void run() { label.setText(val_argument + "%"); }
					});
					
				}
			}
		}
		
		//Set channel buttons
		for (int x = 0; x < appState.projectButtons.size(); x++) {
			EvroToButton button = appState.projectButtons.get(x);
			if ((button.iLightFunction == 5 || button.iLightFunction == 6) && (server == button.server) && Utils.getiLightArea(button) == area) {
					//Channel buttons for on and off
				if (Utils.getiLightSceneChannel(button) == channel) {
					final int i = x;
					final int val_argument = val;
					// The level is captured here and compared inside the runnable. An exact match
					// is required, so a button with level 50 stays dark for 49 or 51.
					final int button_level = button.iLightLevel;
				
					appState.activity.runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							boolean highlight = (button_level == val_argument);
							
							if (appState.projectButtons.get(i).setAltFlag != -1) {
								DoAction.setFlag(context, appState.projectButtons.get(i).setAltFlag, highlight);
							}
							else 
								appState.projectButtons.get(i).setHoldImage(highlight);
						}					
					});
				}
			}
		}
		
		for (int x = 0; x < appState.projectGauges.size(); x++) {
			EvroToGaugeWrapper gauge = appState.projectGauges.get(x);
			// Gauges with any nonzero function in this area and server whose scene/channel number
			// equals the channel take the level through setValue, without posting to the UI
			// thread.
			if (gauge.iLightFunction > 0 && (server == gauge.server) && Utils.getiLightArea(gauge) == area) { //Gauge
				if (Utils.getiLightSceneChannel(gauge) == channel)
					gauge.setValue(val);
			}
		}
	}

	/**
	 * Takes a temperature in tenths of a degree, e.g. 215 for 21.5. Commands 0x85 and 0x09 update
	 * currentSetPoint and the labels with function 17; 0x82 updates currentTemperature and the
	 * labels with function 18. The label shows Fahrenheit when iLightHVACFahrenheit is set and
	 * Celsius otherwise, with one decimal place.
	 */
	public void updateiLightTemperature(int area, int val, int command, int server) {
		// Any other command returns before the area data is changed.
		if (command != 0x85 && command != 0x09 && command != 0x82) return;
		
		iLightAreaData area_data = appState.getiLightAreaData(area);
		
		if (command == 0x85 || command == 0x09) {
			area_data.currentSetPoint = ((double)val)/10;
		} else if (command == 0x82) {
			area_data.currentTemperature = ((double)val)/10;
		}
		
		for (int x = 0; x < appState.projectLabels.size(); x++) { //Text Labels
			final EvroToTextView label = appState.projectLabels.get(x);
			  if ((command == 0x85 || command == 0x09) && 
						label.iLightFunction == 17 &&
						label.server == server &&	//Set Point
			    Utils.getiLightArea(label) == area) {
				
				// new_label is final so the Runnable can capture it. String.format uses the
				// default locale, so the decimal separator follows the device's language settings.
				final String new_label;
				if (appState.iLightHVACFahrenheit) {
					double celsius = ((double)val)/10;
					// Worked example: val 215 gives 21.5, and 21.5 × 9/5 + 32 = 70.7, shown as
					// "70.7".
					double fahrenheit = celsius * 9/5 + 32;
					new_label = String.format("%.1f", fahrenheit);
				} else {
					double celsius = ((double)val)/10;
					new_label = String.format("%.1f", celsius);				
				}
				
		
				appState.activity.runOnUiThread(new Runnable() {
					public void run() { label.setText(new_label); }
				});
			}
			// Uses the same conversion as the set point branch, but only for command 0x82.
			if (label.iLightFunction == 18 && label.server == server &&
					Utils.getiLightArea(label) == area && command == 0x82) { //Current Temperature
				final String new_label;
				if (appState.iLightHVACFahrenheit) {
					double celsius = ((double)val)/10;
					double fahrenheit = celsius * 9/5 + 32;
					new_label = String.format("%.1f", fahrenheit);
				} else {
					double celsius = ((double)val)/10;
					new_label = String.format("%.1f", celsius);				
				}
				
				
				appState.activity.runOnUiThread(new Runnable() {
					public void run() { label.setText(new_label); }
				});
			}
		}
	}
	
	/**
	 * Records the mode and relights the function 13 buttons of this area and server. A button
	 * lights when its mode equals the reported one. A button with mode 5 also lights for any
	 * reported mode except 1. Example: mode 3 lights the mode 3 and mode 5 buttons, while mode 1
	 * lights only the mode 1 button.
	 */
	public void updateiLightHVACMode(int area, final int currentHVACMode, int server) {
		appState.getiLightAreaData(area).currentHVACMode = currentHVACMode;
		
		for (int x = 0; x < appState.projectButtons.size(); x++) {
			EvroToButton button = appState.projectButtons.get(x);
			if (button.iLightFunction == 13 && (server == button.server) && Utils.getiLightArea(button) == area) {
				final boolean highlight;
				if (button.iLightHVACMode == currentHVACMode || (currentHVACMode != 1 && button.iLightHVACMode == 5))
					highlight = true;
				else highlight = false;
			
				final int i = x;
				
				appState.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (appState.projectButtons.get(i).setAltFlag != -1) {
							DoAction.setFlag(context, appState.projectButtons.get(i).setAltFlag, highlight);
						} else appState.projectButtons.get(i).setHoldImage(highlight);
					}
					
				});
			}
		}
		
	}
	
	/**
	 * Records the fan speed, lights each function 14 button of this area and server whose
	 * iLightFanSpeed equals it, and clears the rest. For example, speed 2 lights only the speed 2
	 * button.
	 */
	public void updateiLightFanSpeed(int area, final int speed, int server) {
		appState.getiLightAreaData(area).currentFanSpeed = speed;
		for (int x = 0; x < appState.projectButtons.size(); x++) {
			EvroToButton button = appState.projectButtons.get(x);
			if (button.iLightFunction == 14 && (server == button.server) && Utils.getiLightArea(button) == area) {
				final int i = x;
				final int button_speed = button.iLightFanSpeed;
				
				appState.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						boolean highlight;
						if (button_speed == speed) highlight = true;
						else highlight = false;
						
						if (appState.projectButtons.get(i).setAltFlag != -1) {
							DoAction.setFlag(context, appState.projectButtons.get(i).setAltFlag, highlight);
						} else appState.projectButtons.get(i).setHoldImage(highlight);
					}
					
				});
			}
		}
	}
	
	/**
	 * Numeric settings arrive as strings. Any that is empty or not an integer prints a stack trace
	 * and keeps its field default: -1 for ID, storeInNumber and storeInLabel, and 0 for type.
	 * usesPatternMatch_in, storeInNumber_in, storeInLabel_in and type_in are compared with equals,
	 * so they must not be null. context must be the GlobalVariables instance, or the cast throws
	 * ClassCastException.
	 */
	public EvroToFeedBack(Context context, String ID_in, String type_in, String pattern_in, String usesPatternMatch_in, String storeInNumber_in, String storeInLabel_in, String recordTerminator_in) {
		this.appState = (GlobalVariables) context;
		this.context = context;
		this.pattern = pattern_in;
		// Unescape XML entities in the pattern
		pattern = StringEscapeUtils.unescapeXml(pattern_in);
		
		// checkFeedBack applies the same convertCharData conversion to incoming data, so the
		// pattern and the data are compared in the same form.
		pattern = appState.convertCharData(pattern);
		if (usesPatternMatch_in.equals("1")) {
			this.usesPatternMatch = 1;
		}
		if (!storeInNumber_in.equals("")){
			try{
				this.storeInNumber = Integer.parseInt(storeInNumber_in);
			} catch (NumberFormatException e)
		    {
		        e.printStackTrace();
		    }
		
		}
		if (!storeInLabel_in.equals("")){
			try{
				this.storeInLabel = Integer.parseInt(storeInLabel_in);
			} catch (NumberFormatException e)
		    {
		        e.printStackTrace();
		    }
			
		}
		if (!type_in.equals("")){
			try{
				this.type = Integer.parseInt(type_in);
			} catch (NumberFormatException e)
		    {
		        e.printStackTrace();
		    }
			
		}
		// ID_in is parsed with no empty check. An empty string throws NumberFormatException, which
		// is caught, and ID stays -1.
		try{
			this.ID = Integer.parseInt(ID_in);
		} catch (NumberFormatException e)
	    {
	        e.printStackTrace();
	    }
		
		// Stored as given, without the unescaping and conversion applied to the pattern;
		// checkFeedBack uses it as a split regex.
		this.recordTerminator = recordTerminator_in;
	}
	
	/**
	 * Replaces the action list with the actions appState.getActions builds from the given nodes.
	 * Until this is called the list is empty, so matches run nothing.
	 */
	public void addActions(NodeList nl)
	{
		actions = appState.getActions(nl, "a", 0);	
	}
	
	/**
	 * The steps run in this order: the protocol handler for the type when use_wire is 0; for type
	 * 99, a possible swap of data and delimiter; character conversion; splitting into records; and
	 * the pattern test per record. Null data does nothing. On the regex path the pattern must have
	 * at least one capture group, since group(1) is read for every match.
	 */
	public boolean checkFeedBack(String data, int use_wire, byte[] data_bytes) {
		/* Always returns false.
		 * Proprietary feedback is only handled when use_wire is 0.
		 */
		String delimiter = this.recordTerminator;
		
		String [] data_arr;
		
		if (data != null)
		{
			if (use_wire == 0) {
				// Handle proprietary and Crestron feedback
				if (this.type == 1) {
					handleCrestron(data);
				}
				else if (this.type == 2) {
					handleLutron(data);
				} else if (this.type == 3) {
					handleRako(data);
				} else if (this.type == 21) {
					handleiLight(data, this.ID);
				} else if (this.type == 94) {
					handleiLightCAN(data, this.ID);
				} else if (this.type == 13) {
					handleFutronix(data);
				} else if (this.type == 14) {
					handleHDL(data_bytes);
				} else if (this.type == 98) {
					handleCentroC(data);
				} else if (this.type == 99) {
					// handleProcessor returns the key prefix and value, or null when the message
					// was dropped or not parsed.
					String [] processor_response = handleProcessor(data);
					if (processor_response != null && processor_response.length > 1) {
						try {
							// Prefixes 1000 to 2000 name a device: the value replaces data, and
							// that device's lineTerminator replaces the delimiter. Example: prefix
							// "1003" selects appState.devices index 3.
							if (appState.devices != null
									&& Integer.parseInt(processor_response[0]) >= 1000 && Integer.parseInt(processor_response[0]) <= 2000
									&& appState.devices.size() != 0) {
								data = processor_response[1];
								int processor_id = Integer.parseInt(processor_response[0]) - 1000;

								// An index outside the device list keeps this object's own
								// terminator, but the replaced data is still used.
								if (appState.devices.size() > processor_id && processor_id >= 0) {
									EvroToDevice device = appState.devices.get(processor_id);
									if (device != null && device.lineTerminator != null)
										delimiter = device.lineTerminator;
								} // End if (appState.devices.size() > processor_id &&
								  // processor_id >= 0) {
							} // If-ID in range
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
			} // End if (use_wire == 0)
			
			// Runs after the handlers, so each handler sees the data as received, and only the
			// pattern test sees the converted text.
			data = appState.convertCharData(data);
			
			// A lone "}" terminator is escaped so split treats it as a literal brace.
			if (delimiter.equals("}")) {
				delimiter = "\\}";
			}
			//Split the data into records on the terminator
			try {
				
				// split drops trailing empty strings, so "A\r\r" split on a carriage return gives
				// just ["A"]. Data with no terminator yields one record, the whole string.
				data_arr = data.split(delimiter);
			} catch (NullPointerException e)
		    {
		        e.printStackTrace();
		        data_arr = null;
		    }
			
			if (data_arr != null) {
				
				for (int data_index = 0; data_index < data_arr.length; data_index++) {
	
					if (this.usesPatternMatch == 1)  { //Use regex
						// The delimiter string is added back to each record so a pattern can
						// include the terminator.
						data_arr[data_index] += delimiter;
						
						Pattern p = Pattern.compile(this.pattern);
						Matcher m = p.matcher(data_arr[data_index]);
		
						// Each match runs the storage step and then the actions, so three matches
						// in one record run the actions three times.
						while (m.find()) {
							String matched = m.group(1);
							
							// Store the matched group in the label or number variable
							if (this.storeInLabel != -1) {
								// Do the action
								String cmd = "S" + String.format("%04d", this.storeInLabel) + matched;
								// Example: storeInLabel 7 and match "42" give "S000742", with the
								// index zero padded to four digits.
								EvroToAction a = new EvroToAction(2, cmd, "", "-99", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
								LinkedList actions = new LinkedList();
								actions.add(a);
								new DoAction(actions, context);
								
							} else if (this.storeInNumber != -1) {
								// Uses the same scheme with an "N" prefix; for example,
								// storeInNumber 12 and match "3.5" give "N00123.5".
								String cmd = "N" + String.format("%04d", this.storeInNumber) + matched;
								EvroToAction a = new EvroToAction(2, cmd, "", "-99", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
								LinkedList actions = new LinkedList();
								actions.add(a);
								new DoAction(actions, context);
							}
							new DoAction(this.actions, context);
						}
					} else {
						// The literal path runs the actions at most once per record, however many
						// times the pattern appears in it.
						if (data_arr[data_index].contains(this.pattern)) {
							new DoAction(this.actions, context);
						}
					}
				}
			}// End change data to general pattern match.
			
		}
		return false;
		
	}
	
	/**
	 * The first character selects the message kind. X and Y carry a join number in the rest of the
	 * text, used as is. S and A carry four digits that are 1-based and are turned into a 0-based
	 * join. Examples: "X12" lights buttons on join 12 whose flag 12 is off; "S0005Hello" sends
	 * "Hello" to widgets on serial join 4; "A0003 75" sets gauges on join 2 to 75. Empty data is
	 * ignored.
	 */
	public void handleCrestron(String data) {
		if (data.length() < 1)
			return;
		
		int join = 0;
		String uservar = "";
		int analogvalue = 0;
		
		//Digital button feedback
     	if (data.charAt(0) == 'X') {
     		try {
     			// trim drops surrounding whitespace, so "X12 " still gives join 12.
     			join = Integer.parseInt(data.substring(1).trim());
     			if (appState.projectButtons != null) {
        			for (int y = 0; y < appState.projectButtons.size() ; y++) {
        				if ( appState.projectButtons.get(y).join == join && appState.flags != null) {
        					// The hold image is set only when a flag exists at the join index and
        					// is currently off; joins outside the flag list are skipped.
        					if ((appState.flags.size() > join && join >= 0)) {
	        					if (!appState.flags.get(join).state)
	        						appState.projectButtons.get(y).setHoldImage(true);
        					}
        				}
        			}
	        	} //if project buttons are null then we havent started the project yet
     		} catch (NumberFormatException e)
		    {
		        e.printStackTrace();
		    } catch (NullPointerException e) {
		    	e.printStackTrace();
		    }
     	}
     	//Digital button feedback
     	else if (data.charAt(0) == 'Y') {
     		try {
     			join = Integer.parseInt(data.substring(1).trim());
     			for (int y = 0; y < appState.projectButtons.size() ; y++) {
    				// Mirrors the X case: the image is cleared only when the flag at the join
    				// index is currently on.
    				if ( appState.projectButtons.get(y).join == join && appState.flags.size() > join && join >= 0 && appState.flags.get(join).state) {
    					appState.projectButtons.get(y).setHoldImage(false);
    				}
    			}
     		} catch (NumberFormatException e)
		    {
		        e.printStackTrace();
		    }
     	}
     	//Button and Label Serial feedback
     	else if (data.charAt(0) == 'S') {
	   		try {
	   			//We are feeding back only sJoins
	   			join = Integer.parseInt(Character.toString (data.charAt (1)) + 
	   					Character.toString (data.charAt (2)) +
	   					Character.toString (data.charAt (3)) +
	   					Character.toString (data.charAt (4))
	   					) - 1;
	   			// Everything after the four digits is the text. With fewer than five characters
	   			// charAt throws, and the exception is caught below.
	   			uservar = data.substring(5);
	   			
	   			// Variables are expanded once, and the same text goes to the buttons, images and
	   			// labels on this join.
	   			final String full_uservar = appState.replaceVariables(uservar, null);
	   			
	   			//Button text feedback
	   			for (int y = 0; y < appState.projectButtons.size() ; y++) {
	   				if ( appState.projectButtons.get(y).serialjoin == join) {
	   					appState.projectButtons.get(y).setText(full_uservar);
	   				}
	   			}
	   			
	   			for (int y = 0; y < appState.projectImages.size() ; y++) {			
    				if ( appState.projectImages.get(y).join == join) {
    					appState.projectImages.get(y).refreshImageString(full_uservar);
    				}
    			}
	   			
	   			for (int y = 0;y < appState.projectLabels.size() ; y++) {
   					if ( appState.projectLabels.get(y).serialjoin == join) {
   						appState.projectLabels.get(y).setText(full_uservar);
   					}
   				}
	   		} catch (NumberFormatException e)
		    {
		        e.printStackTrace();
		    } catch (IndexOutOfBoundsException e) {
		        e.printStackTrace();
		    } catch (NullPointerException e) {
		    	e.printStackTrace();
		    }
     	}
     	//Analog gauge feedback
     	else if (data.charAt(0) == 'A') {
     		try {
     			// The join is digits 1 to 4, so "A0001" refers to join 0.
     			join = Integer.parseInt(Character.toString (data.charAt (1)) + 
	   					Character.toString (data.charAt (2)) +
	   					Character.toString (data.charAt (3)) +
	   					Character.toString (data.charAt (4))
	   					) - 1;
	   			// The value is everything after the join, trimmed, and must be a plain integer.
	   			analogvalue = Integer.parseInt(data.substring(5).trim());
	   			for (int y = 0; y < appState.projectGauges.size() ; y++) {
    				if ( appState.projectGauges.get(y).join == join) {
    					appState.projectGauges.get(y).setValue(analogvalue);
    					// checkNumberActions gets the same value as a double after the gauge is
    					// set.
    					appState.projectGauges.get(y).checkNumberActions((double) analogvalue);
    				}
    			}
	   		} catch (NumberFormatException e)
		    {
		        e.printStackTrace();
		    } catch (IndexOutOfBoundsException e) {
		        e.printStackTrace();
		    } catch (NullPointerException e) {
		    	e.printStackTrace();
		    }
     	}
	}
	
	/**
	 * A frame must start with "!", end with ":" and be at least three characters long. Two fixed
	 * lengths are decoded, both as pairs of hex digits: 40 characters for the scene of each zone,
	 * and 72 for channel status in a group of 16. Other lengths are ignored.
	 */
	public void handleFutronix(String data) {
		if (data.length() < 3) return;
		if (!data.substring(0, 1).equals("!")) return;
		if (!data.substring(data.length()-1).equals(":")) return;
		
		long fxaddress = 0;	
		
		//Get Scene - 10 zones
		if (data.length() == 40) {
			// Only "03" at positions 3-4 sets the address; otherwise fxaddress stays 0 and only
			// address 0 widgets match.
			if (data.substring(3, 5).equals("03")) {
				fxaddress = Long.parseLong(data.substring(1, 3), 16);
			}
			for (int x = 0; x < appState.projectButtons.size(); x++) {
				final EvroToButton b = appState.projectButtons.get(x);
				if (b.futronixAddress == fxaddress && this.ID == b.server && b.futronixType == 0) {
					// Each zone has a two-character hex scene field after the header; zone 2 reads
					// characters 9-10, since 2 × 2 + 5 = 9.
					int index = (b.futronixParam1 * 2 + 5);
					long scene = Long.parseLong(data.substring(index, index+2), 16);
					// A button lights when the reported scene equals its futronixParam2 and goes
					// dark otherwise, so each zone shows one lit scene.
					if (b.futronixParam2 == scene) {
						final int i = x;
						appState.activity.runOnUiThread(new Runnable() {
		   					public void run() {
		   						appState.projectButtons.get(i).setHoldImage(true);
		   					}
		   				});  
					} else {
						final int i = x;
						appState.activity.runOnUiThread(new Runnable() {
		   					public void run() {
		   						appState.projectButtons.get(i).setHoldImage(false);
		   					}
		   				}); 
					}
					//Set gauge
					for (int z = 0; z < appState.projectGauges.size(); z++) {
						EvroToGaugeWrapper g = appState.projectGauges.get(z);
						if (g.futronixAddress == fxaddress
								&& g.futronixZone == b.futronixParam1
								&& this.ID == g.server) {
							// Gauges in the same zone only record the scene number; their value is
							// not changed here.
							g.futronixCurrentScene = (int) scene;
						}
					}
				}
			}
		} //End if length 40
		
		if (data.length() == 72) {
			if (data.substring(3, 5).equals("01")) {
				fxaddress = Long.parseLong(data.substring(1, 3), 16);
				
				// The address byte packs a group in the top three bits and the address in the low
				// five; for example, 0x43 gives address 3 and group 2.
				int zone_mask = 0x1F;
				long real_address = fxaddress & zone_mask;
				
				int group_mask = 0xE0;
				// Group 2 gives an offset of 2 × 16 + 1 = 33, so this frame covers channels 33 to
				// 48.
				int groupoffset = (((int) fxaddress & group_mask) >> 5) * 16 + 1;

				for (int x = 0; x < appState.projectButtons.size(); x++) {
					final EvroToButton b = appState.projectButtons.get(x);
					if (b.futronixAddress == real_address && this.ID == b.server 
							&& b.futronixType == 2) {
						// Buttons outside the frame's 16 channels are left unchanged.
						if (b.futronixParam1 >= groupoffset && b.futronixParam1 < groupoffset + 16) {
							// Each channel has four characters. Channel 40 with offset 33 reads
							// its status at (40 - 33) × 4 + 5 = 33, characters 33-34. The highest
							// channel, offset + 15, reads at 65, within the 72-character frame.
							int index = (b.futronixParam1 - groupoffset) * 4 + 5;
							long status = Long.parseLong(data.substring(index, index+2), 16);
							if (b.futronixParam3 == status) {
								final int i = x;
								appState.activity.runOnUiThread(new Runnable() {
				   					public void run() {
				   						appState.projectButtons.get(i).setHoldImage(true);
				   					}
				   				});  
							} else {
								final int i = x;
								appState.activity.runOnUiThread(new Runnable() {
				   					public void run() {
				   						appState.projectButtons.get(i).setHoldImage(false);
				   					}
				   				}); 
							}
						}
					}
					

				}
				for (int x = 0; x < appState.projectGauges.size(); x++) {
					EvroToGaugeWrapper g = appState.projectGauges.get(x);
					// Only gauges of futronixGaugeType 0 on this address take levels from this
					// frame.
					if (g.futronixAddress == real_address
							&& g.futronixParam1 >= groupoffset && g.futronixParam1 < groupoffset + 16
							&& this.ID == g.server && g.futronixGaugeType == 0) {
						int index = (g.futronixParam1 - groupoffset) * 4 + 5;
						long level = Long.parseLong(data.substring(index, index+2), 16);
						g.setValue((int) level);
						//Get zone
						index = (g.futronixParam1 - groupoffset) * 4 + 7;
						// The two characters after the level hold the zone in their low four bits;
						// for example, "23" gives zone 3.
						g.futronixZone = (int) Long.parseLong(data.substring(index, index+2), 16) & 0x0F;
					}
				}
			}
		}
		
		
	}
	
	/**
	 * Bytes are read unsigned through byteMe. A frame is accepted only with at least 24 bytes, 72
	 * at offset 4, and 170 at offsets 14 and 15. Only frames with 52 at byte 22 are decoded.
	 */
	public void handleHDL(byte[] data) {
		System.out.println("HDL Feedback Seen:" + data);
		if (data.length < 24) return;
		System.out.println("HDL:" + byteMe(data[14]));
		if (!(byteMe(data[4]) == 72 && byteMe(data[14]) == 170 && byteMe(data[15]) == 170)) { 
			System.out.println("HDL Invalid Data");
			return; 
		}
			
		//0x34 dimmer level feedback (scenario irrelevant)
		if (byteMe(data[22]) == 52) {
			System.out.println("HDL Dimmer Level Feedback");			
			// The subdevice key is the bytes at offsets 17 and 18 in decimal, joined by a dash;
			// for example, 1 and 23 give "1-23".
			String subdevice = String.format("%d-%d", byteMe(data[17]), byteMe(data[18]));
			
			for (int x = 0; x < appState.projectGauges.size(); x++) {
				EvroToGaugeWrapper g = appState.projectGauges.get(x);
				if (g.hdlFunctionType == 1) { //channel feedback	
					// hdlDestinations is a comma-separated list of such keys matched exactly, so
					// an entry with a space before it does not match.
					for (String destination : g.hdlDestinations.split(",")) {
						if (destination.equals(subdevice) && data.length > 25) {
							// Byte 25 holds the channel count, and channel y's level sits at byte
							// 25 + y; a gauge with hdlParam1 2 reads byte 27. The loop also stops
							// at the end of the array, so a count larger than the bytes present is
							// cut short.
							int number_of_channels = byteMe(data[25]);
							for (int y = 1; y <= number_of_channels && 25 + y < data.length; y++) {
								if (y == g.hdlParam1) {
									int level = byteMe(data[25+y]);
									g.setValue(level);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each character is narrowed to its low eight bits. A message starting with 'C' carries pairs
	 * of scene and room bytes from offset 2 onward. Every other message, except one starting with
	 * 'X', makes this device send a "Q" command. Empty data is ignored.
	 */
	public void handleRako(String data) {
		if (data.length() < 1)
			return;
		
		int len = data.length();
		byte [] bytes = new byte [len];
		for (int x = 0; x < len; x++) {
			bytes[x] = (byte) data.charAt(x);
		}
		if (bytes[0] == (byte) 'C') {
			if (appState.projectButtons != null) {
				for (int y = 0; y < appState.projectButtons.size() ; y++) {
					// Only buttons with a room (rkr not 0) and rksc false take room feedback.
					if ((appState.projectButtons.get(y).rkr != 0) && !(appState.projectButtons.get(y).rksc)) {
						if (this.ID == appState.projectButtons.get(y).server) {
							// Pairs are read from offset 2 while x < len - 2, so the last two
							// bytes are never read as a pair; with 8 bytes, the pairs at 2-3 and
							// 4-5 are used.
							for (int x = 2; x < len - 2; x += 2) {
								byte room = bytes[x+1];
								if (room == appState.projectButtons.get(y).rkr) {
									// The scene is the first byte of the pair shifted right by
									// two, keeping the sign; for example, 0x0C gives scene 3.
									byte scene = (byte) (bytes[x] >> 2);
									// When the same room appears in several pairs, each pair sets
									// the button again, and the last pair decides its image.
									if (scene == appState.projectButtons.get(y).rks) {
										
										// check for shutdown scene
										if (scene == 0 && appState.projectButtons.get(y).rks == 0) {
											// When scene 0 is reported for a scene 0 button, every
											// gauge in that room on this server also drops to its
											// minimum.
											for (int a = 0; a < appState.projectGauges.size(); a++) {
												EvroToGaugeWrapper gauge = appState.projectGauges.get(a);
												if (gauge.rkr == room && this.ID == appState.projectGauges.get(a).server) {
													// A gauge bound to a number (vnum not -1) has the
													// number's current value set to its min and its bar
													// redrawn, instead of having its own value set.
													if (appState.projectGauges.get(a).vnum != -1) {
														appState.numbers.get(appState.projectGauges.get(a).vnum).current = appState.numbers.get(appState.projectGauges.get(a).vnum).min;
														appState.projectGauges.get(a).updateBarFill();
													} else {
														appState.projectGauges.get(a).setValue(appState.projectGauges.get(a).min);
													}
												}
											}
										}
										final int i = y;
										appState.activity.runOnUiThread(new Runnable() {
					   						public void run() {
							   					appState.projectButtons.get(i).setHoldImage(true);
					   						}
					   					});  
									}
									else
									{
										final int i = y;
										appState.activity.runOnUiThread(new Runnable() {
					   						public void run() {
					   							if (appState.projectButtons != null && appState.projectButtons.size() >= i)
					   								if (appState.projectButtons.get(i) != null)
							   							appState.projectButtons.get(i).setHoldImage(false);
					   						}
					   					});  
									}
								}
							}
						}
					}
				} //if project buttons are null then we havent started the project yet
			}
		} else if (bytes[0] != (byte) 'X') {
			LinkedList actions = new LinkedList();
			
			// Queues a type 1 "Q" action to this device through the application context.
			EvroToAction n = new EvroToAction(1, "Q", "", Integer.toString(this.ID), "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
			actions.add(n);
			new DoAction(actions, appState.getApplicationContext());
		}
	}

	/**
	 * Two message kinds are handled, recognised by "DL, [" and "KLS, [". In both, the address is
	 * the first bracketed text with its brackets kept, because group(0) includes them, and the
	 * value is the third whitespace-separated token. Example: "DL, [01:04:05:02], 75" gives
	 * address "[01:04:05:02]" and level "75". An laddress must therefore be stored with its
	 * brackets to match.
	 */
	public void handleLutron(String data) {
		
		
		if(data.contains("DL, [")) {			
			Pattern pattern = Pattern.compile("\\[(.*?)\\]");
	        Matcher matcher = pattern.matcher(data);
	        if (matcher.find())
	        {
	        	String addr = matcher.group(0);
				String temp= data.split("\\s+")[2];
				final String leveltemp = temp.trim(); 
		     	if (addr != null || addr != "") {
			     	for (int y = 0; y < appState.projectGauges.size() ; y++) {
							String laddr = appState.projectGauges.get(y).laddress;
							if (laddr.equals(addr)) {
								if (this.ID == appState.projectGauges.get(y).server) {
									
									// A gauge bound to a number gets the level parsed as a float
									// on that number; any other gauge needs an integer level
									// string.
									if (appState.projectGauges.get(y).vnum != -1)
		        					{
										appState.numbers.get(appState.projectGauges.get(y).vnum).current = Float.parseFloat(leveltemp);
		        						appState.projectGauges.get(y).updateBarFill();
		        					} else {
										appState.projectGauges.get(y).setValue(Integer.parseInt(leveltemp));
				        			}
								}
							}
						}
		     	}
	        }
			//feedback device and value to lutron meters
		} else if(data.contains("KLS, [")) {
			Pattern pattern = Pattern.compile("\\[(.*?)\\]");
	        Matcher matcher = pattern.matcher(data);
	        if (matcher.find())
	        {
	        	String addr = matcher.group(0);
				String temp= data.split("\\s+")[2];
				final String buttonsTemp = temp.trim(); 
		     	if (addr != null || addr != "") {
		     	
			     	for (int y = 0; y < appState.projectButtons.size() ; y++) {

						String laddr = appState.projectButtons.get(y).laddress;
						// Buttons with no laddress are skipped before the address is compared.
						if (!laddr.equals("")) {
							if (laddr.equals(addr)) {
								if (this.ID == appState.projectButtons.get(y).server) {
									try {
										if (Integer.parseInt(appState.projectButtons.get(y).lbutton) <= 23) {
											// The third token has one character per button and is
											// split into single characters by the "(?!^)" regex.
											// Button 5 reads index 4, so with "000010" it reads
											// "1" and lights. Only button numbers up to 23 are
											// checked.
											if (buttonsTemp.split("(?!^)")[ Integer.parseInt(appState.projectButtons.get(y).lbutton) - 1 ].equals("1")) {
													final int i = y;
													appState.activity.runOnUiThread(new Runnable() {
								   					public void run() {
								   						appState.projectButtons.get(i).setHoldImage(true);
								   					}
													});  
											} else {
												final int i = y;
												appState.activity.runOnUiThread(new Runnable() {
								   					public void run() {
								   						appState.projectButtons.get(i).setHoldImage(false);
								   					}
												}); 
								        	}
										}
						     		} catch (NumberFormatException e)
							        {
							        	e.printStackTrace();
							        } catch (IndexOutOfBoundsException e) {
							        	e.printStackTrace();
							        } catch (NullPointerException e) {
							        	e.printStackTrace();
							        }
								}
							}
						}
					} 
		     	}
	        }
		}
	}

	public void createiLightChannelsRequest(int area)
	{
		LinkedList actions = new LinkedList();
		// Collects the queries already added, so a channel shared by several widgets is queried
		// once.
		String queriedChannels = "";
		
		EvroToAction a;
		//Query all channels
		for (int x = 0; x < appState.projectButtons.size(); x++) {
			EvroToButton b = appState.projectButtons.get(x);
			if ((b.iLightFunction == 5 || b.iLightFunction == 6) &&
					b.server == this.ID) {
				if (Utils.getiLightArea(b) == area) {
					// The containment test leaves out the carriage return. Because the area is
					// fixed and ":A" follows the channel digits, "@RT1:A2" is not found inside
					// "@RT11:A2".
					if (!queriedChannels.contains("@RT" + Utils.getiLightSceneChannel(b) + ":A" + area)) {
						queriedChannels += "@RT" + Utils.getiLightSceneChannel(b) + ":A" + area + "\r";
						a = new EvroToAction(1, "@RT" + Utils.getiLightSceneChannel(b) + ":A" + area + "\r", "", Integer.toString(this.ID), "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
						actions.add(a);
					}
					
				}
			}
		}
		
		for (int x = 0; x < appState.projectGauges.size(); x++) {
			EvroToGaugeWrapper g = appState.projectGauges.get(x);
			if (g.server == this.ID) {
				if (Utils.getiLightArea(g) == area) {
					if (!queriedChannels.contains("@RT" + Utils.getiLightSceneChannel(g) + ":A" + area)) {
						queriedChannels += "@RT" + Utils.getiLightSceneChannel(g) + ":A" + area + "\r";
						
						a = new EvroToAction(1, "@RT" + Utils.getiLightSceneChannel(g) + ":A" + area + "\r", "", Integer.toString(this.ID), "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
						actions.add(a);
					}
				}
			}
		}
		
		
		// The queries are sent only when at least one was added.
		if (queriedChannels != "") {
			new DoAction(actions, this.context);
		}
	}
	
	/**
	 * Each pattern is searched independently with find, so one string can trigger several updates;
	 * all fields are hex. The scene patterns give area and scene; the channel patterns give area,
	 * channel and level; and the 302 and 342 patterns give area, a message code and a one- or
	 * two-byte value. sID is passed on as the server to match.
	 */
	public void handleiLightCAN(String data, int sID) {
		//Set Scene
		Pattern p = Pattern.compile("3E9#(....)01(..)..");
		Matcher m = p.matcher(data);
		int area, scene;
		
		//Set Scene
		if (m.find() && m.groupCount() >= 2) {
			String a = m.group(1);
			String s = m.group(2);
			// Example: "3E9#0002010503" gives area 0x0002 = 2 and scene 0x05 = 5.
			area = Integer.parseInt(a, 16);
			scene = Integer.parseInt(s, 16);
			updateiLightSceneFeedback(area, scene, sID);
		}
		
		//Handling Alternate Feedback
		p = Pattern.compile("3E3#(....)01(..)");
		m = p.matcher(data);
		
		if (m.find() && m.groupCount() >= 2) {
			String a = m.group(1);
			String s = m.group(2);
			area = Integer.parseInt(a, 16);
			scene = Integer.parseInt(s, 16);
			updateiLightSceneFeedback(area, scene, sID);
		}
		
		//Set Channels
		p = Pattern.compile("3E8#(....)(....)01(..)");
		m = p.matcher(data);
		int channel, val;
		
		if (m.find() && m.groupCount() >= 3) {
			int idx = 1;
			
			String a = m.group(idx++);
			String c = m.group(idx++);
			String v = m.group(idx++);
			
			// Example: "3E8#0002000301FF" gives area 2, channel 3 and value 255, which
			// updateiLightChannelFeedback clamps to 100.
			area = Integer.parseInt(a,16);
			channel = Integer.parseInt(c,16);
			val = Integer.parseInt(v,16);
			updateiLightChannelFeedback(area, channel, val, sID);
		}
		
		//Set Channels - Alternate
		if (data.length() >= 18)
			p = Pattern.compile("3E2#(....)(....)06..(..)");
		else p = Pattern.compile("3E2#(....)(....)06(..)");
		
		// For strings of 18 or more characters, the two characters after "06" are skipped; for
		// example, "3E2#00010002060032" reads "32", level 50. Shorter strings take the value
		// straight after "06".
		m = p.matcher(data);
		if (m.find() && m.groupCount() >= 3) {
			int idx = 1;
			
			String a = m.group(idx++);
			String c = m.group(idx++);
			String v = m.group(idx++);
			
			area = Integer.parseInt(a,16);
			channel = Integer.parseInt(c,16);
			val = Integer.parseInt(v,16);
			updateiLightChannelFeedback(area, channel, val, sID);
		} 
		
		//302 Feedback
		p = Pattern.compile("302#(....)(..)(..)");

		m = p.matcher(data);
		
		if (m.find() && m.groupCount() >= 3) {
			int area_idx = 1;
			int message_idx = 2;
			
			String a = m.group(area_idx); //Area
			String message_string = m.group(message_idx);
			String v = m.group(3);
			
			area = Integer.parseInt(a, 16);
			int message = Integer.parseInt(message_string,16);
			val = Integer.parseInt(v, 16);
			
			// Any other message code here is ignored; the same string may still match the two-byte
			// temperature pattern below.
			if (message == 0x03) {//Fan Speed
				updateiLightFanSpeed(area, val, sID);
			} else if (message == 0x04) {//HVAC Mode
				updateiLightHVACMode(area, val, sID);
			} 
		}
		
		//342 Feedback
		p = Pattern.compile("342#(....)(..)(..)");

		m = p.matcher(data);
		
		if (m.find() && m.groupCount() >= 3) {
			int area_idx = 1;
			int message_idx = 2;
			
			String a = m.group(area_idx); //Area
			String message_string = m.group(message_idx);
			String v = m.group(3);
			
			area = Integer.parseInt(a, 16);
			int message = Integer.parseInt(message_string,16);
			val = Integer.parseInt(v, 16);
			
			// The one-byte and two-byte 342 patterns can both match one string, but their message
			// codes do not overlap, so at most one of them acts on it.
			if (message == 0x83) {//Fan Speed
				updateiLightFanSpeed(area, val, sID);
			} else if (message == 0x84) {//HVAC Mode
				updateiLightHVACMode(area, val, sID);
			} 
		}
		
		//342 Temp Feedback
		p = Pattern.compile("342#(....)(..)(....)");

		m = p.matcher(data);
		
		if (m.find() && m.groupCount() >= 3) {
			int idx = 1;
			
			String a = m.group(idx++); //Area
			String message_string = m.group(idx++);
			String v = m.group(idx++);
			
			// Example: "342#00058200D7" gives area 5, message 0x82 and value 0x00D7 = 215, shown
			// as 21.5. The one-byte pattern above also matches it, as message 0x82 with value
			// 0x00, and ignores it.
			area = Integer.parseInt(a, 16);
			int message = Integer.parseInt(message_string,16);
			val = Integer.parseInt(v, 16);
			
			if (message == 0x82 || message == 0x85) {//Current Temperature: 0x82, Set Point Temperature: 0x85
				updateiLightTemperature(area, val, message, sID);
			}
		}
		
		//302 Temp Feedback
		p = Pattern.compile("302#(....)(..)(....)");

		m = p.matcher(data);
		
		if (m.find() && m.groupCount() >= 3) {
			int idx = 1;
			
			String a = m.group(idx++); //Area
			String message_string = m.group(idx++);
			String v = m.group(idx++);
			
			area = Integer.parseInt(a, 16);
			int message = Integer.parseInt(message_string,16);
			val = Integer.parseInt(v, 16);
			
			// Only message 0x09 is taken from the two-byte 302 pattern.
			if (message == 0x09) {//Set Point Temperature
				updateiLightTemperature(area, val, message, sID);
			}
		}
	}
	
public void handleiLight(String data, int sID) {
		
		Pattern p = Pattern.compile("@(SS|RE)([0-9]*):A([0-9]*)");
		Matcher m = p.matcher(data);
		int area, scene;
		
		//Set Scene
		if (m.find() && m.groupCount() >= 3) {
			int idx = 1;
			
			String header = m.group(idx++);
			String s = m.group(idx++);
			String a = m.group(idx++);
			
			
			area = Integer.parseInt(a);
			scene = Integer.parseInt(s);
			updateiLightSceneFeedback(area, scene,sID);
			// The channel query is sent after the scene update, so each scene report also asks for
			// every channel level in the area.
			createiLightChannelsRequest(area);
		}
		
		//Set Channels
		p = Pattern.compile("@(SC|TL|RL)([0-9]*):A([0-9]*):L(FF|[0-9]*)(:T.*)?");
		m = p.matcher(data);
		int channel, level;
		
		if (m.find() && m.groupCount() >= 4) {
			int idx = 1;
			
			String header = m.group(idx++);
			String c = m.group(idx++);
			String a = m.group(idx++);
			String v = m.group(idx++);
			
			area = Integer.parseInt(a);
			channel = Integer.parseInt(c);
			
			//If FF, then on
			if (v.equals("FF")) level = 100;
			else level = Integer.parseInt(v);
			
			//If TL, the level is 100 unless a T value other than FF is given
			if (header.equals("TL") && m.groupCount() >= 5) {
				// Group 5 is the whole ":T" tail, or null when it is absent.
				String toffAttr = m.group(idx++);
				// A TL message ignores its L value.
				level = 100;
				if (toffAttr != null && ! toffAttr.equals(":TFF")) {
					// substring(2) drops ":T", so ":T40" gives 40.
					String t = toffAttr.substring(2);
					level = Integer.parseInt(t);
				}
			}
			
			updateiLightChannelFeedback(area, channel, level, sID);	
		}	
	}

    /**
     * Data shorter than 10 characters is ignored. A firmware version banner records the current
     * time in seconds as the last contact and marks the check as no longer needed.
     */
    public void handleCentroC(String data)
    {
        if (data.length() < 10)
            return;
        // Handle firmware version string
        if (data.contains("Centro-C Firmware Version") || data.contains("CENTRO-CM Firmware Version"))
        {
            appState.centroCommsTime = System.currentTimeMillis()/1000;
            appState.centroCheckNoLongerRequired = true;
        }
    }
	/**
	 * Handles one framed message for the device at index ID. It passes the data through
	 * ProcessorSecurity.receiveMessage with that device's key and updates the session state. Then,
	 * for a valid four-part message whose payload is JSON, it acts on the key and value. It
	 * returns {key prefix, value} for a parsed payload and null in every other case, including
	 * caught JSON, null and number errors.
	 */
	public String[] handleProcessor(String data) {

		if (data.length() < 1)
			return null;

		try {

			EvroToDevice device = appState.devices.get(this.ID);

			data = ProcessorSecurity.receiveMessage(device.encryptionKey, data, device);

				Pattern p2 = Pattern.compile("key\":\"7377_0_0\",");
				Matcher m2 = p2.matcher(data);

				// Messages carrying this key are dropped when the platform reports its own CAN
				// interface and preferOnboardCan is set, so CAN data is taken from the onboard
				// interface instead.
				if((m2.find() && Platform.hasCanInterface() && appState.preferOnboardCan)) {
					Log.d("EvroToFeedback", "> dropping IP CAN data - favouring onboard CAN interface");
					return null;

				}

				// Splits on whitespace just before "{" or just after "}". A message of the form "C
				// {session} {seq} {payload}" becomes four items, header, session ID, sequence
				// number and payload, each still in braces.
				String items[] = data.split("\\s(?=\\{)|(?<=\\})\\s");

				// Check for Hello command
				boolean send_initial_command = false;

				boolean session_is_valid = true;
				if (appState.devices != null)
					if (appState.devices.size() != 0) {
						// A stored session ID of "-1" means none has been taken yet, so the
						// initial command is queued again.
						if (appState.devices.get(this.ID).processorSessionID.equals("-1"))
							send_initial_command = true;
						// A "{HLO 0}" payload, or one containing "{NCK", makes the message's
						// session ID the device's current one, taken from items[1] without its
						// braces.
						if (items.length > 3 && (items[3].equals("{HLO 0}") || items[3].contains("{NCK"))) {
							System.out.println("DMDBG Updating Processor Session ID - new connection or NCK");
							appState.devices.get(this.ID).processorSessionID = items[1].substring(1,
									items[1].length() - 1);
							send_initial_command = true;
						}
						if (items[1].equals("{" + appState.devices.get(this.ID).processorSessionID + "}")) {
							// SEQNR only grows: it takes the message's sequence number when that
							// is larger; for example, stored 41 and received 40 leaves 41.
							if (Integer.parseInt(items[2].substring(1, items[2].length() - 1)) > appState.devices
									.get(this.ID).SEQNR) {
								appState.devices.get(this.ID).SEQNR = Integer
										.parseInt(items[2].substring(1, items[2].length() - 1));
							}
						} else {
							// Session ID doesn't match - drop the message
							session_is_valid = false;
						}
						
						// These four fields are set for every message once the device list is
						// non-empty, whether or not the session matched, so a message with a wrong
						// session still counts as contact. The time is in seconds.
						appState.centroCommsTime = System.currentTimeMillis()/1000;
						appState.centroCheckNoLongerRequired = true;

                        appState.liteApp = false;
                        appState.authorised = true;

						if (send_initial_command) {
							// Send initial command again
							EvroToDevice p_device = appState.devices.get(this.ID);
							if (!(p_device.initialCMD.isEmpty())) {
								try {
									// The 100 ms sleep runs on the thread that called this method,
									// before the initial command is queued.
									Thread.sleep(100);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								EvroToAction init_action = new EvroToAction(1, p_device.initialCMD, "0",
										Integer.toString(this.ID), "0", "0", "0", "0", 0.0, -1, "", 0, 0, 0, 0);

								EvroToQueueItem item = new EvroToQueueItem(init_action,
										System.currentTimeMillis() / 1000);
								// The queue item is stamped with the current time in seconds.
								p_device.addToQueue(item);
							}
						}
						
					}

				// tests to conform to expectations
				if (items.length != 4 || session_is_valid == false) {
					return null;
				}

				String value = null;
				// prep key
				String currentItemsSubstring = items[3].substring(1, items[3].length() - 1);

				// Only parse payloads longer than 10 characters
				// C {KEY VALUE}
				if (currentItemsSubstring.length() > 10) {
					String currentItems = items[3].substring(1, items[3].length() - 1);

					// The payload is expected as {"msg":{"key":...,"value":...}}; a missing field
					// throws JSONException, which is caught below.
					JSONObject jObject = new JSONObject(currentItems);
					JSONObject jmsg = jObject.getJSONObject("msg");
					String key = jmsg.getString("key");
					value = jmsg.getString("value");

					// The key is a set of underscore-separated integers, e.g. "1002_0_0" gives
					// [1002, 0, 0]; the code below reads the first three.
					String[] keyarray = key.split("_");
					int keyint[] = new int[keyarray.length];
					for (int i = 0; i < keyarray.length; i++) {
						keyint[i] = Integer.parseInt(keyarray[i].trim());
					}

					// key in the format of 1000_0_0
					// CAN feed
					if (keyint[0] >= 1000 && keyint[1] == 0 && keyint[2] == 0) {
						// Finds the device whose indirectProcessorID equals the prefix and passes
						// the value to handleiLightCAN with that device's index as the server ID.
						// No match leaves id at -1, and nothing is passed on.
						int id = -1;
						for (int i = 0; i < appState.devices.size(); i++)
							if (appState.devices.get(i).indirectProcessorID.equals(Integer.toString(keyint[0]))) {
								id = i;
								break;
							}

						if (id >= 0) {
							handleiLightCAN(value, id);
						}

					}

					// For these prefixes, the full key is matched against the networkNode of
					// flags, labels and numbers. Prefix 99 instead carries commands selected by
					// the second and third parts.
					if (keyint[0] == 10
							|| keyint[0] == 99
							|| keyint[0] >= 1000
							|| keyint[0] == 101
							|| keyint[0] == 102
							|| keyint[0] == 103
							|| keyint[0] == 104) {

					if (keyint[0] != 99) {
						// Only the first match is acted on, searching flags, then labels, then
						// numbers.
						Boolean flagaction = false;
						for (int i = 0; i < appState.flags.size() && !flagaction; i++)
							if (appState.flags.get(i).networkNode.equals(key)) {
								try {
									// Value "1" sets the flag through an "X" command and "0"
									// clears it through "Y", using the 1-based flag index; for
									// example, index 4 gives "X0005". Other numbers do nothing but
									// still end the search. A non-numeric value is caught, and the
									// search goes on.
									int state = Integer.parseInt(value);
									if (state == 1) {
										LinkedList actions = new LinkedList();
										EvroToAction n;
										String a = "X" + String.format("%04d", i + 1);
										n = new EvroToAction(2, a, "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
										actions.add(n);
										new DoAction(actions, this.context);
									} else if (state == 0) {
										LinkedList actions = new LinkedList();
										EvroToAction n;
										String a = "Y" + String.format("%04d", i + 1);
										n = new EvroToAction(2, a, "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
										actions.add(n);
										new DoAction(actions, this.context);
									}

									flagaction = true;
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
						for (int i = 0; i < appState.labels.size() && !flagaction; i++)
							if (appState.labels.get(i).networkNode.equals(key)) {
								LinkedList actions = new LinkedList();
								EvroToAction n;
								// Example: label index 4 and value "Hi" give "S0005Hi".
								String a = "S" + String.format("%04d", i + 1) + value;
								n = new EvroToAction(2, a, "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
								actions.add(n);
								new DoAction(actions, this.context);
								flagaction = true;
								break;
							}

						// Loop through each Number and check if the key matches
	                    for (int i = 0; i < appState.numbers.size() && !flagaction; i++)
	                    {
	                        if (appState.numbers.get(i).networkNode.equals(key))
	                        {
	                            LinkedList actions = new LinkedList();
	                            EvroToAction n;
	                            // Uses the same form with "N"; for example, index 0 and value "18"
	                            // give "N000118".
	                            String a = "N" + String.format("%04d", i + 1) + value;
	                            n = new EvroToAction(2, a, "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
	                            actions.add(n);
	                            new DoAction(actions, this.context);
	                            flagaction = true;
	                            break;
	                        }
	                    }
					} //end if not 99
					else {
		                    // Under prefix 99, second part 10368 selects an action type by the
		                    // third part. Where used, the value goes in as the command text or the
		                    // third argument; other combinations do nothing.
		                    if (keyint[1] == 10368 && keyint[2] == 4)
		                    {
		                    	LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(4, value, "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 5) {
		                        // perform page action
		                        int pageID = -1;
		                        // The page is looked up by name in the array for the current
		                        // orientation, starting from index 1. When several pages share the
		                        // name the last one wins, and no match does nothing.
		                        if (appState.orientation == 0) {
		                            for (int i = 1; i < appState.pagesPortrait.length; i++) {
		                                if (value.equals(appState.pagesPortrait[i].name)) {
		                                    pageID = i;
		                                }
		                            }
		                        } else {
		                            for (int i = 1; i < appState.pagesLandscape.length; i++) {
		                                if (value.equals(appState.pagesLandscape[i].name)) {
		                                    pageID = i;

		                                }
		                            }
		                        }

		                        // go to a specified page
		                        if (pageID != -1)
		                        {
		                            LinkedList actions = new LinkedList();
		                            // The page's index is passed as the third argument of a type 5
		                            // action.
		                            EvroToAction a = new EvroToAction(5, "", "", Integer.toString(pageID), "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                            actions.add(a);
		                            new DoAction(actions, this.context);
		                        }
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 6)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(6, "", "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 8)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(8, "", "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 9)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(9, "", "", "-365", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 10)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(10, "", "", value, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 11)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(11, "", "", value, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 12)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(12, "", "", value, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 13)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(13, value, "", "", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 14)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction n = new EvroToAction(14, value, "", "", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(n);
		                        new DoAction(actions, this.context);
		                    }
		                    else if (keyint[1] == 10368 && keyint[2] == 15)
		                    {
		                        LinkedList actions = new LinkedList();
		                        EvroToAction a = new EvroToAction(15, "", "", "", "", "", "", "", 0.0, -1, "", 0, 0, 0, 0);
		                        actions.add(a);
		                        new DoAction(actions, this.context);
		                    }
					}
					} // end if key type handled
					// return the key prefix and value
					String[] return_value = null;
					// Every parsed payload returns its prefix and value, whether or not the key
					// was acted on; checkFeedBack uses them for prefixes 1000 to 2000.
					try {
						return_value = new String[2];
						return_value[0] = Integer.toString(keyint[0]);
						return_value[1] = value;
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
						return_value = null;
					}
					return return_value;
				} // end if() - length of {key}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Reached for empty data, dropped or invalid messages, payloads of 10 characters or fewer,
		// and caught errors.
		return null;
	}

	/**
	 * Returns the byte as an unsigned value from 0 to 255; for example, (byte) 0xAA, which Java
	 * holds as -86, gives 170.
	 */
	public int byteMe(byte b) {
		int a;
		a = b;
		if (a < 0)
			a = a + 256;
		
		return a;
	}
}
