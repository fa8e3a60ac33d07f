/*
 * Manages this device's presence on the CAN bus through static state: id, name, LED area and lock
 * mode, the first three persisted as one-line files in Documents. init runs the startup steps: it
 * powers the bus, restores or creates the persisted settings, starts the listener thread, and
 * announces the device with a 410 frame. Outgoing frames go through send, which tells
 * CanBusListener which echoes to ignore. cycleDeviceId persists the new id and re-announces it.
 * The request methods build query frames and return without sending when given negative arguments.
 */
package com.evroto.can;

import android.util.Log;

import com.evroto.platform.Platform;
import com.evroto.platform.SystemPropertiesUtils;
import com.alterel.android.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CanBus {
    private static final String TAG = "CanBus";

    /**
     * Set once the listener thread has started, so listen never starts a second one.
     */
    private static boolean listening = false;

    /**
     * Default until readDeviceId or setDeviceId replaces it.
     */
    private static String deviceId = "0000";
    private static String deviceName = "<unknown tse>";
    private static int ledArea;
    private static int lockMode;

    /**
     * The same list is returned by getDataCallbacks, so changes through that reference change the
     * registrations.
     */
    private static ArrayList<CanDataCallback> dataCallbacks = new ArrayList<>();

    public static void init() {
        try {
            // First, ensure the power circuit is enabled
            SystemPropertiesUtils.set("can.power", "on");
            // Wait for the CAN interface to start
            Thread.sleep(2000);

            // The read methods store what they find in the static fields. These locals only decide
            // whether a default must be written.
            String deviceId = readDeviceId();
            // A missing id, or one not four characters long, is replaced by one derived from the
            // serial number.
            if (deviceId == null || deviceId.length() != 4) resetDeviceId();

            String deviceName = readDeviceName();
            if (deviceName == null) {
                try {
                    setDeviceName(Platform.getDeviceName());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            int ledArea = readLedArea();
            // -1 means no stored area, so 1 is stored as the default.
            if (ledArea == -1) setLedArea(1);

            // The listener is started, with a short pause, before the announcement, so it is
            // running when the 410 frame goes out.
            listen();
            Thread.sleep(500);

            sendNewDeviceMessage();

        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void registerDataCallback(CanDataCallback callback) {
        dataCallbacks.add(callback);
    }

    public static void unregisterDataCallback(CanDataCallback callback) {
        dataCallbacks.remove(callback);
    }

    public static void unregisterAllDataCallbacks() {
        dataCallbacks.clear();
    }

    public static ArrayList<CanDataCallback> getDataCallbacks() {
        return dataCallbacks;
    }

    public static void send(String data) {
        // Matches a 3FE frame with a four-hex-digit prefix and six further hex bytes. Only such
        // frames skip the ignore list; every other frame is marked to be dropped when the listener
        // sees it come back.
        Pattern pattern = Pattern.compile("^3FE#[\\dA-Fa-f]{4}([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})");
        Matcher matcher = pattern.matcher(data);

        if (!matcher.find()) {
            // let the listener ignore this message when it is received back
            CanBusListener.setIgnoreNext(data);
        }

        CanBusSender.send(data);
    }

    public static void send(String data, CanBlockDataCallback onHexBlockData) {
        // The callback is installed before sending so it is in place for a reply. The frame is
        // then marked as an echo to ignore.
        CanBusListener.setReceiverCallback(onHexBlockData);
        CanBusSender.send(data);
        CanBusListener.setIgnoreNext(data);
    }

    public static void sendBlock(String data) {
        CanBusSender.sendBlock(data);
    }

    public static void sendNewDeviceMessage() {
        // The log line separates type, id and trailing byte with spaces; the frame itself is sent
        // without them.
        Log.d(TAG, "> sending CAN message: 410# " + getDeviceType() + " " + deviceId + " 00");
        send("410#" + getDeviceType() + deviceId + "00");
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        // An id of any other length is logged and dropped, leaving the current id and file
        // unchanged.
        if (deviceId.length() != 4) {
            Log.e(TAG, "> invalid device id: " + deviceId);
            return;
        }

        CanBus.deviceId = deviceId;
        Log.d(TAG, "> deviceId set to: " + CanBus.deviceId);

        try {
            File f = new File("/storage/emulated/0/Documents/can_id.dat");
            f.createNewFile();
            FileWriter writer = new FileWriter(f, false);
            writer.write(CanBus.deviceId);
            writer.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String cycleDeviceId() {
        // Only the last two hex digits change: "FF3A" gives 0x3A + 1 = 59, and the prefix "FF"
        // stays.
        String idPrefix = deviceId.substring(0, 2);
        String cyclePositions = Character.toString(deviceId.charAt(2)) + deviceId.charAt(3);

        int newIdValue = Integer.parseInt(cyclePositions, 16) + 1;

        // Past 253 (0xFD) the suffix wraps, so "FFFD" yields 254 and restarts at 1. This matches
        // the 253 limit in resetDeviceId.
        if (newIdValue > 253) {
            // restart cycle
            newIdValue = 1;
        }

        String newId = idPrefix + Utils.toHexByte(newIdValue);

        // The new id is saved, then announced with a fresh 410 frame.
        setDeviceId(newId);
        sendNewDeviceMessage();

        return newId;
    }

    public static String resetDeviceId() {
        try {
            // The suffix is the first two serial characters in upper case; values above FD, or
            // characters that are not hex, become 01, giving ids like "FF3A".
            String deviceIdSuffix = Platform.getSerialNumber().toUpperCase().substring(0, 2);
            if (!deviceIdSuffix.matches("[\\dA-F]{2}") || Long.parseLong(deviceIdSuffix, 16) > 253) {
                deviceIdSuffix = "01";
            }
            String newId = "FF" + deviceIdSuffix;

            setDeviceId(newId);

            return newId;

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String deviceName) {
        CanBus.deviceName = deviceName;
        Log.d(TAG, "> deviceName set to: " + CanBus.deviceName);

        try {
            File f = new File("/storage/emulated/0/Documents/can_name.dat");
            f.createNewFile();
            FileWriter writer = new FileWriter(f, false);
            writer.write(CanBus.deviceName);
            writer.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int getLedArea() {
        return ledArea;
    }

    /**
     * Stored as decimal text, which readLedArea parses back.
     */
    public static void setLedArea(int ledArea) {
        CanBus.ledArea = ledArea;
        Log.d(TAG, "> led area set to: " + CanBus.ledArea);

        try {
            File f = new File("/storage/emulated/0/Documents/can_led_area.dat");
            f.createNewFile();
            FileWriter writer = new FileWriter(f, false);
            writer.write(Integer.toString(CanBus.ledArea));
            writer.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String getDeviceType() {
        try {
            return Platform.getCanDeviceType();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Held in memory only, unlike id, name and LED area, so it starts at 0 in each process.
     */
    public static void setLockMode(int lockMode) {
        CanBus.lockMode = lockMode;
        Log.d(TAG, "> new lock mode: " + lockMode);
    }

    public static int getLockMode() {
        return lockMode;
    }

    /**
     * Error frames carry the device id followed by a code: 1010 for locked here, 0020 for a
     * duplicate id below.
     */
    public static void sendDeviceLockedError() {
        send("030#" + deviceId + "1010");
    }

    public static void sendDuplicateIdError() {
        send("030#" + deviceId + "0020");
    }

    public static void requestCurrentScene(int scene) {
        // Negative scene numbers are ignored. Otherwise the scene is encoded with
        // Utils.toTwoHexBytes on frame 3E9, followed by 03.
        if (scene < 0) return;
        send("3E9#" + Utils.toTwoHexBytes(scene) + "03");
    }

    public static void requestCurrentChannelLevel(int channel, int level) {
        // Channel and level must both be non-negative. Each is encoded with Utils.toTwoHexBytes,
        // then 12 is appended.
        if (channel < 0 || level < 0) return;
        send("3E8#" + Utils.toTwoHexBytes(channel) + Utils.toTwoHexBytes(level) + "12");
    }

    public static void requestCurrentHvacTemperature(int zone) {
        // The four HVAC requests share frame 302 and the zone encoding. They differ only in the
        // last byte: 82 temperature, 83 fan speed, 84 mode, 85 setpoint.
        if (zone < 0) return;
        send("302#" + Utils.toTwoHexBytes(zone) + "82");
    }

    public static void requestCurrentHvacSetpoint(int zone) {
        if (zone < 0) return;
        send("302#" + Utils.toTwoHexBytes(zone) + "85");
    }

    public static void requestCurrentHvacFanSpeed(int zone) {
        if (zone < 0) return;
        send("302#" + Utils.toTwoHexBytes(zone) + "83");
    }

    public static void requestCurrentHvacMode(int zone) {
        if (zone < 0) return;
        send("302#" + Utils.toTwoHexBytes(zone) + "84");
    }

    private static void listen() {
        // Repeat calls return at once. The flag is checked on the calling thread and set after the
        // thread starts.
        if (listening) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                CanBusListener.listen();
            }
        }).start();

        listening = true;
    }

    /**
     * Keeps only the last line of the file. A missing or blank file gives null, which init treats
     * as no stored id.
     */
    private static String readDeviceId() {
        File f = new File("/storage/emulated/0/Documents/can_id.dat");

        try {
            Scanner reader = new Scanner(f);

            String data = null;
            while (reader.hasNextLine()) {
                data = reader.nextLine();
            }
            reader.close();

            if (data == null || data.trim().equals("")) return null;

            Log.d(TAG, "> deviceId read as: " + data.trim());

            return deviceId = data.trim();

        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    private static String readDeviceName() {
        File f = new File("/storage/emulated/0/Documents/can_name.dat");

        try {
            Scanner reader = new Scanner(f);

            String data = null;
            while (reader.hasNextLine()) {
                data = reader.nextLine();
            }
            reader.close();

            if (data == null || data.trim().equals("")) return null;

            Log.d(TAG, "> deviceName read as: " + data.trim());

            return deviceName = data.trim();

        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns -1 for a missing or blank file; any other content must parse as an integer.
     */
    private static int readLedArea() {
        File f = new File("/storage/emulated/0/Documents/can_led_area.dat");

        try {
            Scanner reader = new Scanner(f);

            String data = null;
            while (reader.hasNextLine()) {
                data = reader.nextLine();
            }
            reader.close();

            if (data == null || data.trim().equals("")) return -1;

            Log.d(TAG, "> led area read as: " + data.trim());

            return ledArea = Integer.parseInt(data.trim());

        } catch (FileNotFoundException ex) {
            return -1;
        }
    }
}
