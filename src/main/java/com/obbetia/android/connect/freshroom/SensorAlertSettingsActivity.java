/*
 * Shows and edits the alert and LED settings of one sensor device, which is looked up by the
 * address passed in the launching intent. A list adapter builds its rows from that device's flags,
 * so the number and kind of rows change as settings change. The temperature and humidity rows open
 * AlarmSettingsActivity for result. The LED switch and brightness toggles write straight to the
 * device object and then ask the bound BleSyncService to push the change. The service is bound and
 * the broadcast receiver registered in onResume and both are released in onPause, so the service
 * reference is null while paused and every sync call checks for that first. Back and Up save all
 * devices through AmbientDeviceManager and return the device address as the result.
 */
package com.obbetia.android.connect.freshroom;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.utilities.CelaerActivity;
import com.obbetia.android.connect.freshroom.utilities.MyApplication;

public class SensorAlertSettingsActivity extends CelaerActivity {
    private static final String TAG = "SensorAlertSettingsActivity";
    /**
     * 1000 * 60 * 3 gives 180000 milliseconds, that is three minutes.
     */
    private static final long IDLE_TIMEOUT = 1000 * 60 * 3;
    /**
     * Intent extra key for the device address: read from the launching intent, passed on to
     * AlarmSettingsActivity, put in the result intent, and read from sync broadcasts to tell which
     * device they concern.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Extra key that tells AlarmSettingsActivity which alert to edit, either "temperature" or
     * "humidity".
     */
    public static final String EXTRAS_ALERT_TYPE = "ALERT_TYPE";
    public static final int REQUEST_CODE_SENSOR_ALERT_SETTINGS = 5;
    private ListView mListView;
    private AmbientSettingsAdapter mAdapter;
    private AmbientDevice mCurrentAmbientDevice;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    private int mConditionsReceived;
    private int mDataPacketsReceived;
    private boolean mSendLedDemo = false;
    private boolean mInterruptDownloading = false;
    private boolean mBackButtonPressed = false;
    private boolean mIntentionalDisconnect = false;
    /**
     * Starts true so that the first service connection after the screen opens skips the alert
     * sync; later connections run it.
     */
    private boolean mViewPushed = true;
    /**
     * Set when the service connects and cleared in onPause and onServiceDisconnected, so it is
     * null whenever the activity is not resumed.
     */
    private BleSyncService mSyncService;
    /**
     * Only rows 1 and 2 open anything; the LED rows react through their own switch and toggle
     * listeners, and header rows are disabled in the adapter.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position == 1) {
                Intent nextScreen = new Intent(SensorAlertSettingsActivity.this, AlarmSettingsActivity.class);
                // The alarm screen gets only the address and must look the device up again by it.
                nextScreen.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
                nextScreen.putExtra(EXTRAS_ALERT_TYPE, "temperature");
                startActivityForResult(nextScreen, REQUEST_CODE_SENSOR_ALERT_SETTINGS);
            } else if (position == 2) {
                Intent nextScreen = new Intent(SensorAlertSettingsActivity.this, AlarmSettingsActivity.class);
                nextScreen.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
                nextScreen.putExtra(EXTRAS_ALERT_TYPE, "humidity");
                startActivityForResult(nextScreen, REQUEST_CODE_SENSOR_ALERT_SETTINGS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_alert_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_sensor_alert_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        // The device is fetched from the manager by the address extra; every adapter method and
        // listener reads it without a null check, so the extra must name a known device.
        mCurrentAmbientDevice = AmbientDeviceManager.get(SensorAlertSettingsActivity.this).getAmbientDevice(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));

        mListView = (ListView) findViewById(R.id.activity_sensor_alert_settings_listView);

        // Set up the list
        mAdapter = new AmbientSettingsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onResume() {
        // When the application flag says the app came back from the background, this screen sends
        // the user to the device list and clears the activities above it, and binds and registers
        // nothing.
        if (((MyApplication) this.getApplication()).wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");
            Intent nextScreen = new Intent(this, DeviceListActivity.class);
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextScreen);
        } else {
            Intent gattServiceIntent = new Intent(this, BleSyncService.class);
            // BIND_AUTO_CREATE starts the service if needed; the resulting onServiceConnected sets
            // mSyncService and may start an alert sync.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            // From API 33 on, a receiver registered at runtime must declare whether it is
            // exported. The sync broadcasts come from this app alone, so it is not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }
        }
        super.onResume();
        // Refreshes the rows so they show the device flags as they are now, including any change
        // made while another screen was on top.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, as after the background path in onResume; the catch keeps pause from
        // crashing in that case, and unbindService is then skipped as well.
        try {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        // Cleared here so that listeners firing while paused do not call into an unbound service.
        mSyncService = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Persist data into the Bd model
            mBackButtonPressed = true;
            AmbientDeviceManager.get(SensorAlertSettingsActivity.this).saveAmbientDevices();
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            returnIntent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
            finish();
        }
        // The key event still goes on to the superclass after finish has been requested.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow follows the same save-and-return steps as the back key.
        if (item.getItemId() == android.R.id.home) {
            mBackButtonPressed = true;
            AmbientDeviceManager.get(SensorAlertSettingsActivity.this).saveAmbientDevices();
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            returnIntent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps an index to a section and row pair: 0 gives {0, 0}, 1 gives {0, 1}, and any other value
     * falls through to the starting {0, 0}.
     */
    private int[] getSectionRowForI(int i) {
        int[] sectionRow = {0, 0};
        if (i == 0){
            sectionRow = new int[]{0, 0};
        } else if (i == 1){
            sectionRow = new int[]{0, 1};
        }
        return sectionRow;
    }

