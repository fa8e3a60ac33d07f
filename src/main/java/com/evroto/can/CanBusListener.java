/*
 * Routes each incoming CAN frame to the first handler whose pattern matches it. Every frame first
 * goes to all data callbacks registered with CanBus. After that, a frame equal to the string set
 * through setIgnoreNext is dropped once. Frames on ids 538 and 57A go to receiveBlock, which
 * rebuilds multi-frame text payloads in static fields, acknowledges each frame and passes the
 * finished text to a one-shot receiver callback. The other patterns, most keyed on this device's
 * id, set the system clock, answer info requests, or change lock mode, id, name, LED area and
 * backlight profiles. All state here is static.
 */
package com.evroto.can;

import android.util.Log;

import com.evroto.platform.Platform;
import com.alterel.android.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CanBusListener
{
    /**
     * One-shot consumer of the next completed block; it is cleared after it fires. It is armed by
     * the name-update handler or by setReceiverCallback.
     */
    private static CanBlockDataCallback receiverCallback;
    /**
     * Hex byte tokens of the block being assembled, including its trailing null byte.
     */
    private static ArrayList<String> receivedBytes = new ArrayList<String>();
    /**
     * Total byte count announced by a block's first frame; the block is complete when
     * receivedBytes reaches this size.
     */
    private static int receivingBytes;

    /**
     * Formatted frame (id#hex, no spaces) to drop once; the data callbacks still see it first.
     */
    private static String ignoreNext;
    /**
     * Sender id (first two data bytes) of the block in progress; continuation frames from any
     * other sender are ignored.
     */
    private static String receivingFrom;

    /**
     * The value must match getFormattedString output exactly, including letter case.
     */
    public static void setIgnoreNext(String data) {
        ignoreNext = data;
    }

    /**
     * Handlers are tried in order and the first match returns, so reordering changes behaviour.
     * Patterns are anchored only at the start, so extra trailing data still matches. For example,
     * cmd "3C2" with data "00 00 00 00" is tested as "3C2#00000000".
     */
    public static void onData(String cmd, String data)
    {
        CanMessage message = new CanMessage(cmd, data);
        String str;

        ArrayList<CanDataCallback> dataCallbacks = CanBus.getDataCallbacks();

        Log.d("CanBus", "> data callback listeners: " + dataCallbacks.size());
        for(int i = 0; i < dataCallbacks.size(); i++) dataCallbacks.get(i).onData(message.getFormattedString());

        // ignoreNext is compared only after the callbacks run, and is cleared on the first hit.
        if(message.getFormattedString().equals(ignoreNext))
        {
            ignoreNext = null;
            return;
        }

        String deviceId = CanBus.getDeviceId();
        String deviceType = CanBus.getDeviceType();
        // The lock mode is read once per frame; the name and id updates are allowed only when it
        // is 3, otherwise a locked error is sent.
        int lockMode = CanBus.getLockMode();

        Pattern pattern = Pattern.compile("^(538|57A)#");
        Matcher matcher = pattern.matcher(message.getFormattedString());

        // Block frames skip all the device-id handlers below.
        if(matcher.find()){
            receiveBlock(message);
            return;
        }

        // Skips the first two data bytes, then captures six bytes: seconds, minutes, hours, day,
        // month, year.
        pattern = Pattern.compile("^3FE#[\\dA-Fa-f]{4}([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})");
        matcher = pattern.matcher(message.getFormattedString());

        int seconds;
        int minutes;
        int hours;
        int day;
        int month;
        int year;

        if(matcher.find()){
            // Each field is a hex byte, e.g. 1A is 26 seconds.
            seconds = Integer.parseInt(matcher.group(1), 16);
            minutes = Integer.parseInt(matcher.group(2), 16);
            hours = Integer.parseInt(matcher.group(3), 16);
            day = Integer.parseInt(matcher.group(4), 16);
            // Only the low five bits give the month, e.g. 0x8C (140) & 31 = 12.
            month = Integer.parseInt(matcher.group(5), 16) & 31;
            // Year of the century, e.g. byte 18 (24) becomes 2024.
            year = Integer.parseInt(matcher.group(6), 16) + 2000;

            Platform.setSystemTime(year,month,day,hours,minutes,seconds);

            return;
        }

        // Duplicate id message (for an existing device id)
        pattern = Pattern.compile("^410#.." + deviceId + "..");
        // Matches any 410 frame whose bytes 1-2 equal this device's id; the dots accept any
        // characters, not only hex.
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find()){
            Log.d("CanBus", "> sending duplicate id error...");
            CanBus.sendDuplicateIdError();
            return;
        }

        // General request for info from master
        pattern = Pattern.compile("^3C2#(?:00|1D|1E)(?:0000|" + deviceId + ")00(?:00)?");
        // A first byte of 00, 1D or 1E, addressed to 0000 or to this id, gets the reply 3C0 with
        // type, id and 0000.
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find()){
            CanBus.send("3C0#" + deviceType + deviceId + "0000");
            return;
        }

        // Lock device
        pattern = Pattern.compile("^039#" + deviceId + "([\\dA-Fa-f]{2})");
        matcher = pattern.matcher(message.getFormattedString());

        // The byte after the id becomes the lock mode and is echoed on 038; e.g. a value of 03
        // unlocks name and id updates.
        if(matcher.find()){
            CanBus.setLockMode(Integer.parseInt(matcher.group(1), 16));
            CanBus.send("038#" + deviceId + matcher.group(1));
            return;
        }

        // Return device type
        pattern = Pattern.compile("^3D4#" + deviceId + "25");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find()){
            CanBus.send("3D0#" + deviceId + "25" + deviceType + "0000");
            return;
        }

        // Return device name
        pattern = Pattern.compile("^3D4#" + deviceId + "1201");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find()){
            // The name is sent as a multi-frame block rather than as one frame.
            CanBus.sendBlock(CanBus.getDeviceName());
            return;
        }

        // Update device name
        pattern = Pattern.compile("^3D2#" + deviceId + "14");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find()){
            if(lockMode == 3) {
                // The new name is not in this frame; it arrives later as a 538/57A block, and this
                // callback stores it once that block completes.
                receiverCallback = new CanBlockDataCallback() {
                    @Override
                    public void onData(String data) {
                        CanBus.setDeviceName(data);
                    }
                };
            } else {
                CanBus.sendDeviceLockedError();
            }
            return;
        }

        // Return led area
        pattern = Pattern.compile("^440#" + deviceId + "91");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find()){
            int ledArea = CanBus.getLedArea();
            // Prepending "0000" and cutting as many characters as the hex has gives the last four
            // characters, e.g. 0x1A3 gives "00001a3", then "01a3".
            CanBus.send("470#" + deviceId + ("0000" + Integer.toHexString(ledArea)).substring(Integer.toHexString(ledArea).length()));
            return;
        }

        // Update led area
        pattern = Pattern.compile("^440#" + deviceId + "11[\\dA-Fa-f]{4}");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find()){
            // Bytes 0-1 are the id and byte 2 the sub-code, so bytes 3-4 hold the new area; this
            // assumes one space-separated token per byte.
            String hex = message.getByteStrings().get(3) + message.getByteStrings().get(4);
            CanBus.setLedArea(Integer.parseInt(hex, 16));
            CanBus.send("470#" + deviceId + "11" + hex);
            return;
        }

        // return device system software version
        pattern = Pattern.compile("^3D4#" + deviceId + "21");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            String version = Utils.getVersion();
            // Needs at least two dot-separated numeric segments, or parsing throws.
            String[] segments = version.split("\\.");

            str = "";
            // E.g. version "3.7.1" gives "0307P", sent as ASCII hex "3033303750".
            str +=  String.format("%02d",  Integer.parseInt(segments[0]));
            str +=  String.format("%02d",  Integer.parseInt(segments[1]));
            str += "P";

            ArrayList<String> hex = new ArrayList<String>();

            for(int i = 0; i < str.length(); i++)
            {
                int n = str.charAt(i);
                // Each character code is padded to two hex digits, e.g. 'P' (80) gives "50".
                hex.add(("00" + Integer.toHexString(n)).substring(Integer.toHexString(n).length()));
            }

            CanBus.send("3D0#" + deviceId + "21" + String.join("", hex));
            return;
        }

        // return device serial
        pattern = Pattern.compile("^3D4#" + deviceId + "20");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            try {
                String sn = Platform.getSerialNumber().toUpperCase();
                // The serial is read as hex and sent as its first ten decimal digits, so it needs
                // at least ten digits. The IOException is rethrown unchecked.
                BigInteger serial = new BigInteger(sn, 16);
                CanBus.send("3D0#" + deviceId + "20" + serial.toString().substring(0, 10));
                return;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // return device controller reset controller (todo perhaps)
        pattern = Pattern.compile("^3D4#" + deviceId + "2A00");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            // Fixed reply; no reset is done.
            CanBus.send("3D0#" + deviceId + "2A0000");
            return;
        }

        // return device controller hardware version (todo perhaps)
        pattern = Pattern.compile("^3D4#" + deviceId + "24");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            // Fixed all-zero hardware version.
            CanBus.send("3D0#" + deviceId + "2400000000");
            return;
        }

        // Master changing device ids
        pattern = Pattern.compile("^030#" + deviceId + "0020");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            // A 030 frame with 0020 after this id makes the device take a new id.
            CanBus.cycleDeviceId();
            return;
        }

        // update device id
        pattern = Pattern.compile("^3D2#" + deviceId + "10[\\dA-Fa-f]{4}");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            if(lockMode == 3) {
                ArrayList<String> bytes = message.getByteStrings();
                // Bytes 3-4 hold the requested id. "FFFF" (upper case only) resets the id instead.
                // Either reply is addressed with the old id captured above, followed by 40 and the
                // id now in use.
                str = bytes.get(3) + bytes.get(4);

                if(str.equals("FFFF"))
                {
                    CanBus.send("3D0#" + deviceId + "40" + CanBus.resetDeviceId());
                } else {
                    CanBus.setDeviceId(str);
                    CanBus.send("3D0#" + deviceId + "40" + str);
                }
            } else {
                CanBus.sendDeviceLockedError();
            }
            return;
        }

        // return a profile
        pattern = Pattern.compile("^440#" + deviceId + "8([1-4])");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            // The profile digit 1-4 becomes index 0-3, and request 8n is answered with sub-code
            // 0n.
            int id = Integer.parseInt(matcher.group(1), 16) - 1;
            CanBacklightProfile profile = CanBacklightController.getInstance().getProfile(id);
            // Fade time goes out in units of 1250 with truncation, e.g. 3000 gives 2.
            int fadeTime = profile.getFadeTime() / 1250;
            String profileHex = Utils.toHexByte(profile.getMaxIntensity()) + Utils.toHexByte(profile.getMinIntensity()) + Utils.toHexByte(profile.getFadedIntensity()) + "00" + Utils.toHexByte(fadeTime);
            CanBus.send("470#" + deviceId + "0" + matcher.group(1) + profileHex);
            return;
        }

        // update a profile
        pattern = Pattern.compile("^440#" + deviceId + "0([1-4])[\\dA-Fa-f]{10}");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            List<String> bytes = message.getByteStrings();
            int id = Integer.parseInt(matcher.group(1), 16) - 1;
            int maxIntensity = Integer.parseInt(bytes.get(3),16);
            int minIntensity = Integer.parseInt(bytes.get(4),16);
            // Data bytes 3 to 7 are laid out as in the reply above: max, min, faded, 00 and the
            // fade time in units of 1250.
            int fadedIntensity = Integer.parseInt(bytes.get(5),16);
            // Byte 6 (the 00 slot) is ignored.
            int newFadeTime = Integer.parseInt(bytes.get(7),16) * 1250;

            CanBacklightController.getInstance().updateProfile(id, maxIntensity, minIntensity, fadedIntensity, newFadeTime);

            // The reply is read back from the controller, so it shows the stored values, not the
            // request.
            CanBacklightProfile profile = CanBacklightController.getInstance().getProfile(id);
            int fadeTime = profile.getFadeTime() / 1250;
            String profileHex = Utils.toHexByte(profile.getMaxIntensity()) + Utils.toHexByte(profile.getMinIntensity()) + Utils.toHexByte(profile.getFadedIntensity()) + "00" + Utils.toHexByte(fadeTime);
            CanBus.send("470#" + deviceId + "0" + matcher.group(1) + profileHex);
            return;
        }

        // update active backlight profile
        pattern = Pattern.compile("^441#" + deviceId + "120[1-4]");
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            List<String> bytes = message.getByteStrings();
            // Byte 3 ("01"-"04") becomes profile index 0-3.
            int id = Integer.parseInt(bytes.get(3),16) - 1;
            Log.d("CanBus", "> new backlight profile: " + id);
            CanBacklightController.getInstance().setActiveProfile(id);
            return;
        }

        // handle leds on here (just change the backlight profile)
        pattern = Pattern.compile("^442#" + Utils.toTwoHexBytes(CanBus.getLedArea()) + "120[1-4]");
        // Addressed by LED area instead of device id, so every device sharing that area switches
        // profile together. This handler is last, so an unmatched frame ends here with no effect.
        matcher = pattern.matcher(message.getFormattedString());

        if(matcher.find())
        {
            List<String> bytes = message.getByteStrings();
            int id = Integer.parseInt(bytes.get(3),16) - 1;
            Log.d("CanBus", "> new backlight profile: " + id);
            CanBacklightController.getInstance().setActiveProfile(id);
        }
    }

    /**
     * Bytes 0-1 are the sender and byte 2 the sequence. A first frame has sequence 00, a two-byte
     * total count and then payload; later frames carry only payload. For example,
     * "57A#1234000005414243" starts a 5-byte block holding 41 42 43, and "57A#1234014400"
     * completes it, giving "ABCD" with the final null dropped.
     */
    private static void receiveBlock(CanMessage message)
    {
        ArrayList<String> bytes = message.getByteStrings();
        Matcher matcher;
        String finalCall = null;
        String buffer = "";

        // A first frame needs two or three payload bytes after the count.
        matcher = Pattern.compile("(538|57A)#([\\dA-Fa-f]{4})00([\\dA-Fa-f]{4})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})?$").matcher(message.getFormattedString());
        if(matcher.find()) {
            receivingBytes = Integer.parseInt(bytes.get(3) + bytes.get(4), 16);
            receivingFrom = bytes.get(0) + bytes.get(1);
            // A new first frame replaces any partial block.
            receivedBytes = new ArrayList<String>();
            finalCall = bytes.get(2);
            List<String> rec = bytes.subList(5, bytes.size());
            for(int i = 0; i < rec.size(); i++){
                receivedBytes.add(rec.get(i));
            }
        }

        // The lookahead (?!00) rejects sequence 00, so a first frame is never read as a
        // continuation; one to six payload bytes are accepted.
        matcher = Pattern.compile("(538|57A)#([\\dA-Fa-f]{4})(?!00)([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})([\\dA-Fa-f]{2})?([\\dA-Fa-f]{2})?([\\dA-Fa-f]{2})?([\\dA-Fa-f]{2})?$").matcher(message.getFormattedString());
        if(matcher.find()) {
            // ignore continuation frames unless a block from the same sender has been started
            if(receivingFrom == null || !receivingFrom.equals(bytes.get(0) + bytes.get(1))) return;
            finalCall = bytes.get(2);
            List<String> rec = bytes.subList(3, bytes.size());
            for(int i = 0; i < rec.size(); i++){
                receivedBytes.add(rec.get(i));
            }
        }

        // Each accepted frame is acknowledged on 578 with this device's id and its sequence byte;
        // frames skipped above get no ack.
        if(finalCall != null) {
            CanBus.send("578#" + CanBus.getDeviceId() + finalCall);
        }

        if(receivingBytes == receivedBytes.size())
        {
            // The last byte is the null terminator, and each other hex byte becomes one char.
            for(int i = 0; i < receivedBytes.size() - 1; i++){
                buffer += (char)Integer.parseInt(receivedBytes.get(i), 16);
            }

            // Without an armed callback the assembled text is discarded.
            if(receiverCallback != null) {
                receiverCallback.onData(buffer);
                receiverCallback = null;
            }
        }
    }

    /**
     * Replaces any callback already armed.
     */
    public static void setReceiverCallback(CanBlockDataCallback callback) {
        receiverCallback = callback;
    }

    public static native void listen();

    static {
        // Loads the native library when the class loads; listen is implemented there.
        System.loadLibrary("canbus_listener");
    }
}
