/*
 * Hosts a colour picker inside an absolutely positioned layout and turns the user's drags into
 * outgoing actions. The constructor parses string attributes into layout, visibility,
 * number-binding, iLight and HDL settings, then builds the picker with this object as its
 * callback. Picker callbacks flow into executeColorPickerChangedAction, which stores 0–255 channel
 * values in currentRed/Green/Blue, stamps them as 0–100 values onto configured actions and queues
 * everything through DoAction. setRed, setGreen and setBlue work the other way, pushing received
 * channel values into the picker, and they share the same current* fields with the callback path.
 */
package com.alterel.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import java.util.LinkedList;

import org.superdry.util.colorpicker.lib.ColorPickHSVCallback;
import org.superdry.util.colorpicker.lib.SuperdryColorPickerView;
import org.w3c.dom.NodeList;

/**
 * Colour wheel widget that turns picker callbacks into EvroTo actions, number updates, and iLight
 * or HDL commands for red, green and blue in turn.
 */
public class EvroToColourWheelView extends AbsoluteLayout implements ColorPickHSVCallback, iLightComponent {
    /**
     * Action lists built from the "a", "pa" and "gesta" attributes; before each list is
     * dispatched, the wheel's scaled channel values are written into its actions.
     */
    LinkedList<EvroToAction> releaseActions;
    LinkedList<EvroToAction> pushActions;
    LinkedList<EvroToAction> pressAndHoldActions;
    /**
     * redNumID, greenNumID and blueNumID are zero-based indexes into appState.numbers, or -1 when
     * no number is bound to that channel.
     */
    int w, h, x, y, reverse, offscreenX, offscreenY, server, redNumID, greenNumID, blueNumID;

    int hdlFunctionType, hdlParam1, hdlParam2, hdlParam3;
    Double speed = 0.01;
    /**
     * Last known channel values on a 0–255 scale, written both by the picker callbacks and by
     * setRed/setGreen/setBlue.
     */
    int currentRed, currentGreen, currentBlue, spareIntA, spareIntB;
    int frames = 25, flag = -1, entry = 0;
    GlobalVariables appState;
    /**
     * Kept so the anonymous Runnables in enter and leave can reach the view, because inside them
     * this refers to the Runnable.
     */
    EvroToColourWheelView thisContext = this;
    int parentID = -1;
    String laddress = "";
    int join = -1;
    /**
     * When false, colour changes are sent only once a drag finishes; when true, every intermediate
     * change is sent as well.
     */
    boolean actOnColorChange = false;
    SuperdryColorPickerView colorPicker;
    boolean imageSet = false;



    String hdlDestinations = "";

    /**
     * The two *Number fields default to -1 and are returned as they are by the iLightComponent
     * getters below.
     */
    int iLightFunction, iLightArea, iLightSceneChannel, iLightLevel, iLightFade, iLightAreaNumber = -1, iLightSceneChannelNumber = -1;

