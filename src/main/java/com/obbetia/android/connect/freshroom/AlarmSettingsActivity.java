/*
 * Lets the user view and edit one alarm, temperature or humidity, for a single ambient device
 * chosen by the launching intent's extras. onCreate loads the device's stored alert values into
 * integer fields, swaps marker values for defaults, scales temperatures to tenths in the device's
 * display unit, and builds the label array the pickers show. A list adapter draws a header and an
 * on/off switch and, while the alarm is on, a maximum and a minimum picker; its listeners write
 * into the shared fields and keep the maximum above the minimum. On Back or the Up arrow the
 * fields are compared with their starting copies; if any changed, they are written to the device
 * (temperatures back in Celsius) and the device list is saved. While resumed, the screen binds to
 * the sync service and registers for its broadcasts.
 */
package com.obbetia.android.connect.freshroom;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.controls.NumberPickerFontSize;
import com.obbetia.android.connect.freshroom.utilities.CelaerActivity;
import com.obbetia.android.connect.freshroom.utilities.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;

/**
 *
 * This Activity allows the user to configure the alarm settings for the selected
 * device. This Activity allows for numeric entry of alarm settings through the NumberPicker
 * control and has defined minimum and maximum values range for both temperature and humidity.
 * Alarms can be disabled / enabled through the Switch control.
 *
 */
public class AlarmSettingsActivity extends CelaerActivity {


    /**
     * Three minutes in milliseconds: 1000 * 60 * 3 = 180000.
     */
    private static final long IDLE_TIMEOUT = 1000 * 60 * 3;


    private static final String TAG = AlarmSettingsActivity.class.getSimpleName();
    /**
     * Intent extra key for the device address; onCreate looks the device up by it, and the result
     * intent sent back on leaving carries the address under the same key.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Intent extra key for the alert kind; onCreate compares it with "temperature" ignoring case,
     * and any other value selects the humidity alarm.
     */
    public static final String EXTRAS_ALERT_TYPE = "ALERT_TYPE";


    /**
     * Device being edited, looked up in AmbientDeviceManager by address; its alert fields are read
     * in onCreate and written back only when leaving with changes.
     */
    private AmbientDevice mCurrentAmbientDevice;
    private boolean mAlarmTemperature; // else humidity
    /**
     * Working on/off state driven by the switch; it also decides whether the list shows two rows
     * or six.
     */
    private boolean mAlarmEnabled;
    /**
     * Working maximum. For temperature it is in tenths of a degree in the device's display unit
     * (225 means 22.5); for humidity it is in whole percent. mAlarmLow uses the same units.
     */
    private int mAlarmHigh;
    private int mAlarmLow;
    /**
     * Snapshot of the three working values taken at the end of onCreate; leaving the screen
     * compares against these to decide whether anything must be saved.
     */
    private boolean mAlarmEnabledInit;
    private int mAlarmHighInit;
    private int mAlarmLowInit;
    private NumberPicker.Formatter mDegreeFormatter;
    /**
     * Picker labels, ordered from the highest value at index 0 down to the lowest, so a picker
     * index and a stored value are related by one subtraction (see getView and the listeners).
     */
    private String[] tempValues;
    /**
     * Set up in onCreate to print exactly one fraction digit in the default locale, so 20 becomes
     * "20.0", or "20,0" where a comma is the decimal mark.
     */
    private NumberFormat nf;

    private ListView mListView;
    private AlarmSettingsAdapter mAdapter;

