/*
 * Drives the connection to one BLE sensor device and runs a sequence of sync steps over it:
 * service discovery, notification subscription, battery and clock updates, settings writes and
 * reads, and downloading logged temperature and humidity readings. Public start methods set
 * pending step flags. startNextSync asks the listener for permission, and startNextSyncCleared
 * runs the first pending step in a fixed priority order, setting mSyncState and issuing the
 * matching GATT request. Each step is closed by a write acknowledgement, a read reply or a
 * notification arriving in mGattCallback, which clears the step's flag and schedules the next;
 * when no flag is left the state becomes SYNC_STATE_IDLE. Handler-posted runnables time out
 * discovery and data requests and drive retries and reconnects. Subscription descriptor writes
 * pass through a write queue and busy flag shared by all instances, and device settings and
 * readings are read from and stored through AmbientDeviceManager.
 */
package com.obbetia.android.connect.freshroom.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.DateTimeZone;

/**
 * BleDevice is the brains behind the communications with a BLE device.
 * It contains:
 * - BluetoothGatt
 * - BluetoothGattCallback
 * - Instructions performed upon receiving callbacks from the BLE device
 * - Logic surrounding time outs and retries
 * - The order of syncing, connecting, disconnecting.
 * - Instructions for issuing write commands, etc. to the BLE device.
 */
public class BleDevice {

    private static final String TAG = "BleDevice";
    private final Context c;
    /**
     * Hardware address this instance serves; isConnected matches it case-insensitively, and every
     * AmbientDeviceManager lookup here uses it as the key.
     */
    public final String address;
    /**
     * Replaced with a fresh adapter lookup of address on each connect and connectRetry, so the
     * constructor's value is used only until then.
     */
    public BluetoothDevice device;
    /**
     * Runs all timeouts and delayed steps. It is created with the no-argument constructor, so it
     * binds to the Looper of the thread that constructs this object, and that thread must have
     * one.
     */
    private Handler handler;
    /**
     * Current GATT connection. connect closes and replaces it, the disconnect callbacks close it,
     * and every request method uses it assuming it is non-null.
     */
    private BluetoothGatt mGatt;
    /**
     * Which sync step is in progress. startNextSyncCleared and the connection callbacks set it,
     * and writeSuccessful reads it to decide which step flag an acknowledgement clears.
     */
    public SyncState mSyncState;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Receives every progress report and both permission checks. It is null until
     * setBleDeviceCallback, and the steps and callbacks call it without a null check, so it must
     * be set before connecting.
     */
    private BleDeviceCallback mListener;

    /**
     * Number of automatic reconnects allowed after an unintended disconnect or a connection error
     * before giving up; the count is kept in mRetryAttempts.
     */
    private final int MAX_RETRY_ATTEMPTS = 2;
    /**
     * Number of times a sync step is reissued after its data request timeout before the link is
     * dropped; the count is kept in mTimeoutRetry.
     */
    private final int MAX_RETRY_ATTEMPTS_TIMEOUT = 2;
    /**
     * Set by a successful onServicesDiscovered. discoveryTimeout disconnects only while it is
     * still false, and each discovery step resets it.
     */
    private boolean mCompletedDiscovery = false;
    /**
     * True when the app asked for the disconnect, so the disconnect callbacks skip the automatic
     * reconnect. Timeouts and disconnectReconnect set it false so that a reconnect does happen.
     */
    private boolean mIntentionalDisconnect = false;
    public boolean mPairingNeeded = false;
    /**
     * When set, startFullSync queues the log delete step instead of the log download. It is
     * cleared once the delete write is acknowledged.
     */
    public boolean mEraseData = false;
    /**
     * True from the moment startNextSync asks for write permission until startNextSyncCleared
     * actually runs a step.
     */
    public boolean mWritePending = false;
    public boolean mSkipClockChange = false;
    /**
     * Marks that log packets have arrived more than a second apart. conditionLogReceived sets it
     * on the first such gap of a download, and each download request clears it.
     */
    public boolean mConnectionSlow = false;
    private byte[] bytesPlayChime = new byte[2];
    private byte[] bytesTimer = new byte[6];


    /**
     * Holds descriptor or characteristic writes waiting for the single GATT operation slot. Only
     * subscribeToNotifications feeds it, and both disconnect callbacks empty it.
     */
    private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<>();

    /**
     * True between doWrite issuing a queued write and that write's callback. The write callbacks
     * use it to tell a queued write apart from a sync step write sent directly.
     */
    private static boolean sIsWriting = false;

    /**
     * Per instance, so each device writes through the characteristics of its own connection,
     * found by its most recent successful discovery.
     */
    private BluetoothGattCharacteristic mTimeCharacteristic;
    private BluetoothGattCharacteristic mDSTCharacteristic;
    private BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    private BluetoothGattDescriptor mBatteryLevelDescriptor;
    private BluetoothGattCharacteristic mConditionsCurrentCharacteristic;
    private BluetoothGattDescriptor mConditionsCurrentDescriptor;
    private BluetoothGattCharacteristic mConditionsDataCharacteristic;
    private BluetoothGattDescriptor mConditionsDataDescriptor;
    private BluetoothGattCharacteristic mAmbientSettingsCharacteristic;
    private BluetoothGattDescriptor mAmbientSettingsDescriptor;

