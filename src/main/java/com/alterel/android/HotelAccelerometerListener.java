package com.alterel.android;

/**
 * Callbacks for accelerometer readings and for detected shakes.
 */
public interface HotelAccelerometerListener {

    // Method to listen to the motion of the accelerometers
    public void onAccelerationChanged(float x, float y, float z);

    public void onShake(float force);

}
