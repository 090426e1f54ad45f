/*
 * Shows the sensors stored in AmbientDeviceManager as a list with their latest temperature,
 * humidity and sync progress, lets the user reorder or delete them, pair new ones from a scan
 * popup, and export one sensor's logged conditions as a CSV file. A single BLE scan, with this
 * activity as its callback, runs in one of two modes chosen by mBroadcastScan: broadcast mode
 * touches stored sensors, pairing mode fills the popup list. onResume starts the broadcast scan,
 * binds and starts BleSyncService and registers mGattUpdateReceiver, whose broadcasts redraw the
 * list; onPause unregisters the receiver, unbinds the service, stops the scan and saves the
 * devices. Opening the scan popup stops the service and receiver and switches to pairing mode;
 * cancelling it restores them, while picking a sensor records it and opens SensorDetailActivity.
 * Export runs the LOADER_ALL loader for the device in mExportDevice and writes the cursor to a
 * file shared through a send intent.
 */
package com.obbetia.android.connect.freshroom;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleDevice;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.ble.parser.AmbientDeviceAdvObject;
import com.obbetia.android.connect.freshroom.database.CSVWriter;
import com.obbetia.android.connect.freshroom.database.SQLiteCursorLoader;
import com.obbetia.android.connect.freshroom.utilities.CelaerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the LeScanCallback handed to every startLeScan and stopLeScan call here,
 * so stopping a scan always names this object; it is also the callback target of the export
 * loader.
 */
