/*
 * Shows and edits the settings of one stored ambient device, found by the address passed in the
 * launching intent. On resume the activity binds to BleSyncService and registers a broadcast
 * receiver. On pause it saves all devices, unregisters and unbinds. The adapter builds a fixed
 * list whose rows shift down by two when dstEnabled is set, and getItemViewType, isEnabled,
 * getView and the item click listener each compute that same offset k, so they must stay in step.
 * Toggle listeners write fields of the shared mCurrentAmbientDevice, save through
 * AmbientDeviceManager and, when a service is bound, ask it to push the change to the sensor. Back
 * and Up save, return the address as the result and finish.
 */
package com.obbetia.android.connect.freshroom;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * The device being edited is resolved once in onCreate and kept in mCurrentAmbientDevice. Every
 * listener and adapter method reads it directly, with no null check.
 */
public class SensorSettingsActivity extends CelaerActivity {
    private static final String TAG = SensorSettingsActivity.class.getSimpleName();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onPause. Every call site
     * tests it for null, so a sync request made while no service is bound is skipped without
     * notice.
     */
    private BleSyncService mSyncService;

    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    private AmbientDevice mCurrentAmbientDevice;

    private boolean mSendLedDemo = false;
    private boolean mInterruptDownloading = false;

    private static final long IDLE_TIMEOUT = 180000; // idle timeout of 3 minutes

    private ListView mListView;
    private AmbientSettingsAdapter mAdapter;

    private boolean mBackButtonPressed = false;
    private boolean mIntentionalDisconnect = false;
    private int mConditionsReceived;
    private int mDataPacketsReceived;


