/*
 * Holds one sensor device's state as a plain model object. It can be built from a Bluetooth
 * advertisement (with fixed starting settings) or rebuilt from a JSON object saved earlier. toJSON
 * writes the same keys the JSON constructor reads, so the persisted fields survive a save and load
 * unchanged. The sync flags, sync state and broadcastInvalid are never persisted: both
 * constructors start them cleared or idle. Most settings are public fields that callers read and
 * assign directly. Timestamps are wall-clock milliseconds taken from java.util.Date.
 */
package com.obbetia.android.connect.freshroom.ambientDevice;

import android.util.Log;

import com.obbetia.android.connect.freshroom.ble.parser.AmbientDeviceAdvObject;

import java.util.Date;

import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does no validation or range checking; every value stored here is whatever the advertisement, the
 * JSON or a caller supplied.
 */
public class AmbientDevice {
	
	/**
	 * These strings are the persisted key names; renaming any of them stops previously saved JSON
	 * from loading, because the JSON constructor requires every key.
	 */
	private static final String JSON_NAME = "name";
	private static final String JSON_NAME_HEX = "nameHex";
	private static final String JSON_DEVICE_TYPE = "deviceType";
	private static final String JSON_ADDRESS = "address";
	private static final String JSON_BATTERY_LEVEL = "batteryLevel";
	private static final String JSON_TIME_FORMAT_24 = "timeFormat24";
	private static final String JSON_TEMP_UNITS_C = "tempUnitsC";
	private static final String JSON_LCD_ENABLED = "lcdEnabled";
	private static final String JSON_LCD_DISPLAY_INDEX = "lcdDisplayIndex";
	private static final String JSON_LCD_SCROLL = "lcdScroll";
	private static final String JSON_LED_ENABLED = "ledEnabled";
	private static final String JSON_LED_AUTO_BRIGHTNESS_ENABLED = "ledAutoBrightnessEnabled";
	private static final String JSON_LED_BRIGHTNESS_LEVEL = "ledBrightnessLevel";
	private static final String JSON_LED_NORMAL_COLOR_R = "ledNormalColorR";
	private static final String JSON_LED_NORMAL_COLOR_G = "ledNormalColorG";
	private static final String JSON_LED_NORMAL_COLOR_B = "ledNormalColorB";
	private static final String JSON_DST_ENABLED = "dstEnabled";
	private static final String JSON_CURRENT_TEMPC = "currentTempC";
	private static final String JSON_CURRENT_HUMIDITY = "currentHumidity";
	private static final String JSON_TIMESTAMP_ADDED = "timestampAdded";
	private static final String JSON_TIMESTAMP_BROADCAST = "timestampBroadcast";
	private static final String JSON_TIMESTAMP_SYNC = "timestampSync";
	private static final String JSON_LOGGING_ENABLED = "loggingEnabled";
	private static final String JSON_LOGGING_SEC = "loggingSec";
	private static final String JSON_MEASURE_TEMP_HUMIDITY_ENABLED = "measureTempHumidityEnabled";
	private static final String JSON_MEASURE_TEMP_HUMIDITY_SEC = "measureTempHumiditySec";
	private static final String JSON_ALERT_LOW_TEMP_VALUE = "alertLowTempValue";
	/**
	 * Reading and writing both go through these constants, so only the string value matters for
	 * stored data, not the spelling of the constant name.
	 */
	private static final String JSON_ALERT_HIGH_TEMP_VAUE = "alertHighTempValue";
	private static final String JSON_ALERT_LOW_HUMIDITY_VALUE = "alertLowHumidityValue";
	private static final String JSON_ALERT_HIGH_HUMIDITY_VAUE = "alertHighHumidityValue";
	private static final String JSON_ALERT_ENABLED = "alertEnabled";
	private static final String JSON_ALERT_TRIGGERED_TEMP = "alertTriggeredTemp";
	private static final String JSON_ALERT_TRIGGERED_HUMIDITY = "alertTriggeredHumidity";
	private static final String JSON_ALERT_ENABLED_HUMIDITY = "alertEnabledHumidity";
	private static final String JSON_SORT_INDEX = "sortIndex";
	private static final String JSON_TIMESTAMP_BASE = "timestampBase";
	private static final String JSON_BROADCAST_SEC = "broadcastSec";
	private static final String JSON_FIRMWARE_VERSION = "firmwareVersion";
	private static final String JSON_FILE_STRUCTURE_VERSION = "jsonVersion";
	
