/*
 * Parses one BLE scan record into the fields of a sensor advertisement. The constructor walks the
 * AD structures once, keeping the first 16-bit service UUID and the first manufacturer-data
 * structure long enough for the 13-byte layout; only when both point to a sensor does
 * parseManufacturerData fill the fields. The getters just return them, and their defaults let a
 * scan tell other devices apart and pass over them.
 */
package com.obbetia.android.connect.freshroom.ble.parser;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

/**
 * One advertisement as seen by the scan. The scan record is a list of AD structures,
 * [length][type][data...], ending at a zero length or the end of the record. The sensor sends its
 * service UUID (type 0x02 or 0x03) and 13 bytes of manufacturer data (type 0xFF):
 *
 * byte     value
 * ====     =====
 * 0        device type (4)
 * 1        flags: bit 0 broadcast mode, bit 1 log data exists
 * 2-3      serial number, shown as the hex name
 * 4        battery level in %
 * 5-6      temperature (C x10 + 400): tens in byte 5, units in byte 6
 * 7        humidity in %
 * 8-10     LED colour R, G, B
 * 11-12    firmware version major, minor
 *
 * Only a record whose first 16-bit service UUID is FEB1 and which carries these 13 bytes is a
 * sensor. Any other advertisement (another device's, or one with its data missing or short) gives a
 * UUID of "" and zero values, so the scan passes over it.
 */
public class AmbientDeviceAdvObject {

    private static final int TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int TYPE_UUID16_COMPLETE = 0x03;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    private static final int MANUFACTURER_DATA_LENGTH = 13;
    private static final String SENSOR_UUID = "FEB1";

    private final BluetoothDevice mDevice;
    private String mUUID = "";
    private int mDeviceType;
    private boolean mBroadcastMode;
    private boolean mDataExists;
    private String mHexName = "";
    private int mBatteryLevel;
    private double mCurrentTempC;
    private double mCurrentHumidity;
    private int mNormalColorR;
    private int mNormalColorG;
    private int mNormalColorB;
    private String mFirmwareVersion = "";

    public AmbientDeviceAdvObject(BluetoothDevice device, byte[] scanRecord) {
        mDevice = device;

        String uuid = "";
        int dataStart = -1;
        int i = 0;
        // A null record leaves every field at its default.
        while (scanRecord != null && i < scanRecord.length) {
            // The length byte counts the type byte plus the data, so the data is length - 1 bytes
            // long and the next structure starts length + 1 bytes further on.
            int length = scanRecord[i] & 0xff;
            // a zero length ends the record, and a structure running past the end is dropped
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            // The bound above keeps the type byte and the data through index i + length inside the
            // record; in a 10-byte record, a structure at 6 with length 4 would end at index 10
            // and is dropped.
            int type = scanRecord[i + 1] & 0xff;
            int start = i + 2;
            int dataLength = length - 1;

            if ((type == TYPE_UUID16_INCOMPLETE || type == TYPE_UUID16_COMPLETE) && dataLength >= 2 && uuid.isEmpty()) {
                // UUIDs are sent low byte first, so the bytes B1 FE read as "FEB1"; only the first
                // UUID of the first such structure is kept, since uuid is no longer empty after
                // it.
                uuid = String.format(Locale.US, "%02X%02X", scanRecord[start + 1] & 0xff, scanRecord[start] & 0xff);
            } else if (type == TYPE_MANUFACTURER_DATA && dataLength >= MANUFACTURER_DATA_LENGTH && dataStart < 0) {
                // The first structure that is long enough wins, and a longer one is read only for
                // its first 13 bytes.
                dataStart = start;
            }
            i += length + 1;
        }

        // Only the sensor's service with its full data counts; anything else stays "" and zero.
        if (SENSOR_UUID.equals(uuid) && dataStart >= 0) {
            mUUID = uuid;
            parseManufacturerData(scanRecord, dataStart);
        }
    }

    private void parseManufacturerData(byte[] scanRecord, int start) {
        // Bytes are masked to 0..255 because Java bytes are signed; 0xC8 would otherwise read as
        // -56.
        int[] data = new int[MANUFACTURER_DATA_LENGTH];
        for (int j = 0; j < data.length; j++) {
            data[j] = scanRecord[start + j] & 0xff;
        }
        mDeviceType = data[0];
        mBroadcastMode = (data[1] & 0x01) != 0;
        mDataExists = (data[1] & 0x02) != 0;
        mHexName = String.format(Locale.US, "%02X%02X", data[2], data[3]);
        mBatteryLevel = data[4];
        // 62, 3 gives (623 - 400) / 10 = 22.3 C; 34, 5 gives -5.5 C
        mCurrentTempC = (data[5] * 10 + data[6] - 400) / 10.0;
        mCurrentHumidity = data[7];
        mNormalColorR = data[8];
        mNormalColorG = data[9];
        mNormalColorB = data[10];
        // Example: 2 and 10 give "2.10", so the minor number is not zero-padded.
        mFirmwareVersion = data[11] + "." + data[12];
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getAddress() {
        // A null device gives "" instead of throwing.
        return mDevice != null ? mDevice.getAddress() : "";
    }

    /** The first 16-bit service UUID as four upper-case hex digits, "FEB1" for a sensor; else "". */
    public String getUUID() {
        return mUUID;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public boolean isBroadcastMode() {
        return mBroadcastMode;
    }

    /** The sensor holds log data. */
    public boolean getDataExists() {
        return mDataExists;
    }

    /** The serial number as four upper-case hex digits ("1A2B"). */
    public String getHexName() {
        return mHexName;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public double getCurrentTempC() {
        return mCurrentTempC;
    }

    public double getCurrentHumidity() {
        return mCurrentHumidity;
    }

    public int getNormalColorR() {
        return mNormalColorR;
    }

    public int getNormalColorG() {
        return mNormalColorG;
    }

    public int getNormalColorB() {
        return mNormalColorB;
    }

    /** "major.minor" */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }
}