    /**
     * Builds the action filter for mGattUpdateReceiver; it is registered in onResume and removed
     * in onPause, so broadcasts reach this screen only while it is resumed.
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
     * The row layout depends on the device flags: row 0 is a blank header, rows 1 and 2 open the
     * temperature and humidity alarm screens, row 3 is a blank header, row 4 is the LED switch and
     * row 5 the LED brightness selector.
     */
    private class AmbientSettingsAdapter extends BaseAdapter {
        public static final int TYPE_SECTION_HEADER = 0;
        public static final int TYPE_SWITCH = 1;
        public static final int TYPE_LABEL_IMAGE = 2;
        public static final int TYPE_SEGMENTED_5 = 3;

        @Override
        public int getViewTypeCount() {
            // Must match the four TYPE_ constants so the ListView keeps a separate recycle pool
            // for each layout, which getView relies on when it casts a reused view's tag.
            return 4;
        }

        @Override
        public int getCount() {
            // Three rows when both alerts are off. Either alert on adds the second header and the
            // LED switch (5), and LED on adds the brightness row (6). Example: alertEnabled false,
            // alertEnabledHumidity true, ledEnabled true gives 6; ledEnabled true with both alerts
            // off gives 3, because the LED flag is only checked inside the alert branch.
            int count = 3;
            if (mCurrentAmbientDevice.alertEnabled || mCurrentAmbientDevice.alertEnabledHumidity) {
                count = 5;
                if(mCurrentAmbientDevice.ledEnabled){
                    count = 6;
                }
            }

            return count;
        }

