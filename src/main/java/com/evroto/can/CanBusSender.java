/*
 * Sends a string as a 57A block that receiveBlock can read back, and exposes the native send.
 * sendBlock turns each char into a two-digit hex byte and appends a null terminator. The first
 * frame carries the device id, sequence 00, the total byte count and up to three bytes. Each later
 * frame carries the next sequence number and up to five bytes, 50 ms apart. For example, "ABCD"
 * becomes 41 42 43 44 00, sent as "…00<count>414243" and then "…014400".
 */
package com.evroto.can;

import com.alterel.android.Utils;

import java.util.ArrayList;

public class CanBusSender
{
    public static void sendBlock(String str) {
        ArrayList<String> hex = new ArrayList<String>();
        // The sequence number is written with %02d, so it uses decimal digits.
        int hexNum = 0;
        String out;
        String deviceId = CanBus.getDeviceId();

        for(int i = 0; i < str.length(); i++)
        {
            int n = str.charAt(i);
            hex.add(("00" + Integer.toHexString(n)).substring(Integer.toHexString(n).length()));
        }

        //null terminate string
        hex.add("00");

        // The count includes the terminator, e.g. "ABCD" gives 5.
        String byteCount = Utils.toTwoHexBytes(hex.size());
        out = "57A#" + deviceId + String.format("%02d", hexNum) + byteCount;

        // push the first 3 bytes...
        for(int i = 0; i < 3 && hex.size() != 0; i++)
        {
            String hexByte = hex.get(0);
            // Bytes are taken from the front to keep their order.
            hex.remove(0);

            out += hexByte.toUpperCase();
        }

        // send the first 8 byte packet off with the total byte count
        CanBus.send(out);

        while(hex.size() > 0)
        {
            // wait a small sec
            try {
                // An interrupt is rethrown unchecked and stops the rest of the block.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            hexNum++;
            out = "57A#" + deviceId + String.format("%02d", hexNum);

            // push the remaining 5 bytes
            for(int i = 0; i < 5 && hex.size() != 0; i++)
            {
                String hexByte = hex.get(0);
                hex.remove(0);

                out += hexByte.toUpperCase();
            }

            CanBus.send(out);
        }
    }

    public static native void send(String str);

    static {
        System.loadLibrary("canbus_sender");
    }
}
