/*
 * A bound service that keeps one BleDevice for each address that AmbientDeviceManager knows about,
 * and hands a single sync slot, held as mSyncAddress, from device to device. Clients bind through
 * LocalBinder and call the connect, disconnect and sync methods by address. Every BleDevice
 * reports back through the shared mCallback. That callback rebroadcasts events as intents carrying
 * the address. It also decides in checkConnectionPermission, checkWritePermission and
 * releaseCurrentSyncAndStartNext which device may connect or sync next. Condition updates
 * additionally raise temperature and humidity notifications when readings leave the configured
 * bounds. onBind must run before any method that calls updateArrayList, because it sets
 * mBluetoothAdapter.
 */
package com.obbetia.android.connect.freshroom.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.obbetia.android.connect.freshroom.DeviceListActivity;
import com.obbetia.android.connect.freshroom.R;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;

import java.util.ArrayList;

/**
 * Service for managing connection and data communication with the GATT servers hosted on
 * the known Bluetooth LE devices.
 */
public class BleSyncService extends Service {
    private final static String TAG = BleSyncService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Acts as the lock for syncing: it is set by checkWritePermission, checkConnectionPermission
     * and releaseCurrentSyncAndStartNext, and every comparison against it ignores case.
     */
    private String mSyncAddress = ""; // address of the device currently syncing, empty if none

    private Handler handler;
    private Runnable rInitialConnectionTimeout;

    /**
     * Intent action names; the ones used in this class go out through broadcastUpdate, so
     * receivers must filter on these exact strings.
     */
    public final static String ACTION_DISCONNECTED =
            "com.celaer.android.marathonclocksystem.ACTION_DISCONNECTED";
    public final static String ACTION_SYNC_UPDATED =
            "com.celaer.android.marathonclocksystem.ACTION_SYNC_UPDATED";
    public final static String ACTION_SYNC_SUCCESSFUL =
            "com.celaer.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL";
    public final static String ACTION_LOCKED =
            "com.celaer.android.marathonclocksystem.ACTION_LOCKED";
    public final static String ACTION_CONNECTION_ERROR =
            "com.celaer.android.marathonclocksystem.ACTION_CONNECTION_ERROR";

    public final static String ACTION_CLOCK_CHANGE =
            "com.celaer.android.marathonclocksystem.ACTION_CLOCK_CHANGE";
    public final static String ACTION_TIMER_POSITION =
            "com.celaer.android.marathonclocksystem.ACTION_TIMER_POSITION";
    public final static String ACTION_SUBSCRIPTION_COMPLETED =
            "com.celaer.android.marathonclocksystem.ACTION_SUBSCRIPTION_COMPLETED";
    public final static String ACTION_NEW_LOG_DATA =
            "com.celaer.android.marathonclocksystem.ACTION_NEW_LOG_DATA";
    public final static String ACTION_BATTERY_UPDATED =
            "com.celaer.android.marathonclocksystem.ACTION_BATTERY_UPDATED";
    public final static String ACTION_ALARM_TRIGGER =
            "com.celaer.android.marathonclocksystem.ACTION_ALARM_TRIGGER";
    public final static String ACTION_CONDITION_LOG =
            "com.celaer.android.marathonclocksystem.ACTION_CONDITION_LOG";
    public final static String ACTION_CONDITION_CURRENT =
            "com.celaer.android.marathonclocksystem.ACTION_CONDITION_CURRENT";

    /**
     * EXTRAS_DEVICE_ADDRESS is put on every broadcast from broadcastUpdate; the other two keys are
     * read from start intents in onStartCommand.
     */
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public final static String EXTRAS_SOURCE = "EXTRAS_SOURCE";
    public final static String EXTRAS_FUNCTION = "EXTRAS_FUNCTION";