	/**
	 * Written into objects built from an advertisement; objects loaded from JSON keep whatever
	 * number was stored instead.
	 */
	private final int JSON_VERSION = 1;
	
	/**
	 * Both constructors set Idle and nothing in this class moves it further, so any progression
	 * through these steps is driven by callers through the public mSyncState field.
	 */
	public enum SyncState {
		BLE_OBJECT_SYNC_STATE_Idle,
		BLE_OBJECT_SYNC_STATE_Discovering,
		BLE_OBJECT_SYNC_STATE_AwaitingHighSpeed,
		BLE_OBJECT_SYNC_STATE_Battery,
		BLE_OBJECT_SYNC_STATE_Time,
		BLE_OBJECT_SYNC_STATE_DST,
		BLE_OBJECT_SYNC_STATE_ConditionsCurrent,
		BLE_OBJECT_SYNC_STATE_ConditionsData,
		BLE_OBJECT_SYNC_STATE_Notify,
		BLE_OBJECT_SYNC_STATE_LEDSettings,
		BLE_OBJECT_SYNC_STATE_LCDSettings,
		BLE_OBJECT_SYNC_STATE_SensorSettings,
		BLE_OBJECT_SYNC_STATE_ReadSettings,
		BLE_OBJECT_SYNC_STATE_AlertSettings,
		BLE_OBJECT_SYNC_STATE_ResetAlert
	};
	
	/**
	 * mName can be replaced through setName, while mNameHex and mAddress are set only by the
	 * constructors.
	 */
	private String mName;
	private String mNameHex;
	private String mAddress;
	
	public int batteryLevel;
	public boolean timeFormat24;
	public boolean tempUnitsC;
	public boolean lcdEnabled;
	public int lcdDisplayIndex;
	public boolean lcdScroll;
	public boolean ledEnabled;
	public boolean ledAutoBrightnessEnabled;
	public int ledBrightnessLevel;
	public int ledNormalColorR;
	public int ledNormalColorG;
	public int ledNormalColorB;
	public boolean dstEnabled;
	public double currentTempC;
	public double currentHumidity;
	/**
	 * Final, so it is assigned exactly once per constructor: the creation time for a new device,
	 * or the stored value for a loaded one.
	 */
	private final long timestampAdded;
	/**
	 * Has no public setter; it changes only at advertisement construction or when loaded from
	 * JSON.
	 */
	private long timestampBroadcast;
	private long timestampSync;
	public boolean loggingEnabled;
	public int loggingSec;
	public boolean measureTempHumidityEnabled;
	public int measureTempHumiditySec;
	public double alertLowTempValue;
	public double alertHighTempValue;
	public double alertLowHumidityValue;
	public double alertHighHumidityValue;
	public boolean alertEnabled;
	public boolean alertTriggeredTemp;
	public boolean alertTriggeredHumidity;
	public boolean alertEnabledHumidity;
	
	public int sortIndex;
	public long timestampBase;
	/**
	 * Not persisted and never set to true in this class; a JSON-loaded object keeps the Java
	 * default of false.
	 */
	private boolean broadcastInvalid;
	public int broadcastSec;

	private String firmwareVersion;
	
	/**
	 * Pending-work flags for a sync; not persisted, so a device loaded from JSON starts with all
	 * of them false.
	 */
	public boolean mSyncTime;
	public boolean mSyncDST;
	public boolean mSyncConditionsCurrent;
	public boolean mSyncConditionsData;
	public boolean mSyncBattery;
	public boolean mSyncLEDSettings;
	public boolean mSyncLCDSettings;
	public boolean mSyncSensorSettings;
	public boolean mSyncReadSettings;
	public boolean mSyncAlertSettings;
	public boolean mSyncConditionsDataDelete;
	public boolean mSyncTimeout;
	public boolean mSyncTimeslot;
	
	public SyncState mSyncState;
	
	/**
	 * Version number that travels with the data through toJSON and the JSON constructor,
	 * independent of the JSON_VERSION constant.
	 */
	private int mJsonVersion;
	