    /**
     * Every attribute arrives as a string. The first context must be the GlobalVariables instance,
     * because it is cast and used as appState; the second is only handed to the superclass. flag,
     * entry, speed, frames, reverse and offscreenx are compared with equals, so they must be
     * non-null, and an empty value keeps the field default.
     */
    public EvroToColourWheelView(final Context context, Context appState, NodeList attributes, String x, String y, String w, String h, String flag, String speed,
                                  String frames, String entry, String reverse, String parentID, String offscreenx,
                                  String offscreeny, String actOnColorChange, String serverNum, String red, String green, String blue,
                                  String hdlFunctionType, String hdlParam1, String hdlParam2, String hdlParam3,
                                  String hdlDestinations, String iLightFunction, String iLightArea, String iLightSceneChannel, String iLightLevel, String iLightFade, String iLightAreaNumber, String iLightSceneChannelNumber) {
        super(appState);
        setBackgroundColor(Color.TRANSPARENT);
        this.appState = (GlobalVariables) context;
        releaseActions = this.appState.getActions(attributes, "a", 0);
        pushActions = this.appState.getActions(attributes, "pa", 0);
        pressAndHoldActions = this.appState.getActions(attributes, "gesta", 8);

        // These five share one try, so one bad value stops the rest: with w invalid, h, x and y
        // stay 0 and parentID stays -1.
        try {
            this.w = Integer.parseInt(w);
            this.h = Integer.parseInt(h);
            this.x = Integer.parseInt(x);
            this.y = Integer.parseInt(y);
            this.parentID = Integer.parseInt(parentID);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Flag numbers are 1-based, so "3" selects appState.flags index 2, and the view starts
        // hidden when that flag is off. This parse is unguarded, so a non-numeric flag throws out
        // of the constructor.
        if (!flag.equals("")) {

            this.flag = Integer.parseInt(flag) - 1;

            if (this.appState.flags.get(this.flag).state == false) {
                setVisibility(INVISIBLE);
            }
        }
        // Only the exact string "1" turns on live sending; "true" or "0" leave it off.
        if (actOnColorChange != null && !actOnColorChange.isEmpty() && actOnColorChange.equals("1")) {
            this.actOnColorChange = true;
        }
        if (!entry.equals("")) {
            this.entry = Integer.parseInt(entry);
        }
        if (!speed.equals("")) {
            this.speed = Double.parseDouble(speed);
        }
        if (!frames.equals("")) {
            this.frames = Integer.parseInt(frames);
        }
        if (!reverse.equals("")) {
            this.reverse = Integer.parseInt(reverse);
        }
        // offscreeny is read only when offscreenx is present and must then be numeric too.
        if (!offscreenx.equals("")) {
            this.offscreenX = Integer.parseInt(offscreenx);
            this.offscreenY = Integer.parseInt(offscreeny);
        }
        if (serverNum != null && !serverNum.isEmpty()) {
            try {
                this.server = Integer.parseInt(serverNum);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Channel bindings are 1-based in the attributes, so "5" becomes index 4. Missing,
        // non-numeric or "0" values end as -1 and disable that channel.
        redNumID = -1;
        greenNumID = -1;
        blueNumID = -1;
        if (red != null && !red.isEmpty()) {
            try {
                redNumID = Integer.parseInt(red) - 1;
            } catch (NumberFormatException e) {
                redNumID = -1;
                e.printStackTrace();
            }
        }
        if (green != null && !green.isEmpty()) {
            try {
                greenNumID = Integer.parseInt(green) - 1;
            } catch (NumberFormatException e) {
                greenNumID = -1;
                e.printStackTrace();
            }
        }
        if (blue != null && !blue.isEmpty()) {
            try {
                blueNumID = Integer.parseInt(blue) - 1;
            } catch (NumberFormatException e) {
                blueNumID = -1;
                e.printStackTrace();
            }
        }


        // Missing or unparsable HDL and iLight values keep 0, except the two *Number fields, which
        // keep -1. An hdlFunctionType other than 1 or an iLightFunction of 0 means no commands of
        // that kind are built.
        if (hdlFunctionType != null && !hdlFunctionType.isEmpty()) {
            try {
                this.hdlFunctionType = Integer.parseInt(hdlFunctionType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (hdlParam1 != null && !hdlParam1.isEmpty()) {
            try {
                this.hdlParam1 = Integer.parseInt(hdlParam1);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (hdlParam2 != null && !hdlParam2.isEmpty()) {
            try {
                this.hdlParam2 = Integer.parseInt(hdlParam2);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (hdlParam3 != null && !hdlParam3.isEmpty()) {
            try {
                this.hdlParam3 = Integer.parseInt(hdlParam3);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (hdlDestinations != null && !hdlDestinations.isEmpty()) {
            this.hdlDestinations = hdlDestinations;
        }

        if (iLightFunction != null && !iLightFunction.isEmpty()) {
            try {
                this.iLightFunction = Integer.parseInt(iLightFunction);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (iLightArea != null && !iLightArea.isEmpty()) {
            try {
                this.iLightArea = Integer.parseInt(iLightArea);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (iLightSceneChannel != null && !iLightSceneChannel.isEmpty()) {
            try {
                this.iLightSceneChannel = Integer.parseInt(iLightSceneChannel);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (iLightLevel != null && !iLightLevel.isEmpty()) {
            try {
                this.iLightLevel = Integer.parseInt(iLightLevel);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (iLightFade != null && !iLightFade.isEmpty()) {
            try {
                this.iLightFade = Integer.parseInt(iLightFade);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (iLightAreaNumber != null && !iLightAreaNumber.isEmpty()) {
            try {
                this.iLightAreaNumber = Integer.parseInt(iLightAreaNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        if (iLightSceneChannelNumber != null && !iLightSceneChannelNumber.isEmpty()) {
            try {
                this.iLightSceneChannelNumber = Integer.parseInt(iLightSceneChannelNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The view sits at (x, y) with size w by h inside its AbsoluteLayout parent.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(this.w, this.h, this.x, this.y);
        setLayoutParams(params);
        this.colorPicker = new SuperdryColorPickerView(context, null);
        // The picker starts at white and gets (h / 5) * 4 as its third argument; integer division
        // makes h = 302 give 240.
        colorPicker.setColorCallback(this, Color.parseColor("#FFFFFF"), (this.h / 5) * 4);
        RelativeLayout layout = new RelativeLayout(this.appState);
        // The picker's holder uses fixed 50 by 60 layout params, offset by w / 30 and h / 12; a
        // 300 by 240 view gives margins of 10 and 20.
        RelativeLayout.LayoutParams llayoutParams = new RelativeLayout.LayoutParams(50, 60);
        llayoutParams.leftMargin = this.w / 30;
        llayoutParams.topMargin = this.h / 12;

        layout.addView(colorPicker, llayoutParams);
        addView(layout);
    }

    /**
     * Green and blue are snapshotted before posting, so the Runnable draws with the values current
     * at call time, not the values present when it later runs on the UI thread.
     */
    public void setRed(final int redValue) {
        final int currentGreenFinal= currentGreen;
        final int currentBlueFinal = currentBlue;
        currentRed = redValue;
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorPicker.setColor(Color.rgb(redValue, currentGreenFinal, currentBlueFinal));
            }

        });
    }

    /**
     * Same pattern as setRed for the green channel; the picker is only touched on the UI thread,
     * so the update is posted there.
     */
    public void setGreen(final int greenValue) {
        currentGreen = greenValue;
        final int currentRedFinal = currentRed;
        final int currentBlueFinal = currentBlue;
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorPicker.setColor(Color.rgb(currentRedFinal, greenValue, currentBlueFinal));
            }

        });

    }

    public void setBlue(final int blueValue) {
        currentBlue = blueValue;
        final int currentRedFinal = currentRed;
        final int currentGreenFinal = currentGreen;
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorPicker.setColor(Color.rgb(currentRedFinal, currentGreenFinal, blueValue));
            }

        });
    }

    /**
     * Maps a 0–255 channel value linearly onto min..max and rounds it. With min 0, max 100 and
     * value 128, the result is 50.196, which rounds to 50.
     */
    private int getPercentageFromMinAndMax(float min, float max, int value) {
        return Math.round((min + (float) value / (float) 255 * (max - min)));
    }


    /**
     * Visibility changes are posted to the activity's UI thread, since Android views may only be
     * changed there.
     */
    public void enter() {
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thisContext.setVisibility(VISIBLE);
            }
        });

    }

    public void leave() {
        appState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thisContext.setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Called repeatedly during a drag, and forwarded only when actOnColorChange is set.
     */
    @Override
    public void onChangeColor(float[] rgb) {
        if (actOnColorChange) executeColorPickerChangedAction(rgb);
    }

    /**
     * Runs the change path every time, so the final colour is sent even when live sending is off.
     * The release actions then get the stored values as ceil(channel / 2.55) and are dispatched:
     * 255 gives 100, 128 gives 51 and 0 gives 0.
     */
    @Override
    public void didFinishChangingColor(float[] rgb) {
        executeColorPickerChangedAction(rgb);
        if (releaseActions.size() > 0) {
            for (int i = 0; i < releaseActions.size(); i++) {
                releaseActions.get(i).WheelRValue = (int)Math.ceil((double)currentRed / 2.55);
                releaseActions.get(i).WheelGValue = (int)Math.ceil((double)currentGreen / 2.55);
                releaseActions.get(i).WheelBValue=(int)Math.ceil((double)currentBlue /2.55);
            }
            new DoAction(releaseActions, appState);
        }
    }

    /**
     * Does not read rgb, so push actions are stamped with the channel values left by the previous
     * change or set call, before this drag updates them.
     */
    @Override
    public void didStartChangingColor(float[] rgb) {
        if (pushActions.size() > 0) {
            for (int i = 0; i < pushActions.size(); i++) {
                pushActions.get(i).WheelRValue = (int)Math.ceil((double)currentRed / 2.55);
                pushActions.get(i).WheelGValue = (int)Math.ceil((double)currentGreen / 2.55);
                pushActions.get(i).WheelBValue=(int)Math.ceil((double)currentBlue /2.55);
            }
            new DoAction(pushActions, appState);
        }
    }

    /**
     * The steps run in a fixed order: record the interaction, optionally dispatch a day/night
     * level action, store the new channels, stamp the press-and-hold actions, build number, iLight
     * and HDL commands, then dispatch commandsToSend before pressAndHoldActions.
     */
    private void executeColorPickerChangedAction(float[] rgb) {
        // The interaction time is kept in whole seconds since the epoch.
        appState.lastUserInteraction = (System.currentTimeMillis() / 1000L);
        appState.pageTimeoutDealtWith = false;

        // Only when nightModeDealtWith is true is a type 13 action sent. It carries the night
        // maximum when the 1-based night mode flag is on, otherwise the day maximum. The flag is
        // then cleared, so later changes skip this block until it is true again.
        if (appState.nightModeDealtWith){
            LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
            EvroToAction nightModeAction;
            if ((appState.nightModeFlagID > 0) && (appState.flags.get(appState.nightModeFlagID - 1).state)){
                nightModeAction = new EvroToAction(13, String.valueOf(appState.nightModeMaxLevel), "", "", "", "", "", "", 0.00, -1, " ",0,0,0,0);
            }
            else {
                nightModeAction = new EvroToAction(13, String.valueOf(appState.dayModeMaxLevel), "", "", "", "", "", "", 0.00, -1, " ",0,0,0,0);
            }
            actions.add(nightModeAction);
            Context context = appState.getApplicationContext();
            DoAction da = new DoAction(actions, context);
        }

        appState.nightModeDealtWith = false;
        LinkedList<EvroToAction> commandsToSend = new LinkedList<EvroToAction>();
        System.out.println("Color Changed2 R:"+rgb[0]+" G:"+rgb[1]+" B:"+rgb[2]);
        // Picker components are 0–1 floats and are truncated, so 0.5 becomes 127 and 1.0 becomes
        // 255.
        currentRed = (int) (rgb[0] * 255.0f);
        currentGreen = (int) (rgb[1] * 255.0f);
        currentBlue = (int) (rgb[2] * 255.0f);

        if (pressAndHoldActions.size() > 0) {
            for (int i = 0; i < pressAndHoldActions.size(); i++) {
                pressAndHoldActions.get(i).WheelRValue = (int)Math.ceil((double)currentRed / 2.55);
                pressAndHoldActions.get(i).WheelGValue = (int)Math.ceil((double)currentGreen / 2.55);
                pressAndHoldActions.get(i).WheelBValue=(int)Math.ceil((double)currentBlue /2.55);
            }
        }

        // Each bound number gets its scaled value plus a type 2 action. The action's address is N,
        // then the 1-based number ID padded to four digits, then the integer value: index 4 with
        // value 50 gives N000550.
        if (redNumID >= 0) {
            EvroToNumber number = appState.numbers.get(redNumID);
            if (number != null) {


                number.current = (float) getPercentageFromMinAndMax(number.min, number.max, currentRed);
                String address = "N" + String.format("%04d", redNumID + 1) + number.current.intValue();
                commandsToSend.add(new EvroToAction(2, address, "", "", "", "", "", "", 0.0, -1, "",0,0,0,0));
            }
        }

        if (greenNumID >= 0) {
            EvroToNumber number = appState.numbers.get(greenNumID);
            if (number != null) {
                number.current = (float) getPercentageFromMinAndMax(number.min, number.max, currentGreen);
                String address = "N" + String.format("%04d", greenNumID + 1) + number.current.intValue();
                commandsToSend.add(new EvroToAction(2, address, "", "", "", "", "", "", 0.0, -1, "",0,0,0,0));

            }
        }

        if (blueNumID >= 0) {
            EvroToNumber number = appState.numbers.get(blueNumID);
            if (number != null) {
                number.current = (float) getPercentageFromMinAndMax(number.min, number.max, currentBlue);
                String address = "N" + String.format("%04d", blueNumID + 1) + number.current.intValue();
                commandsToSend.add(new EvroToAction(2, address, "", "", "", "", "", "", 0.0, -1, "",0,0,0,0));

            }
        }
        // server is used as an index into appState.devices to choose the command format. Either
        // way, three commands are built: red on the configured scene channel, green on the next
        // and blue on the one after, each with the 0–100 level ceil(channel / 2.55).
        if (iLightFunction > 0) {
            // device type 94 takes CAN-formatted commands
            if (appState.devices.get(server).type == 94) {
                String iLightCommand = appState.createiLightCANCommand(iLightFunction, Utils.getiLightArea(this), Utils.getiLightSceneChannel(this), (int) Math.ceil((double) currentRed / 2.55), iLightFade, 0, 0, server);
                String serv = Integer.toString(server);
                commandsToSend.add(new EvroToAction(1, iLightCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));

                iLightCommand = appState.createiLightCANCommand(iLightFunction, Utils.getiLightArea(this), Utils.getiLightSceneChannel(this) + 1, (int) Math.ceil((double) currentGreen / 2.55), iLightFade, 0, 0, server);
                commandsToSend.add(new EvroToAction(1, iLightCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));

                iLightCommand = appState.createiLightCANCommand(iLightFunction, Utils.getiLightArea(this), Utils.getiLightSceneChannel(this) + 2, (int) Math.ceil((double) currentBlue / 2.55), iLightFade, 0, 0, server);
                commandsToSend.add(new EvroToAction(1, iLightCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));
            } else {
                String iLightCommand = appState.createiLightCommand(iLightFunction, Utils.getiLightArea(this), Utils.getiLightSceneChannel(this), (int) Math.ceil((double) currentRed / 2.55), iLightFade);
                String serv = Integer.toString(server);
                commandsToSend.add(new EvroToAction(1, iLightCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));

                iLightCommand = appState.createiLightCommand(iLightFunction, Utils.getiLightArea(this), Utils.getiLightSceneChannel(this) + 1, (int) Math.ceil((double) currentGreen / 2.55), iLightFade);
                commandsToSend.add(new EvroToAction(1, iLightCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));

                iLightCommand = appState.createiLightCommand(iLightFunction, Utils.getiLightArea(this), Utils.getiLightSceneChannel(this) + 2, (int) Math.ceil((double) currentBlue / 2.55), iLightFade);
                commandsToSend.add(new EvroToAction(1, iLightCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));
            }
        }

        // Only function type 1 builds HDL commands. Each comma-separated destination gets three
        // commands, red on hdlParam1, green on hdlParam1 + 1 and blue on hdlParam1 + 2, so "a,b"
        // yields six. The byte casts keep only the low eight bits of each value.
        if (hdlFunctionType == 1) {
            if (hdlDestinations != null && !hdlDestinations.isEmpty()) {
                String[] destinations = hdlDestinations.split(",");
                for (int i = 0; i < destinations.length; i++) {
                    String hdlCommand = appState.createHDLCommand(hdlFunctionType, (byte) hdlParam1, (byte) (int) Math.ceil((double) currentRed / 2.55), (byte) hdlParam3, destinations[i]);
                    String serv = Integer.toString(server);
                    commandsToSend.add(new EvroToAction(1, hdlCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));

                    hdlCommand = appState.createHDLCommand(hdlFunctionType, (byte) (hdlParam1 + 1), (byte) (int) Math.ceil((double) currentGreen / 2.55), (byte) hdlParam3, destinations[i]);
                    commandsToSend.add(new EvroToAction(1, hdlCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));

                    hdlCommand = appState.createHDLCommand(hdlFunctionType, (byte) (hdlParam1 + 2), (byte) (int) Math.ceil((double) currentBlue / 2.55), (byte) hdlParam3, destinations[i]);
                    commandsToSend.add(new EvroToAction(1, hdlCommand, "", serv, "", "", "", "", 0.0, -1, "", 0, 0, 0, 0));
                }
            }
        }
        // The built commands are dispatched before the press-and-hold actions, which were stamped
        // with the new values earlier.
        if (commandsToSend.size() > 0) {
            new DoAction(commandsToSend, appState);
        }

        if (pressAndHoldActions.size() > 0) {
            DoAction da = new DoAction(pressAndHoldActions, appState);
        }
    }


    /**
     * Plain getters required by iLightComponent.
     */
    @Override
    public int getiLightArea() {
        return iLightArea;
    }

    @Override
    public int getiLightAreaNumber() {
        return iLightAreaNumber;
    }

    @Override
    public int getiLightSceneChannel() {
        return iLightSceneChannel;
    }

    @Override
    public int getiLightSceneChannelNumber() {
        return iLightSceneChannelNumber;
    }
}
