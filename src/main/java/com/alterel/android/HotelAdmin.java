package com.alterel.android;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator that lets the panel lock its screen (res/xml/hotel_admin.xml).
 */
public class HotelAdmin extends DeviceAdminReceiver {
}
