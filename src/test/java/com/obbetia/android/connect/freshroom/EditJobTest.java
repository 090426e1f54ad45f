/*
 * Runs the device list's edit mode over three stored sensors; one is a FakeSensor, so its
 * disconnection can be seen. Positions here are laid-out rows, so @Config fixes the screen size to
 * keep all three on screen. view() idles before each lookup so the list has redrawn after the last
 * change. order() reads the manager's stored order as hex names. The tests move rows with up and
 * down, delete until empty, delete with scan permission denied, and check that Edit is hidden when
 * there is nothing to edit.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Edit / Done, up and down, delete (the service lets the sensor go); no Edit when empty. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class EditJobTest extends JobTestBase {

    private DeviceListActivity list;

    /** A view in a laid-out row, as the user sees and taps it. */
    private View view(int position, int id) {
        idle();
        ListView rows = list.findViewById(R.id.activity_device_list_listView);
        // getChildAt counts visible children, which equals the position only while the list is at
        // the top and every row fits.
        return rows.getChildAt(position).findViewById(id);
    }

    private void tap(int position, int id) {
        view(position, id).performClick();
    }

    private String order() {
        StringBuilder names = new StringBuilder();
        for (AmbientDevice d : AmbientDeviceManager.get(app).getAmbientDevices()) names.append(d.getHexName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void editMoveAndDeleteUntilEmpty() {
        FakeSensor a = new FakeSensor(app, "C4:7F:51:00:00:0A", 0x000A);
        store(a);
        store("C4:7F:51:00:00:0B", 0x000B, 20.0, 40);
        store("C4:7F:51:00:00:0C", 0x000C, 20.0, 40);
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // 45 s lets all three sensors finish their sync before edit mode starts.
        idleFor(45000); // every sensor synced
        assertTrue(a.isConnected());

        assertSyncReceiversNotExported();
        Button edit = list.findViewById(R.id.activity_device_list_toolbar_edit_button);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.INVISIBLE, view(0, R.id.list_item_obbetia_edit_layout).getVisibility());
        // Edit shows each row's edit controls, hides its conditions and turns the button text to
        // Done.
        edit.performClick();
        assertEquals(list.getString(R.string.done), edit.getText().toString());
        assertEquals(View.VISIBLE, view(0, R.id.list_item_obbetia_edit_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(0, R.id.list_item_obbetia_condidions_layout).getVisibility());
        // no up on the first row, no down on the last
        assertEquals(View.INVISIBLE, view(0, R.id.list_item_obbetia_edit_upButton).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.list_item_obbetia_edit_upButton).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.list_item_obbetia_edit_downButton).getVisibility());
        assertEquals(View.INVISIBLE, view(2, R.id.list_item_obbetia_edit_downButton).getVisibility());

        // Down on row 0 swaps A and B, giving 000B 000A 000C; up on row 2 then swaps A and C.
        tap(0, R.id.list_item_obbetia_edit_downButton);
        assertEquals("000B 000A 000C", order());
        tap(2, R.id.list_item_obbetia_edit_upButton);
        assertEquals("000B 000C 000A", order());
        // A, now last, has no down button.
        assertEquals(View.INVISIBLE, view(2, R.id.list_item_obbetia_edit_downButton).getVisibility());

        // Deleting A removes it from the stored order, and after idling the service has dropped
        // its link.
        tap(2, R.id.list_item_obbetia_edit_deleteButton);
        assertEquals("000B 000C", order());
        idle();
        assertFalse(a.isConnected());

        // Done brings back the Edit text and the conditions in each row.
        edit.performClick();
        assertEquals(list.getString(R.string.edit), edit.getText().toString());
        assertEquals(View.VISIBLE, view(0, R.id.list_item_obbetia_condidions_layout).getVisibility());

        // deleting the last sensor leaves edit mode and hides Edit
        edit.performClick();
        // Each delete moves the next sensor into row 0, so two taps there empty the list.
        tap(0, R.id.list_item_obbetia_edit_deleteButton);
        tap(0, R.id.list_item_obbetia_edit_deleteButton);
        assertEquals(0, AmbientDeviceManager.get(app).getAmbientDeviceCount());
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertEquals(list.getString(R.string.edit), edit.getText().toString());
    }

    @Test
    public void deleteWithoutScanPermission() {
        store("C4:7F:51:00:00:0A", 0x000A, 20.0, 40);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Delete must still remove the sensor from the manager while the service is not bound.
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get(); // the service is not bound
        list.findViewById(R.id.activity_device_list_toolbar_edit_button).performClick();
        tap(0, R.id.list_item_obbetia_edit_deleteButton);
        assertEquals(0, AmbientDeviceManager.get(app).getAmbientDeviceCount());
    }

    @Test
    public void noEditWhenListIsEmpty() {
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // With no sensors stored, Edit is hidden from the start.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.activity_device_list_toolbar_edit_button).getVisibility());
    }
}