	/**
	 * Builds a newly discovered device: identity, battery, type, colour, readings and firmware
	 * come from the advertisement, the rest from fixed defaults below.
	 */
	public AmbientDevice(AmbientDeviceAdvObject advObject, String namePrefix, int forcedSortIndex) {
		
		mSyncState = SyncState.BLE_OBJECT_SYNC_STATE_Idle;
		
		mSyncTime = false;
		mSyncDST = false;
		mSyncConditionsCurrent = false;
		mSyncConditionsData = false;
		mSyncBattery = false;
		mSyncLEDSettings = false;
		mSyncLCDSettings = false;
		mSyncSensorSettings = false;
		mSyncReadSettings = false;
		mSyncAlertSettings = false;
		mSyncConditionsDataDelete = false;
		mSyncTimeout = false;
		mSyncTimeslot = false;
		
		// Stamps the moment of creation in epoch milliseconds; a JSON-loaded copy restores this
		// value rather than taking a new one.
		timestampAdded = (new Date()).getTime();
		updateTimestampBroadcast();
		
		mNameHex = advObject.getHexName();
		// Display name is the prefix, a space and the hex name, e.g. prefix "Sensor" and hex
		// "A1B2" give "Sensor A1B2".
		mName = namePrefix + " " + mNameHex;
	    
		mAddress = advObject.getAddress();
		
		batteryLevel = advObject.getBatteryLevel();
		// The deviceType field is declared further down the class; Java allows use before its
		// textual declaration inside a constructor.
		deviceType = advObject.getDeviceType();
		
		// these are some reasonable settings to start with
		lcdEnabled = true;
		lcdScroll = true;
		lcdDisplayIndex = 0;
		tempUnitsC = true;
		timeFormat24 = true;
		dstEnabled = true;
		
		ledEnabled = true;
		ledAutoBrightnessEnabled = false;
		ledBrightnessLevel = 5;
		// Unlike the other LED settings, the normal colour is taken from the advertisement rather
		// than a fixed default.
		ledNormalColorR = advObject.getNormalColorR();
		ledNormalColorG = advObject.getNormalColorG();
		ledNormalColorB = advObject.getNormalColorB();
		
		loggingEnabled = true;
		// Fixed starting values; they change only when calling code assigns the public fields or
		// when a saved object is loaded.
		loggingSec = 3600;
		
		alertEnabled = false;
		alertEnabledHumidity = false;
		// Both alert switches start off, with each high/low pair set to the same starting value.
		alertHighTempValue = 73;
		alertLowTempValue = 73;
		alertHighHumidityValue = 101;
		alertLowHumidityValue = 101;
		alertTriggeredTemp = false;
		alertTriggeredHumidity = false;
		
		measureTempHumidityEnabled = true;
		measureTempHumiditySec = 60;
				
		broadcastSec = 60;
		
		// restore our temp from the advertisement object
		currentTempC = advObject.getCurrentTempC();
		
		// same for the humidity
		currentHumidity = advObject.getCurrentHumidity();
		
		batteryLevel = advObject.getBatteryLevel();
		
		firmwareVersion = advObject.getFirmwareVersion();
		
		// Zero until one of the setTimestampBase overloads runs.
		timestampBase = 0;
		
		// The caller chooses the position rather than it being derived from the advertisement.
		sortIndex = forcedSortIndex;
		
		broadcastInvalid = false;
		
		mJsonVersion = JSON_VERSION;
		
		// do this again to be sure
		mSyncState = SyncState.BLE_OBJECT_SYNC_STATE_Idle;
	}
	