    public BleDevice(Context c, String deviceAddress, BluetoothDevice device) {
        address = deviceAddress;
        this.device = device;
        this.c = c;
        // The adapter gives a fresh BluetoothDevice by address for each connection, and the
        // manager lists connected GATT devices for isConnected.
        mBluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mListener = null;

        handler = new Handler();
        // rDiscoverServices starts discovery and arms the two-second discovery timeout. The full
        // discovery step posts it four seconds after it begins.
        rDiscoverServices = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, address + " Attempting to start service discovery: " + mGatt.discoverServices());
                handler.postDelayed(rDiscoveryTimeout, 2000);
            }
        };
        rDiscoveryTimeout = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "rDiscoveryTimeout");
                discoveryTimeout();
            }
        };
        // rStartNextSync goes through startNextSync, so every delayed step also passes the
        // listener's write permission check.
        rStartNextSync = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "rStartNextSync");
                startNextSync();
            }
        };
        // Posted eight seconds after each request by startDataRequestTimeout; dataRequestTimeout
        // decides between reissuing the step and dropping the link.
        rDataRequestTimeout = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "rDataRequestTimeout");
                dataRequestTimeout();
            }
        };
        // Hands the connection decision back to the listener in SYNC_STATE_CONNECTING_TIMEOUT. The
        // connection callbacks cancel any pending instance.
        rConnectionTimeout = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "rConnectionTimeout");
                connectionTimeout();
            }
        };
        mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
    }

    public void setBleDeviceCallback(BleDeviceCallback callback) {
        mListener = callback;
    }

    /**
     * Enables notifications on each of the four notifying characteristics that discovery found.
     * The descriptor write goes through the shared queue, while setCharacteristicNotification only
     * registers local delivery and needs no round trip. The first descriptor write goes out at
     * once if the queue is idle, and the rest wait for onDescriptorWrite.
     */
    public void subscribeToNotifications() {
        Log.d(TAG, "subscribeToNotifications: " + address);
        mSyncState = SyncState.SYNC_STATE_SUBSCRIBING;
        if (mBatteryLevelCharacteristic != null) {
            mBatteryLevelDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mBatteryLevelDescriptor);
            mGatt.setCharacteristicNotification(mBatteryLevelCharacteristic, true);
        }
        if (mConditionsCurrentCharacteristic != null) {
            mConditionsCurrentDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mConditionsCurrentDescriptor);
            mGatt.setCharacteristicNotification(mConditionsCurrentCharacteristic, true);
        }
        if (mConditionsDataCharacteristic != null) {
            mConditionsDataDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mConditionsDataDescriptor);
            mGatt.setCharacteristicNotification(mConditionsDataCharacteristic, true);
        }
        if (mAmbientSettingsCharacteristic != null) {
            mAmbientSettingsDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mAmbientSettingsDescriptor);
            mGatt.setCharacteristicNotification(mAmbientSettingsCharacteristic, true);
        }
        // One timeout covers the subscription. nextWrite rearms it for each queued write and
        // cancels it when the queue drains.
        startDataRequestTimeout();
    }

    /**
     * Android runs one GATT operation at a time, so a write waits in the queue while another is
     * outstanding. The queue and the busy flag are shared by all instances, so they are guarded
     * by the queue's own lock.
     */
    private void write(Object o) {
        synchronized (sWriteQueue) {
            // A write is sent directly only when nothing is queued and no write is outstanding, so
            // queued writes keep their order ahead of a new one.
            if (sWriteQueue.isEmpty() && !sIsWriting) {
                doWrite(o);
            } else {
                sWriteQueue.add(o);
            }
        }
    }

    /**
     * Called from the write callbacks after sIsWriting has been cleared. An empty queue means
     * every subscription write has been acknowledged, so the subscribe step ends and the next step
     * runs at once, without the permission check. Otherwise the next queued write goes out with a
     * fresh eight-second timeout.
     */
    private void nextWrite() {
        synchronized (sWriteQueue) {
            Log.d(TAG, "write finished: " + sWriteQueue.isEmpty());
            if (sWriteQueue.isEmpty()) {
                mSyncSubscribe = false;
                stopDataRequestTimeout();
                mListener.onSubscriptionCompleted(address);
                startNextSyncCleared();
            }
            if (!sWriteQueue.isEmpty() && !sIsWriting) {
                startDataRequestTimeout();
                doWrite(sWriteQueue.poll());
            }
        }
    }

    /**
     * Marks the shared slot busy before handing the operation to the GATT object, so the write
     * callback knows to continue the queue. Any other object type is passed over by moving
     * straight on to the next item; the lock is reentrant, so that nested call is allowed.
     */
    private void doWrite(Object o) {
        synchronized (sWriteQueue) {
            if (o instanceof BluetoothGattCharacteristic) {
                sIsWriting = true;
                mGatt.writeCharacteristic((BluetoothGattCharacteristic) o);
            } else if (o instanceof BluetoothGattDescriptor) {
                sIsWriting = true;
                mGatt.writeDescriptor((BluetoothGattDescriptor) o);
            } else {
                nextWrite();
            }
        }
    }

    /**
     * Completes in onCharacteristicRead, which hands the value to batteryLevelReceived. That
     * handler, not writeSuccessful, ends the battery step.
     */
    private void readBatteryLevel() {
        startDataRequestTimeout();
        mGatt.readCharacteristic(mBatteryLevelCharacteristic);
    }

    /**
     * Write the current local time:
     *
     * |1 Byte    |1 Byte    |1 Byte |1 Byte|1 Byte|1 Byte|1 Byte|1 Byte|
     * | Year/100 | Year%100 | Month | Day  | Hour | Min  | Sec  | 0x00 |
     */

    public void writeClockTime() {
        // The fields come from a calendar in the default time zone, so the device receives local
        // wall time rather than UTC; the DST step sends the offset separately.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR); // ex: 2015
        int month = cal.get(Calendar.MONTH); // 0-11
        // Calendar months count from zero, while the packet carries months from 1 to 12.
        month += 1;
        int day = cal.get(Calendar.DAY_OF_MONTH); // 1-31
        int hour = cal.get(Calendar.HOUR_OF_DAY); // 0-23
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        Log.d(TAG, "NOW: " + year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second);

        // A four-digit year is split into its century and its last two digits, so each part stays
        // below 100 and fits in one byte.
        byte y1 = (byte) (year / 100);
        byte y2 = (byte) (year % 100);
        byte[] time = {y1, y2, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, 0x00};

        mTimeCharacteristic.setValue(time);

        // Written directly rather than through the queue. The acknowledgement reaches
        // writeSuccessful, which ends the step because the state is SYNC_STATE_TIME.
        mGatt.writeCharacteristic(mTimeCharacteristic);
        startDataRequestTimeout();
    }


    /**
     * With DST enabled and used by the time zone, the next offset transition is sent:
     * |1 Byte  |1 Byte  |1 Byte|1 Byte|1 Byte|1 Byte|1 Byte|1 Byte      |1 Byte   |1 Byte |
     * |Year/100|Year%100|Month |Day   |Hour  |Min   |Sec   |DST minutes |DST ahead|Offset |
     * The hour is given in the offset before the transition.
     * Otherwise only the Offset byte is sent.
     * Offset is the current UTC offset in half hours plus 24.
     * @param use_dst whether DST is enabled for the device
     */
    public void writeDst(boolean use_dst) {

        // The java.util zone decides which packet form is sent, while the offsets and the
        // transition come from Joda's default zone.
        TimeZone timeZone = TimeZone.getDefault();
        Log.d(TAG, "TZ ID: " +
                timeZone.getID() + " Display: " +
                timeZone.getDisplayName() + " Savings: " +
                timeZone.getDSTSavings() + " Offset: " +
                timeZone.getRawOffset());


            //DST disabled in the app or not used by the time zone
            if (!use_dst || timeZone.useDaylightTime() == false) {

                byte[] packet = {0x00};

                //current UTC offset in half hours, shifted by 24
                packet[0] = (byte) (DateTimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1800000 + 24);
                Log.d(TAG, "DST Array: " + String.format("0x%02X", packet[0]) + " raw: " + packet[0]);

                mDSTCharacteristic.setValue(packet);
                mGatt.writeCharacteristic(mDSTCharacteristic);
            }
            else {

                byte[] packet = new byte[10];

                DateTimeZone dtz = DateTimeZone.getDefault();
                long now = System.currentTimeMillis();
                // nextTransition gives the instant of the next offset change after now.
                long transition = dtz.nextTransition(now);
                // When Joda hands back the same instant, the search is repeated from one
                // millisecond later.
                if (transition == now) {
                    transition = dtz.nextTransition(transition + 1);
                }
                boolean isStandardNow = dtz.isStandardOffset(now);
                int nowOffset = dtz.getOffset(now);
                int nextOffset = dtz.getOffset(transition);
                Log.d(TAG, "default:" + dtz.getID() +
                        " isStandardNow:" + isStandardNow +
                        " nowOffset:" + nowOffset +
                        " nextOffset:" + nextOffset);

                Calendar cal = Calendar.getInstance();
                // The transition instant is shown in the default zone, which already uses the new
                // offset at that instant, so the calendar gives the wall time after the change.
                cal.setTime(new Date(transition));


                byte year1 = (byte) (cal.get(Calendar.YEAR) / 100);
                byte year2 = (byte) (cal.get(Calendar.YEAR) % 100);
                byte month = (byte) (cal.get(Calendar.MONTH) + 1);
                byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);

                // Moves the hour back to the wall time before the change. Example: going from +1 h
                // to +2 h at 01:00 UTC, the calendar shows 03:00 and the offset difference is
                // 3600000 ms, one hour, so the byte becomes 2. Going from +2 h to +1 h at the same
                // instant shows 02:00 and adds the hour back, giving 3.
                byte hour = (byte) (cal.get(Calendar.HOUR_OF_DAY) - ((nextOffset - nowOffset)/3600000));

                byte minute = (byte) cal.get(Calendar.MINUTE);
                byte second = (byte) cal.get(Calendar.SECOND);

                //Difference between DST and STD ofsets
                byte dst_to_std = (byte) Math.abs((nextOffset - nowOffset) / 60000);

                // The size of the change above is in minutes, 60 for a one-hour shift. This byte
                // uses the same half-hour encoding as the short packet, taken at now, so +1 h
                // gives 24 + 2 = 26.
                byte utcOffset = (byte) (24 + nowOffset / 1800000);

                byte nextIsAhead = 0x00;

                //next offset is ahead of the current one
                if (nextOffset > nowOffset) {
                    // Set when the coming offset is ahead of the current one; zero when it is
                    // behind or equal.
                    nextIsAhead = 0x01;
                }

                packet[0] = year1;
                packet[1] = year2;
                packet[2] = month;
                packet[3] = day;
                packet[4] = hour;
                packet[5] = minute;
                packet[6] = second;
                packet[7] = dst_to_std;
                packet[8] = nextIsAhead;
                packet[9] = utcOffset;

                Log.d(TAG, "DST Array: " +
                        packet[0] + " " +
                        packet[1] + " " +
                        packet[2] + " " +
                        packet[3] + " " +
                        packet[4] + " " +
                        packet[5] + " " +
                        packet[6] + " " +
                        packet[7] + " " +
                        packet[8] + " " +
                        packet[9] );

                mDSTCharacteristic.setValue(packet);
                mGatt.writeCharacteristic(mDSTCharacteristic);
            }

        // One timeout covers both packet forms; the acknowledgement ends the DST step through
        // writeSuccessful.
        startDataRequestTimeout();
    }

    /**
     * 0:   byte COMMAND_TIMESLOT = 0x14;
     * 1:   sort index of the device
     */
    public void writeTimeslot() {
        // The stored device is looked up by address, and its sort index is cast to a byte, so only
        // its low eight bits are sent.
        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        byte[] packet = new byte[2];

        packet[0] = SettingsOpCodes.OP_TIMESLOT;
        packet[1] = (byte) ambientDevice.sortIndex;

        Log.d(TAG,"writeTimeslot " + String.format("%02X %02X", packet[0], packet[1]));

        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);

        startDataRequestTimeout();
    }

    /**
     * 0:   COMMAND_SETTINGS_READ = 0x7d
     * 1:   READ_MODE = 1
     */
    public void requestSettings() {
        // The reply comes back as a notification on the same settings characteristic. Only the
        // second settings record parsed by ambientSettingReceived ends this step, not the write
        // acknowledgement.
        byte[] packet = new byte[2];
        packet[0] = SettingsOpCodes.OP_SETTINGS_REQ;
        packet[1] = 0x01;

        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * 0:    command 0x7b
     * 1:    0x03 when temperature/humidity measuring is on, else 0x00
     * 2-3:  measuring interval in seconds (big endian)
     * 4-5:  0x00
     * 6:    logging on/off
     * 7-8:  logging interval in seconds (big endian)
     * 9-10: broadcast interval in seconds (big endian)
     */
    public void writeSensorSettings() {

        byte[] packet = new byte[11];
        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        int measuring = 0;

        //Set temp/humidity reading ON/OFF
        if (ambientDevice.measureTempHumidityEnabled) {
            measuring = 3;
        }

        int logging_on = 0;
        // Set logging ON/OFF
        if (ambientDevice.loggingEnabled) {
            logging_on = 1;
        }

        packet[0] = SettingsOpCodes.OP_SENSOR_SETTINGS_ALL;
        packet[1] = (byte) measuring; //0x00 if is disabled
        // Sixteen-bit values are split high byte first, so a 600-second interval becomes 0x02
        // 0x58. Only the low 16 bits survive the byte casts.
        packet[2] = (byte) (ambientDevice.measureTempHumiditySec >> 8);
        packet[3] = (byte) (ambientDevice.measureTempHumiditySec);
        packet[4] = 0x00;
        packet[5] = 0x00;
        packet[6] = (byte) logging_on;
        packet[7] = (byte) (ambientDevice.loggingSec >> 8);
        packet[8] = (byte) (ambientDevice.loggingSec);
        packet[9] = (byte) (ambientDevice.broadcastSec >> 8);
        packet[10] = (byte) (ambientDevice.broadcastSec);

        Log.d(TAG,"writeSensorSettings " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X", packet[0], packet[1], packet[2], packet[3], packet[4], packet[5], packet[6], packet[7], packet[8], packet[9], packet[10]));

        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * Packs the display flags into one byte using the layout that the settings reply uses. Bits 0
     * to 2 carry display on, Celsius and 24-hour time; bit 3 selects scrolling, and otherwise bit
     * 4 is set and bits 5 to 7 hold the fixed display index. Example: display on, Celsius,
     * 24-hour, no scrolling and index 2 give 0x07 | 0x10 | 0x40 = 0x57.
     */
    private void writeLCDSettings() {
        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        int lcdSettings = 0;

        if (ambientDevice.lcdEnabled) lcdSettings |= 0x01;
        if (ambientDevice.tempUnitsC) lcdSettings |= 0x02;
        if (ambientDevice.timeFormat24) lcdSettings |= 0x04;

        byte[] packet = new byte[2];

        packet[0] = SettingsOpCodes.OP_LCD_SETTINGS;
        packet[1] = (byte) lcdSettings;
        if (ambientDevice.lcdScroll) {
            packet[1] |= 0x08;
        } else {
            // The compound assignment casts back to a byte, so an index above 7 would shift past
            // bit 7 and be cut off.
            packet[1] |= 0x10 | (ambientDevice.lcdDisplayIndex << 5);
        }

        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * Byte 1 packs on/off into bit 0, auto brightness into bit 1 and the brightness level from bit
     * 2 upward: enabled at level 5 gives 0x01 | 0x14 = 0x15. Bytes 2 to 4 carry the normal colour,
     * byte 5 is fixed at 0xFF, and the last six bytes are zero. The settings reply reads the level
     * back from bits 2 to 5 and treats auto brightness as off.
     */
    public void writeLEDSettings() {
        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        byte[] packet = new byte[12];

        int ledSettings = 0;

        if (ambientDevice.ledEnabled) ledSettings |= 0x01;
        if (ambientDevice.ledAutoBrightnessEnabled) ledSettings |= 0x02;
        ledSettings |= (ambientDevice.ledBrightnessLevel << 2);


        packet[0] = SettingsOpCodes.OP_LED_SETTINGS_ALL;
        packet[1] = (byte) (ledSettings);
        packet[2] = (byte) (ambientDevice.ledNormalColorR);
        packet[3] = (byte) (ambientDevice.ledNormalColorG);
        packet[4] = (byte) (ambientDevice.ledNormalColorB);
        packet[5] = (byte) (0xff);
        packet[6] = 0x00;
        packet[7] = 0x00;
        packet[8] = 0x00;
        packet[9] = 0x00;
        packet[10] = 0x00;
        packet[11] = 0x00;


        Log.d(TAG,"writeLEDSettings " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X", packet[0], packet[1], packet[2], packet[3], packet[4], packet[5], packet[6], packet[7], packet[8], packet[9], packet[10], packet[11]));

        mAmbientSettingsCharacteristic.setValue(packet);


        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * Sends a fixed five-byte demo command with no per-device values; its acknowledgement ends the
     * LED demo step through writeSuccessful.
     */
    public void writeLEDDemo() {

        byte[] packet = new byte[5];

        packet[0] = SettingsOpCodes.OP_LED_DEMO;
        packet[1] = (byte) 0xff;
        packet[2] = 0x00;
        packet[3] = 0x00;
        packet[4] = 0x03;

        Log.d(TAG,"writeLEDDemo " + String.format("%02X %02X %02X %02X %02X", packet[0], packet[1], packet[2], packet[3], packet[4]));

        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }


    /**
     * The reading comes back as a notification on the same characteristic.
     * conditionCurrentReceived ends the step, so the write acknowledgement is ignored in this
     * state.
     */
    public void requestConditionsCurrent() {
        byte[] packet = new byte[1];
        packet[0] = SettingsOpCodes.OP_CONDITIONS_CURRENT_MEM;
        mConditionsCurrentCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mConditionsCurrentCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * 0:   COMMAND_SEND_ALL_LOG_DATA = 2
     */
    public void requestConditionsDataAll() {
        // Only requestConditionsDataSync calls this, when no timestamp is stored or a full
        // download was requested. The readings then arrive as notifications on the conditions data
        // characteristic.
        byte[] packet = new byte[1];
        packet[0] = 0x02;
        mConditionsDataCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mConditionsDataCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * Chooses between a full download and a download of readings after the newest stored one. With
     * a stored timestamp and no full download requested, it moves the Unix time to the device's
     * epoch by subtracting 1388534400 and asks for later readings. If the gap to now is at most
     * 256 logging intervals, the first received packet is checked for a gap. Example: with
     * loggingSec 60 the limit is 15360 seconds, so a reading stored 10000 seconds ago arms the
     * check and one stored 20000 seconds ago does not.
     */
    private void requestConditionsDataSync() {

        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        // get the unix timestamp of the most recently saved conditions log packet
        long timestamp = adm.getLastTimestampForConditionsLog(ambientDevice.getAddress());
        Log.d(TAG, "lastTimestamp: " + timestamp);

        // A zero timestamp is handled the same way as an explicit full download request.
        if (timestamp != 0 && !mSyncConditionsAll) {
            timestamp -= 1388534400;
            long now = new Date().getTime() / 1000;
            now -= 1388534400;
            long diff = now - timestamp;
            if (diff > (ambientDevice.loggingSec*256)) {
                mDownloadFirstDataPending = false;
            } else {
                mDownloadFirstDataPending = true;
            }
            requestConditionsDataAfter(timestamp);
        } else {
            mSyncConditionsAll = false;
            mDownloadFirstDataPending = false;
            requestConditionsDataAll();
        }

        // Restarts slow-link detection, with the first packet's interval measured from this
        // request.
        mConnectionSlow = false;
        mDataLastRecTime = System.currentTimeMillis();
    }
    /**
     * Stored timestamp, in Unix seconds, that the first packet of a download jumped past;
     * requestConditionsDataMissingSync asks again from before it.
     */
    private long mMissingDataTimestamp;
    /**
     * True while the first packet of an incremental download still has to be compared with the
     * stored timestamp. That packet, an empty packet or another download start clears it.
     */
    private boolean mDownloadFirstDataPending;

    /**
     * Asks again for log data starting 258 logging intervals before the stored timestamp that the
     * previous download skipped past, moved to the device epoch and clamped at zero. Example:
     * loggingSec 60 moves the start back 15480 seconds. The gap check is turned off so this
     * download does not set it off again, and readings that are already stored are skipped when
     * they arrive.
     */
    private void requestConditionsDataMissingSync() {

        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        mDownloadFirstDataPending = false;

        long timestamp = mMissingDataTimestamp;
        timestamp -= (ambientDevice.loggingSec*258);
        Log.d(TAG, "requestConditionsDataMissing: " + timestamp);
        timestamp -= 1388534400;

        if (timestamp < 0)
            timestamp = 0;

        requestConditionsDataAfter(timestamp);

        mConnectionSlow = false;
        mDataLastRecTime = System.currentTimeMillis();
    }

    /**
     * 0:   COMMAND_SEND_MORE_LOG_DATA = 0x0A
     */
    public void requestConditionsDataMore() {
        // conditionLogReceived sends this after every sixth data packet. In
        // SYNC_STATE_CONDITIONS_LOG its acknowledgement is ignored, and the download ends only on
        // an empty packet.
        Log.d(TAG, "requestConditionsDataMore");
        byte[] packet = new byte[1];
        packet[0] = 0x0a;
        mConditionsDataCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mConditionsDataCharacteristic);
        startDataRequestTimeout();
    }


    /**
     * 0:   COMMAND_SEND_LOG_DATA_AFTER = 4
     * 1-4: timestamp (big endian)
     */
    public void requestConditionsDataAfter(long timestamp) {
        // Only the low 32 bits of the timestamp are sent, most significant first, so 1000 seconds
        // becomes 04 00 00 03 E8. Both callers in this class pass seconds on the device's epoch,
        // not Unix time.
        byte[] packet = new byte[5];
        packet[0] = 0x04;
        byte timeBytes[] = {
                (byte)((timestamp >> 24) & 0xFF),
                (byte)((timestamp >> 16) & 0xFF),
                (byte)((timestamp >> 8) & 0xFF),
                (byte)(timestamp & 0xFF),
        };
        packet[1] = timeBytes[0];
        packet[2] = timeBytes[1];
        packet[3] = timeBytes[2];
        packet[4] = timeBytes[3];
        Log.d(TAG,"requestConditionsDataAfter " + String.format("%02X %02X %02X %02X %02X", packet[0], packet[1], packet[2], packet[3], packet[4]));
        mConditionsDataCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mConditionsDataCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * Sends the single-byte delete command. Its acknowledgement in
     * SYNC_STATE_CONDITIONS_LOG_DELETE clears both the delete step and mEraseData.
     */
    public void deleteConditionsLog() {
        byte[] packet = new byte[1];
        packet[0] = 0x55;
        mConditionsDataCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mConditionsDataCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * 0:    command 0x78
     * 1:    flags: 0x01 temperature alerts, 0x10 | 0x20 humidity alerts
     * 2-3:  low temperature limit, as (C * 10 + 400) split into / 10 and % 10
     * 4-5:  high temperature limit, same format
     * 6, 8: low and high humidity limit
     */
    public void writeAlertSettings() {
        // The array starts zeroed, so an alert group that is turned off sends zero limits.
        byte[] packet = new byte[10];

        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        int txFlags = 0x00;

        // Temperatures are sent as tenths of a degree plus 400, split into the tens and the last
        // digit. For example, 21.5 C gives 615, sent as 61 and 5, and -12.3 C gives 277, sent as
        // 27 and 7.
        int Tlow = (int) Math.round((ambientDevice.alertLowTempValue*10))+400;

        int Thigh = (int) Math.round((ambientDevice.alertHighTempValue*10))+400;

        // The int casts drop the fraction, so the humidity limits go out as whole numbers.
        int Hlow = (int) (ambientDevice.alertLowHumidityValue);

        int Hhigh = (int) (ambientDevice.alertHighHumidityValue);


        // Byte 1: Transmitter Modes
        if (ambientDevice.alertEnabled) {
            txFlags |= 0x01;
            //	- Tlow [2 bytes]
            packet[2] = (byte) (Tlow/10);
            packet[3] = (byte) (Tlow%10);
            //	- Thigh [2 bytes]
            packet[4] = (byte) (Thigh/10);
            packet[5] = (byte) (Thigh%10);
         }

        if (ambientDevice.alertEnabledHumidity) {
            //0x10 humidity  | 0x20
            txFlags |= 0x10;
            txFlags |= 0x20;

            packet[6] = (byte) (Hlow);
            packet[7] = 0;
            packet[8] = (byte) (Hhigh);
            packet[9] = 0;
        }


        // Byte 0 - Sub Command 0x78
        packet[0] = SettingsOpCodes.OP_ALERT_SETTINGS;
        // Byte 1 - Flags and Tx mode
        packet[1] = (byte) txFlags;

        Log.d(TAG,"writeAlertSettings " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X %02X %02X", packet[0], packet[1], packet[2], packet[3], packet[4], packet[5], packet[6], packet[7], packet[8], packet[9]));

        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }

    /**
     * 0:   COMMAND_COMM_SPEED_SETTINGS = 0xFB
     * 1:   Desired Speed: Fast 5, Slow 15
     */
    public void requestFastCommunications() {
        // Runs as the SYNC_STATE_TIMEOUT step. startFullSync, startFastConnectionSync, the
        // full-log download, the slow-link path and the missing-data detection all queue it.
        byte[] packet = new byte[2];
        packet[0] = SettingsOpCodes.OP_CONNECTION_SPEED;
        packet[1] = 0x05;
        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }
    /**
     * Runs as the SYNC_STATE_CONNECTION_SLOW step, queued only by startConditionsDataMoreSync. In
     * the step order it comes just before the fast request.
     */
    public void requestSlowCommunications() {
        byte[] packet = new byte[2];
        packet[0] = SettingsOpCodes.OP_CONNECTION_SPEED;
        packet[1] = 0x0f;
        mAmbientSettingsCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mAmbientSettingsCharacteristic);
        startDataRequestTimeout();
    }


    // ------------------------------------------------------------------------
    // CALLBACK --> RECEIVE THIS FROM THE GATT OBJECT CALLBACK
    // ------------------------------------------------------------------------


    /**
     * Receive battery level
     */
    private void batteryLevelReceived(BluetoothGattCharacteristic characteristic) {
        // Handles both the read reply and battery notifications. The first byte is stored as a
        // signed value and saved. Only when the battery step is pending does the handler end that
        // step and run the next one at once, without the permission check.
        byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length < 1) {
            Log.w(TAG, address + " battery level packet too short");
            return;
        }

        // Cancels the timeout armed by readBatteryLevel, but only for a packet of at least one
        // byte.
        handler.removeCallbacks(rDataRequestTimeout);

        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        byte lvl_raw = bytes[0];

        ambientDevice.batteryLevel = lvl_raw;
        Log.d(TAG, address + " received battery level: " + lvl_raw);
        adm.saveAmbientDevices();
        mListener.onBatteryLevelUpdate(address);
        if (mSyncBattery) {
            mSyncBattery = false;
            startNextSyncCleared();
        }
    }


    /**
     * Receive device settings or the new log data notice
     */
    private void ambientSettingReceived(BluetoothGattCharacteristic characteristic) {
        // Settings records and the new-data notice all arrive on this characteristic. The bytes
        // are widened to unsigned ints first, so the bit tests and shifts see values from 0 to
        // 255.
        final byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length < 1) {
            Log.w(TAG, address + " settings packet too short");
            return;
        }

        final int[] v = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            v[i] = byteToUnsignedInt(bytes[i]);
        }

        // Any settings notification counts as a reply and resets the retry count and the timeout,
        // even when it is not the record the current step waits for.
        mTimeoutRetry = 0;
        handler.removeCallbacks(rDataRequestTimeout);

        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);

        if (v[0] == SettingsOpCodes.OP_SETTINGS_ALL_1 && v.length >= 5) {
            if ((v[1] & 0x01) == 0x01) ambientDevice.ledEnabled = true;
            else ambientDevice.ledEnabled = false;

            ambientDevice.ledAutoBrightnessEnabled = false;
            // Brightness comes from bits 2 to 5, and auto brightness is always set off here,
            // whatever bit 1 holds.
            ambientDevice.ledBrightnessLevel = (v[1] >> 2) & 0x0F;

            ambientDevice.ledNormalColorR = v[2];
            ambientDevice.ledNormalColorG = v[3];
            ambientDevice.ledNormalColorB = v[4];

            Log.d(TAG, "settings1 received");
        } else if (v[0] == SettingsOpCodes.OP_SETTINGS_ALL_2 && v.length >= 12) {
            /*
            - [0] COMMAND_SETTINGS_SEND = 127
            - [1] BITMapped byte b0 LCD on off, b1 c or f, b2 24 hour, b3 scroll, b5-b7 display index
            - [2] b0 measure temp humid on off
            - [7] b0 log data
            - [8] LogRateMsb
            - [9] LogRateLsb
            - [10] SensorBroadcastMsb
            - [11] SensorBroadcastLsb
             */
            if ((v[1] & 0x01) == 0x01) ambientDevice.lcdEnabled = true;
            else ambientDevice.lcdEnabled = false;

            if (((v[1] >> 1) & 0x01) == 0x01) {
                ambientDevice.tempUnitsC = true;
            } else {
                ambientDevice.tempUnitsC = false;
            }

            if (((v[1] >> 2) & 0x01) == 0x01) ambientDevice.timeFormat24 = true;
            else ambientDevice.timeFormat24 = false;

            if (((v[1] >> 3) & 0x01) == 0x01) ambientDevice.lcdScroll = true;
            else ambientDevice.lcdScroll = false;

            // The display index comes from bits 5 to 7, so it ranges from 0 to 7.
            ambientDevice.lcdDisplayIndex = v[1] >> 5;

            if ((v[2] & 0x01) == 0x01) ambientDevice.measureTempHumidityEnabled = true;
            else ambientDevice.measureTempHumidityEnabled = false;

            if ((v[7] & 0x01) == 0x01) ambientDevice.loggingEnabled = true;
            else ambientDevice.loggingEnabled = false;

            // Two bytes, high byte first: 0x01 0x2C gives 300 seconds.
            ambientDevice.loggingSec = (v[8] << 8) | v[9];

            ambientDevice.broadcastSec = (v[10] << 8) | v[11];

            Log.d(TAG, "settings2 received");

            // Only this second record ends the read-settings step; the first record never does.
            if (mSyncReadSettings) {
                mSyncReadSettings = false;
                startNextSyncCleared();
            }
        } else if (v[0] == SettingsOpCodes.OP_LOG_DATA_NEW) {
            Log.d(TAG, ambientDevice.getHexName() + ": new log data");
            mListener.onNewLogData(address);
            // Starts only from SYNC_STATE_IDLE. Otherwise the download flag waits for the running
            // sequence to reach it.
            startConditionsDataSync();
        }
    }

    /**
     * Receive current readings
     */
    private void conditionCurrentReceived(BluetoothGattCharacteristic characteristic) {
        byte[] b = characteristic.getValue();
        AmbientDeviceManager adm = AmbientDeviceManager.get(c);
        AmbientDevice ambientDevice = adm.getAmbientDevice(address);
        // Accepts only a record of at least four bytes that carries the current-conditions opcode.
        // Any other packet leaves the step pending, so its timeout can reissue the request.
        if (b != null && b.length >= 4 && b[0] == SettingsOpCodes.OP_CONDITIONS_CURRENT) {
            int cntMS = b[1];
            int cntLS = b[2];

            // Uses the same encoding as the alert limits, read from Java signed bytes: 62 and 3
            // give (623 - 400) / 10 = 22.3 C.
            double tempC = (( cntMS *10 + cntLS ) - 400.0 ) / 10.0;


            // a reading of 40 / 0 humidity is not stored
            if (cntMS != 40 || b[3] != 0) {
                ambientDevice.currentTempC = tempC;
                ambientDevice.currentHumidity = b[3];
                adm.saveAmbientDevices();
            }
            mListener.onConditionCurrentUpdated(address);
            Log.d(TAG, "condition current: " + address + " temp: " + tempC + " hum: " + b[3]);
            if (mSyncConditionsCurrent) {
                mSyncConditionsCurrent = false;
                mTimeoutRetry = 0;
                stopDataRequestTimeout();
                // A short 100 ms delay before the next step, instead of the 500 ms used after
                // write acknowledgements.
                handler.postDelayed(rStartNextSync, 100);
            }
        }
    }

    /*
    Conditions log packet with two readings:
    byte     value
    ====     =====
    0-3      Reading 1 timestamp, big endian, seconds since 2014-01-01 UTC
    4        Reading 1 temperature: (temp in C x10 + 400) / 10
    5        Reading 1 temperature: lower nibble holds the remainder
    6        Reading 1 Humidity
    9-12     Reading 2 timestamp
    13-14    Reading 2 temperature, as bytes 4-5
    15       Reading 2 Humidity
    */

    private long mDataLastRecTime = 0;
    /**
     * Counts reissues of the current step after data request timeouts. Write acknowledgements,
     * settings and current-reading replies, and each full sync reset it.
     */
    private int mTimeoutRetry = 0;
    /**
     * Decodes a 16-byte log packet into two readings and converts device-epoch seconds to Unix
     * time by adding 1388534400. A packet whose two timestamps and humidities are all zero ends
     * the download step. Otherwise each reading that is not already stored is inserted, a reading
     * with zero time and humidity is skipped, and every sixth packet asks the device for more. The
     * first packet of a download can also flag a gap that leads to a later missing-data download.
     */
    private void conditionLogReceived(BluetoothGattCharacteristic characteristic) {
        byte[] b = characteristic.getValue();
        if (b == null || b.length < 16) {
            Log.w(TAG, address + " conditions log packet too short");
            return;
        }
        final int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            v[i] = byteToUnsignedInt(b[i]);
        }

        // The tens come from byte 4 and the last digit from the low nibble of byte 5, offset by
        // 400 tenths: bytes 61 and 0x05 decode to 21.5 C.
        double t1 = (( v[4] *10 + (v[5]&0x0f) ) - 400.0 ) / 10.0;
        long time1 = (v[0] << 24) | (v[1] << 16) | (v[2] << 8) | v[3];
        time1 += 1388534400L; // convert to regular Unix timestamp
        double h1 = v[6];

        double t2 = (( v[13] *10 + (v[14]&0x0f) ) - 400.0 ) / 10.0;
        long time2 = (v[9] << 24) | (v[10] << 16) | (v[11] << 8) | v[12];
        time2 += 1388534400L; // convert to regular Unix timestamp
        double h2 = v[15];

        // In other states the timeout keeps running, so log packets that arrive outside a download
        // do not cancel another step's timeout.
        if (mSyncState == SyncState.SYNC_STATE_CONDITIONS_LOG || mSyncState == SyncState.SYNC_STATE_CONDITIONS_LOG_MORE)
            stopDataRequestTimeout();

        boolean sendPacketImmediately = false;
        // A gap of more than one second between packets marks the link as slow. Only the first
        // such gap in a download switches to the slow-link request path, because mConnectionSlow
        // stays set until the next download request.
        if (System.currentTimeMillis() - mDataLastRecTime > 1000) {
            Log.d(TAG, "SLOW connection: last interval: " + (System.currentTimeMillis() - mDataLastRecTime));
            if (!mConnectionSlow) {
                mConnectionSlow = true;
                sendPacketImmediately = true;
            }
        }
        mDataLastRecTime = System.currentTimeMillis();


        Log.d(TAG, "conditionLogReceived: " + time1 + " " + time2);
        // an empty packet ends the log download
        if (time1 == 1388534400 && h1 == 0 && time2 == 1388534400 && h2 == 0) {
            // Both download variants end here and move on through the permission check. If neither
            // flag is set, the packet only turns off the first-packet check.
            mDownloadFirstDataPending = false;
            if (mSyncConditionsData) {
                mSyncConditionsData = false;
                mSyncConditionsAll = false;
                startNextSync();
            } else if (mSyncConditionsDataMissing) {
                mSyncConditionsDataMissing = false;
                mSyncConditionsAll = false;
                startNextSync();
            }
            Log.d(TAG, "conditionsReceived: " + mConditionsReceived);
        } else {
            // The first data packet of an incremental download is compared with the newest stored
            // reading, and a jump of more than one logging interval flags a gap. Example: stored
            // 1000, new 1200 and loggingSec 60 flag it. The gap queues a fast-speed request and a
            // second download from before the stored time, which run once this download ends.
            if (mDownloadFirstDataPending) {
                mDownloadFirstDataPending = false;
                long timestamp = AmbientDeviceManager.get(c).getLastTimestampForConditionsLog(device.getAddress());
                AmbientDeviceManager adm = AmbientDeviceManager.get(c);
                AmbientDevice ambientDevice = adm.getAmbientDevice(address);

                if (timestamp != 0) {
                    if (time1 - timestamp > ambientDevice.loggingSec) {
                        Log.e(TAG, "MISSING DATA MAY EXIST: timestamp: " + timestamp + " newTimestamp: " + time1 + " loggingSec: " + ambientDevice.loggingSec);
                        mSyncConditionsDataMissing = true;
                        mSyncTimeout = true;
                        mMissingDataTimestamp = timestamp;
                    }
                }
            }

            if (time1 != 1388534400 || h1 != 0) {
                // A reading whose timestamp is already stored is counted but not inserted again.
                if (AmbientDeviceManager.get(c).conditionExistsEqual(address, time1)) {
                    Log.d(TAG, String.format("skipCond: %d %.1f %.0f", time1, t1, h1));
                } else {
                    Log.d(TAG, String.format("recvCond: %d %.1f %.0f", time1, t1, h1));
                    AmbientDeviceManager.get(c).insertCondition(address, time1, t1, h1);
                }
                mConditionsReceived++;
            }
            if (time2 != 1388534400 || h2 != 0) {
                if (AmbientDeviceManager.get(c).conditionExistsEqual(address, time2)) {
                    Log.d(TAG, String.format("skipCond: %d %.1f %.0f", time2, t2, h2));
                } else {
                    Log.d(TAG, String.format("recvCond: %d %.1f %.0f", time2, t2, h2));
                    AmbientDeviceManager.get(c).insertCondition(address, time2, t2, h2);
                }
                mConditionsReceived++;
            }

            mConditionPacketsReceived++;
            mListener.onConditionLogReceived(address);

            // Every sixth non-empty packet asks for the next batch. On the first slow gap the
            // request goes through startConditionsDataMoreSync instead, which queues the slow
            // speed setting, then the fast setting, then the data request, all behind the
            // permission check.
            if (mConditionPacketsReceived % 6 == 0) {
                if (sendPacketImmediately) {
                    startConditionsDataMoreSync();
                } else {
                    requestConditionsDataMore();
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // OTHER PRIVATE FUNCTIONS
    // ------------------------------------------------------------------------

    /**
     * Clears the internal cache and forces a refresh of the services from the
     * remote device
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        // Calls the non-public BluetoothGatt refresh method by reflection. Any failure is logged
        // and reported as false, and connect does not use the result.
        try {
            Log.d(TAG, "refreshingDeviceCache");
            Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refresh != null) {
                return ((Boolean) refresh.invoke(gatt, new Object[0])).booleanValue();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * connectDelayed - ask the callback for permission to connect
     */
    public void connectDelayed() {
        Log.d(TAG, address + " connect delayed");
        // Uses the same condition as connect: not connected, or connected but stuck in discovery
        // or subscription. The connection itself waits for the listener, which only receives
        // checkConnectionPermission here.
        if (!isConnected() || mSyncState == SyncState.SYNC_STATE_DISCOVERING_SERVICES || mSyncState == SyncState.SYNC_STATE_SUBSCRIBING) {
            mSyncState = SyncState.SYNC_STATE_AWAITING_CONNECTION;
            mListener.checkConnectionPermission(address);
        }
    }

    /**
     * connect - connect to GATT Server on the device
     */
    public void connect() {
        Log.d(TAG, address + " connect");
        // Even when connected, a link stuck in discovery or subscription is torn down and opened
        // again.
        if (!isConnected() || mSyncState == SyncState.SYNC_STATE_DISCOVERING_SERVICES || mSyncState == SyncState.SYNC_STATE_SUBSCRIBING) {
            // Any earlier connection is disconnected and closed first, so this instance holds only
            // one GATT client.
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
            mSyncState = SyncState.SYNC_STATE_CONNECTING;
            // A fresh BluetoothDevice is looked up from the adapter by the stored address.
            device = mBluetoothAdapter.getRemoteDevice(address);
            // A new connection gets the full budget of automatic reconnects.
            mRetryAttempts = 0;

            // With autoConnect false this makes a direct connection attempt. The result arrives in
            // onConnectionStateChange, which starts the full sync.
            mGatt = device.connectGatt(c, false, mGattCallback);
            refreshDeviceCache(mGatt);
        }
    }

    /**
     * disconnect - disconnect from GATT Server on the device
     */
    public void disconnect() {
        Log.d(TAG, address + " disconnect");
        // While connected, the flag makes the disconnect callback skip the reconnect, and the
        // pending discovery runnables are cancelled so they do not act on the closing link. When
        // not connected, the sync is reported finished at once.
        if (isConnected()) {
            mIntentionalDisconnect = true;
            handler.removeCallbacks(rDiscoveryTimeout);
            handler.removeCallbacks(rDiscoverServices);
            mGatt.disconnect();
        } else {
            mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
            mListener.onSyncFinished(address);
        }
    }

    /**
     * disconnect and reconnect to GATT server
     */
    public void disconnectReconnect() {
        Log.d(TAG, address + " disconnectReconnect");
        if (isConnected()) {
            Log.d(TAG, "disconnect to Reconnect");

            // Clearing the flag and the retry count makes the disconnect callback reconnect
            // through connectRetry, up to MAX_RETRY_ATTEMPTS times.
            mIntentionalDisconnect = false;
            mRetryAttempts = 0;
            if (mGatt != null) {
                mGatt.disconnect();
            } else {
                mGatt = device.connectGatt(c, false, mGattCallback);
                mGatt.disconnect();
            }
        } else {
            connect();
        }
    }

    /**
     * connectRetry
     */
    private void connectRetry() {
        // Unlike connect, it neither closes an old GATT object nor resets the retry count. Both
        // disconnect callbacks call it after closing mGatt themselves.
        mSyncState = SyncState.SYNC_STATE_CONNECTING;
        device = mBluetoothAdapter.getRemoteDevice(address);
        mGatt = device.connectGatt(c, false, mGattCallback);
    }

    /**
     * writeSuccessful -- clears the flag of the finished sync step and schedules the next one
     * @param uuid UUID of the written characteristic
     */
    private void writeSuccessful(UUID uuid) {
        // Reached only for successful characteristic writes sent directly, outside the queue. The
        // state picks which flag to clear, so it must still be the state set when the write was
        // issued.
        if (mSyncState == SyncState.SYNC_STATE_TIME) {
            mSyncTime = false;
        } else if (mSyncState == SyncState.SYNC_STATE_BATTERY) {
            mSyncBattery = false;
        } else if (mSyncState == SyncState.SYNC_STATE_TIMESLOT) {
            mSyncTimeslot = false;
        } else if (mSyncState == SyncState.SYNC_STATE_DST) {
            mSyncDST = false;
        } else if (mSyncState == SyncState.SYNC_STATE_READ_SETTINGS) {
            // These three states finish when the device's notification arrives, not on the write
            // acknowledgement: settings reply 0x7f, current reading, or empty log packet. The
            // data-request timeout keeps running until then, so a lost reply is asked again.
            return;
        } else if (mSyncState == SyncState.SYNC_STATE_LCD_SETTINGS) {
            mSyncLCDSettings = false;
        } else if (mSyncState == SyncState.SYNC_STATE_LED_SETTINGS) {
            mSyncLEDSettings = false;
        } else if (mSyncState == SyncState.SYNC_STATE_LED_DEMO) {
            mSyncLEDDemo = false;
        } else if (mSyncState == SyncState.SYNC_STATE_TIMEOUT) {
            mSyncTimeout = false;
        } else if (mSyncState == SyncState.SYNC_STATE_CONNECTION_SLOW) {
            mSyncConnectionSlow = false;
        }  else if (mSyncState == SyncState.SYNC_STATE_CONDITIONS_CURRENT) {
            return;
        } else if (mSyncState == SyncState.SYNC_STATE_CONDITIONS_LOG) {
            return;
        }  else if (mSyncState == SyncState.SYNC_STATE_CONDITIONS_LOG_DELETE) {
            mSyncConditionsDataDelete = false;
            mEraseData = false;
        }  else if (mSyncState == SyncState.SYNC_STATE_ALERT_SETTINGS) {
            mSyncAlertSettings = false;
        } else if (mSyncState == SyncState.SYNC_STATE_SENSOR_SETTINGS) {
            mSyncSensorSettings = false;
        }
        // An acknowledged step resets the per-step retry count.
        mTimeoutRetry = 0;
        stopDataRequestTimeout();
        // Waits half a second between steps, then goes through the permission check again.
        handler.postDelayed(rStartNextSync, 500);
    }

    /**
     * startNextSyncCleared -- runs the next pending sync step, or reports the sync as successful
     */
    public void startNextSyncCleared() {
        // Tests the flags in a fixed priority order and runs only the first one that is set, so
        // flags set while a sequence is running are picked up when it reaches them. Most flags are
        // cleared by the step's completion handler, not here, so a timeout that calls this again
        // reissues the same request. With nothing pending, the state becomes idle and
        // onSyncSuccessful is reported instead of onStartNextSync.
        mWritePending = false;
        Log.d(TAG, address + " startNextSyncCleared");
        if (mSyncDiscoverServices) {
            mSyncState = SyncState.SYNC_STATE_DISCOVERING_SERVICES;
            mCompletedDiscovery = false;

            // The full discovery waits four seconds before starting, while the fast variant below
            // starts at once; both arm a two-second discovery timeout.
            handler.postDelayed(rDiscoverServices, 4000);
        } else if (mSyncDiscoverServicesFast) {
            mSyncState = SyncState.SYNC_STATE_DISCOVERING_SERVICES;
            mCompletedDiscovery = false;
            Log.i(TAG, address + " DiscoveringServicesFast: " + mGatt.discoverServices());
            handler.postDelayed(rDiscoveryTimeout, 2000);
        } else if(mSyncSubscribe) {
            mSyncState = SyncState.SYNC_STATE_SUBSCRIBING;
            subscribeToNotifications();
        } else if (mSyncConnectionSlow) {
            mSyncState = SyncState.SYNC_STATE_CONNECTION_SLOW;
            requestSlowCommunications();
        } else if (mSyncTimeout) {
            mSyncState = SyncState.SYNC_STATE_TIMEOUT;
            requestFastCommunications();
        } else if (mSyncBattery) {
            mSyncState = SyncState.SYNC_STATE_BATTERY;
            readBatteryLevel();
        } else if (mSyncTime) {
            mSyncState = SyncState.SYNC_STATE_TIME;
            writeClockTime();
        } else if (mSyncDST) {
            mSyncState = SyncState.SYNC_STATE_DST;
            AmbientDeviceManager adm = AmbientDeviceManager.get(c);
            AmbientDevice ambientDevice = adm.getAmbientDevice(address);
            // The DST packet form follows the stored per-device setting.
            writeDst(ambientDevice.dstEnabled);
        } else if (mSyncTimeslot) {
            mSyncState = SyncState.SYNC_STATE_TIMESLOT;
            writeTimeslot();
        } else if (mSyncReadSettings) {
            mSyncState = SyncState.SYNC_STATE_READ_SETTINGS;
            requestSettings();
        } else if (mSyncSensorSettings) {
            mSyncState = SyncState.SYNC_STATE_SENSOR_SETTINGS;
            writeSensorSettings();
        } else if (mSyncLCDSettings) {
            mSyncState = SyncState.SYNC_STATE_LCD_SETTINGS;
            writeLCDSettings();
        } else if (mSyncLEDSettings) {
            mSyncState = SyncState.SYNC_STATE_LED_SETTINGS;
            writeLEDSettings();
        } else if (mSyncLEDDemo) {
            mSyncState = SyncState.SYNC_STATE_LED_DEMO;
            writeLEDDemo();
        } else if (mSyncConditionsCurrent) {
            mSyncState = SyncState.SYNC_STATE_CONDITIONS_CURRENT;
            requestConditionsCurrent();
        } else if (mSyncConditionsDataMore) {
            // Asking for more data sets the log state and clears its own flag right away; the
            // download then continues through the packet handler.
            mSyncState = SyncState.SYNC_STATE_CONDITIONS_LOG;
            mSyncConditionsDataMore = false;
            requestConditionsDataMore();
        } else if (mSyncConditionsData) {
            mSyncState = SyncState.SYNC_STATE_CONDITIONS_LOG;
            // The counters restart for each download, so getConditionsReceived reports the
            // readings of the latest one.
            mConditionsReceived = 0;
            mConditionPacketsReceived = 0;
            requestConditionsDataSync();
        } else if (mSyncConditionsDataMissing) {
            Log.e(TAG, "startNextSyncCleared: mSyncConditionsDataMissing");
            mSyncState = SyncState.SYNC_STATE_CONDITIONS_LOG;
            mConditionsReceived = 0;
            mConditionPacketsReceived = 0;
            requestConditionsDataMissingSync();
        }  else if (mSyncConditionsDataDelete) {
            mSyncState = SyncState.SYNC_STATE_CONDITIONS_LOG_DELETE;
            deleteConditionsLog();
        } else if (mSyncAlertSettings) {
            mSyncState = SyncState.SYNC_STATE_ALERT_SETTINGS;
            writeAlertSettings();
        } else {
            mSyncState = SyncState.SYNC_STATE_IDLE;
            syncSuccessful();
            return;
        }
        mListener.onStartNextSync(address);
    }

    /**
     * mark sync as pending, and ask from callback to check for permissions
     */
    private void startNextSync() {
        // Every automatic advance goes through here, so the listener can hold steps back. Nothing
        // in this class answers checkWritePermission itself.
        mWritePending = true;
        mListener.checkWritePermission(address);
    }

    /**
     * List of things to sync
     * - Sync state variables, they are removed as they are executed
     */
    public void startFullSync() {
        Log.e(TAG, "startFullSync");

        // Queues the sequence that each new connection runs: discovery, subscription, fast speed,
        // battery, clock, DST, settings read, LCD write, current reading, log download or delete,
        // and alerts, in the order that startNextSyncCleared enforces.
        mSyncDiscoverServices = true;
        mSyncSubscribe = true;
        mSyncBattery = true;
        mSyncTime = true;
        mSyncDST = true;
        mSyncTimeout = true;
        if (mEraseData) {
            mSyncConditionsData = false;
            mSyncConditionsDataDelete = true;
        } else {
            mSyncConditionsData = true;
        }
        mSyncConditionsAll = false; //default
        mSyncReadSettings = true;
        mSyncLCDSettings = true;
        mSyncConditionsCurrent = true;
        mSyncAlertSettings = true;
        mSyncTimeout = true;
        mTimeoutRetry = 0;
        // Starts after 100 ms through the permission check, not at once.
        handler.postDelayed(rStartNextSync, 100);
    }

    /**
     * Each partial sync below sets the fast discovery flag plus its own step flags, so the cached
     * characteristics are refreshed before the step writes. It starts only from SYNC_STATE_IDLE;
     * otherwise the flags wait for the running sequence.
     */
    public void startClockDSTSync() {
        mSyncDiscoverServicesFast = true;
        mSyncTime = true;
        mSyncDST = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    public void startLCDSettingsSync() {
        mSyncDiscoverServicesFast = true;
        mSyncLCDSettings = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    public void startLEDSettingsSync() {
        mSyncDiscoverServicesFast = true;
        mSyncLEDSettings = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    public void startLEDSettingsDemoSync() {
        mSyncDiscoverServicesFast = true;
        mSyncLEDSettings = true;
        mSyncLEDDemo = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }


    public void startSensorSettingsSync() {
        mSyncDiscoverServicesFast = true;
        mSyncSensorSettings = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    public void startConditionsDeleteSync() {
        mSyncDiscoverServicesFast = true;
        mSyncConditionsDataDelete = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    public void startAlertSync() {
        mSyncDiscoverServicesFast = true;
        mSyncAlertSettings = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    public void startFastConnectionSync() {
        mSyncDiscoverServicesFast = true;
        mSyncTimeout = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    /**
     * Called from the log handler on a slow link. Unlike the others, it starts whatever the state
     * is and skips discovery, so the running download continues with these three steps.
     */
    public void startConditionsDataMoreSync() {
        mSyncConnectionSlow = true;
        mSyncTimeout = true;
        mSyncConditionsDataMore = true;
        startNextSync();
    }

    /**
     * Readings counted in the latest download, including those skipped because they were already
     * stored.
     */
    public int getConditionsReceived() {
        return mConditionsReceived;
    }
    /**
     * When true, the next download asks for the whole log instead of readings after the newest
     * stored one; it is cleared when a full download starts and when a download ends.
     */
    public boolean mSyncConditionsAll = false;

    /**
     * Resets the reconnect budget once the whole sequence has completed.
     */
    private void syncSuccessful() {
        mRetryAttempts = 0;
        mListener.onSyncSuccessful(address);
    }

    /**
     * Unlike the partial settings syncs, this one uses the slower full discovery.
     */
    public void startConditionsDataSync() {
        mSyncDiscoverServices = true;
        mSyncConditionsData = true;
        mSyncConditionsAll = false;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    /**
     * Also queues the fast speed request and marks the download as a full one.
     */
    public void startConditionsDataSyncAll() {
        mSyncDiscoverServices = true;
        mSyncTimeout = true;
        mSyncConditionsData = true;
        mSyncConditionsAll = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE)
            startNextSync();
    }

    /**
     * isConnected - whether the device is among the connected GATT devices
     */
    public boolean isConnected() {
        // Asks the system for its list of connected GATT devices instead of tracking state
        // locally; addresses are compared case-insensitively.
        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reconnects made since the last connect, disconnectReconnect or successful sync, limited by
     * MAX_RETRY_ATTEMPTS.
     */
    private int mRetryAttempts = 0;

    /**
     * discoveryTimeout, disconnect if we don't get a response
     */
    private void discoveryTimeout() {
        // Runs two seconds after discovery starts and after a failed discovery. An unfinished
        // discovery drops the link without the intentional flag, so the disconnect callback
        // reconnects while attempts remain.
        if (!mCompletedDiscovery) {
            Log.d(TAG, address + " TIMEOUT: disconnecting");
            mIntentionalDisconnect = false;
            mGatt.disconnect();
            mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
        }
    }

    /**
     * Receives every GATT event for this instance's connections. It turns connection changes into
     * full syncs or reconnects and routes acknowledgements, reads and notifications to the step
     * handlers by characteristic UUID.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.e(TAG, address + " Connected to GATT server.");
                    mSyncState = SyncState.SYNC_STATE_CONNECTED;
                    handler.removeCallbacks(rConnectionTimeout);
                    // Each successful connection queues the full sync sequence.
                    startFullSync();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e(TAG, address + " Disconnected from GATT server.");
                    mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
                    handler.removeCallbacks(rDataRequestTimeout);
                    handler.removeCallbacks(rDiscoveryTimeout);
                    handler.removeCallbacks(rConnectionTimeout);
                    handler.removeCallbacks(rDiscoverServices);
                    handler.removeCallbacks(rStartNextSync);
                    // A write outstanding on a lost link is never acknowledged.
                    sIsWriting = false;
                    sWriteQueue.clear();
                    // The GATT object is closed here, and a reconnect opens a new one through
                    // connectRetry.
                    mGatt.close();
                    mListener.onConnectionError(address);
                    // Only an unintended drop reconnects. Once the budget is spent the sync is
                    // reported finished, while an intentional disconnect reports only the
                    // connection error.
                    if (!mIntentionalDisconnect) {
                        if (mRetryAttempts < MAX_RETRY_ATTEMPTS) {
                            mRetryAttempts++;
                            connectRetry();
                        } else {
                            mListener.onSyncFinished(address);
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    Log.e(TAG, address + " DisconnectING from GATT server.");
                    mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
                }
            } else {
                // A failure status gets the same cleanup and the same retry budget, but no
                // onSyncFinished call is made when the budget is used up.
                Log.e(TAG, address + " Connection Error: status: " + status + " state: " + newState);
                mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
                handler.removeCallbacks(rDataRequestTimeout);
                handler.removeCallbacks(rDiscoveryTimeout);
                handler.removeCallbacks(rDiscoverServices);
                handler.removeCallbacks(rStartNextSync);
                handler.removeCallbacks(rConnectionTimeout);
                sIsWriting = false;
                sWriteQueue.clear();
                mGatt.close();
                mListener.onConnectionError(address);
                if (!mIntentionalDisconnect) {
                    if (mRetryAttempts < MAX_RETRY_ATTEMPTS) {
                        mRetryAttempts++;
                        connectRetry();
                    }
                }
            }

            // Reported for every state change, after the handling above.
            mListener.onConnectionStateChange(address, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCompletedDiscovery = true;
                handler.removeCallbacks(rDiscoveryTimeout);

                List <BluetoothGattService> services = mGatt.getServices();
                Log.e(TAG, address + " services discovered successfully: " + services.size());
                // Matches every characteristic of every service against the known UUIDs, keeping
                // the client configuration descriptor of those that notify.
                for(BluetoothGattService service : services){
                    List <BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for(BluetoothGattCharacteristic characteristic : characteristics){

                        System.out.println(characteristic.getUuid());
                        if (characteristic.getUuid().equals(AmbientUUID.TIME_CHARACTERISTIC_UUID)) {
                            mTimeCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AmbientUUID.NEXT_DST_CHARACTERISTIC_UUID)) {
                            mDSTCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AmbientUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                            mBatteryLevelCharacteristic = characteristic;
                            mBatteryLevelDescriptor = characteristic.getDescriptor(AmbientUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AmbientUUID.CURRENT_CHARACTERISTIC_UUID)) {
                            mConditionsCurrentCharacteristic = characteristic;
                            mConditionsCurrentDescriptor = characteristic.getDescriptor(AmbientUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AmbientUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
                            mConditionsDataCharacteristic = characteristic;
                            mConditionsDataDescriptor = characteristic.getDescriptor(AmbientUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AmbientUUID.AMBIENT_SETTINGS_CHARACTERISTIC_UUID)) {
                            mAmbientSettingsCharacteristic = characteristic;
                            mAmbientSettingsDescriptor = characteristic.getDescriptor(AmbientUUID.CCC_UUID);
                        }
                    }
                }
                // Both discovery flags are cleared so neither variant repeats. Characteristics not
                // found keep whatever value they already held.
                mSyncDiscoverServices = false;
                mSyncDiscoverServicesFast = false;
                startNextSyncCleared();
            } else {
                Log.w(TAG, "onServicesDiscovered ERROR: " + status);
                // A failed discovery is handled like a timeout: mCompletedDiscovery is still
                // false, so the link is dropped for a reconnect.
                discoveryTimeout();
            }
            // Reported for both outcomes.
            mListener.onServicesDiscovered(address, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A pending queued write takes precedence and is continued whatever its status. Other
            // acknowledgements advance the sync only on success, so a failed step write is left to
            // its data request timeout.
            if (sIsWriting) {
                sIsWriting = false;
                nextWrite();
            }
            else if (status == BluetoothGatt.GATT_SUCCESS) {
                writeSuccessful(characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Battery level is the only characteristic this class reads.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(characteristic.getUuid().equals(AmbientUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    batteryLevelReceived(characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications are dispatched by UUID; the time and DST characteristics only receive
            // writes.
            if(characteristic.getUuid().equals(AmbientUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                batteryLevelReceived(characteristic);
            }
            else if(characteristic.getUuid().equals(AmbientUUID.CURRENT_CHARACTERISTIC_UUID)) {
                conditionCurrentReceived(characteristic);
            }
            else if(characteristic.getUuid().equals(AmbientUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
                conditionLogReceived(characteristic);
            }
            else if(characteristic.getUuid().equals(AmbientUUID.AMBIENT_SETTINGS_CHARACTERISTIC_UUID)) {
                ambientSettingReceived(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Descriptor writes come only from the queue, so their callback continues the queue
            // whenever a write is outstanding.
            if (sIsWriting) {
                sIsWriting = false;
                nextWrite();
            }
        }
    };

    private void startDataRequestTimeout() {
        // The connection retry count is reset by connect and by a successful sync, not here, so
        // MAX_RETRY_ATTEMPTS limits the reconnects of one sync.
        handler.removeCallbacks(rDataRequestTimeout);
        // Removing the old timeout first keeps only one pending, and each request restarts the
        // eight-second window.
        handler.postDelayed(rDataRequestTimeout, 8000);
    }

    private void stopDataRequestTimeout() {
        handler.removeCallbacks(rDataRequestTimeout);
    }

    /**
     * dataRequestTimeout - retry the current sync step, disconnect after the last retry
     */
    private void dataRequestTimeout() {
        // Reissues the pending step by calling startNextSyncCleared directly, without the
        // permission check, up to two times. Because the step flag is still set, this normally
        // sends the same request again. A third timeout drops the link without the intentional
        // flag, so the disconnect callback reconnects. Example: a lost reply leads to retries at 8
        // and 16 seconds and a disconnect at 24.
        if (mTimeoutRetry < MAX_RETRY_ATTEMPTS_TIMEOUT) {
            mTimeoutRetry++;
            startNextSyncCleared();

        } else {
            mIntentionalDisconnect = false;
            mGatt.disconnect();
        }
    }

    /**
     * Hands the decision to reconnect to the listener through the connection permission check,
     * with the state set to SYNC_STATE_CONNECTING_TIMEOUT.
     */
    private void connectionTimeout() {
        mSyncState = SyncState.SYNC_STATE_CONNECTING_TIMEOUT;
        mListener.checkConnectionPermission(address);
    }

    /**
     * Created once in the constructor, so removeCallbacks can cancel the exact instances that were
     * posted.
     */
    private Runnable rDiscoverServices;
    private Runnable rDiscoveryTimeout;
    private Runnable rStartNextSync;
    private Runnable rDataRequestTimeout;
    private Runnable rConnectionTimeout;

    /**
     * Reports each stage to the owner by device address. The two check methods are where the owner
     * decides whether the connection or the next step goes ahead.
     */
    public interface BleDeviceCallback {
        void onConnectionStateChange(String address, int status, int newState);
        void onServicesDiscovered(String address, int status);
        void onBatteryLevelUpdate(String address);
        void onConditionCurrentUpdated(String address);
        void onConditionLogReceived(String address);
        void onConnectionError(String address);
        void onSyncSuccessful(String address);
        void onSyncFinished(String address);
        void onStartNextSync(String address);
        void onSubscriptionCompleted(String address);
        void checkConnectionPermission(String address);
        void checkWritePermission(String address);
        void onNewLogData(String address);
    }

    /**
     * Steps are identified by the state that startNextSyncCleared sets. SYNC_STATE_IDLE is the
     * state from which most start methods begin a sequence themselves.
     */
    public enum SyncState {
        SYNC_STATE_DISCONNECTED,
        SYNC_STATE_CONNECTING,
        SYNC_STATE_CONNECTING_TIMEOUT,
        SYNC_STATE_CONNECTED,
        SYNC_STATE_AWAITING_CONNECTION,
        SYNC_STATE_IDLE,
        SYNC_STATE_DISCOVERING_SERVICES,
        SYNC_STATE_SUBSCRIBING,
        SYNC_STATE_TIMESLOT,
        SYNC_STATE_AWAITING_HIGH_SPEED,
        SYNC_STATE_BATTERY,
        SYNC_STATE_TIME,
        SYNC_STATE_DST,
        SYNC_STATE_LED_SETTINGS,
        SYNC_STATE_LED_DEMO,
        SYNC_STATE_LCD_SETTINGS,
        SYNC_STATE_SENSOR_SETTINGS,
        SYNC_STATE_READ_SETTINGS,
        SYNC_STATE_ALERT_SETTINGS,
        SYNC_STATE_TIMEOUT,
        SYNC_STATE_CONNECTION_SLOW,
        SYNC_STATE_CONDITIONS_CURRENT,
        SYNC_STATE_CONDITIONS_LOG,
        SYNC_STATE_CONDITIONS_LOG_MORE,
        SYNC_STATE_CONDITIONS_LOG_DELETE,
        SYNC_STATE_FAST_COMMUNICATIONS,
        SYNC_STATE_PENDING
    }

    /**
     * Pending-step flags, one per step. The start methods or the packet handlers set them, and
     * each is cleared when its step completes.
     */
    private boolean mSyncTime = false;
    private boolean mSyncDST = false;
    private boolean mSyncBattery = false;
    private boolean mSyncConditionsCurrent = false;
    private boolean mSyncConditionsData = false;
    private boolean mSyncConditionsDataMore = false;
    private boolean mSyncConditionsDataMissing = false;
    private boolean mSyncConditionsDataDelete = false;
    private boolean mSyncLEDSettings = false;
    private boolean mSyncLEDDemo = false;
    private boolean mSyncLCDSettings = false;
    private boolean mSyncSensorSettings = false;
    private boolean mSyncReadSettings = false;
    private boolean mSyncAlertSettings = false;
    private boolean mSyncTimeout = false;
    private boolean mSyncConnectionSlow = false;
    private boolean mSyncTimeslot = false;
    private boolean mSyncSubscribe = false;
    private boolean mSyncDiscoverServices = false;
    private boolean mSyncDiscoverServicesFast = false;
    /**
     * mConditionsReceived counts readings and mConditionPacketsReceived counts data packets in the
     * current download; the packet count drives the request after every sixth packet.
     */
    private int mConditionsReceived = 0;
    private int mConditionPacketsReceived = 0;

    /**
     * Widens a byte without sign extension, so 0xFF, which Java reads as -1, becomes 255.
     */
    public static int byteToUnsignedInt(byte b) {
        return b & 0xFF;
    }
}
