/*
 * Maps the two Eko Core GATT UUID strings to display names; lookup logs each UUID it is asked for
 * and returns defaultName when it is not in the map.
 */
package com.alnerio.android;

import android.util.Log;

import java.util.HashMap;

/**
 * GATT UUIDs used by the Eko Core device, with display names for lookup.
 */
public class EkoCoreGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    public static String EKO_CORE_DATA = "5bf6e500-9999-11e3-a116-0002a5d5c51b";
    public static String DATA_PACKET = "ba9c5360-9999-11e3-966f-0002a5d5c51b";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        // The keys are written out again rather than taken from the fields, so both must be edited
        // together.
        attributes.put("5bf6e500-9999-11e3-a116-0002a5d5c51b", "EKO_CORE");
        attributes.put("ba9c5360-9999-11e3-966f-0002a5d5c51b", "Data Packet");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        Log.d("Lookup uuid:", uuid);
        return name == null ? defaultName : name;
    }
}
