/*
 * Gathers single-byte op codes for the device's BLE settings, conditions, logging, alert and
 * connection operations as constants, grouped by area; nothing here builds or parses messages.
 */
package com.obbetia.android.connect.freshroom.ble;

public class SettingsOpCodes {
    // BLE App Op codes
    // conditions settings
    public static final byte OP_CONDITIONS_CURRENT = 0x51;
    public static final byte OP_CONDITIONS_ARCHIVE = 0x52;
    public static final byte OP_LOG_DATA = 0x53;
    public static final byte OP_CONDITIONS_CURRENT_MEM = 0x54;
    public static final byte OP_CONDITIONS_CURRENT_FETCH = 0x55;
    public static final byte OP_LOG_DATA_NEW = 0x56;

    // LED blink settings
    public static final byte OP_LED_SETTINGS = 0x70;
    public static final byte OP_LED_NORMAL_COLOR = 0x71;
    public static final byte OP_LED_WARNING_COLOR = 0x72;
    public static final byte OP_LED_AUTO_ON_OFF_TIME = 0x73;
    public static final byte OP_LED_DEMO = 0x79;
    public static final byte OP_LED_SETTINGS_ALL = 0x7A;

    // Screen Settings
    public static final byte OP_LCD_SETTINGS = 0x74;

    // Measurement Settings
    public static final byte OP_MEASUREMENT_SETTINGS = 0x75;

    // Logging Settings
    public static final byte OP_LOGGING_SETTINGS = 0x76;

    // Broadcast period
    public static final byte OP_BROADCAST_PERIOD = 0x77;

    // alerts
    public static final byte OP_ALERT_SETTINGS = 0x78;
    /**
     * Codes above 0x7F need the (byte) cast because Java bytes are signed, so 0x82 is stored as
     * -126. Compare these constants against received bytes, not against unsigned int values.
     */
    public static final byte OP_ALERT_REQ = (byte)0x82;

    public static final byte OP_SENSOR_SETTINGS_ALL = 0x7B;

    // settings write/receive
    public static final byte OP_SETTINGS_ALL_1 = 0x7E;
    public static final byte OP_SETTINGS_ALL_2 = 0x7F;
    public static final byte OP_SETTINGS_REQ = 0x7D;

    // Clear all records
    public static final byte OP_RECORD_CLEAR = (byte)0x81;

    // connection speed
    public static final byte OP_CONNECTION_SPEED = (byte)0xFB;

    public static final byte OP_LOGGING_MODE = (byte)0x80;

    public static final byte OP_INDICATE = (byte)0xEB;

    public static final byte OP_TIMESLOT = 0x14;

    public static final byte OP_TEST_MODE = (byte)0xEA;
    public static final byte OP_SYNC_STATE = (byte)0xFA;
}