        /**
         * Rows are drawn directly from the device fields, so no item object or id is needed.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position from 5 up maps to the brightness selector; since getCount never
            // exceeds 6, only row 5 reaches that case.
            if(position == 0){
                return TYPE_SECTION_HEADER;
            } else if(position == 1){
                return TYPE_LABEL_IMAGE;
            } else if(position == 2){
                return TYPE_LABEL_IMAGE;
            } else if(position == 3){
                return TYPE_SECTION_HEADER;
            } else if(position == 4){
                return TYPE_SWITCH;
            } else {
                return TYPE_SEGMENTED_5;
            }
        }

        /**
         * Headers return false so they cannot be clicked or selected; rows 4 and 5 are enabled but
         * are changed through their own controls.
         */
        @Override
        public boolean isEnabled(int position) {
            if (position == 0){ // Headers
                return false;
            } else if (position == 1){ // Alert
                return true;
            } else if (position == 2){ // Alert Humidity
                return true;
            } else if (position == 3){ // Headers
                return false;
            } else if (position == 4){ // LED
                return true;
            } else if (position == 5){ // LED luminosity
                return true;
            } else { // Headers
                return false;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int rowType = getItemViewType(position);
            // A fresh holder of each kind is created on every call; only the one matching the row
            // type gets filled, either from a new inflate or from the tag of the reused view.
            ViewHolderSwitch viewHolderSwitch = new ViewHolderSwitch();
            ViewHolderLabelImage viewHolderLabelImage = new ViewHolderLabelImage();
            ViewHolderHeader viewHolderHeader = new ViewHolderHeader();
            ViewHolderSegmented viewHolderSegmented = new ViewHolderSegmented();
            // A reused view is always of the same type as this row, because getViewTypeCount and
            // getItemViewType keep the recycle pools apart, so the cast of its tag is safe for
            // that type.
            if (convertView == null) {
                if (rowType == TYPE_SECTION_HEADER) {
                    convertView = getLayoutInflater().inflate(R.layout.list_header_grouped, parent, false);
                    viewHolderHeader.textView = ((TextView) convertView.findViewById(R.id.list_header_textView));
                    convertView.setTag(viewHolderHeader);
                } else if(rowType == TYPE_LABEL_IMAGE){
                    convertView = getLayoutInflater().inflate(R.layout.list_item_label_image, parent, false);
                    viewHolderLabelImage.mainTextView = ((TextView) convertView.findViewById(R.id.list_item_label_image_mainTextView));
                    viewHolderLabelImage.leftImage = ((ImageView) convertView.findViewById(R.id.list_item_label_image_image_view));
                    viewHolderLabelImage.disclosureImage = ((ImageView) convertView.findViewById(R.id.list_item_label_image_disclosureImageView));
                    viewHolderLabelImage.topLayout = ((RelativeLayout) convertView.findViewById(R.id.list_item_label_image_topLayout));
                    convertView.setTag(viewHolderLabelImage);
                } else if(rowType == TYPE_SWITCH){
                    convertView = getLayoutInflater().inflate(R.layout.list_item_switch, parent, false);
                    viewHolderSwitch.textView = ((TextView) convertView.findViewById(R.id.list_item_switch_textView));
                    viewHolderSwitch.alarmSwitch = ((Switch) convertView.findViewById(R.id.list_item_switch_switch));
                    convertView.setTag(viewHolderSwitch);
                } else if(rowType == TYPE_SEGMENTED_5){
                    convertView = getLayoutInflater().inflate(R.layout.list_item_segmented5, parent, false);
                    viewHolderSegmented.textView = ((TextView) convertView.findViewById(R.id.list_item_segmented5_textView));
                    viewHolderSegmented.toggle1 = ((ToggleButton) convertView.findViewById(R.id.list_item_segmented5_seg1));
                    viewHolderSegmented.toggle2 = ((ToggleButton) convertView.findViewById(R.id.list_item_segmented5_seg2));
                    viewHolderSegmented.toggle3 = ((ToggleButton) convertView.findViewById(R.id.list_item_segmented5_seg3));
                    viewHolderSegmented.toggle4 = ((ToggleButton) convertView.findViewById(R.id.list_item_segmented5_seg4));
                    viewHolderSegmented.toggle5 = ((ToggleButton) convertView.findViewById(R.id.list_item_segmented5_seg5));
                    convertView.setTag(viewHolderSegmented);
                }
            } else if (rowType == TYPE_SECTION_HEADER) {
                viewHolderHeader = (ViewHolderHeader) convertView.getTag();
            } else if(rowType == TYPE_LABEL_IMAGE) {
                viewHolderLabelImage = (ViewHolderLabelImage) convertView.getTag();
            } else if(rowType == TYPE_SWITCH) {
                viewHolderSwitch = (ViewHolderSwitch) convertView.getTag();
            } else if(rowType == TYPE_SEGMENTED_5) {
                viewHolderSegmented = (ViewHolderSegmented) convertView.getTag();
            }

            boolean dstEnabled = mCurrentAmbientDevice.dstEnabled;
            if (position == 0){ // Header (0)
                viewHolderHeader.textView.setText("");
            } else if (position == 1){ // Alert temperature (1)
                viewHolderLabelImage.mainTextView.setText(R.string.temperature_alert);
                // The icon shows whether the temperature alert is on: the normal icon when
                // enabled, the large icon when disabled.
                if(mCurrentAmbientDevice.alertEnabled){
                    viewHolderLabelImage.leftImage.setImageResource(R.drawable.ic_alert_gray_normal);
                } else {
                    viewHolderLabelImage.leftImage.setImageResource(R.drawable.ic_alert_gray_large);
                }
                viewHolderLabelImage.row = position;
            } else if (position == 2){ // Alert humidity (2)
                viewHolderLabelImage.mainTextView.setText(R.string.humidity_alert);
                if(mCurrentAmbientDevice.alertEnabledHumidity){
                    viewHolderLabelImage.leftImage.setImageResource(R.drawable.ic_alert_gray_normal);
                } else {
                    viewHolderLabelImage.leftImage.setImageResource(R.drawable.ic_alert_gray_large);
                }
                viewHolderLabelImage.row = position;
            } else if (position == 3){ // Header (3)
                viewHolderHeader.textView.setText("");
            } else if (position == 4){ // LED switch (4)
                viewHolderSwitch.textView.setText(R.string.led_indicator);
                // The listener is removed before setChecked so that drawing the row does not fire
                // mSwitchListener and start a sync; it is put back right after.
                viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                viewHolderSwitch.alarmSwitch.setChecked(mCurrentAmbientDevice.ledEnabled);
                viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                // Tag 0 is how mSwitchListener recognises the LED switch.
                viewHolderSwitch.alarmSwitch.setTag(0);
                viewHolderSwitch.row = position;
            } else if (position == 5){ // LED luminosity (5)
                viewHolderSegmented.textView.setText(R.string.led_brightness);
                viewHolderSegmented.toggle1.setTextOn("1");
                viewHolderSegmented.toggle1.setTextOff("1");
                viewHolderSegmented.toggle2.setTextOn("2");
                viewHolderSegmented.toggle2.setTextOff("2");
                viewHolderSegmented.toggle3.setTextOn("3");
                viewHolderSegmented.toggle3.setTextOff("3");
                viewHolderSegmented.toggle4.setTextOn("4");
                viewHolderSegmented.toggle4.setTextOff("4");
                viewHolderSegmented.toggle5.setTextOn("5");
                viewHolderSegmented.toggle5.setTextOff("5");
                // All five listeners are removed and all toggles cleared before the current level
                // is marked, so neither a recycled view nor this redraw can trigger a brightness
                // change.
                viewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle3.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle4.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle5.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle1.setChecked(false);
                viewHolderSegmented.toggle2.setChecked(false);
                viewHolderSegmented.toggle3.setChecked(false);
                viewHolderSegmented.toggle4.setChecked(false);
                viewHolderSegmented.toggle5.setChecked(false);
                // Exactly one toggle is checked for levels 1 to 5; any other level leaves all five
                // unchecked.
                switch (mCurrentAmbientDevice.ledBrightnessLevel) {
                    case 1:
                        viewHolderSegmented.toggle1.setChecked(true);
                        break;
                    case 2:
                        viewHolderSegmented.toggle2.setChecked(true);
                        break;
                    case 3:
                        viewHolderSegmented.toggle3.setChecked(true);
                        break;
                    case 4:
                        viewHolderSegmented.toggle4.setChecked(true);
                        break;
                    case 5:
                        viewHolderSegmented.toggle5.setChecked(true);
                        break;
                }
                // Tags 40 to 44 hold the group in the tens digit (4 is LED brightness) and the
                // level minus one in the units digit; for example tag 42 gives 42 / 10 = 4 and 42
                // % 10 + 1 = 3.
                viewHolderSegmented.toggle1.setTag(40);
                viewHolderSegmented.toggle2.setTag(41);
                viewHolderSegmented.toggle3.setTag(42);
                viewHolderSegmented.toggle4.setTag(43);
                viewHolderSegmented.toggle5.setTag(44);
                viewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.toggle3.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.toggle4.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.toggle5.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.toggle4.setVisibility(View.VISIBLE);
                viewHolderSegmented.toggle5.setVisibility(View.VISIBLE);
                viewHolderSegmented.row = position;
            } else { // Header (6)
                viewHolderHeader.textView.setText("");
            }
            return convertView;
        }

        private class ViewHolderHeader{
            TextView textView;
            int row;
        }

        private class ViewHolderLabelImage{
            TextView mainTextView;
            ImageView leftImage;
            ImageView disclosureImage;
            RelativeLayout topLayout;
            int row;
        }

        private class ViewHolderSwitch{
            TextView textView;
            Switch alarmSwitch;
            int row;
        }

        private class ViewHolderSegmented{
            TextView textView;
            ToggleButton toggle1;
            ToggleButton toggle2;
            ToggleButton toggle3;
            ToggleButton toggle4;
            ToggleButton toggle5;
            int row;
        }

        /**
         * Handles the LED switch in row 4: it stores the new state on the device, starts an LED
         * settings sync when the service is bound, and redraws, which adds or removes the
         * brightness row through getCount.
         */
        private CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag was set as an Integer in getView; it is turned into a string and parsed
                // back to an int.
                int tagNumber = Integer.parseInt(buttonView.getTag().toString());

                if(tagNumber == 0){ // activate led
                    mCurrentAmbientDevice.ledEnabled = isChecked;
                    if (mSyncService != null) mSyncService.startLEDSettingsSync(mCurrentAmbientDevice.getAddress());
                }
                mAdapter.notifyDataSetChanged();
            }
        };

