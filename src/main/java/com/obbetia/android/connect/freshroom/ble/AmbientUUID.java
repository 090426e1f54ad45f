/*
 * Fixed UUIDs the BLE code uses to find the sensor's GATT characteristics and the descriptor that
 * switches notifications.
 */
package com.obbetia.android.connect.freshroom.ble;

import java.util.UUID;

/**
 * GATT ids of the sensor. CCC and battery level are the Bluetooth SIG's standard ids; the others
 * are the sensor's own characteristics of its FEB1 service.
 */
public class AmbientUUID {
    /**
     * CCC is a descriptor, not a characteristic: writing it on a characteristic turns that
     * characteristic's notifications or indications on or off.
     */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID TIME_CHARACTERISTIC_UUID = UUID.fromString("0bb1feb1-0001-4f52-8a6d-3e5c0a7f1b01");
    public static final UUID NEXT_DST_CHARACTERISTIC_UUID = UUID.fromString("0bb1feb1-0002-4f52-8a6d-3e5c0a7f1b01");
    public static final UUID CURRENT_CHARACTERISTIC_UUID = UUID.fromString("0bb1feb1-0003-4f52-8a6d-3e5c0a7f1b01");
    public static final UUID CONDITIONS_DATA_CHARACTERISTIC_UUID = UUID.fromString("0bb1feb1-0004-4f52-8a6d-3e5c0a7f1b01");
    public static final UUID AMBIENT_SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("0bb1feb1-0005-4f52-8a6d-3e5c0a7f1b01");
}
