/*
 * Keeps the app's sensors in memory as one list, and their logged temperature and humidity
 * readings in a database, both reached through the process-wide instance that get returns. The
 * list is read from the JSON file when the instance is built and written back only when
 * saveAmbientDevices is called, so add, delete and swap change memory alone until then. Readings
 * are rows keyed by the upper-cased sensor address with a Unix-seconds timestamp, so reading
 * lookups ignore case just as sensor lookups do.
 */
package com.obbetia.android.connect.freshroom.ambientDevice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the stored sensors (a JSON file in the app's files dir) and their logged readings (a
 * SQLite database). The list is kept ordered by sortIndex, and a sensor's position is its
 * sortIndex.
 */
public class AmbientDeviceManager {

	private static final String TAG = "AmbientDeviceManager";
	private static final String FILENAME = "ambientDevices.json";

	private static final String DB_NAME = "conditions.sqlite";
	private static final int DB_VERSION = 1;
	private static final String TABLE_CONDITIONS = "conditions";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_ADDRESS = "address";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_TEMP_C = "tempC";
	private static final String COLUMN_HUMIDITY = "humidity";

	private static AmbientDeviceManager sAmbientDeviceManager;

	private final Context mAppContext;
	private final ArrayList<AmbientDevice> mAmbientDevices;
	private final ConditionsDatabaseHelper mHelper;

	private AmbientDeviceManager(Context appContext) {
		mAppContext = appContext;
		mAmbientDevices = loadAmbientDevices();
		mHelper = new ConditionsDatabaseHelper(appContext);
	}

	/**
	 * One instance per process. The application context is the same object for the whole
	 * process, so a different one (a fresh application in a test) gets a fresh instance.
	 */
	public static synchronized AmbientDeviceManager get(Context c) {
		Context appContext = c.getApplicationContext();
		if (appContext == null) {
			appContext = c;
		}
		// Identity, not equals, decides; a different Context object builds a new manager that
		// reloads the file, and changes not yet saved in the old one are not carried over.
		if (sAmbientDeviceManager == null || sAmbientDeviceManager.mAppContext != appContext) {
			sAmbientDeviceManager = new AmbientDeviceManager(appContext);
		}
		return sAmbientDeviceManager;
	}

	// ---- sensors ----

	public ArrayList<AmbientDevice> getAmbientDevices() {
		// The caller gets the list itself, not a copy, so changes made through it are the
		// manager's changes and are not re-sorted.
		return mAmbientDevices;
	}

	public int getAmbientDeviceCount() {
		return mAmbientDevices.size();
	}

	/** Null when no stored sensor has this address (compared ignoring case). */
	public AmbientDevice getAmbientDevice(String address) {
		if (address == null) {
			return null;
		}
		// Linear scan; when two sensors share an address, the first in sortIndex order wins.
		for (AmbientDevice device : mAmbientDevices) {
			if (address.equalsIgnoreCase(device.getAddress())) {
				return device;
			}
		}
		return null;
	}

	/** The sensor whose sortIndex is index; null when none has it (a broken list). */
	public AmbientDevice getAmbientDevice(int index) {
		// Position and sortIndex agree only while the indices run 0..n-1 without gaps, which
		// deleteAmbientDevice restores.
		for (AmbientDevice device : mAmbientDevices) {
			if (device.sortIndex == index) {
				return device;
			}
		}
		return null;
	}

	/** The caller sets sortIndex to the current count, so the sensor goes last. */
	public void addAmbientDevice(AmbientDevice device) {
		// The sort is stable, so a new sensor given the same sortIndex as an existing one lands
		// after it.
		mAmbientDevices.add(device);
		sortAmbientDevices();
	}

	/** Removes the sensor and renumbers the rest 0..n-1 in their order. */
	public void deleteAmbientDevice(AmbientDevice device) {
		// Example: indices 0, 1 and 2 with 1 removed leave 0 and 2, which the loop renumbers to 0
		// and 1. A sensor not in the list leaves it unchanged apart from the renumbering.
		mAmbientDevices.remove(device);
		sortAmbientDevices();
		for (int i = 0; i < mAmbientDevices.size(); i++) {
			mAmbientDevices.get(i).sortIndex = i;
		}
	}

	/** The sensors at positions a and b change places; nothing happens if either is missing. */
	public void swapAmbientDeviceIndexForIndex(int a, int b) {
		AmbientDevice deviceA = getAmbientDevice(a);
		AmbientDevice deviceB = getAmbientDevice(b);
		if (deviceA == null || deviceB == null) {
			return;
		}
		// Example: with A at 0, B at 1 and C at 2, swapping 0 and 2 gives C, B, A after the sort.
		deviceA.sortIndex = b;
		deviceB.sortIndex = a;
		sortAmbientDevices();
	}

