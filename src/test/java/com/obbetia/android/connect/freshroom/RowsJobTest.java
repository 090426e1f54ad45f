/*
 * Tests the text and colour of the list screen's rows. Sensors are stored, the list is built, and
 * fields on the stored AmbientDevice are then changed directly. Each check renders a fresh row
 * view from the adapter, so the changes show without reloading the screen.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RowsJobTest extends JobTestBase {

    private DeviceListActivity list;

    /**
     * Renders the row anew with no view to reuse, so it reflects the device fields at that moment.
     */
    private TextView cell(int position, int id) {
        ListView listView = list.findViewById(R.id.activity_device_list_listView);
        View row = listView.getAdapter().getView(position, null, listView);
        return row.findViewById(id);
    }

    private String temp(int position) {
        return cell(position, R.id.list_item_obbetia_temp).getText().toString();
    }

    private String humidity(int position) {
        return cell(position, R.id.list_item_obbetia_humidity).getText().toString();
    }

    @Test
    public void temperatureAndHumidityTexts() {
        AmbientDevice c = store("00:00:00:00:00:01", 1, 22.3, 46);
        AmbientDevice f = store("00:00:00:00:00:02", 2, 20.0, 3);
        // The second sensor shows °F, so 20.0 °C gives 68.0ºF, and its 3 % humidity shows as <5%.
        f.tempUnitsC = false;
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        assertEquals("Obbetia 0001", cell(0, R.id.list_item_obbetia_nameTextView).getText().toString());
        // A Celsius row keeps one decimal, while humidity is a whole percent.
        assertEquals("22.3ºC", temp(0));
        assertEquals("46%", humidity(0));
        assertEquals("68.0ºF", temp(1));
        assertEquals("<5%", humidity(1));

        // the sensor's out-of-range codes
        c.currentTempC = 71.5;
        f.currentTempC = 71.5;
        // 71.5 shows as below range and 70.5 as above range. On the °F row those limits are
        // converted, -30 to -22.0 and 70 to 158.0. 72.5 on the Celsius row shows n/a.
        assertEquals("<-30ºC", temp(0));
        assertEquals("<-22.0ºF", temp(1));
        c.currentTempC = 70.5;
        f.currentTempC = 70.5;
        assertEquals(">70ºC", temp(0));
        assertEquals(">158.0ºF", temp(1));
        c.currentTempC = 72.5;
        assertEquals(list.getString(R.string.n_a), temp(0));

        // saturated humidity is shown only within 0..60 °C
        c.currentHumidity = 100;
        c.currentTempC = 25;
        // 100 % shows >99% at 25 °C but -- at 65 °C.
        assertEquals(">99%", humidity(0));
        c.currentTempC = 65;
        assertEquals("--", humidity(0));
    }

    @Test
    public void redOutsideEnabledAlertLimits() {
        AmbientDevice d = store("00:00:00:00:00:01", 1, 25.0, 50);
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // A temperature or humidity text turns alertRed only when its alert is enabled and the
        // reading is past a limit.
        int red = list.getResources().getColor(R.color.alertRed);
        d.alertHighTempValue = 25.0;
        d.alertLowTempValue = 10.0;
        d.alertHighHumidityValue = 50;
        d.alertLowHumidityValue = 30;

        // 30 °C is above the 25 °C high limit and 60 % is above the 50 % high limit, but with
        // alerts off neither cell is red.
        d.currentTempC = 30;
        d.currentHumidity = 60;
        assertNotEquals(red, cell(0, R.id.list_item_obbetia_temp).getCurrentTextColor());
        assertNotEquals(red, cell(0, R.id.list_item_obbetia_humidity).getCurrentTextColor());

        d.alertEnabled = true;
        d.alertEnabledHumidity = true;
        assertEquals(red, cell(0, R.id.list_item_obbetia_temp).getCurrentTextColor());
        assertEquals(red, cell(0, R.id.list_item_obbetia_humidity).getCurrentTextColor());

        // within 0.01 °C of a limit and exactly at a humidity limit is not an alert
        d.currentTempC = 25.005;
        d.currentHumidity = 50;
        // 25.005 is within 0.01 of the high limit and 50 equals it, so both keep their normal
        // colours. 9.98 is 0.02 under the low limit of 10 and 29 is under 30, so both turn red.
        assertEquals(list.getResources().getColor(R.color.temperatureColor), cell(0, R.id.list_item_obbetia_temp).getCurrentTextColor());
        assertEquals(list.getResources().getColor(R.color.humidityColor), cell(0, R.id.list_item_obbetia_humidity).getCurrentTextColor());
        d.currentTempC = 9.98;
        d.currentHumidity = 29;
        assertEquals(red, cell(0, R.id.list_item_obbetia_temp).getCurrentTextColor());
        assertEquals(red, cell(0, R.id.list_item_obbetia_humidity).getCurrentTextColor());
    }
}