    /**
     * One binder instance is returned to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * The device list is created here because its field declaration has no initializer, so the
     * list exists before the first bind.
     */
    public BleSyncService() {
        Log.e(TAG, "Service Started");
        mDevices = new ArrayList<>();
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the outer service itself, so bound clients call its public methods directly in
         * the same process.
         */
        public BleSyncService getService() {
            return BleSyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The adapter is fetched again on each bind; updateArrayList calls getRemoteDevice on it,
        // so list refreshes depend on a bind having happened first.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // keep an organized arraylist of devices to manage each
    private ArrayList<BleDevice> mDevices;

    /**
     * Reconciles mDevices with the ambient device list in two passes, first dropping stale entries
     * and then adding new ones. Surviving BleDevice objects are kept with their state, and only
     * their BluetoothDevice is refreshed. Addresses match ignoring case.
     */
    public void updateArrayList() {

        ArrayList<AmbientDevice> ambientDevices = AmbientDeviceManager.get(this).getAmbientDevices();

        // remove devices that are no longer in the amb device list
        if(mDevices.size() > 0) {
            // Walks backwards so remove(i) only shifts entries already visited; with three
            // entries, removing index 2 leaves indexes 1 and 0 in place.
            for (int i=mDevices.size() -1 ; i >= 0 ; i--) {
                BleDevice locDevice = mDevices.get(i);

                boolean found = false;
                for (AmbientDevice dev : ambientDevices) {
                    if (locDevice.address.equalsIgnoreCase(dev.getAddress())) {
                        // refresh the remote device for the known address
                        locDevice.device = mBluetoothAdapter.getRemoteDevice(dev.getAddress());

                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // If the removed device held the sync slot, the slot is freed; otherwise
                    // checkWritePermission would refuse every other address.
                    if (mSyncAddress.equalsIgnoreCase(locDevice.address)) {
                        mSyncAddress = "";
                    }
                    // device is missing, remove it
                    mDevices.remove(i);
                }
            }
        }
        // add entries that are not already in the list
        for (AmbientDevice dev : ambientDevices) {
            boolean found = false;
            for (BleDevice locDev : mDevices) {
                if (locDev.address.equalsIgnoreCase(dev.getAddress())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // New entries get the shared callback before being added, so every BleDevice in
                // the list reports to this service.
                BluetoothDevice btd = mBluetoothAdapter.getRemoteDevice(dev.getAddress());
                BleDevice newBleDevice= new BleDevice(getApplicationContext(), dev.getAddress(), btd);
                newBleDevice.setBleDeviceCallback(mCallback);
                mDevices.add(newBleDevice);
            }
        }
    }

    /**
     * Refreshes the list, then on every device clears mSkipClockChange and calls connect; the sync
     * slot is not checked here.
     */
    public void connectAllDevices() {

        updateArrayList();

        for (BleDevice dev : mDevices) {
            dev.mSkipClockChange = false;
            dev.connect();
        }
    }

    /**
     * Returns false when the address is not known after the refresh. eraseData is stored on the
     * device before connect so that the connection sees it. Unlike disconnectReconnect, this
     * leaves mSkipClockChange unchanged.
     */
    public boolean connectFirstTime(String address, boolean eraseData) {
        // get latest list of devices
        updateArrayList();

        BleDevice dev = deviceForAddress(address);
        if(dev == null)
            return false;

        dev.mEraseData = eraseData;
        dev.connect();

        return true;
    }

    /**
     * Same lookup and false-on-unknown rule as connectFirstTime, but it also clears
     * mSkipClockChange and calls disconnectReconnect instead of connect.
     */
    public boolean disconnectReconnect(String address, boolean eraseData) {

        updateArrayList();

        BleDevice dev = deviceForAddress(address);
        if(dev == null)
            return false;

        dev.mEraseData = eraseData;
        dev.mSkipClockChange = false;

        dev.disconnectReconnect();

        return true;
    }

    public void disconnect(String address) {
        updateArrayList();

        BleDevice dev = deviceForAddress(address);
        dev.disconnect();
    }

    /**
     * Only devices reporting isConnected are disconnected, yet the sync slot is freed
     * unconditionally afterwards.
     */
    public void disconnectAllDevices() {

        updateArrayList();

        for (BleDevice dev : mDevices) {
            if(dev.isConnected()) {
                dev.disconnect();
            }
        }
        mSyncAddress = "";
    }

    // settings-based syncs

    public void startConditionsAllSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startConditionsDataSyncAll();
    }

    public void startLCDSettingsSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startLCDSettingsSync();
    }

    public void startLEDSettingsSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startLEDSettingsSync();
    }

    public void startLEDSettingsDemoSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startLEDSettingsDemoSync();
    }

