/*
 * Holds one profile's four backlight settings and converts them to and from a comma-separated line
 * in the order max, min, faded, fade time, as the profiles file stores them.
 */
package com.evroto.can;

public class CanBacklightProfile {
    private int maxIntensity;
    private int minIntensity;
    private int fadedIntensity;
    private int fadeTime;

    public CanBacklightProfile(int maxIntensity, int minIntensity, int fadedIntensity, int fadeTime) {
        this.maxIntensity = maxIntensity;
        this.minIntensity = minIntensity;
        this.fadedIntensity = fadedIntensity;
        this.fadeTime = fadeTime;
    }

    public CanBacklightProfile(String csv) {
        // Needs at least four fields; any extra fields are ignored.
        String[] data_split = csv.split(",");

        maxIntensity = Integer.parseInt(data_split[0]);
        minIntensity = Integer.parseInt(data_split[1]);
        fadedIntensity = Integer.parseInt(data_split[2]);
        // Fade time read from text is capped, so "255,0,0,500000" gives 320000. Values passed to
        // the int constructor are not capped.
        fadeTime = Math.min(Integer.parseInt(data_split[3]), 320000);
    }

    public String toCsv() {
        return maxIntensity + ","
                + minIntensity + ","
                + fadedIntensity + ","
                + fadeTime;
    }

    public int getMaxIntensity() {
        return maxIntensity;
    }

    public int getMinIntensity() {
        return minIntensity;
    }

    public int getFadedIntensity() {
        return fadedIntensity;
    }

    public int getFadeTime() {
        return fadeTime;
    }
}
