/*
 * Holds one frame with a trimmed id and trimmed data. The data is kept as space-split byte tokens
 * for index lookups and rendered as id#hex with all whitespace removed.
 */
package com.evroto.can;

import java.util.ArrayList;
import java.util.Arrays;

public class CanMessage
{
    private String cmd;
    private String data;

    private ArrayList<String> byteStrings = new ArrayList<String>();

    public CanMessage(String cmd, String data)
    {
        this.cmd = cmd.trim();
        this.data = data.trim();
        // Splits on single spaces, so a double space makes an empty token and shifts the byte
        // indices the handlers use.
        byteStrings = new ArrayList<String>(Arrays.asList(this.data.split(" ")));
    }

    public String getFormattedString()
    {
        String data = this.data.replaceAll("\\s+", "");
        return cmd + "#" + data;
    }

    public ArrayList<String> getByteStrings() {
        return this.byteStrings;
    }
}