    public void startSensorSettingsSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startSensorSettingsSync();
    }

    public void startClockDSTSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startClockDSTSync();
    }

    public void startConditionsDeleteSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startConditionsDeleteSync();
    }

    public void startAlertSync(String address) {
        BleDevice dev = deviceForAddress(address);
        dev.startAlertSync();
    }

    public void startFastCommunicationsSync(String address) {
        Log.e(TAG, "startFastCommunicationsSync");
        BleDevice dev = deviceForAddress(address);
        dev.startFastConnectionSync();
    }

    public int getConditionsReceived(String address) {
        BleDevice dev = deviceForAddress(address);
        return dev.getConditionsReceived();
    }

    /**
     * Linear, case-insensitive search that returns the first match, or null when the address is
     * absent.
     */
    private BleDevice deviceForAddress(String address) {
        BleDevice returnDev = null;

        for (BleDevice dev : mDevices) {
            if(dev.address.equalsIgnoreCase(address)) {
                returnDev = dev;
                break;
            }
        }
        return returnDev;
    }

    public boolean deviceNeedsPairing(String address) {
        BleDevice dev = deviceForAddress(address);
        return dev.mPairingNeeded;
    }

    public BleDevice.SyncState deviceStatus(String address) {
        BleDevice dev = deviceForAddress(address);
        return dev.mSyncState;
    }

    public boolean deviceWritePending(String address) {
        BleDevice dev = deviceForAddress(address);
        return dev.mWritePending;
    }

    /**
     * Counts the devices whose isConnected is true, without refreshing the list.
     */
    public int connectedDeviceCount() {
        int c = 0;
        for (BleDevice dev : mDevices) {
            if(dev.isConnected()) {
                c++;
            }
        }
        return c;
    }

    /**
     * Frees the slot, then scans mDevices in order, skipping the device that finished. The first
     * device awaiting connection gets the slot and a connect call. The first device with a write
     * pending, or in any state other than idle, connecting or disconnected, gets the slot and
     * startNextSyncCleared. If no device qualifies, the slot stays empty. Example: with A
     * finished, B idle with mWritePending true, and C awaiting connection, B wins because it comes
     * first.
     */
    public void releaseCurrentSyncAndStartNext(String address) {
        // clear the sync flag
        mSyncAddress = "";
        for (BleDevice dev : mDevices) {
            // skip the device that just finished
            if(address.equalsIgnoreCase(dev.address)) {
                continue;
            }
            if(dev.mSyncState == BleDevice.SyncState.SYNC_STATE_AWAITING_CONNECTION) {
                // make this the syncing device and attempt to connect
                mSyncAddress = dev.address;
                dev.connect();
                break;
            } else if(dev.mWritePending ||
                    ((dev.mSyncState != BleDevice.SyncState.SYNC_STATE_IDLE) &&
                            (dev.mSyncState != BleDevice.SyncState.SYNC_STATE_CONNECTING) &&
                            (dev.mSyncState != BleDevice.SyncState.SYNC_STATE_DISCONNECTED))) {
                // this is the next device
                Log.d(TAG, "syncNextDevice: " + dev.address + " state: " + dev.mSyncState );
                // run the sync and give the sync address the update
                mSyncAddress = dev.address;
                dev.startNextSyncCleared();
                break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String deviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
            String source = intent.getStringExtra(EXTRAS_SOURCE);
            String action = intent.getStringExtra(EXTRAS_FUNCTION);

            Log.d(TAG, "action: " + action);


        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by all BleDevice instances; the address argument identifies which device raised each
     * event.
     */
    private BleDevice.BleDeviceCallback mCallback = new BleDevice.BleDeviceCallback() {

        @Override
        public void onConnectionStateChange(String address, int status, int newState) {
            Log.d(TAG, address + " connectionStateChange: " + address + " status: " + status + " newState: " + newState );

            // Every state change first triggers a screen refresh; a clean disconnect or any
            // non-success status also broadcasts ACTION_DISCONNECTED.
            broadcastUpdate(ACTION_SYNC_UPDATED, address);

            if(status == BluetoothGatt.GATT_SUCCESS) {
                if(newState == BluetoothProfile.STATE_CONNECTED) {
                    // nothing to do on connect

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    broadcastUpdate(ACTION_DISCONNECTED, address);
                }
            } else {
                // error during connection, finish
                broadcastUpdate(ACTION_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(String address, int status) {
            Log.d(TAG, address + " servicesDiscovered: " + address + " status: " + status );

            broadcastUpdate(ACTION_SYNC_UPDATED, address);

        }

        @Override
        public void onSubscriptionCompleted(String address) {
            Log.d(TAG, address + " subscription Completed: " + address );

            broadcastUpdate(ACTION_SUBSCRIPTION_COMPLETED, address);
        }

        @Override
        public void onStartNextSync(String address) {
            // refresh the screen for this device
            broadcastUpdate(ACTION_SYNC_UPDATED, address);
        }

        @Override
        public void onBatteryLevelUpdate(String address) {
            broadcastUpdate(ACTION_BATTERY_UPDATED, address);
        }

        @Override
        public void onNewLogData(String address) {
            broadcastUpdate(ACTION_NEW_LOG_DATA, address);
        }

        // Both success and plain finish release the slot; only success also broadcasts
        // ACTION_SYNC_SUCCESSFUL.
        @Override
        public void onSyncSuccessful(String address) {
            Log.d(TAG, "onSyncSuccessful: " + address);

            broadcastUpdate(ACTION_SYNC_SUCCESSFUL, address);

            releaseCurrentSyncAndStartNext(address);
        }

        // so the sync run is completed but could have been successful or not
        @Override
        public void onSyncFinished(String address) {

            Log.d(TAG, "onSyncFinished: " + address);

            releaseCurrentSyncAndStartNext(address);
        }

        @Override
        public void onConditionCurrentUpdated(String address) {

                broadcastUpdate(ACTION_CONDITION_CURRENT, address);
                AmbientDevice dev = AmbientDeviceManager.get(BleSyncService.this).getAmbientDevice(address);

                boolean generateAlert = false;
                // A 0.01 tolerance applies on both bounds: with a high of 25.0, a reading of
                // 25.005 raises no alert and 25.02 does.
                if(dev.alertEnabled &&
                    ((dev.currentTempC - dev.alertHighTempValue > 0.01 || (dev.currentTempC - dev.alertLowTempValue < -0.01))))
                    generateAlert = true;

                // Alerts are edge-triggered: a notification is posted only on the change from not
                // triggered to triggered. The change back only clears the flag. Saving happens
                // only when the flag changes, so three readings in a row above the high bound give
                // one notification.
                if(generateAlert != dev.alertTriggeredTemp) {
                    if (generateAlert == true) {
                        Notification.Builder builder = new Notification.Builder(getApplicationContext());
                        builder.setContentTitle(dev.getName());

                        if(dev.tempUnitsC) {
                            builder.setContentText(getString(R.string.temperature_alert) + " (" + String.format("%.1fºC", dev.currentTempC) + ")");
                        } else {
                            // The stored value is Celsius and is converted only for display; for
                            // example, 30.0 is shown as 86.0ºF.
                            builder.setContentText(getString(R.string.temperature_alert) + " (" + String.format("%.1fºF", BleSyncService.convertCtoF(dev.currentTempC)) + ")");
                        }

                        builder.setSmallIcon(R.drawable.notification_icon);
                        // Creates an explicit intent for an Activity in your app
                        Intent resultIntent = new Intent(BleSyncService.this, DeviceListActivity.class);
                        // The stack builder adds the activity's declared parent stack, so pressing
                        // back after tapping the notification returns through that parent. Request
                        // code 0 with FLAG_UPDATE_CURRENT makes the temperature and humidity
                        // alerts share and update the same PendingIntent.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(BleSyncService.this);
                        stackBuilder.addParentStack(DeviceListActivity.class);
                        stackBuilder.addNextIntent(resultIntent);
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        builder.setContentIntent(resultPendingIntent);

                        builder.setAutoCancel(true);
                        builder.setPriority(Notification.PRIORITY_MAX);
                        builder.setWhen(0);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The tag address plus "-temp" with id 0 gives one temperature
                        // notification slot per device; cancel then notify reposts it. The
                        // separate humidity tag lets both alerts show at once.
                        notificationManager.cancel(dev.getAddress() + "-temp", 0);
                        // Builds the notification and issues it.
                        notificationManager.notify(dev.getAddress() + "-temp", 0, builder.build());

                    }
                    dev.alertTriggeredTemp = generateAlert;
                    AmbientDeviceManager.get(BleSyncService.this).saveAmbientDevices();
                }

                // now humidity

                generateAlert = false;
                // Humidity uses strict comparisons with no tolerance, so a reading equal to a
                // bound, such as 60.0 against a high of 60, raises nothing.
                if(dev.alertEnabledHumidity &&
                        ((dev.currentHumidity > dev.alertHighHumidityValue || (dev.currentHumidity < dev.alertLowHumidityValue))))
                    generateAlert = true;

                if(generateAlert != dev.alertTriggeredHumidity) {
                    if (generateAlert == true) {
                        Notification.Builder builder = new Notification.Builder(getApplicationContext());
                        builder.setContentTitle(dev.getName());
                        // The displayed value is rounded, so 59.5 shows as 60%; "%%" prints a
                        // literal percent sign.
                        builder.setContentText(getString(R.string.humidity_alert) + " (" + String.format("%d%%", Math.round(dev.currentHumidity)) + ")");
                        builder.setSmallIcon(R.drawable.notification_icon);
                        // Creates an explicit intent for an Activity in your app
                        Intent resultIntent = new Intent(BleSyncService.this, DeviceListActivity.class);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(BleSyncService.this);
                        stackBuilder.addParentStack(DeviceListActivity.class);
                        stackBuilder.addNextIntent(resultIntent);
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        builder.setContentIntent(resultPendingIntent);

                        builder.setAutoCancel(true);
                        builder.setPriority(Notification.PRIORITY_MAX);
                        builder.setWhen(0);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(dev.getAddress() + "-humidity", 0);
                        // Builds the notification and issues it.
                        notificationManager.notify(dev.getAddress() + "-humidity", 0, builder.build());

                    }
                    dev.alertTriggeredHumidity = generateAlert;
                    AmbientDeviceManager.get(BleSyncService.this).saveAmbientDevices();
                }
        }

        @Override
        public void onConditionLogReceived(String address) {
            broadcastUpdate(ACTION_CONDITION_LOG, address);
        }

        @Override
        public void checkWritePermission(String address) {
            Log.e(TAG, "checkWritePermission for " + address);
            Log.e(TAG, "current mSyncAddress: " + mSyncAddress);

                // The slot is granted when it is empty or already held by this address. Otherwise
                // the device only gets a screen refresh, and its pending work is left for
                // releaseCurrentSyncAndStartNext to pick up through mWritePending or its state.
                if (mSyncAddress.equalsIgnoreCase("") ||
                        mSyncAddress.equalsIgnoreCase(address)) {
                    // no sync currently running, do it
                    mSyncAddress = address; // update sync running flag
                    BleDevice newDev = deviceForAddress(address);
                    newDev.startNextSyncCleared(); // share the function to start the next sync
                } else {
                    // another sync is running, only refresh the screen of this device and hold action
                    broadcastUpdate(ACTION_SYNC_UPDATED, address);
                }
        }

        // connects the first device awaiting connection unless another device is connecting
        @Override
        public void checkConnectionPermission(String address) {

            Log.e(TAG, "checkConnectionPermission for " + address);

            // The first awaiting device is kept, while currentConnecting ends as the last
            // connecting index. For example, [CONNECTING, AWAITING] connects nothing, and [IDLE,
            // AWAITING, AWAITING] connects index 1.
            int currentConnecting = -1;
            int awaitingConnection = -1;
            int ndx = 0;
            for (BleDevice dev : mDevices)
            {
                if(dev.mSyncState == BleDevice.SyncState.SYNC_STATE_AWAITING_CONNECTION) {
                    // device is awaiting connection
                    if(awaitingConnection == -1) {
                        awaitingConnection = ndx;
                    }
                } else {
                    if(dev.mSyncState == BleDevice.SyncState.SYNC_STATE_CONNECTING) {
                        // device is connecting
                        currentConnecting = ndx;
                    }
                }
                ndx++;
            }

            // no device is connecting, connect the first one awaiting connection
            if((currentConnecting == -1) && (awaitingConnection != -1)) {
                BleDevice connectDevice = mDevices.get(awaitingConnection);
                // Takes the slot for the chosen device whatever mSyncAddress held before.
                mSyncAddress = connectDevice.address;
                Log.e(TAG, "connecting: " + mSyncAddress);
                connectDevice.connect();
            }

            // The refresh goes to the address that asked, even when a different device was the one
            // connected.
            broadcastUpdate(ACTION_SYNC_UPDATED, address);
        }

        @Override
        public void onConnectionError(String address) {
            broadcastUpdate(ACTION_CONNECTION_ERROR, address);

            // The slot is released only when the failing device held it, so another device's
            // running sync is not interrupted.
            if (mSyncAddress.equalsIgnoreCase(address)) {
                releaseCurrentSyncAndStartNext(address);
            }
        }
    };

    private void broadcastUpdate(final String action, String address) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRAS_DEVICE_ADDRESS, address);
        sendBroadcast(intent);
    }

    // Helper methods
    public static double convertCtoF(double c) {
        // For example, 20 gives 68 and -40 gives -40.
        return c * 1.8 + 32.0;
    }
}