        /**
         * Makes the five toggles act as one choice. Tapping the checked toggle unchecks it, but
         * the level is unchanged, so the code only redraws and getView checks that toggle again.
         * Tapping another one, say tag 44 while the level is 3, sets the level to 5, starts an LED
         * demo sync when bound, and the redraw unchecks the old toggle.
         */
        private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tagNumber = Integer.parseInt(buttonView.getTag().toString());

                if((tagNumber/10)==4){ // set LED luminosity
                    // Tag 42 with the level already 3 takes this early-return path; no sync is
                    // sent.
                    if(mCurrentAmbientDevice.ledBrightnessLevel == tagNumber%10 + 1){
                        mAdapter.notifyDataSetChanged();
                        return;
                    } else {
                        mCurrentAmbientDevice.ledBrightnessLevel = tagNumber % 10 + 1;
                        if (mSyncService != null) mSyncService.startLEDSettingsDemoSync(mCurrentAmbientDevice.getAddress());
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        };
    }

        /**
         * Binding happens in each onResume, so this runs after every resume, including the return
         * from AlarmSettingsActivity.
         */
        private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
            // The first connection only clears the flag; every later one starts an alert sync for
            // this device.
            if(mViewPushed){ // No alert sync on the first bind after the activity is pushed in
                mViewPushed = false;
            } else {
                mSyncService.startAlertSync(mCurrentAmbientDevice.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service stopped without an unbind; the null makes the listeners skip sync calls
            // until the next bind.
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };

    // Handles the broadcasts fired by the sync service for this device.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts carry the address of the device they concern; the receiver acts only when
            // it matches this screen's device, compared case-insensitively.
            String extrasDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
            boolean thisMarathonClockIsSyncing = extrasDeviceAddress.equalsIgnoreCase(mCurrentAmbientDevice.getAddress());

            if (thisMarathonClockIsSyncing) {
                if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_UPDATED".equals(action)) {
                } else if ("com.celaer.android.marathonclocksystem.ACTION_BATTERY_UPDATED".equals(action)) {
                } else if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {
                } else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_CURRENT".equals(action)) {
                } else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_LOG".equals(action)) {
                } else if ("com.celaer.android.marathonclocksystem.ACTION_TIMER_POSITION".equals(action)) {
                } else if ("com.celaer.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
                } else if ("com.celaer.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
                }
            }
        }
    };

}
