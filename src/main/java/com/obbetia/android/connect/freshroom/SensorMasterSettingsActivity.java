/*
 * Shows and edits the settings hub for one stored ambient sensor, picked by the address passed in
 * the intent: its hex name, editable name and firmware version, plus two entries that open the
 * alert and detailed settings screens. While resumed, it binds to BleSyncService and registers a
 * broadcast receiver, and a self-reposting Runnable greys out both entries every second unless the
 * service reports the device idle. A tap opens a sub-screen only when the service is bound and
 * idle, and shows a dialog otherwise. On pause, the edited name is saved through
 * AmbientDeviceManager, the loop stops, and the receiver and binding are released.
 */
package com.obbetia.android.connect.freshroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleDevice;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.ble.parser.AmbientDeviceAdvObject;
import com.obbetia.android.connect.freshroom.utilities.CelaerActivity;
import com.obbetia.android.connect.freshroom.utilities.MyApplication;

import java.util.Date;

public class SensorMasterSettingsActivity extends CelaerActivity {
    private static final String TAG = SensorMasterSettingsActivity.class.getSimpleName();

    /**
     * Key for the device address in the incoming intent, in intents sent to both sub-screens, in
     * their results, and in the sync broadcasts.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Both sub-screens share this request code, so onActivityResult cannot tell which one returned
     * and handles both the same way.
     */
    public static final int REQUEST_CODE_SENSOR_SETTINGS = 4;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * When true, onResume skips the jump back to the device list even after the app has been in
     * the background.
     */
    private boolean mInstructionsPressed = false;
    private TextView mHexNameTextView;
    private EditText mNameEditText;
    private TextView mAlertSettingsTextView;
    private TextView mDetailedSensorSettingsTextView;
    private Handler handler;
    /**
     * Reposts itself through handler every second until onPause removes it, so it must be created
     * before onResume first runs it.
     */
    private Runnable rRefreshStatus;

    private static final long IDLE_TIMEOUT = 180000;

    private TextView mDeviceVersionNumber;
    /**
     * Static, so it is shared by every instance of this activity. It is set in onCreate and
     * onActivityResult, and the listeners, the runnable and onResume dereference it, so the
     * address lookup must find a stored device.
     */
    private static AmbientDevice mCurrentAmbientDevice;

    public static final int LOADER_ALL = 0;
    /**
     * Set when the binding connects and cleared on disconnect and in onPause; while null, both
     * entries stay grey and taps do nothing.
     */
    private BleSyncService mSyncService;

    private RelativeLayout mAlertLayout, mDetailedSettingsLayout;