	/**
	 * Restores a saved device; each get call throws JSONException if its key is missing or cannot
	 * be converted, so one absent field aborts the whole construction.
	 */
	public AmbientDevice (JSONObject json) throws JSONException {
		
		mSyncState = SyncState.BLE_OBJECT_SYNC_STATE_Idle;
		
		mSyncTime = false;
		mSyncDST = false;
		mSyncConditionsCurrent = false;
		mSyncConditionsData = false;
		mSyncBattery = false;
		mSyncLEDSettings = false;
		mSyncLCDSettings = false;
		mSyncSensorSettings = false;
		mSyncReadSettings = false;
		mSyncAlertSettings = false;
		mSyncConditionsDataDelete = false;
		mSyncTimeout = false;
		mSyncTimeslot = false;
		
		mName = json.getString(JSON_NAME);
		mNameHex = json.getString(JSON_NAME_HEX);
		mAddress = json.getString(JSON_ADDRESS);
		batteryLevel = json.getInt(JSON_BATTERY_LEVEL);
		deviceType = json.getInt(JSON_DEVICE_TYPE);
		sortIndex = json.getInt(JSON_SORT_INDEX);
		
		lcdEnabled = json.getBoolean(JSON_LCD_ENABLED);
		lcdScroll = json.getBoolean(JSON_LCD_SCROLL);
		lcdDisplayIndex = json.getInt(JSON_LCD_DISPLAY_INDEX);
		tempUnitsC = json.getBoolean(JSON_TEMP_UNITS_C);
		timeFormat24 = json.getBoolean(JSON_TIME_FORMAT_24);
		
		ledEnabled = json.getBoolean(JSON_LED_ENABLED);
		ledAutoBrightnessEnabled = json.getBoolean(JSON_LED_AUTO_BRIGHTNESS_ENABLED);
		ledBrightnessLevel = json.getInt(JSON_LED_BRIGHTNESS_LEVEL);
		ledNormalColorR = json.getInt(JSON_LED_NORMAL_COLOR_R);
		ledNormalColorG = json.getInt(JSON_LED_NORMAL_COLOR_G);
		ledNormalColorB = json.getInt(JSON_LED_NORMAL_COLOR_B);
		
		dstEnabled = json.getBoolean(JSON_DST_ENABLED);
		
		currentTempC = json.getDouble(JSON_CURRENT_TEMPC);
		
		currentHumidity = json.getDouble(JSON_CURRENT_HUMIDITY);
		// Restored rather than re-stamped, so the original add time persists across saves and
		// loads.
		timestampAdded = json.getLong(JSON_TIMESTAMP_ADDED);
		timestampBroadcast = json.getLong(JSON_TIMESTAMP_BROADCAST);
		timestampSync = json.getLong(JSON_TIMESTAMP_SYNC);
		
		loggingEnabled = json.getBoolean(JSON_LOGGING_ENABLED);
		loggingSec = json.getInt(JSON_LOGGING_SEC);
		measureTempHumidityEnabled = json.getBoolean(JSON_MEASURE_TEMP_HUMIDITY_ENABLED);
		measureTempHumiditySec = json.getInt(JSON_MEASURE_TEMP_HUMIDITY_SEC);
		
		alertEnabled = json.getBoolean(JSON_ALERT_ENABLED);
		alertEnabledHumidity = json.getBoolean(JSON_ALERT_ENABLED_HUMIDITY);
		alertHighTempValue = json.getDouble(JSON_ALERT_HIGH_TEMP_VAUE);
		alertLowTempValue = json.getDouble(JSON_ALERT_LOW_TEMP_VALUE);
		alertHighHumidityValue = json.getDouble(JSON_ALERT_HIGH_HUMIDITY_VAUE);
		alertLowHumidityValue = json.getDouble(JSON_ALERT_LOW_HUMIDITY_VALUE);
		alertTriggeredTemp = json.getBoolean(JSON_ALERT_TRIGGERED_TEMP);
		alertTriggeredHumidity = json.getBoolean(JSON_ALERT_TRIGGERED_HUMIDITY);
		
		broadcastSec = json.getInt(JSON_BROADCAST_SEC);
		timestampBase = json.getLong(JSON_TIMESTAMP_BASE);
		
		// Keeps the version stored in the data, so loading never upgrades the number to
		// JSON_VERSION.
		mJsonVersion = json.getInt(JSON_FILE_STRUCTURE_VERSION);
		
		firmwareVersion = json.getString(JSON_FIRMWARE_VERSION);
		
		// The state is only ever set to Idle here, just as it is at the top of this constructor.
		mSyncState = SyncState.BLE_OBJECT_SYNC_STATE_Idle;
	}
	
