/*
 * Checks the drawer's export action from start to finish. Each test stores sensors and their
 * logged conditions, then builds the list screen and picks an export item. The shared file is then
 * read back and compared as CSV text. Export goes through AsyncTask, so each test makes that work
 * run inline before the activity is built. export() then idles the main looper so the share intent
 * or the error dialog is in place before the asserts.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ExportJobTest extends JobTestBase {

    /**
     * Set by each test before export() or sharedCsv() is called, since both read from it.
     */
    private DeviceListActivity list;

    private void export(int position) {
        ListView drawer = list.findViewById(R.id.activity_device_list_drawer_listView);
        // Drawer item 5 is taken as the export entry. The click opens a popup whose list has one
        // row per stored sensor, in storage order.
        drawer.performItemClick(null, 5, 5);
        ListView sensors = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_export_listView);
        // position picks the sensor: 0 is the first stored, 1 the second.
        sensors.performItemClick(null, position, position);
        idle();
    }

    private String sharedCsv() throws Exception {
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(list.getPackageName() + ".provider", uri.getAuthority());
        // Exactly one file must be in files/export after each export, so the second export in a
        // test must leave only its own file there. The share URI's last segment must name that
        // file.
        File[] files = new File(list.getFilesDir(), "export").listFiles();
        assertEquals(1, files.length);
        assertEquals(uri.getLastPathSegment(), files[0].getName());
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, new byte[] {bytes[0], bytes[1], bytes[2]});
        // Skips the three prefix bytes checked above and decodes the rest, which callers compare
        // with quoted, CRLF-ended rows.
        return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
    }

    /**
     * Returns the middle of a quoted CSV row, date then "," then time, so callers wrap it in outer
     * quotes. It formats in the default time zone, so the expected rows match only if the export
     * uses that zone too.
     */
    private static String when(long seconds) {
        Date date = new Date(seconds * 1000);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date) + "\",\"" + new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    @Test
    public void sensorLogBecomesSharedCsv() throws Exception {
        // Runs AsyncTask work at once on the caller, so export() only has to idle the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AmbientDevice c = store("00:00:00:00:00:01", 1, 21.0, 40);
        AmbientDevice f = store("00:00:00:00:00:02", 2, 21.0, 40);
        f.tempUnitsC = false;
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        long t = 1700000000L;
        // The later reading is inserted first, so the expected order shows the export is sorted by
        // time, not by insertion.
        adm.insertCondition(c.getAddress(), t + 60, 71.5, 100);
        adm.insertCondition(c.getAddress(), t, 22.34, 45.5);
        adm.insertCondition(f.getAddress(), t, 20.0, 100);
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        export(0);
        // Worked values: 22.34 °C prints as 22.3 and 45.5 % as 46. 71.5 °C prints as <-30 with
        // humidity n/a.
        assertEquals("\"Date\",\"Time\",\"" + list.getString(R.string.export_header_tempC) + "\",\"Humidity (%)\"\r\n"
                + "\"" + when(t) + "\",\"22.3\",\"46\"\r\n"
                + "\"" + when(t + 60) + "\",\"<-30\",\"n/a\"\r\n", sharedCsv());

        // The second sensor is set to °F, so 20.0 °C becomes 68.0 (20 × 9/5 + 32) and 100 %
        // humidity becomes >99.
        export(1);
        assertEquals("\"Date\",\"Time\",\"" + list.getString(R.string.export_header_tempF) + "\",\"Humidity (%)\"\r\n"
                + "\"" + when(t) + "\",\"68.0\",\">99\"\r\n", sharedCsv());
    }

    @Test
    public void sensorWithoutReadingsGetsErrorDialog() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store("00:00:00:00:00:01", 1, 21.0, 40);
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // A sensor with no stored conditions gives the noDataExists dialog and no share intent.
        export(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(R.string.noDataExists), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