    /**
     * Set to true just before finish() on every exit path of onKeyDown and onOptionsItemSelected.
     */
    private boolean mBackButtonPressed = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.activity_alarm_settings_toolbar);
        // The toolbar takes the action bar's place, so the Up arrow enabled below reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);



        final Intent intent = getIntent();

        // Everything below reads from the device found by the address extra.
        mCurrentAmbientDevice = AmbientDeviceManager.get(AlarmSettingsActivity.this).getAmbientDevice(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));

        if (intent.getStringExtra(EXTRAS_ALERT_TYPE).equalsIgnoreCase("temperature")) {

            mAlarmTemperature = true;

            mAlarmEnabled = mCurrentAmbientDevice.alertEnabled;
            // The device keeps temperatures as Celsius doubles; multiplying by 10 and rounding
            // gives integer tenths, so 22.46 becomes 225. The marker tests below run on this
            // Celsius value, before any Fahrenheit conversion.
            mAlarmHigh = (int)Math.round(mCurrentAmbientDevice.alertHighTempValue * 10);
            mAlarmLow =  (int)Math.round(mCurrentAmbientDevice.alertLowTempValue * 10);

            // A stored value of 73.0 means no alert value has been set yet.
            // Defaults: high 20.0 C / 68.0 F, low 16.0 C / 60.8 F
            if ( mAlarmHigh == 730) { // high temperature default
                if (mCurrentAmbientDevice.tempUnitsC) {
                    mAlarmHigh = 200; // 20.0 degrees celsius
                }
                else{
                    mAlarmHigh = 680; // 68.0 degrees fahrenheit
                }
            } else {
                // convert initial values to fahrenheit
                if (mCurrentAmbientDevice.tempUnitsC == false) {
                    // Converts from the Celsius double, not from the scaled int, so the value is
                    // rounded only once: 22.5 C gives 72.5 F, held as 725.
                    mAlarmHigh = (int)Math.round(convertCtoF(mCurrentAmbientDevice.alertHighTempValue) * 10);
                }
            }
            if ( mAlarmLow == 730) { // low temperature default
                if (mCurrentAmbientDevice.tempUnitsC) {
                    mAlarmLow = 160; // 16.0 degrees celsius
                }
                else{
                    mAlarmLow = 608; // 60.8 degrees fahrenheit
                }
            } else {
                // convert initial values to fahrenheit
                if (mCurrentAmbientDevice.tempUnitsC == false) {
                    mAlarmLow = (int)Math.round(convertCtoF(mCurrentAmbientDevice.alertLowTempValue) * 10);
                }
            }
        }
        else {
            mAlarmTemperature = false;

            mAlarmEnabled = mCurrentAmbientDevice.alertEnabledHumidity;
            // Humidity is held in whole percent, so a stored 45.6 rounds to 46.
            mAlarmHigh = (int) Math.round(mCurrentAmbientDevice.alertHighHumidityValue);
            mAlarmLow = (int) Math.round(mCurrentAmbientDevice.alertLowHumidityValue);

            // A stored value of 101 means no humidity alert value has been set yet
            if ( mAlarmHigh == 101) { // humidity default
                mAlarmHigh = 60;
            }
            if ( mAlarmLow == 101) { // humidity default
                mAlarmLow = 40;
            }
        }

        // The snapshot is taken after defaults are applied, so an alarm that only shows defaults
        // counts as unchanged and is not written back unless the user edits it.
        mAlarmHighInit = mAlarmHigh;
        mAlarmLowInit = mAlarmLow;
        mAlarmEnabledInit = mAlarmEnabled;


        // One label per picker index. Celsius: 1001 labels from 70.0 down to -30.0 in steps of 0.1
        // (index 500 is "20.0"). Fahrenheit: 1801 labels from 158.0 down to -22.0 (index 900 is
        // "68.0"). Humidity: 95 whole-number labels from "99" down to "5".
        if (mAlarmTemperature) {
            if (mCurrentAmbientDevice.tempUnitsC) {
                tempValues = new String[1001];
                for (int i = 0; i <= 1000; i++) {
                    // Index i shows 70 minus i tenths; i = 3 gives 70 - 0.3, printed as "69.7".
                    tempValues[i] = nf.format(70 - ((double) i / 10));
                }
            } else {
                tempValues = new String[1801];
                for (int i = 0; i <= 1800; i++) {
                    tempValues[i] = nf.format(158 - ((double) i / 10));
                }
            }
        }
        else {
            tempValues = new String[95];
            for (int i = 99; i >= 5; i--) {
                // Index 99 - i holds i, so i = 99 lands at index 0 and i = 5 at index 94, matching
                // the humidity picker's range of 0 to 94.
                tempValues[99-i] = String.format("%d", i);
            }
        }



        mListView = (ListView) findViewById(R.id.activity_alarm_settings_listView);

        mAdapter = new AlarmSettingsAdapter();
        // The adapter reads the fields set above, so they must be ready before it is attached.
        mListView.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {

        // After a return from the background the user is sent to DeviceListActivity; CLEAR_TOP
        // finishes any activities above an existing DeviceListActivity in the task. In this branch
        // neither the service nor the receiver is bound.
        if (((MyApplication)getApplication()).wasInBackground)
        {
            Log.d(TAG, "launching from BACKGROUND");

            final Intent intent = new Intent(AlarmSettingsActivity.this, DeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {

            final Intent gattServiceIntent = new Intent(this, BleSyncService.class);
            // BIND_AUTO_CREATE starts the service if needed; mServiceConnection sets mSyncService
            // later, once the binding arrives.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // From Android 13 the export flag is passed explicitly. The sync broadcasts come from
            // this app alone, so the receiver is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
            else
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save current device list
        AmbientDeviceManager.get(AlarmSettingsActivity.this).saveAmbientDevices();

        // Both calls throw IllegalArgumentException when onResume took the background branch and
        // registered nothing; the catch lets the pause finish anyway.
        try {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
        catch (IllegalArgumentException e) {

            // receiver or service was not registered
        }

        // Drops the service reference while unbound; onResume binds again and the connection sets
        // it anew.
        mSyncService = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only Back leaves the screen; other keys, such as volume, go on as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // Nothing changed when all three working values equal their snapshots; the screen then
        // returns RESULT_OK with the address and leaves the device untouched.
        if ((mAlarmEnabledInit == mAlarmEnabled) && (mAlarmHigh == mAlarmHighInit) && (mAlarmLow == mAlarmLowInit)) {
              mBackButtonPressed = true;
              final Intent intent = new Intent();
              setResult(RESULT_OK, intent);
              intent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
              finish();
        } else {

            // Only the alarm this screen edits is written; the device's fields for the other alarm
            // are left as they were.
            if (mAlarmTemperature) {
                mCurrentAmbientDevice.alertEnabled = mAlarmEnabled;
                if (mCurrentAmbientDevice.tempUnitsC) {
                    // Tenths back to degrees: 225 becomes 22.5 C.
                    mCurrentAmbientDevice.alertHighTempValue = ((double)mAlarmHigh / 10);
                    mCurrentAmbientDevice.alertLowTempValue = ((double) mAlarmLow / 10);
                } else {
                    // convert to celsius to save
                    mCurrentAmbientDevice.alertHighTempValue = convertFtoC((double) mAlarmHigh / 10);
                    // Example: a maximum of 680 gives 68.0 F, and (68 - 32) * 5 / 9 = 20.0 C; a
                    // minimum of 608 gives 60.8 F, which converts to 16.0 C.
                    mCurrentAmbientDevice.alertLowTempValue = convertFtoC((double) mAlarmLow / 10);
                }
            }
            else {
                mCurrentAmbientDevice.alertEnabledHumidity = mAlarmEnabled;
                // Humidity goes back in whole percent as held, so 60 stays 60.
                mCurrentAmbientDevice.alertHighHumidityValue = mAlarmHigh;
                mCurrentAmbientDevice.alertLowHumidityValue = mAlarmLow;
            }

            // save current device list
            AmbientDeviceManager.get(AlarmSettingsActivity.this).saveAmbientDevices();

            mBackButtonPressed = true;
            final Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            intent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to item selection
        switch (item.getItemId()) {
            case android.R.id.home:

                // The Up arrow runs the same compare, write-back and save steps as Back in
                // onKeyDown; a change to the saving rules has to be made in both places to keep
                // the two exits alike.
                if ((mAlarmEnabledInit == mAlarmEnabled) && (mAlarmHigh == mAlarmHighInit) && (mAlarmLow == mAlarmLowInit)) {
                    mBackButtonPressed = true;
                    final Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    intent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
                    finish();
                } else {
                    if (mAlarmTemperature) {
                        mCurrentAmbientDevice.alertEnabled = mAlarmEnabled;
                        if (mCurrentAmbientDevice.tempUnitsC) {
                            mCurrentAmbientDevice.alertHighTempValue = ((double)mAlarmHigh / 10);
                            mCurrentAmbientDevice.alertLowTempValue = ((double) mAlarmLow / 10);
                        } else {
                            // convert to celsius to save
                            mCurrentAmbientDevice.alertHighTempValue = convertFtoC((double) mAlarmHigh / 10);
                            mCurrentAmbientDevice.alertLowTempValue = convertFtoC((double) mAlarmLow / 10);
                        }
                    }
                    else {
                        mCurrentAmbientDevice.alertEnabledHumidity = mAlarmEnabled;
                        mCurrentAmbientDevice.alertHighHumidityValue = mAlarmHigh;
                        mCurrentAmbientDevice.alertLowHumidityValue = mAlarmLow;
                    }

                    // save current device list
                    AmbientDeviceManager.get(AlarmSettingsActivity.this).saveAmbientDevices();

                    mBackButtonPressed = true;
                    final Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    intent.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAmbientDevice.getAddress());
                    finish();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Fixed row layout: 0 header, 1 switch, 2 small header, 3 maximum picker, 4 small header, 5
     * minimum picker. The adapter keeps no data of its own and reads and writes the activity's
     * fields directly.
     */
    private class AlarmSettingsAdapter extends BaseAdapter {

        /**
         * View type ids must stay within 0 to getViewTypeCount() - 1, because ListView recycles
         * rows by type.
         */
        public static final int TYPE_SWITCH = 0;                     // Separate view types for NumberPicker
        public static final int TYPE_PICKER = 1;                     // and regular views
        public static final int TYPE_HEADER = 2;
        public static final int TYPE_HEADER_SMALL = 3;



        @Override
        public boolean isEnabled(int position) {
            // No row can be selected or clicked as a list item; the switch and pickers inside a
            // row still take touches.
            return false;
        }

        @Override
        public int getCount() {
            // Turning the alarm off hides both picker rows and their headers by cutting the count
            // from 6 to 2; the switch listener calls notifyDataSetChanged, so the list is rebuilt
            // with the new count.
            if (mAlarmEnabled) {
                return 6;
            }
            else {
                return 2;
            }
        }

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

            // Each position has one fixed type, so a recycled convertView always carries the
            // holder class that matches its position's type.
            if (position == 0) {
                return TYPE_HEADER;
            }

            if (position == 1) {
                return TYPE_SWITCH;
            }

            if (position == 2) {
                return TYPE_HEADER_SMALL;
            }

            if (position == 3) {
                return TYPE_PICKER;
            }

            if (position == 4) {
                return TYPE_HEADER_SMALL;
            }

            if (position == 5) {
                return TYPE_PICKER;
            }

            // With at most six rows, no position above 5 is asked for.
            return TYPE_PICKER;
        }

        @Override
        public int getViewTypeCount() {
            // Four types, matching the constants 0 to 3.
            return 4;
        }

        /**
         * Holders cache the child views found at inflation and are stored as the row's tag, so
         * recycled rows skip findViewById.
         */
        private class ViewHolderSwitch {

            TextView textView;
            Switch alarmSwitch;
        }

        private class ViewHolderPicker {

            TextView textView;
            TextView textViewUnits;
            NumberPickerFontSize picker;
        }

        private class ViewHolderHeader {
            TextView textView;
            int row;
        }

        private class ViewHolderHeaderSmall {
            TextView textView;
            int row;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            View v = convertView;
            // All four holders are created on each call, but only the one for this row's type is
            // filled in, either at inflation or from the recycled row's tag; the binding below
            // uses only that one.
            ViewHolderSwitch vhs = new ViewHolderSwitch();
            ViewHolderPicker vhp = new ViewHolderPicker();
            ViewHolderHeader vhh = new ViewHolderHeader();
            ViewHolderHeaderSmall vhhs = new ViewHolderHeaderSmall();

            if (v == null) {

                if (type == TYPE_HEADER) {
                    v = getLayoutInflater().inflate(R.layout.list_header_grouped, parent, false);

                    vhh.textView = (TextView) v.findViewById(R.id.list_header_textView);

                    v.setTag(vhh);

                }  else if (type == TYPE_HEADER_SMALL) {

                    v = getLayoutInflater().inflate(R.layout.list_header_grouped_small, parent, false);

                    vhhs.textView = (TextView) v.findViewById(R.id.list_header_small_textView);


                    v.setTag(vhhs);

                } else if (type == TYPE_SWITCH) {
                    v = getLayoutInflater().inflate(R.layout.list_item_switch, parent, false);

                    vhs.textView = (TextView) v.findViewById(R.id.list_item_switch_textView);
                    vhs.alarmSwitch = (Switch) v.findViewById(R.id.list_item_switch_switch);


                    v.setTag(vhs);

                } else if (type == TYPE_PICKER) {
                    v = getLayoutInflater().inflate(R.layout.list_item_picker, parent, false);

                    vhp.textView = (TextView) v.findViewById(R.id.list_item_picker_label);
                    vhp.textViewUnits = (TextView) v.findViewById(R.id.list_item_picker_units);
                    vhp.picker = (NumberPickerFontSize) v.findViewById(R.id.list_item_picker_picker);

                    // The picker's range ends at the label array's last index (1000 for Celsius,
                    // 1800 for Fahrenheit, 94 for humidity), so every index has a label.
                    if (mAlarmTemperature) {
                        if (mCurrentAmbientDevice.tempUnitsC) {
                            vhp.picker.setMaxValue(1000);
                            vhp.picker.setMinValue(0);
                        }
                        else {
                            vhp.picker.setMaxValue(1800);
                            vhp.picker.setMinValue(0);
                        }
                    }
                    else {
                        vhp.picker.setMaxValue(94);
                        vhp.picker.setMinValue(0);

                    }
                    // The labels replace the raw indices on screen, so index 500 on a Celsius
                    // picker reads "20.0".
                    vhp.picker.setDisplayedValues(tempValues);


                    // invoke the hidden changeValueByOne method of the picker via reflection
                    try
                    {
                        // Looks up changeValueByOne(boolean) on the picker's runtime class, makes
                        // it callable even though it is not public, and calls it with true. Any of
                        // the four exceptions is printed, and the row is still built and tagged.
                        Method method = vhp.picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                        method.setAccessible(true);
                        method.invoke(vhp.picker, true);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    v.setTag(vhp);
                }
            } else {

                if (type == TYPE_SWITCH) {
                    vhs = (ViewHolderSwitch) v.getTag();
                } else if (type == TYPE_PICKER) {
                    vhp = (ViewHolderPicker) v.getTag();
                } else if (type == TYPE_HEADER) {
                    vhh = (ViewHolderHeader) v.getTag();
                } else if (type == TYPE_HEADER_SMALL) {
                    vhhs = (ViewHolderHeaderSmall) v.getTag();
                }
            }

            // Both header kinds are shown with empty text.
            if ( position == 0) {
                vhh.textView.setText("");
            } else if ( position == 2 || position == 4 ) {
                vhhs.textView.setText("");
            }else if ( position == 1 ) {

                if (mAlarmTemperature) {
                    vhs.textView.setText(R.string.temperature_alert);
                } else{
                    vhs.textView.setText(R.string.humidity_alert);
                }
                // setChecked fires the change listener, so the listener is removed first;
                // otherwise rebinding would write mAlarmEnabled and call notifyDataSetChanged from
                // inside getView.
                vhs.alarmSwitch.setOnCheckedChangeListener(null);
                vhs.alarmSwitch.setChecked(mAlarmEnabled);
                vhs.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                // Tag 0 marks this switch for mSwitchListener.
                vhs.alarmSwitch.setTag(0);

            } else if ( position == 3) {

                vhp.textView.setText(R.string.maximum_abbreviation);

                // Both listeners are detached while the picker is moved to the stored value, then
                // attached again once it is set.
                vhp.picker.setOnValueChangedListener(null);
                vhp.picker.setOnScrollListener(null);
                if (mAlarmTemperature) {
                    if (mCurrentAmbientDevice.tempUnitsC) {
                        vhp.textViewUnits.setText("°C");
                        // index = 700 - tenths; a maximum of 200 gives index 500, shown as "20.0".
                        vhp.picker.setValue(700 - mAlarmHigh);
                    }
                    else {
                        vhp.textViewUnits.setText("°F");
                        // 1580 - 680 = 900, shown as "68.0".
                        vhp.picker.setValue(1580 - mAlarmHigh);
                    }
                }
                else {
                    vhp.textViewUnits.setText("%");
                    // 99 - 60 = 39, shown as "60".
                    vhp.picker.setValue(99 - mAlarmHigh);
                }
                // Tag 1 tells both picker listeners that this is the maximum; the minimum picker
                // gets tag 2.
                vhp.picker.setTag(1);

                // The picker's inner text field cannot take focus. A scroll is read when the wheel
                // stops; a tap on the number above or below steps the value without a scroll, so
                // the value listener is attached as well.
                vhp.picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                vhp.picker.setOnScrollListener(mPickerScrollListener);
                vhp.picker.setOnValueChangedListener(mPickerListener);


                // With wrapping off, the wheel stops at either end of the range instead of jumping
                // from the lowest label to the highest.
                vhp.picker.setWrapSelectorWheel(false);

            } else if (position == 5) {
                vhp.textView.setText(R.string.minimum_abbreviation);

                vhp.picker.setOnValueChangedListener(null);
                vhp.picker.setOnScrollListener(null);
                if (mAlarmTemperature) {
                    if (mCurrentAmbientDevice.tempUnitsC) {
                        vhp.textViewUnits.setText("°C");
                        // A minimum of 160 gives 700 - 160 = 540, shown as "16.0".
                        vhp.picker.setValue(700 - mAlarmLow);
                    }
                    else {
                        vhp.textViewUnits.setText("°F");
                        vhp.picker.setValue(1580 - mAlarmLow);
                    }
                }
                else {
                    vhp.textViewUnits.setText("%");
                    vhp.picker.setValue(99 - mAlarmLow);
                }
                vhp.picker.setTag(2);
                vhp.picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                vhp.picker.setOnScrollListener(mPickerScrollListener);
                vhp.picker.setOnValueChangedListener(mPickerListener);


                vhp.picker.setWrapSelectorWheel(false);
            }

            return v;
        }

        /**
         * Keeps mAlarmEnabled in step with the switch, then redraws the list so getCount adds or
         * removes the picker rows.
         */
        private CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // The tag is the Integer 0 set in getView, read back through its text form.
                int tag = Integer.parseInt(buttonView.getTag().toString());

                if (tag == 0) {
                    mAlarmEnabled = isChecked;
                }

                // will redraw list with view types corresponding to new status for mAlarmEnabled
                mAdapter.notifyDataSetChanged();
            }
        };

        /**
         * Turns the picker index back into a value with the same subtraction used in getView and
         * stores it, keeping the maximum at least one step above the minimum.
         */
        private NumberPicker.OnValueChangeListener mPickerListener = new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                int targetVal;
                int tag = Integer.parseInt(picker.getTag().toString());

                if (mAlarmTemperature) {
                    if (mCurrentAmbientDevice.tempUnitsC) {
                        // Example: index 500 on a Celsius picker gives 700 - 500 = 200, that is
                        // 20.0 degrees.
                        targetVal = 700 - newVal;
                    }
                    else {
                        targetVal = 1580 - newVal;
                    }
                }
                else {
                    targetVal = 99 - newVal;
                }

                if (tag == 1) { // high value


                        // A maximum at or below the minimum is raised to one step above it, and
                        // the list is redrawn so the picker shows the corrected value. With a
                        // minimum of 160, a pick of 150 gives 161, shown as 16.1.
                        if (targetVal <= mAlarmLow) {
                            mAlarmHigh = mAlarmLow + 1;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mAlarmHigh = targetVal;
                        }


                } else if (tag == 2) { // low value


                    // Mirror case: a minimum at or above the maximum becomes one step below it, so
                    // a maximum of 200 and a pick of 210 give 199.
                    if (targetVal >= mAlarmHigh) {
                        mAlarmLow = mAlarmHigh - 1;
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mAlarmLow = targetVal;
                    }

                }
            }
        };

        /**
         * A second path to the same rules. It runs when scrolling ends and reads the picker's
         * current value instead of a listener's newVal.
         */
        private NumberPicker.OnScrollListener mPickerScrollListener = new NumberPicker.OnScrollListener() {

            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {

                // The value is read where the wheel comes to rest; the steps on the way are
                // taken by the value listener.
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {

                    int targetVal;
                    int tag = Integer.parseInt(picker.getTag().toString());

                    if (mAlarmTemperature) {
                        if (mCurrentAmbientDevice.tempUnitsC) {
                            targetVal = 700 - picker.getValue();
                        }
                        else {
                            targetVal = 1580 - picker.getValue();
                        }
                    }
                    else {
                        targetVal = 99 - picker.getValue();
                    }

                    if (tag == 1) { // high value

                        // Same clamp as in mPickerListener, so both paths leave the maximum above
                        // the minimum.
                        if (targetVal <= mAlarmLow) {
                            mAlarmHigh = mAlarmLow + 1;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mAlarmHigh = targetVal;
                        }


                    } else if (tag == 2) { // low value

                        if (targetVal >= mAlarmHigh) {
                            mAlarmLow = mAlarmHigh - 1;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mAlarmLow = targetVal;
                        }
                    }
                }
            }
        };

    }



    /**
     * Intent filter to determine update types from sync service
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the seven action strings from the sync service; onResume registers
        // mGattUpdateReceiver with this filter.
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

    // Method to convert C to F
    public static double convertCtoF(double tempC){
        // Example: 20.0 C gives 20 * 1.8 + 32 = 68.0 F.
        return tempC * 1.8 + 32;
    }

    // Method to convert F to C
    public static double convertFtoC(double tempF){
        double tempC;
        // tempF is a double, so the whole expression is computed in floating point: 60.8 F gives
        // 28.8 * 5 / 9 = 16.0 C.
        tempC = (tempF - 32) * 5/9;
        return tempC;
    }

    private boolean mIntentionalDisconnect = false;

    /**
     * BroadcastReceiver for receiving the GATT communication status of the sync service.
     * None of the events are currently acted upon on this screen.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The address is read under the same key this screen takes in its own intent and is
            // matched, ignoring case, against the current device.
            String address = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

            // Check if this update is related to current device

            if (address.equalsIgnoreCase(mCurrentAmbientDevice.getAddress())) {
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

    /**
     * Sets mSyncService when the binding made in onResume connects and clears it when the
     * connection is lost; onPause also clears it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

               @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The binder is cast to BleSyncService.LocalBinder, and the service returned by
            // getService is kept for the rest of the binding.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");

        }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Called when the connection to the service is lost, not on unbindService; the
                    // reference is dropped until the service reconnects.
                    mSyncService = null;
                    Log.e(TAG, "Service Disconnected");
                }
    };

    /**
     * Null until onServiceConnected runs, and null again after onPause or a lost connection.
     */
    private BleSyncService mSyncService;
}