	/**
	 * Writes every key the JSON constructor requires, so its output can be passed straight back to
	 * that constructor; sync flags, sync state and broadcastInvalid are left out.
	 */
	public JSONObject toJSON() throws JSONException {
		
		JSONObject json = new JSONObject();
		
		json.put(JSON_NAME, mName);
		json.put(JSON_NAME_HEX, mNameHex);
		json.put(JSON_ADDRESS, mAddress);
		json.put(JSON_BATTERY_LEVEL, batteryLevel);
		json.put(JSON_DEVICE_TYPE, deviceType);
		json.put(JSON_SORT_INDEX, sortIndex);
		
		json.put(JSON_LCD_ENABLED, lcdEnabled);
		json.put(JSON_LCD_SCROLL, lcdScroll);
		json.put(JSON_LCD_DISPLAY_INDEX, lcdDisplayIndex);
		json.put(JSON_TEMP_UNITS_C, tempUnitsC);
		json.put(JSON_TIME_FORMAT_24, timeFormat24);
		
		json.put(JSON_LED_ENABLED, ledEnabled);
		json.put(JSON_LED_AUTO_BRIGHTNESS_ENABLED, ledAutoBrightnessEnabled);
		json.put(JSON_LED_BRIGHTNESS_LEVEL, ledBrightnessLevel);
		json.put(JSON_LED_NORMAL_COLOR_R, ledNormalColorR);
		json.put(JSON_LED_NORMAL_COLOR_G, ledNormalColorG);
		json.put(JSON_LED_NORMAL_COLOR_B, ledNormalColorB);
		
		json.put(JSON_DST_ENABLED, dstEnabled);
		
		json.put(JSON_CURRENT_TEMPC, currentTempC);
		
		json.put(JSON_CURRENT_HUMIDITY, currentHumidity);
		json.put(JSON_TIMESTAMP_ADDED, timestampAdded);
		json.put(JSON_TIMESTAMP_BROADCAST, timestampBroadcast);
		json.put(JSON_TIMESTAMP_SYNC, timestampSync);
		
		json.put(JSON_LOGGING_ENABLED, loggingEnabled);
		json.put(JSON_LOGGING_SEC, loggingSec);
		json.put(JSON_MEASURE_TEMP_HUMIDITY_ENABLED, measureTempHumidityEnabled);
		json.put(JSON_MEASURE_TEMP_HUMIDITY_SEC, measureTempHumiditySec);
		
		json.put(JSON_ALERT_ENABLED, alertEnabled);
		json.put(JSON_ALERT_ENABLED_HUMIDITY, alertEnabledHumidity);
		json.put(JSON_ALERT_HIGH_TEMP_VAUE, alertHighTempValue);
		json.put(JSON_ALERT_LOW_TEMP_VALUE, alertLowTempValue);
		json.put(JSON_ALERT_HIGH_HUMIDITY_VAUE, alertHighHumidityValue);
		json.put(JSON_ALERT_LOW_HUMIDITY_VALUE, alertLowHumidityValue);
		json.put(JSON_ALERT_TRIGGERED_TEMP, alertTriggeredTemp);
		json.put(JSON_ALERT_TRIGGERED_HUMIDITY, alertTriggeredHumidity);
		
		json.put(JSON_BROADCAST_SEC, broadcastSec);
		json.put(JSON_TIMESTAMP_BASE, timestampBase);
		
		// Writes the carried version, so a loaded object is saved with the number it was loaded
		// with.
		json.put(JSON_FILE_STRUCTURE_VERSION, mJsonVersion);
		
		json.put(JSON_FIRMWARE_VERSION, firmwareVersion);
		
		return json;
	}
	
	public String getName() {
		return mName;
	}

	/**
	 * Changes only the display name; the hex name and address stay as constructed, and the new
	 * name is kept on the next toJSON.
	 */
	public void setName(String name) {
		mName = name;
	}
	
	public int getDeviceType() {
		return deviceType;
	}
	
	public String getHexName() {
		return mNameHex;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	/**
	 * Set only by the constructors; the getter exposes it read-only.
	 */
	private int deviceType;
	
	/**
	 * Stores a caller-supplied base as is, whereas the no-argument overload takes the current
	 * time.
	 */
	public void setTimestampBase(long base) {
		timestampBase = base;
	}
	
	public long getTimestampBase() {
		return timestampBase;
	}
	
	public long getTimestampAdded() {
		return timestampAdded;
	}
	
	public long getTimestampBroadcast() {
		return timestampBroadcast;
	}
	
	public long getTimestampSync() {
		return timestampSync;
	}
	
	/**
	 * The only way timestampSync changes after construction; stamps the current time in epoch
	 * milliseconds.
	 */
	public void updateTimestampSync() {
		timestampSync = (new Date()).getTime();
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public void setFirmwareVersion(String version) {
		firmwareVersion = version;
	}
	
	public boolean getBroadcastInvalid() {
		return broadcastInvalid;
	}
	
	/**
	 * Private and called only from the advertisement constructor, so the broadcast time reflects
	 * when the device was first created from an advertisement.
	 */
	private void updateTimestampBroadcast()
	{
		timestampBroadcast = (new Date()).getTime();
	}
	
	/**
	 * Sets the base to the current epoch milliseconds and logs it; the value persists through
	 * toJSON under the timestampBase key.
	 */
	public void setTimestampBase()
	{
		DateTimeZone.getDefault().getOffset(System.currentTimeMillis());
		timestampBase = (new Date()).getTime();
		// Debug log under the "AmbientDevice" tag.
		Log.d("AmbientDevice", "timestampBase: " + timestampBase);
	}
}