    /**
     * Key for the device address. onCreate reads it from the launching intent, Back and Up write
     * it into the result, and onReceive reads it from each service broadcast to compare with the
     * current device.
     */
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Inflates the layout, installs the toolbar with an up arrow and no title, then looks up the
     * device before attaching the adapter, because the adapter reads dstEnabled from that device
     * as soon as the list asks for its row count.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_settings);

        // Set up the toolbar.
        final Toolbar toolbar = (Toolbar)findViewById(R.id.activity_sensor_settings_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has installed it,
        // so these two calls must follow the one above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Get current ambient and update activity
        mCurrentAmbientDevice = AmbientDeviceManager.get(this).getAmbientDevice(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));

        // Settings list view assignments
        mListView = (ListView) findViewById(R.id.activity_sensor_settings_listView);
        // One adapter instance lives for the whole activity; later changes reach the screen
        // through its notifyDataSetChanged calls rather than through a new adapter.
        mAdapter = new AmbientSettingsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Chooses between leaving this screen and connecting it to the service; super.onResume runs
     * last in either case.
     */
    @Override
    protected void onResume() {
        // When the application flag reports a return from the background, control goes back to
        // DeviceListActivity, and FLAG_ACTIVITY_CLEAR_TOP removes the activities above it if one
        // is already in the task. Nothing is bound or registered on this path.
        if (((MyApplication) getApplication()).wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Bind to service
            bindService(new Intent(SensorSettingsActivity.this, BleSyncService.class), mServiceConnection, BIND_AUTO_CREATE);
            // Register broadcast Intents from service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The service is bound with BIND_AUTO_CREATE, so it is created if it isn't
                // running; mSyncService is only filled in later, in onServiceConnected. On API 33
                // and later the receiver is registered as not exported, so broadcasts from other
                // apps are not delivered to it; older releases take no such flag.
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else{
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }
        }
        super.onResume();
    }

    /**
     * Persists every device first, so edits made through the list survive whenever the activity
     * leaves the foreground, not only on Back or Up.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save data
        AmbientDeviceManager.get(this).saveAmbientDevices();
        // After the background path of onResume nothing was registered or bound, so
        // unregisterReceiver throws IllegalArgumentException. Because unbindService sits in the
        // same block, it is skipped in that case too, and the catch ends the cleanup quietly.
        try {
            // Unregister
            unregisterReceiver(mGattUpdateReceiver);
            // Unbind service
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            // Receiver not registered to unregister - nothing to do
        }
        // Unbinding does not call onServiceDisconnected, so the reference is cleared here to stop
        // listeners from using a service this activity no longer holds.
        mSyncService = null;
    }

    /**
     * Back saves all devices, returns RESULT_OK with the device address and finishes; the key
     * event is then still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mBackButtonPressed = true;

            AmbientDeviceManager.get(this).saveAmbientDevices();
            Intent intent = new Intent();
            // setResult keeps the Intent object it is given, so the address added on the next line
            // is still part of the result delivered to the caller.
            setResult(RESULT_OK, intent);
            intent.putExtra(SensorSettingsActivity.EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The toolbar's up arrow (android.R.id.home) does exactly what the Back key does in onKeyDown:
     * save, return the address and finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mBackButtonPressed = true;

            AmbientDeviceManager.get(this).saveAmbientDevices();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            intent.putExtra(SensorSettingsActivity.EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tap handling must match the row layout of getItemViewType. k is 2 when DST is enabled,
     * because the time zone and next change rows are inserted after the DST switch. For example,
     * with k = 2 the download row is position 10 and the delete row is position 12.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int k;
            k = 0;
            if (mCurrentAmbientDevice.dstEnabled)
                k = k + 2;
            // Rows 0 to 3, rows 4 to 4+k and rows 5+k to 7+k all fall through without action. Only
            // 8+k starts a download, and every row from 10+k on opens the delete dialog.
            if (position == 0 || position == 1 || position == 2 || position == 3) {
                // info header, do nothing
            } else if (position > (4 + k) && position != (5 + k) && position != (6 + k) && position != (7 + k)) {
                if (position == (8 + k)) {
                    // Asks the bound service to fetch all logged conditions for this address; with
                    // no service bound the tap does nothing.
                    if (mSyncService != null) mSyncService.startConditionsAllSync(mCurrentAmbientDevice.getAddress());
                } else if (position == (9 + k)) {
                    // info header, do nothing
                } else {

                    // The list of choices maps index 0 to app and sensor, 1 to app only, and 2 to
                    // sensor only. The negative button only closes the dialog.
                    new AlertDialog.Builder(SensorSettingsActivity.this)
                            .setTitle(R.string.delete_from_where)
                            .setItems(
                                    new CharSequence[] { getResources().getString(R.string.app_sensor), getResources().getString(R.string.app_only), getResources().getString(R.string.sensor_only) },
                                    new DialogInterface.OnClickListener() {
                                        // which is the tapped index in the choices array above;
                                        // any index other than 0 or 1 is treated as sensor only.
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The 'which' argument contains the index position of
                                            // the selected item
                                            if (which == 0) {
                                                // App and Sensor
                                                AmbientDeviceManager.get(SensorSettingsActivity.this).deleteConditionsForAmbientDevice(mCurrentAmbientDevice.getAddress());
                                                // The local delete runs before the service request,
                                                // so with no service bound the app and sensor choice
                                                // still clears the app's copy but leaves the sensor
                                                // untouched.
                                                if (mSyncService != null) mSyncService.startConditionsDeleteSync(mCurrentAmbientDevice.getAddress());
                                            } else if (which == 1) {
                                                // App only
                                                AmbientDeviceManager.get(SensorSettingsActivity.this).deleteConditionsForAmbientDevice(mCurrentAmbientDevice.getAddress());
                                            } else {
                                                // Sensor only
                                                if (mSyncService != null) mSyncService.startConditionsDeleteSync(mCurrentAmbientDevice.getAddress());
                                            }
                                        }
                                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).show();

                }
            }
        }
    };

    /**
     * Adapter to display sensor settings list
     */
    private class AmbientSettingsAdapter extends BaseAdapter {

        /**
         * View type ids for the list. ListView requires every value returned by getItemViewType to
         * be below getViewTypeCount, which is 5, so these must stay within 0 to 4.
         */
        public final static int TYPE_SECTION_HEADER = 0;
        public final static int TYPE_SWITCH = 1;
        public final static int TYPE_DOUBLE = 2;
        public final static int TYPE_SEGMENTED = 3;
        public final static int TYPE_SEGMENTED_MEASURE = 4;

        /**
         * Handles the switch row, routed by the view tag. getView tags its single switch with 4,
         * which sets dstEnabled, saves at once and requests a clock DST sync. Tags 0, 1 and 3 only
         * set fields and are saved later, on pause or exit.
         */
        private CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
                // setTag stores an Integer, so toString followed by parseInt gives back the same
                // number; for example tag 4 becomes the string "4" and then the int 4.
                int tag = Integer.parseInt(buttonView.getTag().toString());
                if (tag == 0) {
                    // LED button
                    mCurrentAmbientDevice.ledEnabled = enabled ? true : false;
                } else if (tag == 1) {
                    // LED auto brightness
                    mCurrentAmbientDevice.ledAutoBrightnessEnabled = enabled ? true : false;
                } else if (tag == 2) {
                    // Alarm button - ignored
                } else if (tag == 3) {
                    // Scroll LCD option
                    mCurrentAmbientDevice.lcdScroll = enabled ? true : false;
                } else if (tag == 4) {
                    // DST enable button
                    mCurrentAmbientDevice.dstEnabled = enabled ? true : false;
                    AmbientDeviceManager.get(SensorSettingsActivity.this).saveAmbientDevices();
                    // DST also requires clock sync when toggled
                    if (mSyncService != null) mSyncService.startClockDSTSync(mCurrentAmbientDevice.getAddress());
                }
                // Rebuilding the list matters after a DST toggle: getCount moves between 12 and 14
                // and every row after position 4 shifts by two.
                notifyDataSetChanged();
            }
        };

        /**
         * The tens digit of the tag picks the setting group (1 for temperature units, 2 for time
         * format, 5 for logging period) and the units digit picks the button. For example, tag 21
         * gives 21 / 10 = 2 and 21 % 10 = 1, which means the 24 hour button. The enabled argument
         * is never read, so any state change on a button counts as choosing that button.
         */
        private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
                int tag = Integer.parseInt(buttonView.getTag().toString());
                // Tapping the button that is already selected unchecks it. The early returns below
                // then only redraw, so the model restores the check without a save or sync.
                if (tag / 10 == 1) {
                    if (tag % 10 == 0) {
                        // °C button
                        if (mCurrentAmbientDevice.tempUnitsC) {
                            notifyDataSetChanged();
                            return;
                        } else {
                            mCurrentAmbientDevice.tempUnitsC = true;
                        }
                    } else {
                        // °F button
                        if (!mCurrentAmbientDevice.tempUnitsC) {
                            notifyDataSetChanged();
                            return;
                        } else {
                            mCurrentAmbientDevice.tempUnitsC = false;
                        }
                    }
                    // Saves the new unit, then asks the service, if one is bound, to send the LCD
                    // settings for this address.
                    AmbientDeviceManager.get(SensorSettingsActivity.this).saveAmbientDevices();
                    if (mSyncService != null) mSyncService.startLCDSettingsSync(mCurrentAmbientDevice.getAddress());
                } else if (tag / 10 == 2) {
                    // The 12 button returns early when 12 hour format is already set. The 24
                    // button has no such check, so every change on it sets the field, saves and
                    // requests an LCD sync.
                    if (tag % 10 == 0) {
                        // 12 button
                        if (!mCurrentAmbientDevice.timeFormat24) {
                            notifyDataSetChanged();
                            return;
                        } else {
                            mCurrentAmbientDevice.timeFormat24 = false;
                        }
                    } else {
                        // 24 button
                        mCurrentAmbientDevice.timeFormat24 = true;
                    }
                    AmbientDeviceManager.get(SensorSettingsActivity.this).saveAmbientDevices();
                    if (mSyncService != null) mSyncService.startLCDSettingsSync(mCurrentAmbientDevice.getAddress());
                }else if (tag / 10 == 5) {
                    // All three choices keep measurement at 60 s. Logging becomes 60 s for tag 50,
                    // 900 s for tag 51 and 3600 s for any other units digit; getView shows these
                    // as 1, 15 and 60 min.
                    if (tag % 10 == 0) {
                        mCurrentAmbientDevice.measureTempHumiditySec = 60;
                        mCurrentAmbientDevice.loggingSec = 60;
                    } else if (tag % 10 == 1) {
                        mCurrentAmbientDevice.measureTempHumiditySec = 60;
                        mCurrentAmbientDevice.loggingSec = 900;
                    } else {
                        mCurrentAmbientDevice.measureTempHumiditySec = 60;
                        mCurrentAmbientDevice.loggingSec = 3600;
                    }
                    AmbientDeviceManager.get(SensorSettingsActivity.this).saveAmbientDevices();
                    // Logging and measurement periods are sent with a sensor settings sync, not
                    // the LCD sync used for units and time format.
                    if (mSyncService != null) mSyncService.startSensorSettingsSync(mCurrentAmbientDevice.getAddress());
                }

                // Redrawing the whole list makes the other buttons of the group drop their check,
                // because getView sets every toggle from the model.
                notifyDataSetChanged();
            }
        };

        /**
         * Each holder caches the child views of one row layout. getView keeps the holder in the
         * row view's tag, so a recycled row skips findViewById.
         */
        private class ViewHolderHeader {
            TextView textView;
            int row;
        }

        private class ViewHolderSwitch {
            TextView textView;
            Switch alarmSwitch;
            int row;
        }

        private class ViewHolderDouble {
            TextView mainTextView;
            TextView detailTextView;
            ImageView disclosureImage;
            RelativeLayout topLayout;
            int row;
        }

        private class ViewHolderSegmented {
            TextView textView;
            ToggleButton toggle1;
            ToggleButton toggle2;
            int row;
        }

        /**
         * The measurement row holds three period toggles and three text lines: measurement period,
         * logging period and battery estimate.
         */
        private class ViewHolderMeasurement {
            TextView textView;
            ToggleButton toggle1;
            ToggleButton toggle2;
            ToggleButton toggle3;
            TextView measurementTextView;
            TextView loggingTextView;
            TextView capacityTextView;
            int row;
        }

        /**
         * Five matches the five TYPE_ constants. ListView keeps a separate pool of recycled views
         * per type, so the convertView that getView receives already has the layout of its
         * position's type.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * Row layout with k = 0: 0 header, 1 and 2 segmented, 3 header, 4 switch, 5 header, 6
         * measurement, 7 header, 8 double, 9 header, 10 double, 11 header. With k = 2, rows 5 and
         * 6 become double rows and everything after them moves down by two.
         */
        @Override
        public int getItemViewType(int position) {
            int k;
            k = 0;

            if (mCurrentAmbientDevice.dstEnabled)
                k = k + 2;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            } else if (position == 1) {
                return TYPE_SEGMENTED;
            } else if (position == 2) {
                return TYPE_SEGMENTED;
            } else if (position == 3) {
                return TYPE_SECTION_HEADER;
            } else if (position <= (4 + k)) {
                if (position == 4)
                    return TYPE_SWITCH;
                else
                    return TYPE_DOUBLE;
            } else if (position == (5 + k)) {
                return TYPE_SECTION_HEADER;
            } else if (position == (6 + k)) {
                return TYPE_SEGMENTED_MEASURE;
            } else if (position == (7 + k)) {
                return TYPE_SECTION_HEADER;
            } else if (position == (8 + k)) {
                return TYPE_DOUBLE;
            } else if (position == (9 + k)) {
                return TYPE_SECTION_HEADER;
            } else if (position == (10 + k)) {
                return TYPE_DOUBLE;
            } else if (position == (11 + k)) {
                return TYPE_SECTION_HEADER;
            }
            // Any position past the known rows is shown as a header.
            return TYPE_SECTION_HEADER;
        }

        /**
         * Only two rows are enabled, 8+k (download) and 10+k (delete); for example with k = 2
         * these are rows 10 and 12. ListView does not deliver taps on disabled rows to the click
         * listener.
         */
        @Override
        public boolean isEnabled(int position) {
            int k;
            k = 0;
            if (mCurrentAmbientDevice.dstEnabled)
                k = k + 2;
            if (position == 0 || position == 1 || position == 2 || position == 3) {
                return false;
            } else if (position > (4 + k) && position != (5 + k) && position != (6 + k) && position != (7 + k)) {
                if (position == (8 + k)) {
                    return true;
                } else if (position == (10 + k)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 10 + k + 2 gives 12 rows without DST and 14 with it, so the last index, 11+k, is the
         * trailing header.
         */
        @Override
        public int getCount() {
            int count, k;
            k = 0;
            count = 0;
            if (mCurrentAmbientDevice.dstEnabled)
                k = k + 2;

            count = 10 + k;

            count = count + 2;

            return count;
        }

        /**
         * The list has no backing data objects; each row is drawn from its position and the fields
         * of mCurrentAmbientDevice.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds or reuses the row view for its type, then fills it according to position, using
         * the same k offset as getItemViewType.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            final int type = getItemViewType(position);

            // All five holders are created on each call, but only the one for this row's type is
            // filled in from a view; the others stay with null fields and go unused.
            ViewHolderSwitch viewHolderSwitch = new ViewHolderSwitch();
            ViewHolderDouble viewHolderLabel = new ViewHolderDouble();
            ViewHolderHeader viewHolderHeader = new ViewHolderHeader();
            ViewHolderSegmented viewHolderSegmented = new ViewHolderSegmented();
            ViewHolderMeasurement viewHolderMeasurement = new ViewHolderMeasurement();

            if (convertView == null) {
                if (type == TYPE_SECTION_HEADER) {
                    // attachToRoot is false because ListView adds the returned view itself;
                    // passing the parent still lets the layout params from the row XML take
                    // effect.
                    convertView = getLayoutInflater().inflate(R.layout.list_header_grouped, viewGroup, false);
                    viewHolderHeader.textView = (TextView) convertView.findViewById(R.id.list_header_textView);
                    convertView.setTag(viewHolderHeader);
                } else if (type == TYPE_DOUBLE) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_double_label, viewGroup, false);
                    viewHolderLabel.mainTextView = (TextView) convertView.findViewById(R.id.list_item_double_mainTextView);
                    viewHolderLabel.detailTextView = (TextView) convertView.findViewById(R.id.list_item_double_detailTextView);
                    viewHolderLabel.disclosureImage = (ImageView) convertView.findViewById(R.id.list_item_double_disclosureImageView);
                    viewHolderLabel.topLayout = (RelativeLayout) convertView.findViewById(R.id.list_item_double_label_topLayout);
                    convertView.setTag(viewHolderLabel);
                } else if (type == TYPE_SWITCH) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_switch, viewGroup, false);
                    viewHolderSwitch.textView = (TextView) convertView.findViewById(R.id.list_item_switch_textView);
                    viewHolderSwitch.alarmSwitch = (Switch) convertView.findViewById(R.id.list_item_switch_switch);
                    convertView.setTag(viewHolderSwitch);
                } else if (type == TYPE_SEGMENTED) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_segmented, viewGroup, false);
                    viewHolderSegmented.textView = (TextView) convertView.findViewById(R.id.list_item_segmented_textView);
                    viewHolderSegmented.toggle1 = (ToggleButton) convertView.findViewById(R.id.list_item_segmented_seg1);
                    viewHolderSegmented.toggle2 = (ToggleButton) convertView.findViewById(R.id.list_item_segmented_seg2);
                    convertView.setTag(viewHolderSegmented);
                } else if (type == TYPE_SEGMENTED_MEASURE) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_measurement, viewGroup, false);
                    viewHolderMeasurement.textView = (TextView) convertView.findViewById(R.id.list_item_measurement_textView);
                    viewHolderMeasurement.toggle1 = (ToggleButton) convertView.findViewById(R.id.list_item_measurement_seg1);
                    viewHolderMeasurement.toggle2 = (ToggleButton) convertView.findViewById(R.id.list_item_measurement_seg2);
                    viewHolderMeasurement.toggle3 = (ToggleButton) convertView.findViewById(R.id.list_item_measurement_seg3);
                    viewHolderMeasurement.measurementTextView = (TextView) convertView.findViewById(R.id.list_item_measurement_measPeriod);
                    viewHolderMeasurement.loggingTextView = (TextView) convertView.findViewById(R.id.list_item_measurement_loggingPeriod);
                    viewHolderMeasurement.capacityTextView = (TextView) convertView.findViewById(R.id.list_item_measurement_loggingCapacity);
                    convertView.setTag(viewHolderMeasurement);
                }
            } else {
                if (type == TYPE_SECTION_HEADER) {
                    // The cast relies on the per-type recycling noted at getViewTypeCount: a
                    // recycled view of this type always carries the holder class set when it was
                    // inflated.
                    viewHolderHeader = (ViewHolderHeader) convertView.getTag();
                } else if (type == TYPE_DOUBLE) {
                    viewHolderLabel = (ViewHolderDouble) convertView.getTag();
                } else if (type == TYPE_SWITCH) {
                    viewHolderSwitch = (ViewHolderSwitch) convertView.getTag();
                } else if (type == TYPE_SEGMENTED) {
                    viewHolderSegmented = (ViewHolderSegmented) convertView.getTag();
                } else if (type == TYPE_SEGMENTED_MEASURE) {
                    viewHolderMeasurement = (ViewHolderMeasurement) convertView.getTag();
                }
            }

            // Populate controls from content

            int k;
            // k must match getItemViewType. If a branch below ran for a position of another type,
            // it would use a holder whose fields are null.
            k = 0;
            if (mCurrentAmbientDevice.dstEnabled)
                k = k + 2;
            if (position == 0) {
                // Section header
                viewHolderHeader.textView.setText("");
            } else if (position == 1) {
                // Temperature units
                viewHolderSegmented.textView.setText(R.string.temperature);
                viewHolderSegmented.toggle1.setTextOn("°" + getString(R.string.celsius_abbrev));
                viewHolderSegmented.toggle1.setTextOff("°" + getString(R.string.celsius_abbrev));
                viewHolderSegmented.toggle2.setTextOn("°" + getString(R.string.fahrenheit_abbrev));
                viewHolderSegmented.toggle2.setTextOff("°" + getString(R.string.fahrenheit_abbrev));
                // Listeners are detached before setChecked, so restoring the state from the model
                // doesn't fire them and cause a save and sync on every redraw. They are attached
                // again once the tags are set.
                viewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle1.setChecked(mCurrentAmbientDevice.tempUnitsC);
                viewHolderSegmented.toggle2.setChecked(!mCurrentAmbientDevice.tempUnitsC);
                // Tags 10 and 11 have tens digit 1, which routes them to the temperature branch of
                // mOnCheckedChangeListener.
                viewHolderSegmented.toggle1.setTag(10);
                viewHolderSegmented.toggle2.setTag(11);
                viewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.row = position;
            } else if (position == 2) {
                // Time Format units
                viewHolderSegmented.textView.setText(R.string.time_format);
                viewHolderSegmented.toggle1.setTextOn("12");
                viewHolderSegmented.toggle1.setTextOff("12");
                viewHolderSegmented.toggle2.setTextOn("24");
                viewHolderSegmented.toggle2.setTextOff("24");
                viewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
                viewHolderSegmented.toggle1.setChecked(!mCurrentAmbientDevice.timeFormat24);
                viewHolderSegmented.toggle2.setChecked(mCurrentAmbientDevice.timeFormat24);
                // Tags 20 and 21 route to the time format branch. The 12 button is checked when
                // timeFormat24 is false.
                viewHolderSegmented.toggle1.setTag(20);
                viewHolderSegmented.toggle2.setTag(21);
                viewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderSegmented.row = position;
            } else if (position == 3) {
                // Section header
                viewHolderHeader.textView.setText("");
            } else if (position <= (4 + k)) {
                // Row 4 is always the DST switch. Rows 5 and 6 reach this branch only when k is 2,
                // since otherwise row 5 is a header handled further down.
                if (position == 4) {
                    // DST enable
                    viewHolderSwitch.textView.setText(R.string.auto_dst_update);
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                    viewHolderSwitch.alarmSwitch.setChecked(mCurrentAmbientDevice.dstEnabled);
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                    // Tag 4 selects the DST branch of mSwitchListener; that listener fires only on
                    // later state changes, not on the setChecked call above.
                    viewHolderSwitch.alarmSwitch.setTag(4);
                    viewHolderSwitch.row = position;
                } else if (position == 5) {
                    // Time zone display
                    DateTimeZone defaultZone = DateTimeZone.getDefault();
                    // Shows the Joda default zone ID, such as America/New_York, as a plain label:
                    // the disclosure arrow is hidden and the background is white.
                    viewHolderLabel.mainTextView.setText(R.string.time_zone);
                    viewHolderLabel.mainTextView.setTextColor(getResources().getColor(R.color.obbetiaDarkGray));
                    viewHolderLabel.detailTextView.setText(defaultZone.getID());
                    viewHolderLabel.disclosureImage.setVisibility(View.GONE);
                    viewHolderLabel.topLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    viewHolderLabel.row = position;
                } else if (position == 6) {
                    // java.util.TimeZone decides whether the default zone uses daylight time at
                    // all; only then is Joda asked for the next transition after the current
                    // instant.
                    if (TimeZone.getDefault().useDaylightTime()) {
                        // DST active for time zone
                        DateTimeZone defaultZone = DateTimeZone.getDefault();
                        long millis = System.currentTimeMillis();
                        long utc = defaultZone.nextTransition(millis);
                        // If nextTransition returns the very instant it was given, it is asked
                        // again from one millisecond later.
                        if (utc == millis)
                            utc = defaultZone.nextTransition(utc + 1);
                        Date date = new Date(utc);
                        // The date and time formats follow the device's locale and 12/24 hour
                        // preference, not the sensor's timeFormat24 setting.
                        java.text.DateFormat daylightDateFormat = android.text.format.DateFormat.getDateFormat(SensorSettingsActivity.this);
                        java.text.DateFormat daylightTimeFormat = android.text.format.DateFormat.getTimeFormat(SensorSettingsActivity.this);
                        String daylightDate = daylightDateFormat.format(date);
                        String daylightTime = daylightTimeFormat.format(date);
                        viewHolderLabel.detailTextView.setText(daylightDate + ", " + daylightTime);
                    } else {
                        // No DST active for time zone
                        viewHolderLabel.detailTextView.setText(R.string.no_dst);
                    }
                    // Next time zone change display
                    viewHolderLabel.mainTextView.setText(R.string.next_change);
                    viewHolderLabel.mainTextView.setTextColor(getResources().getColor(R.color.obbetiaDarkGray));
                    viewHolderLabel.disclosureImage.setVisibility(View.GONE);
                    viewHolderLabel.topLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    viewHolderLabel.row = position;
                }
            } else if (position == (5 + k)) {
                // Section header
                viewHolderHeader.textView.setText("");
            } else if (position == (6 + k)) {
	        	// All three toggles are cleared, then one is checked from loggingSec: 60 picks the
	        	// first, 900 the second, and any other value the third.
	        	viewHolderMeasurement.textView.setText(R.string.sensor_logging_capacity);
	            viewHolderMeasurement.toggle1.setTextOn( "38 " + getString(R.string.hours));
	            viewHolderMeasurement.toggle1.setTextOff("38 " + getString(R.string.hours));
	            viewHolderMeasurement.toggle2.setTextOn( "24 " + getString(R.string.days));
	            viewHolderMeasurement.toggle2.setTextOff("24 " + getString(R.string.days));
	            viewHolderMeasurement.toggle3.setTextOn( "96 " + getString(R.string.days));
	            viewHolderMeasurement.toggle3.setTextOff("96 " + getString(R.string.days));
	            viewHolderMeasurement.toggle1.setOnCheckedChangeListener(null);
	            viewHolderMeasurement.toggle2.setOnCheckedChangeListener(null);
	            viewHolderMeasurement.toggle3.setOnCheckedChangeListener(null);
	            viewHolderMeasurement.toggle1.setChecked(false);
	            viewHolderMeasurement.toggle2.setChecked(false);
	            viewHolderMeasurement.toggle3.setChecked(false);
	
	            // For example, loggingSec 900 checks the middle toggle and shows measurement 1
	            // min, logging 15 min and a battery estimate of 5.5 months.
	            if (mCurrentAmbientDevice.loggingSec == 60) {
	                viewHolderMeasurement.toggle1.setChecked(true);
	                viewHolderMeasurement.measurementTextView.setText(getString(R.string.measurement_period) + ": 1 " + getString(R.string.min));
	                viewHolderMeasurement.loggingTextView.setText(getString(R.string.logging_period) + ": 1 " + getString(R.string.min));
	                viewHolderMeasurement.capacityTextView.setText(getString(R.string.battery_life_estimate) + ": 5 " + getString(R.string.months));
	            } else if (mCurrentAmbientDevice.loggingSec == 900){
	                viewHolderMeasurement.toggle2.setChecked(true);
	                viewHolderMeasurement.measurementTextView.setText(getString(R.string.measurement_period) + ": 1 " + getString(R.string.min));
	                viewHolderMeasurement.loggingTextView.setText(getString(R.string.logging_period) + ": 15 " + getString(R.string.min));
	                viewHolderMeasurement.capacityTextView.setText(getString(R.string.battery_life_estimate)+ ": 5.5 " + getString(R.string.months));            	
	            } else {
	                viewHolderMeasurement.toggle3.setChecked(true);
	                viewHolderMeasurement.measurementTextView.setText(getString(R.string.measurement_period) + ": 1 " + getString(R.string.min));
	                viewHolderMeasurement.loggingTextView.setText(getString(R.string.logging_period) + ": 60 " + getString(R.string.min));
	                viewHolderMeasurement.capacityTextView.setText(getString(R.string.battery_life_estimate)+ ": 6 " + getString(R.string.months));              	
	            }
	
	            // Tags 50 to 52 route to the logging branch of mOnCheckedChangeListener. They are
	            // set before the listeners are attached again.
	            viewHolderMeasurement.toggle1.setTag(50);
	            viewHolderMeasurement.toggle2.setTag(51);
	            viewHolderMeasurement.toggle3.setTag(52);
	            viewHolderMeasurement.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
	            viewHolderMeasurement.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
	            viewHolderMeasurement.toggle3.setOnCheckedChangeListener(mOnCheckedChangeListener);
	            viewHolderMeasurement.row = position;
            } else if (position == (7 + k)) {
                // Section header
                viewHolderHeader.textView.setText("");
            } else if (position == (8 + k)) {
                // Download all sensor data
                viewHolderLabel.mainTextView.setText(R.string.download_all_log_data);
                viewHolderLabel.mainTextView.setTextColor(getResources().getColor(R.color.obbetiaDarkGray));
                viewHolderLabel.detailTextView.setText("");
                // INVISIBLE hides the arrow but keeps its space, unlike GONE in the time zone
                // rows, so the label stays where it is in the row.
                viewHolderLabel.disclosureImage.setVisibility(View.INVISIBLE);
                viewHolderLabel.topLayout.setBackgroundColor(getResources().getColor(R.color.white));
                viewHolderLabel.row = position;
            } else if (position == (9 + k)) {
                // Section header
                viewHolderHeader.textView.setText("");
            } else if (position == (10 + k)) {
                // Delete all sensor data
                viewHolderLabel.mainTextView.setText(R.string.delete_log_data);
                // The delete row is told apart by white text on a gray70 background instead of
                // dark gray on white.
                viewHolderLabel.mainTextView.setTextColor(getResources().getColor(R.color.white));
                viewHolderLabel.detailTextView.setText("");
                viewHolderLabel.disclosureImage.setVisibility(View.INVISIBLE);
                viewHolderLabel.topLayout.setBackgroundColor(getResources().getColor(R.color.gray70));
                viewHolderLabel.row = position;
            } else {
                // Section header
                viewHolderHeader.textView.setText("");
            }

            return convertView;
        }
    }

    /**
     * Maps index 0 to section 0, row 0 and index 1 to section 0, row 1; every other index also
     * gives section 0, row 0.
     */
    private int[] getSectionRowForI(int i) {
        int section = 0;
        int row = 0;
        if (i == 0) {
            section = 0;
            row = 0;
            return new int[] { section, row };
        } else if (i == 1) {
            section = 0;
            row = 1;
            return new int[] { section, row };
        }
        return new int[] { section, row };
    }

    // Handle service and communications

    /**
     * Connect to/bind service
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };

    /**
     * Requires mProgressDialog to be non-null, since it is dismissed without a check.
     */
    private void syncSuccessful() {
        // Status handling for syncing tasks

        mProgressDialog.dismiss();
    }

    /**
     * Handle communications with service
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The address extra is dereferenced directly, so every broadcast delivered here must
            // carry it. The comparison ignores case, so the same address in other letter case
            // still matches.
            if (intent.getStringExtra(EXTRAS_DEVICE_ADDRESS).equalsIgnoreCase(mCurrentAmbientDevice.getAddress())) {

                if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_UPDATED".equals(action)) {
                    // Sync task updated

                } else if ("com.celaer.android.marathonclocksystem.ACTION_BATTERY_UPDATED".equals(action)) {
                    // Battery updated
                } else if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {
                    // Sync task successful completion

                } else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_CURRENT".equals(action)) {
                    // Current conditions received

                } else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_LOG".equals(action)) {
                    // Condition log received

                } else if ("com.celaer.android.marathonclocksystem.ACTION_TIMER_POSITION".equals(action)) {
                    // Timer position received

                } else if ("com.celaer.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
                    // Connection error

                } else if ("com.celaer.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
                    // Disconnected

                }
            }
        }
    };

    // Utilities

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Builds a new filter with the seven service actions on each call; onResume registers the
        // receiver with it.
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
}