public class DeviceListActivity extends CelaerActivity implements BluetoothAdapter.LeScanCallback,
        LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String TAG = DeviceListActivity.class.getSimpleName();
    private Handler handler;
    private static AmbientDevice mUpdateAmbientDevice;
    private AmbientDeviceSortAdapter mAdapter;
    /**
     * True while rows show the up, down and delete controls instead of readings. It is cleared on
     * pause, when the drawer or the scan popup opens, and when the last device is deleted; each
     * place that clears it also resets the edit button's text.
     */
    private boolean mEditModeActive;
    private Button mEditButton;
    private ListView mListView;
    /**
     * Static so the static ConditionListAllCursorLoader can read it without an activity reference.
     * The export popup sets it before starting the loader, and exportCsvFromCursor reads its units
     * and names, so it must be set before LOADER_ALL is started.
     */
    private static AmbientDevice mExportDevice;
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Set false when a popup opens and true just before a scanner entry dismisses it; the
     * scanner's dismiss listener reads it to tell a pick from a cancel, and only a cancel restarts
     * the broadcast scan, service and receiver.
     */
    private static boolean mDidClickItem;
    private boolean mPairingComplete;
    /**
     * The bound sync service, or null before onServiceConnected and after onPause or
     * onServiceDisconnected. getView and the delete listener check it for null;
     * connectAmbientDevice and the erase path of the scan popup expect it to be set.
     */
    private BleSyncService mSyncService;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Chooses how onLeScan filters adverts: true keeps broadcast-mode adverts for stored sensors,
     * false keeps non-broadcast adverts of pairing candidates for the popup. It is set just before
     * startLeScan so the first results of a new scan are filtered the new way.
     */
    private boolean mBroadcastScan;
    public final static String EXTRAS_ERASE_DATA = "ERASE_DATA";
    public final static String EXTRAS_FIRST_CONNECTION = "FIRST_CONNECTION";
    public static final String EXTRAS_DISCONNECTION_CODE = "DISCONNECTION_CODE";
    private boolean mRestoreSensor = false;

    public static final int REQUEST_CODE_CONNECTING = 1;
    public static final int REQUEST_CODE_CONDITIONS = 3;
    public static final int REQUEST_CODE_SENSOR_SETTINGS = 4;
    public static final int REQUEST_CODE_MASTER_SETTINGS = 5;

    /**
     * Shared formatter for list temperatures with exactly one fraction digit in the default
     * locale, so 21.46 shows as 21.5 and 20 as 20.0; it is set up in onCreate before any row is
     * drawn.
     */
    private NumberFormat nf;
    /**
     * Binding delivers the service to mServiceConnection, which connects all devices; starting it
     * as well keeps it alive after the activity unbinds.
     */
    private Runnable mRestartService;
    /**
     * Restarts the scan and reposts itself, so once run it repeats until something removes it from
     * handler: the scanner's dismiss listener, a picked entry, or onPause.
     */
    private Runnable mScanRefresh;
    /**
     * Holds whichever popup was shown last, scanner or export; the cancel buttons and item clicks
     * dismiss through this field, so only one popup is expected at a time.
     */
    private PopupWindow popWindow;

    private ListView pairingListView;
    /**
     * Backing list of mLeDeviceListAdapter; deviceFound appends to it and the scan refresh
     * interval depends on whether it is empty. onShowPopup replaces it with a new list before
     * building the adapter on it.
     */
    private ArrayList<AmbientDeviceAdvObject> mUnpairedObjects;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * The advert picked in the scan popup; the erase and keep dialog buttons read it later, after
     * the click handler has returned.
     */
    private AmbientDeviceAdvObject mObjectToConnect;
    /**
     * The device record being paired or reconnected, read by showDataExistsPopup's buttons after
     * the dialog has closed.
     */
    private AmbientDevice mCurrentAmbientDevice;
    /**
     * The only loader id handled by onCreateLoader; the export popup destroys and re-creates it
     * for each export.
     */
    public static final int LOADER_ALL = 0;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Mirrors the drawer state through the toggle callbacks; the toolbar button uses it to choose
     * between closing and opening.
     */
    private boolean mDrawerOpen;

    private String version;

    /**
     * Compared with the UUID string parsed from each advert in onLeScan; adverts with any other
     * value are ignored in both scan modes.
     */
    public static final String AMBIENT_SENSOR_UUID = "FEB1";

    /**
     * Request codes that onRequestPermissionsResult uses to tell the location, storage and Android
     * 12 Bluetooth requests apart.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL = 457;
    private static final int PERMISSION_REQUEST_BLUETOOTH_SCAN = 458;
    /**
     * Static flag that is true from the moment the Android 12 permission request is sent until its
     * result arrives. onResume checks it so that, while the request is pending, showBLEDialog is
     * not called.
     */
    private static boolean mRequestBleScanPermission;

    public static final int REQUEST_ENABLE_BT = 0;
    /**
     * Device count at which the add button shows a warning; the warning's OK still opens the
     * scanner, so the stored count can go past it.
     */
    public static final int MAX_TEMP_SENSOR = 5;

    /**
     * Stops the broadcast scan begun in onResume or after a popup cancel, posted 10000 ms after it
     * starts. onShowPopup and onPause remove it first so it cannot end a later pairing scan.
     */
    private Runnable mStopInitialScan;

    private ProgressDialog mProgressDialog;

    /**
     * Sets the fields that need no context; the version string is shown in the drawer's version
     * label by onCreate.
     */
    public DeviceListActivity()
    {
        super();

        mRestoreSensor = false;
        version = "1.1.1_21";

    }

    /**
     * Builds the toolbar, drawer, list and buttons, prepares the three scan and service runnables,
     * and asks for the permissions the platform level calls for. Scanning and the service are not
     * started here; onResume does that, and it runs after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.activity_device_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Created here so the list exists before the first scan callback; onShowPopup replaces it
        // each time the scanner opens.
        mUnpairedObjects = new ArrayList<AmbientDeviceAdvObject>();

        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);

        // The order of these entries fixes the positions mMenuOnItemClickListener matches: 0 FAQ,
        // 1 legal notice, 2 reference, 3 tutorial, 4 rating, 5 export. Inserting an item means
        // renumbering that listener.
        List drawerListItems = new ArrayList();
        drawerListItems.add("" + getString(R.string.faq));
        drawerListItems.add("" + getString(R.string.legal_notice));
        drawerListItems.add("" + getString(R.string.reference));
        drawerListItems.add("" + getString(R.string.tutorial));
        drawerListItems.add("" + getString(R.string.rate_the_app));
        drawerListItems.add(getString(R.string.export_sensor_data));

        //Menu Drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_device_list_drawer_layout);
        mDrawerListView = (ListView) findViewById(R.id.activity_device_list_drawer_listView);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.list_item_drawer, drawerListItems);
        mDrawerListView.setAdapter(dataAdapter);

        // The toggle is used only for its open and close callbacks, which keep mDrawerOpen in step
        // with the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
                mDrawerOpen = false;
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;
            }
        };

        mDrawerListView.setOnItemClickListener(mMenuOnItemClickListener);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerOpen = false;

        TextView versionTextView = (TextView) findViewById(R.id.activity_device_list_version);
        versionTextView.setText(version);

        // Toolbar button that opens or closes the drawer depending on mDrawerOpen; opening also
        // leaves edit mode and redraws the list so rows show readings again.
        ImageButton plusButton = (ImageButton)findViewById(R.id.activity_device_toolbar_plus_button);
        plusButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                if (mDrawerOpen)
                {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }

                else
                {
                    mDrawerLayout.openDrawer(Gravity.LEFT);

                    //Disable Edit Mode if Active
                    if (mEditModeActive)
                    {
                        mEditModeActive = false;

                        mEditButton.setText(getString(R.string.edit));

                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        //We need access to the Button View to display the popup from the callback
        ImageButton imageButton = (ImageButton) findViewById(R.id.activity_device_list_plus_button);

        // Add button: checks BLE support and state, leaves edit mode, and opens the scanner popup,
        // with a warning first once MAX_TEMP_SENSOR devices are stored.
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // If BLE is missing, ensureBLESupported requests finish but returns, so the checks
                // below still run for this click.
                ensureBLESupported();

                // On Android 12 and later isBLEEnabled reports the scan permission and
                // showBLEDialog does nothing; below that it reports whether the adapter is on and
                // the dialog asks to turn it on.
                if (!isBLEEnabled())
                {
                    showBLEDialog();
                }

                else
                {
                    if (mEditModeActive)
                    {
                        mEditModeActive = false;

                        mEditButton.setText(getString(R.string.edit));

                        mAdapter.notifyDataSetChanged();
                    }

                    //Warn when the maximum number of devices is reached
                    if (AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDeviceCount() >= MAX_TEMP_SENSOR)
                    {
                        // With 5 or more stored devices this dialog is shown; OK opens the scanner
                        // anyway and Cancel does nothing, so the limit only warns. With 4 devices
                        // the popup opens directly.
                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                        builder.setMessage(R.string.max_devices)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        onShowPopup(view);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        //User clicked Cancel
                                    }
                                }).show();
                    }

                    //Max Ambient Devices Not Reached
                    else
                    {
                        onShowPopup(view);
                    }
                }
            }
        });

        mEditModeActive = false;

        mEditButton = (Button) findViewById(R.id.activity_device_list_toolbar_edit_button);
        // Toggles edit mode; notifyDataSetChanged makes every visible row call getView again,
        // which swaps the readings layout for the edit controls or back.
        mEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mEditModeActive = !mEditModeActive;

                if (mEditModeActive)
                {
                    mEditButton.setText(R.string.done);
                }

                else
                {
                    mEditButton.setText(R.string.edit);
                }

                mAdapter.notifyDataSetChanged();
            }
        });

        mListView = (ListView) findViewById(R.id.activity_device_list_listView);

        // The adapter holds no copy of the devices; each call reads AmbientDeviceManager, so
        // changes made there show after notifyDataSetChanged.
        mAdapter = new AmbientDeviceSortAdapter();

        mListView.setAdapter(mAdapter);
        // The empty view shows in place of the list whenever the adapter's count is zero.
        mListView.setEmptyView(findViewById(R.id.activity_device_list_emptyView));

        mListView.setOnItemClickListener(mListViewOnItemClickListener);

        //Initializes Bluetooth adapter.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter kept here serves every startLeScan and stopLeScan call in the activity.
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        handler = new Handler();

        // While the popup list is empty the scan restarts every 5000 ms, and every 10000 ms once a
        // sensor is listed. Example: the popup opens and nothing is found, so restarts come at 5 s
        // and 10 s; a sensor appears at 12 s, so the restart at 15 s schedules the next one for 25
        // s.
        mScanRefresh = new Runnable()
        {
            @Override
            public void run()
            {
                // Reset the scan
                if (mUnpairedObjects.size() == 0)
                {
                    mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                    mBluetoothAdapter.startLeScan(DeviceListActivity.this);
                    handler.postDelayed(mScanRefresh, 5000);
                }

                else
                {
                    mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                    mBluetoothAdapter.startLeScan(DeviceListActivity.this);
                    handler.postDelayed(mScanRefresh, 10000);
                }
            }
        };

        mRestartService = new Runnable()
        {
            @Override
            public void run()
            {
                //Starts the service
                Intent serviceIntent = new Intent(DeviceListActivity.this, BleSyncService.class);

                //The service is bound
                bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
                startService(serviceIntent);
            }
        };

        // Only stops the scan; the service and receiver keep running after it.
        mStopInitialScan = new Runnable()
        {
            @Override
            public void run()
            {
                mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
            }
        };

        // Hides the edit button at once if no devices are stored, before onResume repeats the
        // check.
        updateEditButton();

        // On Android 12 and later, a missing scan, connect or coarse location permission shows an
        // explanation whose only button sends the request; the result comes back under
        // PERMISSION_REQUEST_BLUETOOTH_SCAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {

            final int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            final int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            final int permissionCheck3 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);


            if (permissionCheck1 == PackageManager.PERMISSION_DENIED || permissionCheck2 == PackageManager.PERMISSION_DENIED || permissionCheck3 == PackageManager.PERMISSION_DENIED)
            {
                Log.d(TAG, "onStart: BLUETOOTH_SCAN Dialog");

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.bluetooth_scan_permission_title);
                builder.setMessage(R.string.bluetooth_scan_permission_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Set before requesting so onResume skips showBLEDialog until the result
                        // handler clears the flag.
                        mRequestBleScanPermission = true;

                        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_BLUETOOTH_SCAN);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // On Android 6 to 11 only coarse location is checked; when it is missing an
            // explanation dialog requests fine and coarse location under
            // PERMISSION_REQUEST_COARSE_LOCATION.
            final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.location_permission_title);
                builder.setMessage(R.string.location_permission_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Handles the three request codes: a granted location or Bluetooth request restarts the
     * broadcast scan at once, a denial explains and offers to ask again, and a granted storage
     * request reopens the export popup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        Log.d(TAG, "onRequestPermissionsResult: " + requestCode);

        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Stop before start so an earlier scan with this callback is replaced rather than
                // left running; the flag is set in between so the new results go to updateDevice.
                mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                mBroadcastScan = true;
                mBluetoothAdapter.startLeScan(DeviceListActivity.this);
            } else
            {
                // On denial the explanation is shown again; OK repeats the same request, which
                // leads back here, and Cancel leaves the app with no scan running.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.location_permission_title);
                builder.setMessage(R.string.location_permission_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                builder.show();
            }
        }

        else if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL)
        {
            // A granted storage request reopens the export popup anchored on the device list; a
            // denial only logs.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.d(TAG, "PERMISSION_REQUEST_WRITE_EXTERNAL GRANTED");

                showExportPopup(mListView);
            }

            else
            {
                Log.d(TAG, "PERMISSION_REQUEST_WRITE_EXTERNAL DENIED");
            }
        }

        else if(requestCode == PERMISSION_REQUEST_BLUETOOTH_SCAN)
        {

            // Logs every permission with its result; permissions and grantResults have the same
            // length, so one counter indexes both.
            for (int counter = 0; counter < grantResults.length; ++counter)
            {
                Log.d(TAG, "permissions: " + permissions[counter] + " result: " + grantResults[counter]);
            }

            // Cleared before the branch so that a later onResume may call showBLEDialog again.
            mRequestBleScanPermission = false;

            // The decision rests on grantResults[0], which is BLUETOOTH_SCAN because it comes
            // first in the request. A denial, or an interrupted request with no results, asks
            // again for BLUETOOTH_SCAN alone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.d(TAG, "PERMISSION_REQUEST_BLUETOOTH_SCAN GRANTED");


                // Same restart as the location branch: the new broadcast scan replaces any running
                // one.
                mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                mBroadcastScan = true;
                mBluetoothAdapter.startLeScan(DeviceListActivity.this);

            }

            else
            {
                Log.d(TAG, "PERMISSION_REQUEST_BLUETOOTH_SCAN DENIED");


                // The retry dialog asks for BLUETOOTH_SCAN alone, so its result again lands in
                // this branch; Cancel leaves no scan running.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.bluetooth_scan_permission_title);
                builder.setMessage(R.string.bluetooth_scan_permission_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_REQUEST_BLUETOOTH_SCAN);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Ends edit mode, stops the refresh and initial-scan timers and the scan, drops the receiver
     * and service binding, then saves the devices.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Edit mode ends without notifying the adapter; onResume calls notifyDataSetChanged, which
        // redraws the rows without the edit controls.
        mEditModeActive = false;
        mEditButton.setText(R.string.edit);

        handler.removeCallbacks(mScanRefresh);

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // as after onShowPopup has removed it; the exception is swallowed so pausing in that state
        // does not crash.
        try
        {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }

        catch(IllegalArgumentException e) { }

        // Cleared so getView stops reading sync state until the next bind delivers the service
        // again.
        mSyncService = null;

        handler.removeCallbacks(mStopInitialScan);
        mBluetoothAdapter.stopLeScan(DeviceListActivity.this);

        // Devices are handed to saveAmbientDevices on every pause, after the scan has stopped, so
        // edits, reorders and pairings made here are included.
        AmbientDeviceManager.get(this).saveAmbientDevices();
    }

    /**
     * Repairs the stored list if it holds a null entry, then, with BLE ready, starts a broadcast
     * scan, binds and starts the service and may launch the tutorial once; the receiver is
     * registered in every case and the list redrawn.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(TAG, "onResume");

        AmbientDeviceManager adm = AmbientDeviceManager.get(this);

        // A null entry at any index marks the list as needing repair; the scan stops at the first
        // one.
        boolean fixArray = false;
        int numDevices = adm.getAmbientDeviceCount();
        Log.d(TAG, "retrieved " + numDevices + " devices");

        for(int counter = 0; counter < numDevices; counter++)
        {
            AmbientDevice ambientDevice = adm.getAmbientDevice(counter);

            if(ambientDevice == null)
            {
                fixArray = true;

                Log.d(TAG, "null device: " + counter);

                break;
            }

            else
            {
                Log.d(TAG, "device: " + ambientDevice.getHexName() + " sortIndex: " + ambientDevice.sortIndex);
            }
        }

        // Repair keeps the first device for each address and deletes later ones with the same
        // address. Example: addresses A, B, A, C leave A, B, C. The duplicates are gathered first
        // and deleted after the loop so the list is not changed while it is being walked.
        if(fixArray)
        {
            ArrayList<String> addressArray = new ArrayList<String>();
            ArrayList<AmbientDevice> devices = adm.getAmbientDevices();
            ArrayList<AmbientDevice> objectsToDelete = new ArrayList<AmbientDevice>();

            for(int counter = 0; counter < devices.size(); counter++)
            {
                AmbientDevice device = devices.get(counter);

                String currentAddress = device.getAddress();

                if(addressArray.contains(currentAddress))
                {
                    Log.d(TAG, "duplicate device found");

                    objectsToDelete.add(devices.get(counter));
                }

                else
                {
                    addressArray.add(currentAddress);
                }
            }

            if(objectsToDelete.size() != 0)
            {
                Log.d(TAG, "objectsToDelete not zero");

                for(AmbientDevice nextDevice: objectsToDelete)
                {
                    Log.d(TAG, "deleting: " + nextDevice.getAddress());

                    adm.deleteAmbientDevice(nextDevice);
                }
            }
        }

        // Runs on every resume, so a device without BLE closes the activity; finish returns and
        // the code below still runs this once.
        ensureBLESupported();

        // When BLE is not ready and no permission request is pending, showBLEDialog is called;
        // nothing in the else runs, so no scan or service starts until a later resume.
        if (!isBLEEnabled())
        {
            if(!mRequestBleScanPermission)
            {
                showBLEDialog();
            }
        }

        else
        {
            // Broadcast scan for stored sensors, limited to 10000 ms by mStopInitialScan.
            mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
            mBroadcastScan = true;
            mBluetoothAdapter.startLeScan(DeviceListActivity.this);

            handler.postDelayed(mStopInitialScan, 10000);

            //Starts the service
            Intent serviceIntent = new Intent(this, BleSyncService.class);

            //The service is bound
            bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
            // Binding delivers the service through mServiceConnection, which connects all devices;
            // starting it as well keeps it running after onPause unbinds.
            startService(serviceIntent);

            SharedPreferences sharedPrefs = getSharedPreferences("com.obbetia.android.connect.freshroom.preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            // TUTORIAL_RUN defaults to "never" when unset; the first resume with BLE ready writes
            // "yes" and opens the tutorial, and later resumes skip it.
            String tutorialRun = sharedPrefs.getString("TUTORIAL_RUN", "never");

            if(tutorialRun.equalsIgnoreCase("never"))
            {
                editor.putString("TUTORIAL_RUN", "yes");

                // commit writes synchronously, so the value is stored before the tutorial starts
                // and pauses this activity.
                editor.commit();

                //Launch the Tutorial Activity
                Intent intent = new Intent(this, MenuTutorialActivity.class);
                startActivity(intent);
            }
        }


        //Registering Receivers and Assigning Filters
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Android 13 added the export flag for receivers; RECEIVER_NOT_EXPORTED keeps other
            // apps from delivering these actions.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }

        else
        {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // The redraw picks up device changes made while the activity was paused and removes the
        // edit controls that onPause switched off.
        mAdapter.notifyDataSetChanged();
        updateEditButton();

    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the toolbar does not shift when the
     * first device is added or the last removed.
     */
    private void updateEditButton()
    {
        if (AmbientDeviceManager.get(this).getAmbientDeviceCount() == 0)
        {
            mEditButton.setVisibility(View.INVISIBLE);
        }

        else
        {
            mEditButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shown when a newly found sensor's advert reports stored data. Both buttons add
     * mCurrentAmbientDevice to the manager and open it as a first connection; Erase passes
     * eraseData true and Keep false, so leaving by either button adds the device.
     */
    private void showDataExistsPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
        builder.setTitle(R.string.previous_log_data_exists)
                .setMessage(R.string.previous_log_message)
                .setPositiveButton(R.string.erase, new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int id)
                    {
                        //Set the current device, save to the list, and initiate service/connection

                        AmbientDeviceManager.get(DeviceListActivity.this).addAmbientDevice(mCurrentAmbientDevice);

                        connectAmbientDevice(mCurrentAmbientDevice.getAddress(), true, true);
                    }
                })
                .setNegativeButton(R.string.keep, new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int id)
                    {
                        //Set the current device, save to the list, and initiate service/connection
                        AmbientDeviceManager.get(DeviceListActivity.this).addAmbientDevice(mCurrentAmbientDevice);

                        connectAmbientDevice(mCurrentAmbientDevice.getAddress(), true, false);
                    }
                }).show();
    }

    /**
     * Asks the bound service to update its device list, then opens SensorDetailActivity with the
     * address and the two flags; the result comes back under REQUEST_CODE_CONNECTING. mSyncService
     * must be set when this runs.
     */
    private void connectAmbientDevice(String address, boolean firstConnection, boolean eraseData)
    {
        mSyncService.updateArrayList();

        final Intent intent = new Intent(DeviceListActivity.this, SensorDetailActivity.class);
        intent.putExtra(EXTRAS_DEVICE_ADDRESS, address);
        intent.putExtra(EXTRAS_FIRST_CONNECTION, firstConnection);
        intent.putExtra(EXTRAS_ERASE_DATA, eraseData);

        startActivityForResult(intent, REQUEST_CODE_CONNECTING);
    }

    /**
     * Opens the pairing scanner: pauses the broadcast setup (initial-scan timer, receiver,
     * binding, service), shows the popup, and starts a pairing scan whose results feed
     * mUnpairedObjects through deviceFound. The dismiss listener ends the scan and, on a cancel,
     * restores the broadcast setup.
     */
    @SuppressWarnings("deprecation")
    public void onShowPopup(View v)
    {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.popup_scanner, null, false);

        // The popup size comes from the screen size: a 1080 by 1920 display gives a 930 by 1420
        // popup. The touch interceptor below reuses the same width and height, which is why they
        // are final.
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;

        // Reset before showing so a cancel is not taken for a pick left over from a previous
        // popup.
        mDidClickItem = false;

        // Removed so the pending stop of the broadcast scan cannot end the pairing scan started
        // below.
        handler.removeCallbacks(mStopInitialScan);

        //Disables the receiver
        try
        {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }

        catch(IllegalArgumentException e) { }

        // The service is started again from onResume, or through mRestartService when the popup
        // is cancelled.
        stopService(new Intent(DeviceListActivity.this, BleSyncService.class));

        // Define the PopupWindow size and show it at the center
        popWindow = new PopupWindow(customView, width -  150, height - 500, true);

        // getDrawable(int) is deprecated, hence the suppression on this method; the drawable gives
        // the popup its rounded frame.
        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rect));

        // Centred on the screen and shifted 100 pixels down; the anchor view only supplies the
        // window token.
        popWindow.showAtLocation(v, Gravity.CENTER, 0, 100);
        popWindow.setFocusable(true);

        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {

            @Override
            public void onDismiss()
            {
                // Runs for both a cancel and a pick: the pairing scan and its refresh stop, and
                // the flag returns to broadcast mode so the next scan, here or in onResume, treats
                // adverts as broadcasts.
                handler.removeCallbacks(mScanRefresh);

                mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                mBroadcastScan = true;

                // The popup's list is dropped so nothing keeps a reference to the closed popup's
                // views.
                pairingListView = null;

                // A cancel resumes what onShowPopup stopped: the broadcast scan, the service and
                // the receiver.
                if(mDidClickItem == false)
                {
                    Log.d(TAG, "restarting scan");

                    // A new broadcast scan with the same 10000 ms limit as in onResume.
                    mBluetoothAdapter.startLeScan(DeviceListActivity.this);
                    handler.postDelayed(mStopInitialScan, 10000);

                    mRestartService.run();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                    }

                    else
                    {
                        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                    }
                }

                // A pick may have added a device, so the edit button's visibility is checked
                // again.
                updateEditButton();
            }
        });

        //Cancel Button
        Button cancelButton = (Button) customView.findViewById(R.id.popup_scanner_cancelButton);
        // Dismissing runs the listener above with mDidClickItem still false, so the cancel path
        // runs.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Dismiss the popup window
                popWindow.dismiss();
            }
        });

        // A new list for each popup so earlier scan results are not shown; it must exist before
        // the adapter below is built on it and before the scan starts.
        mUnpairedObjects = new ArrayList<AmbientDeviceAdvObject>();

        pairingListView = (ListView) customView.findViewById(R.id.popup_scanner_listView);
        pairingListView.setEmptyView(customView.findViewById(R.id.popup_scanner_list_emptyView));
        // Picking an entry closes the popup, then either creates a new device record or asks
        // whether to keep or erase an existing one, and opens the detail screen.
        pairingListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //Get the item that was clicked
                mObjectToConnect = (AmbientDeviceAdvObject) parent.getItemAtPosition(position);

                BluetoothDevice device = mObjectToConnect.getDevice();

                // The GATT connection state is only logged; it does not change the flow below.
                int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

                Log.d(TAG, "connectionState: " + connectionState);

                // Set before dismiss because dismiss runs the listener at once, and the listener
                // must see the pick so it skips restarting the broadcast setup.
                mDidClickItem = true;

                popWindow.dismiss();

                handler.removeCallbacks(mScanRefresh);

                mRestoreSensor = false;

                AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);
                // Looks the advert up by address to tell a new sensor from one already stored.
                AmbientDevice testDevice = adm.getAmbientDevice(mObjectToConnect.getAddress());

                // A new record gets a sort index equal to the current device count, so it goes
                // last: with 2 devices stored it gets 2.
                if(testDevice == null)
                {
                    //Create a new device from the ambientDeviceAdvObject
                    mCurrentAmbientDevice = new AmbientDevice(mObjectToConnect, "Obbetia", AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDeviceCount());

                    // Adverts that report stored data go through showDataExistsPopup, which adds
                    // the device after the user chooses; otherwise the device is added and opened
                    // directly as a first connection.
                    if(mObjectToConnect.getDataExists())
                    {
                        showDataExistsPopup();
                    }

                    else
                    {
                        //Set the current device, save to the list, and initiate service/connection
                        adm.addAmbientDevice(mCurrentAmbientDevice);

                        connectAmbientDevice(mCurrentAmbientDevice.getAddress(), true, false);
                    }
                }

                else
                {
                    //Show Reset Sensor Dialog

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                    // For a stored sensor the user chooses between erasing the old record and
                    // keeping it.
                    builder.setTitle(R.string.previously_paired_device)
                            .setMessage(R.string.previously_paired_message)
                            .setPositiveButton(R.string.erase, new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog, int id)
                                {
                                    //Set the current device, save to the list, and initiate service/connection

                                    AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

                                    // Erase disconnects the old record from the service and
                                    // deletes it, then adds a fresh record at the end of the list.
                                    // Example: with 3 devices the delete leaves 2, so the new
                                    // record gets sort index 2.
                                    AmbientDevice previousDevice = adm.getAmbientDevice(mObjectToConnect.getAddress());

                                    //Disconnect the device from the service
                                    mSyncService.disconnect(previousDevice.getAddress());

                                    //delete the previous device from the list
                                    adm.deleteAmbientDevice(previousDevice);

                                    int position = AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDeviceCount();

                                    mCurrentAmbientDevice = new AmbientDevice(mObjectToConnect, "Obbetia", position);

                                    adm.addAmbientDevice(mCurrentAmbientDevice);

                                    String address = mCurrentAmbientDevice.getAddress();

                                    // Opened as a first connection with eraseData false.
                                    connectAmbientDevice(address, true, false);
                                }
                            })
                            .setNegativeButton(R.string.keep, new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog, int id)
                                {
                                    //Set the current device and initiate service/connection
                                    AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

                                    // Keep reuses the stored record, refreshes its firmware
                                    // version from the advert, and opens it with firstConnection
                                    // false.
                                    mCurrentAmbientDevice = adm.getAmbientDevice(mObjectToConnect.getAddress());
                                    mCurrentAmbientDevice.setFirmwareVersion(mObjectToConnect.getFirmwareVersion());

                                    String address = mCurrentAmbientDevice.getAddress();

                                    connectAmbientDevice(address, false, false);
                                }
                            }).show();
                }
            }
        });

        // ArrayAdapter keeps the given list as its data, so items appended to mUnpairedObjects by
        // deviceFound appear after notifyDataSetChanged.
        mLeDeviceListAdapter = new LeDeviceListAdapter(DeviceListActivity.this, mUnpairedObjects);

        mLeDeviceListAdapter.setNotifyOnChange(true);

        pairingListView.setAdapter(mLeDeviceListAdapter);

        popWindow.setTouchable(true);

        popWindow.setOutsideTouchable(true);

        // Consume touches outside the popup bounds
        popWindow.setTouchInterceptor(new View.OnTouchListener()
        {
            // Touches whose coordinates fall left of or above the popup, or past the width-150 by
            // height-500 box, are consumed; for a 930-pixel-wide popup a touch at x = 940 is
            // swallowed and one at x = 400 is passed on.
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getX() < 0 || event.getY() < 0)
                {
                    return true;
                }
                else if (event.getX() > width - 150 || event.getY() > height - 500)
                {
                    return true;
                }

                else
                {
                    return false;
                }
            }
        });

        // The stop, flag change and start switch the scan into pairing mode, so onLeScan sends
        // results to deviceFound.
        mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
        mBroadcastScan = false;
        mBluetoothAdapter.startLeScan(DeviceListActivity.this);

        // Running the refresh now restarts the scan once more and, with the list empty, schedules
        // the next restart in 5000 ms.
        mScanRefresh.run();

    }

    //We need access to the Button View to display the popup from the callback
    public void showExportPopup(View v)
    {

        // Shows a popup listing every stored device; picking one sets mExportDevice and restarts
        // the export loader. Unlike the scanner popup it leaves the scan, service and receiver as
        // they are.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.popup_export, null, false);

        int width, height = 0;
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;


        mDidClickItem = false;

        // Define the PopupWindow size
        popWindow = new PopupWindow(customView, width - 150, height - 500, true);

        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rect));

        popWindow.setFocusable(true);

        popWindow.setOutsideTouchable(true);

        // Cancel Button
        Button cancelButton = (Button) customView.findViewById(R.id.popup_export_cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Dismiss the popup window
                popWindow.dismiss();
            }
        });

        ListView exportListView = (ListView) customView.findViewById(R.id.popup_export_listView);
        exportListView.setEmptyView(customView.findViewById(R.id.popup_export_list_emptyView));
        exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

                // The list position is the device's index in the manager, the same index
                // ExportAdapter used to draw the row.
                mExportDevice = adm.getAmbientDevice(position);

                //Start the Loader in the callback
                DeviceListActivity.this.getLoaderManager().destroyLoader(LOADER_ALL);
                // destroyLoader first makes initLoader build a new loader and load again;
                // initLoader alone would return the existing loader with its earlier results, from
                // the device exported last time.
                DeviceListActivity.this.getLoaderManager().initLoader(LOADER_ALL, null, DeviceListActivity.this);

                // The loader result arrives later in onLoadFinished, after this popup has gone.
                popWindow.dismiss();
            }
        });

        ExportAdapter adapter = new ExportAdapter();

        exportListView.setAdapter(adapter);

        // Show the popup window at the center
        popWindow.showAtLocation(v, Gravity.CENTER, 0, 100);
    }


    /**
     * Lists the stored devices by name for the export popup, reading the manager on each call so
     * the rows follow the current order.
     */
    public class ExportAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDeviceCount();
        }

        /**
         * Every row is clickable when at least one device exists; with none there are no rows and
         * the popup's empty view shows.
         */
        public boolean isEnabled(int pos)
        {
            return AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDeviceCount() != 0;
        }

        public Object getItem(int position)
        {
            return AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDevice(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public int getItemViewType(int i)
        {
            return 0;
        }

        public int getViewTypeCount()
        {
            return 1;
        }

        /**
         * Recycles row views through the holder pattern: a fresh row inflates list_item_single and
         * caches its label, and a reused row takes the holder from its tag.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AmbientDevice ambientDevice = (AmbientDevice) getItem(position);

            ViewHolder viewHolder;

            if (convertView == null)
            {
                viewHolder = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.list_item_single, parent, false);

                viewHolder.label = (TextView) convertView.findViewById(R.id.list_item_single_mainTextView);

                convertView.setTag(viewHolder);
            }

            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.label.setText(ambientDevice.getName());

            viewHolder.row = position;

            return convertView;
        }

        private class ViewHolder
        {
            TextView label;
            int row;
        }
    }


    /**
     * Main list adapter: row i shows the device at index i in AmbientDeviceManager, so reordering
     * in the manager reorders the list after notifyDataSetChanged.
     */
    public class AmbientDeviceSortAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDeviceCount();
        }

        public boolean isEnabled(int pos)
        {
            return AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDeviceCount() != 0;
        }

        public Object getItem(int position)
        {
            return AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDevice(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public int getItemViewType(int i)
        {
            return 0;
        }

        public int getViewTypeCount()
        {
            return 1;
        }

        /**
         * Draws one device row: the name, edit controls or readings depending on mEditModeActive,
         * temperature and humidity text with alert colouring, and, while the service is bound, a
         * coloured bar and sync text from the device's state.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AmbientDevice ambientDevice = (AmbientDevice) getItem(position);

            ViewHolder viewHolder;

            if (convertView == null)
            {
                viewHolder = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.list_item_obbetia, parent, false);

                viewHolder.name = (TextView) convertView.findViewById(R.id.list_item_obbetia_nameTextView);

                viewHolder.tempNow = (TextView) convertView.findViewById(R.id.list_item_obbetia_temp);
                viewHolder.humidityNow = (TextView) convertView.findViewById(R.id.list_item_obbetia_humidity);

                viewHolder.colorBar1 = (View) convertView.findViewById(R.id.list_item_obbetia_colorBar1);

                viewHolder.conditionsLayout = (LinearLayout) convertView.findViewById(R.id.list_item_obbetia_condidions_layout);
                viewHolder.editLayout = (LinearLayout) convertView.findViewById(R.id.list_item_obbetia_edit_layout);

                viewHolder.editUpButton = (ImageButton) convertView.findViewById(R.id.list_item_obbetia_edit_upButton);
                viewHolder.editDownButton = (ImageButton) convertView.findViewById(R.id.list_item_obbetia_edit_downButton);
                viewHolder.editDeleteButton = (ImageButton) convertView.findViewById(R.id.list_item_obbetia_edit_deleteButton);

                viewHolder.syncStatus = (TextView) convertView.findViewById(R.id.list_item_obbetia_sync_status);

                convertView.setTag(viewHolder);

            }

            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(ambientDevice.getName());

            // In edit mode the readings are hidden and the arrows shown only where a move is
            // possible.
            if (mEditModeActive)
            {
                viewHolder.editLayout.setVisibility(View.VISIBLE);
                viewHolder.conditionsLayout.setVisibility(View.INVISIBLE);

                // Positions outside the current device list leave the arrows as the recycled view
                // had them.
                if (AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDevices().size() == 0 || position >= AmbientDeviceManager.get(DeviceListActivity.this).getAmbientDevices().size())
                {
                }

                else
                {
                    AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

                    int numberOfDevices = adm.getAmbientDeviceCount();

                    // Arrow rules: a single device shows neither arrow, the first row only down,
                    // the last only up, the rest both. Example with 3 devices: row 0 down, row 1
                    // both, row 2 up. The up and down listeners rely on this to keep their swap
                    // indexes inside the list.
                    if (numberOfDevices == 1)
                    {
                        viewHolder.editUpButton.setVisibility(View.INVISIBLE);
                        viewHolder.editDownButton.setVisibility(View.INVISIBLE);
                    }

                    else
                    {
                        if (position == 0)
                        {
                            viewHolder.editUpButton.setVisibility(View.INVISIBLE);
                            viewHolder.editDownButton.setVisibility(View.VISIBLE);
                        }

                        else if (position == numberOfDevices - 1)
                        {
                            viewHolder.editUpButton.setVisibility(View.VISIBLE);
                            viewHolder.editDownButton.setVisibility(View.INVISIBLE);
                        }

                        else
                        {
                            viewHolder.editUpButton.setVisibility(View.VISIBLE);
                            viewHolder.editDownButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            else
            {
                viewHolder.editLayout.setVisibility(View.INVISIBLE);
                viewHolder.conditionsLayout.setVisibility(View.VISIBLE);
            }

            //Format Temperature and Humidity View Strings

            String tempString = "--";
            boolean tempWarning = false;
            String humidityString = "--";
            boolean humidityWarning = false;

            // Readings above 70.0 are not shown as numbers: above 72.1 the text is n/a, above 71.1
            // up to 72.1 it is below -30, and above 70.0 up to 71.1 it is above 70; in Fahrenheit
            // those become -22.0 and 158.0. Ordinary readings use nf, so 23.46 shows 23.5 in
            // Celsius and 74.2 in Fahrenheit.
            if(ambientDevice.currentTempC > 72.1)
            {
                tempString = getString(R.string.n_a);
            }

            else if(ambientDevice.currentTempC > 71.1)
            {
                if(ambientDevice.tempUnitsC)
                {
                    tempString = "<" + (int) -30.0 + (char)0x00BA + "C";
                }

                else
                {
                    tempString = "<" + nf.format(convertCtoF(-30.0)) + (char)0x00BA + "F";
                }
            }

            else if(ambientDevice.currentTempC > 70.0)
            {
                if(ambientDevice.tempUnitsC)
                {
                    tempString =  ">" + (int) 70.0 + (char)0x00BA + "C";
                }

                else
                {
                    tempString = ">" + nf.format(convertCtoF(70.0)) + (char)0x00BA + "F";
                }
            }

            else
            {
                if(ambientDevice.tempUnitsC)
                {
                    tempString = nf.format(ambientDevice.currentTempC) + (char)0x00BA + "C";
                }

                else
                {
                    double currentTemp = convertCtoF(ambientDevice.currentTempC);

                    tempString = nf.format(currentTemp) + (char)0x00BA + "F";
                }
            }

            if(ambientDevice.alertEnabled)
            {
                // With alerts on, a warning needs the reading to pass a limit by more than 0.01.
                // Example: with a high limit of 25.0, a reading of 25.005 stays normal and 25.02
                // turns red. The comparison uses the raw Celsius value, so readings above 70.0
                // also compare against the limits.
                if(ambientDevice.currentTempC - ambientDevice.alertHighTempValue > 0.01 || ambientDevice.currentTempC - ambientDevice.alertLowTempValue < -0.01)
                {
                    tempWarning = true;
                }

                else
                {
                    tempWarning = false;
                }
            }

            else
            {
                tempWarning = false;
            }

            viewHolder.tempNow.setText(tempString);

            if(tempWarning)
            {
                viewHolder.tempNow.setTextColor(getResources().getColor(R.color.alertRed));
            }

            else
            {
                viewHolder.tempNow.setTextColor(getResources().getColor(R.color.temperatureColor));
            }

            // Humidity under 5 shows <5%; above 99.99 it shows >99%, or -- when the temperature is
            // below 0 or above 60; otherwise it is rounded to a whole percent, so 45.6 shows 46%.
            if(ambientDevice.currentHumidity < 5.0)
            {
                humidityString = "<5%";
            }

            else if(ambientDevice.currentHumidity > 99.99)
            {

                if(ambientDevice.currentTempC < 0 || ambientDevice.currentTempC > 60)
                {
                    humidityString = "--";
                }

                else
                {
                    humidityString = ">99%";
                }
            }

            else
            {
                humidityString = String.format("%.0f%%", ambientDevice.currentHumidity);
            }

            // Humidity alerts compare strictly with no tolerance: with a high limit of 70, a
            // reading of 70.0 is normal and 70.01 is red.
            if(ambientDevice.alertEnabledHumidity)
            {
                if(ambientDevice.currentHumidity > ambientDevice.alertHighHumidityValue)
                {
                    humidityWarning = true;
                }

                else if(ambientDevice.currentHumidity < ambientDevice.alertLowHumidityValue)
                {
                    humidityWarning = true;
                }

                else
                {
                    humidityWarning = false;
                }
            }

            else
            {
                humidityWarning = false;
            }

            viewHolder.humidityNow.setText(humidityString);

            if(humidityWarning)
            {
                viewHolder.humidityNow.setTextColor(getResources().getColor(R.color.alertRed));
            }

            else
            {
                viewHolder.humidityNow.setTextColor(getResources().getColor(R.color.humidityColor));
            }

            //Set listener for the Edit Mode Buttons
            viewHolder.editDeleteButton.setOnClickListener(mDeleteButtonListener);
            // The three listeners are shared by all rows; each finds its row's position from the
            // view tree when clicked, so nothing row-specific is set here.
            viewHolder.editUpButton.setOnClickListener(mUpButtonListener);
            viewHolder.editDownButton.setOnClickListener(mDownButtonListener);

            //update the view to reflect the syncing process of each service
            if(mSyncService != null)
            {
                // The bar is grey while the device is disconnected, awaiting or attempting a
                // connection, or after a connecting timeout, and blue in every other state. Each
                // deviceStatus call queries the service again for the same address.
                if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCONNECTED || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_AWAITING_CONNECTION || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING_TIMEOUT)
                {
                    viewHolder.colorBar1.setBackgroundColor(getResources().getColor(R.color.gray60));
                }

                else
                {
                    viewHolder.colorBar1.setBackgroundColor(getResources().getColor(R.color.obbetiaBlue));
                }

                // In the disconnected, connecting and connecting-timeout states the status text is
                // left as it was; it is hidden for those states further down.
                if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCONNECTED || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING_TIMEOUT)
                {
                }

                else
                {
                    //Here it's one of the sync states we need to update.

                    if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_AWAITING_CONNECTION)
                    {
                        // Each remaining state maps to a status string, with several states
                        // sharing one; a state with no branch keeps the text the recycled row had.
                        viewHolder.syncStatus.setText(R.string.connecting);
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTED || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCOVERING_SERVICES || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_SUBSCRIBING)
                    {
                        viewHolder.syncStatus.setText(R.string.syncing);
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_TIME || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_DST || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_TIMESLOT)
                    {
                        viewHolder.syncStatus.setText(R.string.syncing_clock);
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_READ_SETTINGS || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_LED_SETTINGS || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_LCD_SETTINGS || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_SENSOR_SETTINGS)
                    {
                        viewHolder.syncStatus.setText(R.string.syncing_settings);
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_BATTERY)
                    {
                        viewHolder.syncStatus.setText(R.string.syncing_battery);
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_ALERT_SETTINGS)
                    {
                        viewHolder.syncStatus.setText(R.string.syncing_alert);
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONDITIONS_CURRENT || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONDITIONS_LOG_DELETE)
                    {
                        viewHolder.syncStatus.setText(R.string.syncing_conditions);
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONDITIONS_LOG)
                    {
                        // During log download the text carries the count of records received so
                        // far once it is above zero, for example the download label followed by ":
                        // 120".
                        int records = mSyncService.getConditionsReceived(ambientDevice.getAddress());

                        if(records == 0)
                        {
                            viewHolder.syncStatus.setText(getString(R.string.downloading_log_data));
                        }

                        else
                        {
                            String statusText = getString(R.string.downloading_log_data) + ": " + records;

                            viewHolder.syncStatus.setText(statusText);
                        }
                    }

                    else if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_TIMEOUT)
                    {
                        viewHolder.syncStatus.setText(R.string.syncing);
                    }
                }

                // The status text is hidden when idle, disconnected, connecting or after a
                // connecting timeout, and visible for every other state, including awaiting
                // connection.
                if(mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCONNECTED || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING || mSyncService.deviceStatus(ambientDevice.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING_TIMEOUT)
                {
                    viewHolder.syncStatus.setVisibility(View.INVISIBLE);
                }

                else
                {
                    viewHolder.syncStatus.setVisibility(View.VISIBLE);
                }
            }

            viewHolder.row = position;

            return convertView;
        }

        /**
         * Holds the row's views so getView can skip findViewById on recycled rows.
         */
        private class ViewHolder
        {
            TextView name;
            TextView tempNow;
            TextView humidityNow;
            View colorBar1;
            LinearLayout conditionsLayout;
            LinearLayout editLayout;
            ImageButton editUpButton;
            ImageButton editDownButton;
            ImageButton editDeleteButton;
            TextView syncStatus;
            int row;
        }
    }

    /**
     * Shows unpaired devices found during a pairing scan as "Obbetia" plus the advert's hex name.
     */
    private class LeDeviceListAdapter extends ArrayAdapter<AmbientDeviceAdvObject>
    {
        private LayoutInflater mInflator;

        public LeDeviceListAdapter(Context context, ArrayList<AmbientDeviceAdvObject> ambientDevices)
        {
            // Resource id 0 is passed because getView below inflates its own layout; the list
            // passed in becomes the adapter's data, shared with mUnpairedObjects.
            super(context, 0, ambientDevices);

            mInflator = DeviceListActivity.this.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are plain simple_list_item_1 views; the text is set on every call so a recycled
            // row shows the advert at its new position.
            AmbientDeviceAdvObject ambientDevice = getItem(position);

            ViewHolder viewHolder;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null)
            {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                viewHolder.name = (TextView) convertView.findViewById(android.R.id.text1);

                convertView.setTag(viewHolder);

            }

            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String serialNumber = ambientDevice.getHexName();
            String name = "Obbetia " + serialNumber;

            viewHolder.name.setText(name);

            viewHolder.row = position;

            return convertView;
        }

        private class ViewHolder
        {
            TextView name;
            int row;
        }
    }


    // Device scan callback.
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // Each advert is parsed into an AmbientDeviceAdvObject before filtering. Both modes
        // require the sensor UUID; broadcast mode keeps broadcast adverts for updateDevice,
        // pairing mode keeps non-broadcast adverts of device type 4 for deviceFound. The work
        // moves to the UI thread because those methods touch the device manager, the popup list
        // and its adapter.
        final AmbientDeviceAdvObject advObject = new AmbientDeviceAdvObject(device, scanRecord);

        if(mBroadcastScan)
        {
            if(advObject.getUUID().equals(AMBIENT_SENSOR_UUID))
            {
                if(advObject.isBroadcastMode())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateDevice(advObject);
                        }
                    });
                }
            }
        }

        else
        {
            if(advObject.getUUID().equals(AMBIENT_SENSOR_UUID))
            {
                if(!advObject.isBroadcastMode() && advObject.getDeviceType() == 4)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deviceFound(advObject);
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds an advert to the popup list unless one with the same address is already there, so
     * repeated adverts from a sensor show once, with the first advert's data.
     */
    private void deviceFound(AmbientDeviceAdvObject advObject)
    {
        boolean existingObject = false;

        Iterator<AmbientDeviceAdvObject> iterator = mUnpairedObjects.iterator();
        while (iterator.hasNext())
        {
            AmbientDeviceAdvObject nextObject = iterator.next();

            if(nextObject.getAddress().equals(advObject.getAddress()))
            {
                existingObject = true;
                break;
            }
        }

        if(existingObject == false)
        {
            Log.d(TAG, "foundObject: " + advObject);

            mUnpairedObjects.add(advObject);

            // Notifying the adapter draws the new row; the next mScanRefresh run sees a non-empty
            // list and switches to the 10000 ms interval.
            mLeDeviceListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs for broadcast adverts; when the advert's address belongs to a stored device the
     * manager's devices are saved, and adverts from unknown addresses are ignored.
     */
    private void updateDevice(AmbientDeviceAdvObject advObject)
    {
        if(AmbientDeviceManager.get(this).getAmbientDevice(advObject.getAddress()) != null)
        {
            Log.d(TAG, "updating device: " + advObject.getAddress());

            AmbientDeviceManager.get(this).saveAmbientDevices();
        }
    }

    /**
     * Static builder for the filter used at each receiver registration. The receiver compares
     * actions with the same literal strings, so renaming one means changing both places.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_SUBSCRIPTION_COMPLETED");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_SYNC_UPDATED");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_BATTERY_UPDATED");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_CONDITION_CURRENT");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_CONDITION_LOG");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_NEW_LOG_DATA");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_TIMER_POSITION");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_ALARM_TRIGGER");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_CLOCK_CHANGE");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_DISCONNECTED");
        intentFilter.addAction("com.celaer.android.marathonclocksystem.ACTION_LOCKED");

        return intentFilter;
    }

    /**
     * Refreshes the device list when the sync service broadcasts an update.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every handled action redraws the list so rows pick up new readings and sync states;
            // sync success also rechecks the edit button. An action without a branch does nothing.
            final String action = intent.getAction();

            if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_UPDATED".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_SUBSCRIPTION_COMPLETED".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_BATTERY_UPDATED".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action))
            {
                updateEditButton();

                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_CURRENT".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_CONDITION_LOG".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_NEW_LOG_DATA".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_ALARM_TRIGGER".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_CLOCK_CHANGE".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }

            else if ("com.celaer.android.marathonclocksystem.ACTION_LOCKED".equals(action))
            {
                mAdapter.notifyDataSetChanged();
            }
        }
    };



    /**
     * Shows a toast and finishes when the device lacks BLE; finish only schedules the close, so
     * the caller carries on after this returns.
     */
    private void ensureBLESupported()
    {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * On Android 12 and later this reports only whether BLUETOOTH_SCAN is granted; on older
     * versions it reports whether an adapter exists and is switched on. Example: on Android 12
     * with Bluetooth off but the permission granted it returns true.
     */
    protected boolean isBLEEnabled()
    {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }

            else
            {
                return false;
            }
        }

        else
        {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = bluetoothManager.getAdapter();

            return adapter != null && adapter.isEnabled();
        }
    }

    /**
     * Below Android 12 this starts the system request to turn Bluetooth on, under
     * REQUEST_ENABLE_BT; on Android 12 and later it only logs, and permissions are requested from
     * onCreate instead.
     */
    protected void showBLEDialog()
    {
        Log.d(TAG, "showBLEDialog");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Receives the service each time a bind succeeds, from onResume or mRestartService.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            mSyncService = ((BleSyncService.LocalBinder) iBinder).getService();

            Log.e("DeviceListActivity", "Service Connection Successful: " + mSyncService);

            // The service is asked to connect every stored device, and the list is redrawn now
            // that sync states can be read.
            mSyncService.connectAllDevices();

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Cleared when the service goes away, so getView leaves the sync bar and text
            // untouched until the next bind.
            mSyncService = null;

            Log.e("DeviceListActivity", "Service Disconnected");
        }
    };

    //Menu Drawer Item Click Listener
    private ListView.OnItemClickListener mMenuOnItemClickListener = new ListView.OnItemClickListener()
    {

        // Positions follow the drawer list built in onCreate: 0 opens the FAQ link with
        // ACTION_VIEW, 1 to 3 open the legal, reference and tutorial screens, 4 the store page, 5
        // the export popup.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if(position == 0) //FAQ
            {
                Uri url = Uri.parse(getString(R.string.faq_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }

            else if(position == 1) //Legal
            {
                Intent intent = new Intent(DeviceListActivity.this, MenuImprintActivity.class);
                startActivity(intent);
            }

            else if(position == 2) //Reference
            {
                Intent intent = new Intent(DeviceListActivity.this, MenuReferenceActivity.class);
                startActivity(intent);
            }

            else if(position == 3) //Tutorial

            {
                Intent intent = new Intent(DeviceListActivity.this, MenuTutorialActivity.class);
                startActivity(intent);
            }

            else if(position == 4) // RateIt
            {
                //Open the Google Play Store to the App Page.
                Uri marketUri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());

                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, marketUri);

                // The store opens as its own document task and is not kept in history once the
                // user leaves it, so going back returns here.
                playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                // If no app handles the store URI, the same page is opened as a web address
                // instead.
                try
                {
                    startActivity(playStoreIntent);
                } catch (ActivityNotFoundException exception)
                {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                    startActivity(webIntent);
                }
            }

            else if(position == 5) // Export All Log Data
            {
                showExportPopup(mListView);
            }
        }
    };

    private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        // A tap opens the tapped device's detail screen with firstConnection false and no erase
        // flag.
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id)
        {
            AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

            AmbientDevice ambientDevice = adm.getAmbientDevice(position);

            Intent intent = new Intent(DeviceListActivity.this, SensorDetailActivity.class);
            intent.putExtra(EXTRAS_DEVICE_ADDRESS, ambientDevice.getAddress());

            intent.putExtra(EXTRAS_FIRST_CONNECTION, false);

            startActivityForResult(intent, REQUEST_CODE_CONNECTING);
        }
    };

    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //The list row is three levels above the button
            View rowView = (View) v.getParent().getParent().getParent();

            // The row's parent is the list view, which maps the row view back to its adapter
            // position.
            ListView listView = (ListView) rowView.getParent();

            // The position comes from the list view rather than the view holder's row, because the
            // button listener is shared by every row. This relies on the button being nested
            // exactly three levels below the row in list_item_obbetia.
            int positionForView = listView.getPositionForView(rowView);

            AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

            AmbientDevice deviceToDelete = adm.getAmbientDevice(positionForView);

            // The device is disconnected from the sync service before its record is deleted,
            // because the address is read from that record. An unbound service holds no link
            // for it.
            if(mSyncService != null)
            {
                mSyncService.disconnect(deviceToDelete.getAddress());
            }

            // Deleting from the manager shortens the list; notifyDataSetChanged redraws it without
            // the removed row.
            adm.deleteAmbientDevice(deviceToDelete);

            mAdapter.notifyDataSetChanged();

            // When the last device goes, edit mode ends and the button text returns to edit;
            // updateEditButton then hides the button.
            if (adm.getAmbientDeviceCount() == 0)
            {
                mEditModeActive = false;

                mEditButton.setText(getString(R.string.edit));
            }

            updateEditButton();
        }
    };

    private View.OnClickListener mUpButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //The list row is three levels above the button
            View rowView = (View) v.getParent().getParent().getParent();

            ListView listView = (ListView) rowView.getParent();

            // Swaps the row with the one above: row 2 trades places with row 1. The up arrow is
            // hidden on row 0, so positionForView - 1 is not negative when pressed from a visible
            // arrow.
            int positionForView = listView.getPositionForView(rowView);

            AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

            adm.swapAmbientDeviceIndexForIndex(positionForView, positionForView - 1);

            mAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener mDownButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //The list row is three levels above the button
            View rowView = (View) v.getParent().getParent().getParent();

            ListView listView = (ListView) rowView.getParent();

            int positionForView = listView.getPositionForView(rowView);

            AmbientDeviceManager adm = AmbientDeviceManager.get(DeviceListActivity.this);

            // Swaps the row with the one below: row 0 trades places with row 1. The down arrow is
            // hidden on the last row, so the index stays inside the list.
            adm.swapAmbientDeviceIndexForIndex(positionForView, positionForView + 1);

            mAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Celsius to Fahrenheit: 25.0 gives 77.0, 70.0 gives 158.0 and -30.0 gives -22.0.
     */
    public static double convertCtoF(double tempC)
    {
        return tempC * 1.8 + 32.0;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Only LOADER_ALL builds a loader; any other id returns null.
        switch (id)
        {
            case LOADER_ALL:  return new ConditionListAllCursorLoader(this);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor fetchedResults)
    {

        // A cursor with rows is exported; an empty one shows a no-data error; a null cursor ends
        // with no feedback.
        if(fetchedResults != null)
        {
            Log.d(TAG, "fetchedResults: " + fetchedResults.getCount());

            if (fetchedResults.getCount() > 0)
            {
                exportCsvFromCursor(fetchedResults);
            }

            else
            {
                new AlertDialog.Builder(DeviceListActivity.this).setTitle(R.string.error).setMessage(R.string.noDataExists).setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    /**
     * Writes the cursor to a CSV file in the app's private export folder and offers it to a send
     * intent. Rows go to a temporary file first; that file is then copied behind a three-byte
     * prefix into the final file and deleted, and the final file is shared through FileProvider.
     */
    private void exportCsvFromCursor(Cursor cursor)
    {
        // The folder lives under the app's internal files directory, so the file leaves the app
        // only through the FileProvider URI below.
        File exportDir = new File(this.getFilesDir()
                + File.separator + "export");

        Log.d(TAG, exportDir.toString());

        if (!exportDir.exists())
        {
            Log.d(TAG, "directory does not exist, mkdir");

            exportDir.mkdirs();
        }


        // Every file already in the folder is deleted, so the folder holds only the latest export.
        File[] files = exportDir.listFiles();

        for(File file: files)
        {
            file.delete();
        }

        //converts the stored timestamp from seconds to milliseconds
        final long SEC_MULTIPLIER = 1 * 1000;

        File csvTempFile = null;
        File csvfile = null;


        try
        {
            // The temperature header follows the exported device's unit setting, as do the values
            // written below.
            String tempHeader = getString(R.string.export_header_tempC);

            if(!mExportDevice.tempUnitsC)
            {
                tempHeader = getString(R.string.export_header_tempF);
            }

            // Names use the device's hex name and today's date in yyyy-MM-dd form; a second export
            // on the same day reuses the name, and the folder was emptied above.
            String csvBaseName = "Obbetia " + mExportDevice.getHexName() + "-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".csv";
            String csvTempBaseName = "Obbetia "+ mExportDevice.getHexName() + "-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_temp.csv";

            csvfile = new File(exportDir, csvBaseName);

            csvTempFile = new File(exportDir, csvTempBaseName);

            // createNewFile creates a file only when none exists; the folder was just emptied, so
            // both files start new.
            csvfile.createNewFile();

            csvTempFile.createNewFile();

            // The writer goes to the temporary file; the header row is written first, then one row
            // per cursor record.
            CSVWriter csvWriter = new CSVWriter(new FileWriter(csvTempFile), ',', '"', '"', "\r\n");

            csvWriter.writeNext(new String[]{getString(R.string.export_header_date),
                    getString(R.string.export_header_time),
                    tempHeader,
                    getString(R.string.export_header_humidity)});


            // Columns are looked up by name; getColumnIndex returns -1 for a missing column.
            int timeColumn = cursor.getColumnIndex("timestamp");
            int tempColumn = cursor.getColumnIndex("tempC");
            int humidityColumn = cursor.getColumnIndex("humidity");

            // The cursor is placed on the first row, and each pass reads it and then moves on, for
            // exactly getCount rows.
            cursor.moveToFirst();

            GregorianCalendar tempCal = new GregorianCalendar(Locale.US);

            // Dates are written as yyyy/MM/dd and times as 24-hour HH:mm, in the default time
            // zone.
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            SimpleDateFormat hrFormat = new SimpleDateFormat("HH:mm", Locale.US);
            Date date;

            for(int counter = 0; counter < cursor.getCount(); counter++)
            {
                long timestamp = cursor.getLong(timeColumn);

                float currentTemp = cursor.getFloat(tempColumn);
                float currentHumidity = cursor.getFloat(humidityColumn);
                long millis = timestamp * SEC_MULTIPLIER;

                tempCal.setTimeInMillis(millis);

                date = new Date(millis);

                String tempString = "";
                String humString = "";

                // Same out-of-range rules as the list rows, but without a unit symbol and
                // formatted with String.format in the default locale: 71.5 writes <-30 in Celsius
                // or <-22.0 in Fahrenheit, 70.5 writes >70 or >158.0, and 23.46 writes 23.5 or
                // 74.2.
                if(currentTemp > 72.1)
                {
                    tempString = getString(R.string.n_a);
                }

                else if(currentTemp > 71.1)
                {
                    if(mExportDevice.tempUnitsC)
                    {
                        tempString = String.format("<%.0f", -30.0);
                    }

                    else
                    {
                        tempString =  String.format("<%.1f", convertCtoF(-30.0));
                    }
                }

                else if(currentTemp > 70.0)
                {
                    if(mExportDevice.tempUnitsC)
                    {
                        tempString =  String.format(">%.0f", 70.0);
                    }

                    else
                    {
                        tempString =  String.format(">%.1f", convertCtoF(70.0));
                    }
                }

                else
                {
                    if(mExportDevice.tempUnitsC)
                    {
                        tempString =  String.format("%.1f", currentTemp);
                    }

                    else
                    {
                        double tempF = convertCtoF(currentTemp);
                        tempString =  String.format("%.1f", tempF);
                    }
                }

                // Humidity under 5 writes <5; above 99.9 it writes >99, or n/a when the
                // temperature is below 0 or above 60; otherwise it is rounded with Math.round, so
                // 45.5 writes 46 and 45.4 writes 45.
                if(currentHumidity < 5.0)
                {
                    humString = "<5";
                }

                else if(currentHumidity > 99.9)
                {
                    if(currentTemp < 0.0 || currentTemp > 60.0)
                    {
                        humString = getString(R.string.n_a);
                    }

                    else
                    {
                        humString = ">99";
                    }
                }

                else
                {
                    humString = String.format("%d", Math.round(currentHumidity));
                }

                //Date, Time, Display Temperature, Display Humidity
                csvWriter.writeNext(new String[]{dFormat.format(date), hrFormat.format(date), tempString, humString});

                cursor.moveToNext();
            }

            // Closing the writer finishes the temporary file before the copy below reads it.
            csvWriter.close();

        }

        catch (IOException e)
        {
            // Any IOException while writing ends the export after logging, and no file is shared.
            Log.e(TAG, e.getMessage(), e);

            return;
        }


        // The copy below needs both the temporary and the final file, which the block above has
        // created by now.
        FileInputStream fi = null;

        // A missing temporary file is only printed here; the copy below expects the stream to be
        // open.
        try
        {
            fi = new FileInputStream(csvTempFile);
        }

        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }


        FileOutputStream fo = null;

        try
        {
            try
            {

                fo = new FileOutputStream(csvfile);
            }

            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }


            //UTF-8 byte order mark
            try {
                fo.write((byte) 0xef);
                fo.write((byte) 0xbb);
                fo.write((byte) 0xbf);

            } catch (IOException e) {
                e.printStackTrace();
            }


            try
            {
                // Copies the temporary file in 1024-byte chunks until read reports no more bytes.
                byte[] buf = new byte[1024];
                int len;

                try
                {
                    while ((len = fi.read(buf)) > 0)
                    {
                        fo.write(buf, 0, len);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            finally
            {
                // The output is closed in a finally so it is released even if copying fails; the
                // outer finally then closes the input stream.
                try
                {
                    fo.close();
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        finally
        {
            try
            {
                fi.close();
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Once the temporary file is deleted, only the final file stays in the folder.
        csvTempFile.delete();

        // The subject and body use day-first dd/MM/yyyy and HH:mm for the moment of export, unlike
        // the year-first file name.
        Date date = new Date();
        SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat hrFormat = new SimpleDateFormat("HH:mm", Locale.US);

        Log.d(TAG, "file: " + csvfile);

        // The authority is the package name plus .provider, which must match a FileProvider
        // declared with that authority whose paths cover the export folder.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", csvfile);

        // The send intent carries the file URI as EXTRA_STREAM with a subject and body built from
        // the device's name and hex name; its type is text/html and it is started directly,
        // without a chooser.
        Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);

        sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Obbetia" + " [" + mExportDevice.getName() + "]" + " " + getString(R.string.export_at) + " " + dFormat.format(date) + " " + hrFormat.format(date));
        sendEmail.putExtra(Intent.EXTRA_STREAM, uri);
        sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, "Obbetia" + " FreshRoom: " + mExportDevice.getName() + " (" + mExportDevice.getHexName() + ")" + " Data Export" + "\n" + getString(R.string.export_date) + " " + dFormat.format(date) + " " + hrFormat.format(date));
        sendEmail.setType("text/html");
        startActivity(sendEmail);

    }

    /**
     * The activity keeps no reference to the cursor after exporting, so a reset has nothing to
     * release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    /**
     * Returns the byte as a value from 0 to 255: b & 0xff drops the sign extension, so (byte)
     * 0xF0, which is -16, gives 240; the shifted zero adds nothing.
     */
    public static int byteToUnsignedInt(byte b)
    {
        return 0x00 << 24 | b & 0xff;
    }

    /**
     * Loads all logged conditions for mExportDevice; as a static class it keeps no reference to
     * the activity, and it reads the static field only when loadCursor runs.
     */
    private static class ConditionListAllCursorLoader extends SQLiteCursorLoader
    {
        public ConditionListAllCursorLoader(Context context)
        {
            super(context);
        }

        @Override
        protected Cursor loadCursor()
        {
            AmbientDeviceManager adm = AmbientDeviceManager.get(getContext());

            // The cursor is passed back unfiltered, so onLoadFinished sees every row the query
            // returns for that address.
            Cursor tempCursor = adm.queryConditionsAll(mExportDevice.getAddress());

            return tempCursor;
        }
    }

}
