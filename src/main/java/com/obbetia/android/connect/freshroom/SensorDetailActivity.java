/*
 * Shows one stored sensor's name, temperature in its chosen unit, humidity, battery and whether a
 * sync is running, reading them from the AmbientDevice that AmbientDeviceManager holds for the
 * address in the intent. While the screen is in front it binds BleSyncService and listens for the
 * service's sync, battery, condition and disconnect broadcasts, redrawing on each one that names
 * this sensor; onPause undoes both. The first bind after pairing asks the service to connect the
 * sensor, once. Coming back from the background sends the user to DeviceListActivity instead of
 * binding. Back and Up both finish with RESULT_OK.
 */
package com.obbetia.android.connect.freshroom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleDevice;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.utilities.CelaerActivity;
import com.obbetia.android.connect.freshroom.utilities.MyApplication;

/**
 * Current conditions, battery and sync state of one sensor. A newly paired sensor is connected from
 * here the first time; the settings button opens its settings.
 */
public class SensorDetailActivity extends CelaerActivity {
    private static final String TAG = SensorDetailActivity.class.getSimpleName();

    private AmbientDevice mCurrentAmbientDevice;
    private BleSyncService mSyncService;
    private boolean mFirstConnection;

    private TextView mNameTextView;
    private TextView mTempTextView;
    private TextView mHumidityTextView;
    private TextView mBatteryTextView;
    private TextView mSyncStatusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_detail);

        Toolbar toolbar = findViewById(R.id.activity_sensor_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCurrentAmbientDevice = AmbientDeviceManager.get(this).getAmbientDevice(getIntent().getStringExtra(DeviceListActivity.EXTRAS_DEVICE_ADDRESS));
        // Cleared once connectFirstTime has been called, so the sensor is connected only once.
        mFirstConnection = getIntent().getBooleanExtra(DeviceListActivity.EXTRAS_FIRST_CONNECTION, false);

        mNameTextView = findViewById(R.id.activity_sensor_detail_nameTextView);
        mTempTextView = findViewById(R.id.activity_sensor_detail_temp);
        mHumidityTextView = findViewById(R.id.activity_sensor_detail_humidity);
        mBatteryTextView = findViewById(R.id.activity_sensor_detail_battery);
        mSyncStatusTextView = findViewById(R.id.activity_sensor_detail_sync_status);

        Button settingsButton = findViewById(R.id.activity_sensor_detail_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SensorDetailActivity.this, SensorMasterSettingsActivity.class);
                intent.putExtra(DeviceListActivity.EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
                // When the settings screen returns, onResume runs again, rebinds and redraws this
                // screen.
                startActivityForResult(intent, DeviceListActivity.REQUEST_CODE_MASTER_SETTINGS);
            }
        });
    }

    @Override
    protected void onResume() {
        // wasInBackground must be read before super.onResume(), because CelaerActivity.onResume
        // clears it through MyApplication.activityResumed. FLAG_ACTIVITY_CLEAR_TOP brings back a
        // DeviceListActivity already in the task and closes the screens above it, this one
        // included.
        if (((MyApplication) getApplication()).wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // BIND_AUTO_CREATE starts the service if it is not running, but mSyncService is set
            // only later in onServiceConnected, so the updateViews call below still shows no sync
            // state.
            bindService(new Intent(this, BleSyncService.class), mServiceConnection, BIND_AUTO_CREATE);
            // From Android 13 a runtime receiver must say whether other apps may reach it;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }
        }
        super.onResume();
        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the background branch of onResume nothing was registered or bound, so
        // unregisterReceiver throws IllegalArgumentException, which is dropped here.
        try {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        // Cleared so that updateViews never queries a service this screen no longer holds.
        mSyncService = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An empty Intent with RESULT_OK tells a caller that started this screen for a result
            // that the user left it normally; the Up button does the same.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateViews() {
        mNameTextView.setText(mCurrentAmbientDevice.getName());

        // Fahrenheit is converted by DeviceListActivity.convertCtoF from the stored Celsius value,
        // so the stored reading is always Celsius and both units show one decimal.
        if (mCurrentAmbientDevice.tempUnitsC) {
            mTempTextView.setText(String.format("%.1f", mCurrentAmbientDevice.currentTempC) + (char) 0x00BA + "C");
        } else {
            mTempTextView.setText(String.format("%.1f", DeviceListActivity.convertCtoF(mCurrentAmbientDevice.currentTempC)) + (char) 0x00BA + "F");
        }
        // %.0f rounds, so 40.6 shows as "41%", and %% writes the literal percent sign.
        mHumidityTextView.setText(String.format("%.0f%%", mCurrentAmbientDevice.currentHumidity));
        mBatteryTextView.setText(getString(R.string.battery) + ": " + mCurrentAmbientDevice.batteryLevel + "%");

        // Any state other than SYNC_STATE_IDLE counts as syncing; with no bound service the line
        // is blank.
        if (mSyncService != null && mSyncService.deviceStatus(mCurrentAmbientDevice.getAddress()) != BleDevice.SyncState.SYNC_STATE_IDLE) {
            mSyncStatusTextView.setText(R.string.syncing);
        } else {
            mSyncStatusTextView.setText("");
        }
    }

    /**
     * The five actions that BleSyncService broadcasts and that can change what this screen shows.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleSyncService.ACTION_SYNC_UPDATED);
        intentFilter.addAction(BleSyncService.ACTION_BATTERY_UPDATED);
        intentFilter.addAction(BleSyncService.ACTION_SYNC_SUCCESSFUL);
        intentFilter.addAction(BleSyncService.ACTION_CONDITION_CURRENT);
        intentFilter.addAction(BleSyncService.ACTION_DISCONNECTED);
        return intentFilter;
    }

    // Every broadcast for this sensor refreshes the screen.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(BleSyncService.EXTRAS_DEVICE_ADDRESS);
            // A broadcast without the address extra gives null, which equalsIgnoreCase never
            // matches, so it is ignored.
            if (mCurrentAmbientDevice.getAddress().equalsIgnoreCase(address)) {
                updateViews();
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, so the service runs in this process and its
            // methods are called directly.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            // a service started anew knows the stored sensors only once its list is refreshed
            mSyncService.updateArrayList();
            if (mFirstConnection) {
                mFirstConnection = false;
                // The erase flag comes from the same intent and defaults to false.
                mSyncService.connectFirstTime(mCurrentAmbientDevice.getAddress(),
                        getIntent().getBooleanExtra(DeviceListActivity.EXTRAS_ERASE_DATA, false));
            }
            // Redraws now that the sync state can be read from the service.
            updateViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost; the null keeps updateViews from
            // using it until it reconnects.
            mSyncService = null;
        }
    };
}