	/** Writes the list as a JSON array of AmbientDevice.toJSON(). */
	public void saveAmbientDevices() {
		// A failure is only logged and leaves the in-memory list as it was.
		try {
			JSONArray array = new JSONArray();
			for (AmbientDevice device : mAmbientDevices) {
				array.put(device.toJSON());
			}
			// MODE_PRIVATE replaces the whole file on each save, and the try-with-resources closes
			// the writer, which flushes it.
			try (Writer writer = new OutputStreamWriter(mAppContext.openFileOutput(FILENAME, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				writer.write(array.toString());
			}
		} catch (JSONException | IOException e) {
			Log.e(TAG, "Error saving devices", e);
		}
	}

	/** Reads the saved list in file order; an entry that fails to load is skipped. */
	private ArrayList<AmbientDevice> loadAmbientDevices() {
		ArrayList<AmbientDevice> devices = new ArrayList<AmbientDevice>();
		// Lines are joined without their breaks; JSON treats breaks between tokens as whitespace,
		// so the file's layout does not matter.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(mAppContext.openFileInput(FILENAME), StandardCharsets.UTF_8))) {
			StringBuilder json = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				json.append(line);
			}
			// A file that is not a JSON array falls to the outer catch and gives an empty list; a
			// single unreadable entry is only skipped by the inner catch.
			JSONArray array = new JSONArray(json.toString());
			for (int i = 0; i < array.length(); i++) {
				try {
					devices.add(new AmbientDevice(array.getJSONObject(i)));
				} catch (JSONException e) {
					Log.e(TAG, "Skipping unreadable device " + i, e);
				}
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Error loading devices", e);
		}
		// Sorted by sortIndex, so file order matters only between entries with equal indices.
		sortAmbientDevices(devices);
		return devices;
	}

	private void sortAmbientDevices() {
		sortAmbientDevices(mAmbientDevices);
	}

	/** Stable, so sensors sharing a sortIndex keep their order. */
	private static void sortAmbientDevices(ArrayList<AmbientDevice> devices) {
		Collections.sort(devices, new Comparator<AmbientDevice>() {
			@Override
			public int compare(AmbientDevice a, AmbientDevice b) {
				return Integer.compare(a.sortIndex, b.sortIndex);
			}
		});
	}

	// ---- readings ----

	/** Addresses are stored upper case, so lookups ignore case like getAmbientDevice. */
	private static String key(String address) {
		// A null address becomes "", and Locale.US keeps upper-casing the same whatever the device
		// language is.
		return address == null ? "" : address.toUpperCase(Locale.US);
	}

	/** timestamp in Unix seconds. */
	public void insertCondition(String address, long timestamp, double tempC, double humidity) {
		// No duplicate check is made here; conditionExistsEqual tells whether a row with this
		// address and timestamp is already stored.
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ADDRESS, key(address));
		cv.put(COLUMN_TIMESTAMP, timestamp);
		cv.put(COLUMN_TEMP_C, tempC);
		cv.put(COLUMN_HUMIDITY, humidity);
		mHelper.getWritableDatabase().insert(TABLE_CONDITIONS, null, cv);
	}

	public boolean conditionExistsEqual(String address, long timestamp) {
		// A count above zero means at least one row for this sensor has exactly this timestamp.
		return DatabaseUtils.longForQuery(mHelper.getReadableDatabase(),
				"SELECT COUNT(*) FROM " + TABLE_CONDITIONS + " WHERE " + COLUMN_ADDRESS + " = ? AND " + COLUMN_TIMESTAMP + " = ?",
				new String[] { key(address), String.valueOf(timestamp) }) > 0;
	}

	/** The newest stored timestamp for the sensor, 0 when it has none. */
	public long getLastTimestampForConditionsLog(String address) {
		// MAX over no rows is NULL, which IFNULL turns into 0.
		return DatabaseUtils.longForQuery(mHelper.getReadableDatabase(),
				"SELECT IFNULL(MAX(" + COLUMN_TIMESTAMP + "), 0) FROM " + TABLE_CONDITIONS + " WHERE " + COLUMN_ADDRESS + " = ?",
				new String[] { key(address) });
	}

	public void deleteConditionsForAmbientDevice(String address) {
		// Removes every logged reading of the sensor; the sensor list is not touched.
		mHelper.getWritableDatabase().delete(TABLE_CONDITIONS, COLUMN_ADDRESS + " = ?", new String[] { key(address) });
	}

	/** The sensor's readings, oldest first, with columns _id, timestamp, tempC and humidity. */
	public Cursor queryConditionsAll(String address) {
		// The caller owns the returned cursor and must close it. _id breaks ties between equal
		// timestamps, keeping insertion order, and the address-timestamp index built in onCreate
		// serves this filter and order.
		return mHelper.getReadableDatabase().query(TABLE_CONDITIONS,
				new String[] { COLUMN_ID, COLUMN_TIMESTAMP, COLUMN_TEMP_C, COLUMN_HUMIDITY },
				COLUMN_ADDRESS + " = ?", new String[] { key(address) },
				null, null, COLUMN_TIMESTAMP + " ASC, " + COLUMN_ID + " ASC");
	}

	private static class ConditionsDatabaseHelper extends SQLiteOpenHelper {

		ConditionsDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the database file does not exist yet.
			db.execSQL("CREATE TABLE " + TABLE_CONDITIONS + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_ADDRESS + " TEXT NOT NULL, "
					+ COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
					+ COLUMN_TEMP_C + " REAL, "
					+ COLUMN_HUMIDITY + " REAL)");
			db.execSQL("CREATE INDEX conditions_address_timestamp ON " + TABLE_CONDITIONS
					+ " (" + COLUMN_ADDRESS + ", " + COLUMN_TIMESTAMP + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only version 1 exists
		}
	}
}
