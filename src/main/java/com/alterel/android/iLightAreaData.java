package com.alterel.android;

import java.util.HashMap;

/**
 * What the panel last heard of one iLight area: its scene, HVAC state and channel levels.
 */
public class iLightAreaData {
    int currentScene;
    int currentHVACMode;
    int currentFanSpeed;
    double currentSetPoint;
    double currentTemperature;
    /**
     * Levels are keyed by channel number. Only channels that have been set are present.
     */
    private HashMap<Integer, Integer> channelLevels = new HashMap<Integer, Integer>();

    /**
     * A channel not heard of yet is at 0.
     */
    public int getChannelLevel(int channel) {
        Integer level = channelLevels.get(channel);
        return level == null ? 0 : level;
    }

    public void setChannelLevel(int channel, int level) {
        // A later level for the same channel replaces the earlier one.
        channelLevels.put(channel, level);
    }
}
