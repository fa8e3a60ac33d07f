package com.alterel.android;

/**
 * A widget addressed to an iLight area and scene or channel; a number, when given, overrides the
 * fixed value (see Utils.getiLightArea).
 */
public interface iLightComponent {
    int getiLightArea();

    int getiLightAreaNumber();

    /**
     * This is either a scene or a channel, whichever one the widget addresses.
     */
    int getiLightSceneChannel();

    int getiLightSceneChannelNumber();
}