    /**
     * Opens the alert settings screen for the current device, but only while the sync service says
     * it is idle.
     */
    private View.OnClickListener mAlertListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Before the service binding has connected, a tap is ignored without any dialog.
            if (mSyncService != null) {
                if (mSyncService.deviceStatus(mCurrentAmbientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE) {
                    final Intent intent = new Intent(SensorMasterSettingsActivity.this, SensorAlertSettingsActivity.class);
                    intent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
                    startActivityForResult(intent, REQUEST_CODE_SENSOR_SETTINGS);
                }
                else {
                    new AlertDialog.Builder(SensorMasterSettingsActivity.this)
                            .setMessage(getString(R.string.sensor_not_connected_message))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                }
            }
        }
    };

    /**
     * Same checks as the alert listener, but opens the detailed sensor settings screen.
     */
    private View.OnClickListener mDetailedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSyncService != null) {
                if (mSyncService.deviceStatus(mCurrentAmbientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE) {
                    final Intent intent = new Intent(SensorMasterSettingsActivity.this, SensorSettingsActivity.class);
                    intent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
                    startActivityForResult(intent, REQUEST_CODE_SENSOR_SETTINGS);
                }
                else {
                    new AlertDialog.Builder(SensorMasterSettingsActivity.this)
                            .setMessage(getString(R.string.sensor_not_connected_message))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_master_settings);

        Toolbar toolbar = findViewById(R.id.activity_sensor_master_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The lookup result is not checked here; a missing device only fails later, when onResume
        // reads its fields.
        mCurrentAmbientDevice = AmbientDeviceManager.get(this).getAmbientDevice(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));

        mHexNameTextView = findViewById(R.id.activity_sensor_master_settings_serial_number);
        mNameEditText = findViewById(R.id.activity_sensor_master_settings_nameTextView);
        mAlertSettingsTextView = findViewById(R.id.activity_sensor_master_settings_alert_settings_text);
        mDetailedSensorSettingsTextView = findViewById(R.id.activity_sensor_master_settings_detailed_sensor_settings_text);
        mDeviceVersionNumber = findViewById(R.id.activity_sensor_master_settings_versionTextView);
        mAlertLayout = findViewById(R.id.activity_sensor_master_settings_alert_settings_layout);
        mDetailedSettingsLayout = findViewById(R.id.activity_sensor_master_settings_detailed_sensor_settings_layout);

        // Created on the main thread in onCreate, so the refresh runnable runs on the UI thread
        // and may change text colors directly.
        handler = new Handler();
        rRefreshStatus = new Runnable() {

            @Override
            public void run() {
                long last_sync_time = mCurrentAmbientDevice.getTimestampBroadcast();
                long now_time = new Date().getTime();

                // Settings entries are only shown as active while the device is idle
                if (mSyncService != null) {
                    if (mSyncService.deviceStatus(mCurrentAmbientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE) {
                        mAlertSettingsTextView.setTextColor(getResources().getColor(R.color.obbetiaDarkGray));
                        mDetailedSensorSettingsTextView.setTextColor(getResources().getColor(R.color.obbetiaDarkGray));
                    }
                    else {
                        mAlertSettingsTextView.setTextColor(getResources().getColor(R.color.gray70));
                        mDetailedSensorSettingsTextView.setTextColor(getResources().getColor(R.color.gray70));
                    }
                }
                else {
                    mAlertSettingsTextView.setTextColor(getResources().getColor(R.color.gray70));
                    mDetailedSensorSettingsTextView.setTextColor(getResources().getColor(R.color.gray70));
                }

                // Schedules the next check 1000 ms later, giving a once-per-second loop that only
                // handler.removeCallbacks in onPause ends.
                handler.postDelayed(rRefreshStatus, 1000);
            }
        };

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Keeps the keyboard closed on entry even though the name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        final Intent intent;

        // After a return from the background, control goes to the device list and no binding or
        // receiver is set up, so onPause's unregister call then throws and is caught there.
        if (((MyApplication) getApplication()).wasInBackground && !mInstructionsPressed) {
            Log.d(TAG, "launching from BACKGROUND");
            intent = new Intent(this, DeviceListActivity.class );
            // If the device list is already in the back stack, the activities above it, this one
            // included, are finished.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
        }
        else {
            final Intent gattServiceIntent = new Intent(this, BleSyncService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // From API 33 on, the receiver is registered as not exported, so only broadcasts from
            // inside the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }
        }

        super.onResume();

        // Fields are refreshed on every resume, so a device re-read in onActivityResult, which
        // runs before onResume, is shown after a sub-screen returns.
        mHexNameTextView.setText("(" + mCurrentAmbientDevice.getHexName() + ")");
        mNameEditText.setText(mCurrentAmbientDevice.getName());
        // Puts the cursor at the end of the current name.
        mNameEditText.setSelection(mCurrentAmbientDevice.getName().length());
        mDeviceVersionNumber.setText(mCurrentAmbientDevice.getFirmwareVersion());

        mAlertLayout.setOnClickListener(mAlertListener);
        mDetailedSettingsLayout.setOnClickListener(mDetailedListener);

        // Running it directly paints the entry colors at once instead of after one second, and
        // starts the repeating loop.
        rRefreshStatus.run();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An empty or blank name falls back to "Obbetia " plus the hex name, so a device never gets
        // saved without a name.
        String new_name = mNameEditText.getText().toString().trim();
        if (new_name.equals("")) {
            new_name = "Obbetia " + mCurrentAmbientDevice.getHexName();
        }

        // Without this, the runnable would keep posting itself while the screen is paused.
        handler.removeCallbacks(rRefreshStatus);

        mNameEditText.setText(new_name);
        // The name is written to the field, to the device object and then to storage, so the field
        // and the saved device agree.
        mCurrentAmbientDevice.setName(new_name);
        AmbientDeviceManager.get(this).saveAmbientDevices();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as in the background path of onResume; in that case unbindService is skipped
        // as well.
        try {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
        catch (IllegalArgumentException e) {

        }

        // Cleared by hand because onServiceDisconnected is only called when the connection is lost
        // unexpectedly, not on unbindService.
        mSyncService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode);

        if(requestCode == REQUEST_CODE_SENSOR_SETTINGS) {
            // The device is looked up again by the address the sub-screen returns, so both
            // sub-screens need to send that extra back in their result.
            mCurrentAmbientDevice = AmbientDeviceManager.get(this).getAmbientDevice(data.getStringExtra(EXTRAS_DEVICE_ADDRESS));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sets RESULT_OK with a DISCONNECTION_CODE of 0 and finishes, then still passes the
        // key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent intent = new Intent();
            this.setResult(Activity.RESULT_OK, intent);
            intent.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // The toolbar Up arrow returns the same result as the back key.
        if (id == android.R.id.home)
        {
            final Intent intent = new Intent();
            this.setResult(Activity.RESULT_OK, intent);
            intent.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves all stored devices when the advert's address belongs to a known device; the device
     * object itself is not changed here.
     */
    private void updateDevice(AmbientDeviceAdvObject adv) {
        AmbientDevice temp = AmbientDeviceManager.get(SensorMasterSettingsActivity.this).getAmbientDevice(adv.getAddress());
        if (temp != null) {
            Log.d(TAG,"updating device: " + adv.getAddress());
            AmbientDeviceManager.get(SensorMasterSettingsActivity.this).saveAmbientDevices();
        }
    }

    /**
     * Registers seven sync-service actions; onReceive checks each of them against the current
     * device.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_SYNC_UPDATED");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_BATTERY_UPDATED");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_CONDITION_CURRENT");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_CONDITION_LOG");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_DISCONNECTED");

        return intentFilter;
    }

    /**
     * Returns false both when the phone has no Bluetooth adapter and when the adapter is switched
     * off.
     */
    protected boolean isBLEEnabled() {
        final BluetoothManager bm = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter ba = bm.getAdapter();
        if (ba == null || !ba.isEnabled()) {
            return false;
        }
        return true;
    }

    protected void showBLEDialog() {
        // Shows the system prompt to turn Bluetooth on under request code 0, which
        // onActivityResult only logs.
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, 0);
    }

    /**
     * Example: 25.0 gives 25.0 × 1.8 + 32.0 = 77.0, and -40.0 gives -40.0.
     */
    public static double convertCtoF(double celcius) {
        return ((celcius * 1.8) + 32.0);
    }

    // Receives sync service events for the current device; none of them change this screen.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String address = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

            // Broadcasts are ignored unless their address extra matches the current device's
            // address, ignoring case.
            if (address.equalsIgnoreCase(mCurrentAmbientDevice.getAddress())) {
                if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_UPDATED".equals(action)) {

                }
                else if ("com.celaer.android.marathonclocksystem.ACTION_BATTERY_UPDATED".equals(action)) {

                }
                else if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {

                }
                else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_CURRENT".equals(action)) {

                }
                else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_LOG".equals(action)) {

                }
                else if ("com.celaer.android.marathonclocksystem.ACTION_TIMER_POSITION".equals(action)) {

                }
                else if ("com.celaer.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {

                }
                else if ("com.celaer.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {

                }
            }
        }
    };

    // Manages the binding to the sync service
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, which gives direct access to the
            // running service; the next tick of the refresh loop then picks up its device status.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After an unexpected loss, the next tick greys out both entries and taps are ignored
            // until the service connects again.
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };
}
