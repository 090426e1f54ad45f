/*
 * Unlike a phone's Bluetooth stack, every exchange here happens on the test's main looper. The
 * app's GATT calls reach Link synchronously through the shadows, and answers, notifications and
 * advertisements are posted there rather than arriving from another thread. The sensor holds one
 * link at a time: each connectGatt replaces it, and notify always goes to the newest.
 */
package com.obbetia.android.connect.freshroom.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obbetia.android.connect.freshroom.ble.AmbientUUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * A stand-in for the BLE room sensor (temperature / humidity, LCD, LED, log), a device these
 * machines lack, played over Robolectric's Bluetooth shadows. It keeps its own state and does the
 * sensor's side of every exchange BleDevice has, computed from that state:
 * - advertising: onLeScan to every registered LeScanCallback (ShadowBluetoothAdapter);
 * - connecting: ShadowBluetoothDevice's connection interceptor sees the app's connectGatt; the
 *   sensor offers its service there, wraps the app's callback in a Link and is listed as connected
 *   (ShadowBluetoothManager, whose list is static and add-only, so it is rebuilt on a disconnect);
 * - GATT: the shadows call the Link synchronously inside the app's call; the Link answers and
 *   posts every callback to the main looper, later, as a phone does, and never after close().
 * Clock and temperatures: device time is seconds since 2014-01-01 UTC; a temperature travels as
 * C * 10 + 400, split into tens and units.
 */
public class FakeSensor {

    public static final UUID SERVICE_UUID = UUID.fromString("0000feb1-0000-1000-8000-00805f9b34fb");
    public static final long DEVICE_EPOCH = 1388534400L; // 2014-01-01 UTC in Unix seconds

    /** One logged reading. */
    public static class Reading {
        public final long unixSec;
        public final double tempC;
        public final int humidity;

        public Reading(long unixSec, double tempC, int humidity) {
            this.unixSec = unixSec;
            this.tempC = tempC;
            this.humidity = humidity;
        }
    }

    public final String address;
    public final BluetoothDevice device;

    // what it advertises and measures
    public int serial;              // two bytes, 0x1A2B is shown as "1A2B"
    public int battery = 87;        // %
    public double tempC = 22.3;
    public int humidity = 45;       // %
    public int ledR = 0, ledG = 160, ledB = 255;
    public int firmwareMajor = 1, firmwareMinor = 4;
    public boolean broadcastMode = false; // false: pairing mode
    public int rssi = -60;

    // settings, as last written
    public boolean lcdOn = true, lcdCelsius = true, lcd24h = true, lcdScroll = true;
    public int lcdDisplayIndex = 0;
    public boolean ledOn = true, ledAutoBrightness = false;
    public int ledBrightness = 5;
    public byte[] ledDemo;
    public boolean measuring = true;
    public int measuringSec = 60;
    public boolean logging = true;
    public int loggingSec = 3600;
    public int broadcastSec = 60;
    public boolean alertTemp = false, alertHumidity = false;
    public double alertLowC, alertHighC;
    public int alertLowHumidity, alertHighHumidity;
    public int timeslot = -1;
    public int connectionSpeed = -1;
    public byte[] clock;            // time characteristic
    public byte[] dst;              // next-DST characteristic

    public final List<Reading> log = new ArrayList<>();

    /** Stops answering: no write, read or descriptor acks, no discovery, no notifications. */
    public boolean silent = false;

    /** Acknowledges as usual, but its notifications (replies, readings, log packets) are lost. */
    public boolean notificationsLost = false;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final List<Reading> pending = new ArrayList<>(); // log download in progress
    private Link link;
    private boolean advertising;

    public FakeSensor(Context context, String address, int serial) {
        this.address = address;
        this.serial = serial;
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(address); // one object per address: the app gets this one
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    public void addReading(long unixSec, double tempC, int humidity) {
        log.add(new Reading(unixSec, tempC, humidity));
    }

    // ---- advertising ----

    /**
     * AD structures [len][type][data]: flags; 16-bit service UUID FEB1 (little-endian); 13 bytes
     * of manufacturer data: type 4, flags (bit 0 broadcast mode, bit 1 log data exists), serial,
     * battery, temperature tens and units, humidity, LED R G B, firmware major and minor. Padded to
     * the 62 bytes a phone hands over.
     */
    public byte[] scanRecord() {
        int t = temp(tempC);
        int flags = (broadcastMode ? 0x01 : 0) | (log.isEmpty() ? 0 : 0x02);
        byte[] ad = {
                2, 0x01, 0x06,
                3, 0x03, (byte) 0xB1, (byte) 0xFE,
                14, (byte) 0xFF, 4, (byte) flags, (byte) (serial >> 8), (byte) serial, (byte) battery,
                (byte) (t / 10), (byte) (t % 10), (byte) humidity, (byte) ledR, (byte) ledG, (byte) ledB,
                (byte) firmwareMajor, (byte) firmwareMinor };
        return Arrays.copyOf(ad, 62);
    }

    /** One advertisement to every LeScanCallback registered now, delivered on the main looper. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            final byte[] record = scanRecord();
            main.post(() -> {
                if (shadowOf(adapter).getLeScanCallbacks().contains(cb)) cb.onLeScan(device, rssi, record);
            });
        }
    }

    /** Advertises once a second until stopAdvertising(). */
    public void startAdvertising() {
        if (advertising) return;
        advertising = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising) return;
                advertise();
                main.postDelayed(this, 1000);
            }
        });
    }

    public void stopAdvertising() {
        advertising = false;
    }

    // ---- connection ----

    public boolean isConnected() {
        return link != null && shadowOf(link.gatt).isConnected();
    }

    /** Runs inside the app's connectGatt, before it returns. */
    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        Link l = new Link(gatt, sg.getGattCallback());
        link = l;
        pending.clear();
        sg.addDiscoverableService(l.service);
        for (BluetoothGattCharacteristic c : l.service.getCharacteristics()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                sg.allowCharacteristicNotification(c);
            }
        }
        sg.setGattCallback(l);
        main.post(() -> {
            if (sg.isClosed()) return;
            setListed(true);
            sg.notifyConnection(address); // -> Link.onConnectionStateChange(CONNECTED)
        });
    }

    /** The link drops from the sensor's side, e.g. status 8 (connection timeout, out of range). */
    public void dropLink(int status) {
        if (!isConnected()) return;
        Link l = link;
        ShadowBluetoothGatt sg = shadowOf(l.gatt);
        sg.setGattCallback(null); // so notifyDisconnection only marks the gatt disconnected
        sg.notifyDisconnection(address);
        sg.setGattCallback(l);
        l.lost();
        l.post(cb -> cb.onConnectionStateChange(l.gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** BluetoothManager.getConnectedDevices(GATT): the shadow's list is add-only, so rebuild it. */
    private void setListed(boolean connected) {
        List<BluetoothDevice> list = new ArrayList<>(manager.getConnectedDevices(BluetoothProfile.GATT));
        list.remove(device);
        if (connected) list.add(device);
        ShadowBluetoothManager.reset();
        for (BluetoothDevice d : list) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, d);
        }
    }

    // ---- pushed by the sensor on its own ----

    /** A new current reading: 0x51 on the current characteristic. */
    public boolean pushCurrent(double tempC, int humidity) {
        this.tempC = tempC;
        this.humidity = humidity;
        return notify(AmbientUUID.CURRENT_CHARACTERISTIC_UUID, currentPacket());
    }

    /** The new-log-data notice: 0x56 on the settings characteristic. */
    public boolean pushNewLogData() {
        return notify(AmbientUUID.AMBIENT_SETTINGS_CHARACTERISTIC_UUID, new byte[] {0x56});
    }

    private boolean notify(UUID uuid, byte[] value) {
        Link l = link;
        if (silent || notificationsLost || !isConnected() || !l.notifying.contains(uuid)) return false;
        BluetoothGattCharacteristic c = l.service.getCharacteristic(uuid);
        l.post(cb -> {
            c.setValue(value); // what BluetoothGatt does before the callback
            cb.onCharacteristicChanged(l.gatt, c, value); // its default calls the two-argument form
        });
        return true;
    }

    // ---- what the sensor does with a write ----

    private void written(UUID uuid, byte[] b) {
        if (b.length == 0) return;
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) v[i] = b[i] & 0xFF;

        if (uuid.equals(AmbientUUID.TIME_CHARACTERISTIC_UUID)) {
            clock = b;
        } else if (uuid.equals(AmbientUUID.NEXT_DST_CHARACTERISTIC_UUID)) {
            dst = b;
        } else if (uuid.equals(AmbientUUID.CURRENT_CHARACTERISTIC_UUID)) {
            if (v[0] == 0x54) notify(uuid, currentPacket());
        } else if (uuid.equals(AmbientUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
            conditionsCommand(v);
        } else if (uuid.equals(AmbientUUID.AMBIENT_SETTINGS_CHARACTERISTIC_UUID)) {
            settingsCommand(v, b);
        }
    }

    private void settingsCommand(int[] v, byte[] b) {
        switch (v[0]) {
            case 0x7D: // read settings
                notify(AmbientUUID.AMBIENT_SETTINGS_CHARACTERISTIC_UUID, ledPacket());
                notify(AmbientUUID.AMBIENT_SETTINGS_CHARACTERISTIC_UUID, settingsPacket());
                break;
            case 0x74: // LCD: b0 on, b1 C, b2 24 h, b3 scroll; else b4 set and the index in b5-7
                lcdOn = (v[1] & 0x01) != 0;
                lcdCelsius = (v[1] & 0x02) != 0;
                lcd24h = (v[1] & 0x04) != 0;
                lcdScroll = (v[1] & 0x08) != 0;
                if ((v[1] & 0x10) != 0) lcdDisplayIndex = v[1] >> 5;
                break;
            case 0x7A: // LED: b0 on, b1 auto brightness, b2-5 brightness; R G B
                ledOn = (v[1] & 0x01) != 0;
                ledAutoBrightness = (v[1] & 0x02) != 0;
                ledBrightness = (v[1] >> 2) & 0x0F;
                ledR = v[2];
                ledG = v[3];
                ledB = v[4];
                break;
            case 0x79:
                ledDemo = b;
                break;
            case 0x7B: // measuring on, its interval, -, -, logging on, its interval, broadcast interval
                measuring = (v[1] & 0x01) != 0;
                measuringSec = (v[2] << 8) | v[3];
                logging = (v[6] & 0x01) != 0;
                loggingSec = (v[7] << 8) | v[8];
                broadcastSec = (v[9] << 8) | v[10];
                break;
            case 0x78: // alerts: 0x01 temperature, 0x10 | 0x20 humidity; limits only when enabled
                alertTemp = (v[1] & 0x01) != 0;
                alertHumidity = (v[1] & 0x30) != 0;
                if (alertTemp) {
                    alertLowC = ((v[2] * 10 + v[3]) - 400) / 10.0;
                    alertHighC = ((v[4] * 10 + v[5]) - 400) / 10.0;
                }
                if (alertHumidity) {
                    alertLowHumidity = v[6];
                    alertHighHumidity = v[8];
                }
                break;
            case 0x14:
                timeslot = v[1];
                break;
            case 0xFB:
                connectionSpeed = v[1];
                break;
            default:
                break;
        }
    }

    private void conditionsCommand(int[] v) {
        if (v[0] == 0x02) { // whole log
            pending.clear();
            pending.addAll(log);
            sendLogPackets();
        } else if (v[0] == 0x04 && v.length >= 5) { // readings after a device time
            long after = ((long) v[1] << 24) | (v[2] << 16) | (v[3] << 8) | v[4];
            pending.clear();
            for (Reading r : log) {
                if (r.unixSec - DEVICE_EPOCH > after) pending.add(r);
            }
            sendLogPackets();
        } else if (v[0] == 0x0A) { // more
            sendLogPackets();
        } else if (v[0] == 0x55) { // erase
            log.clear();
            pending.clear();
        }
    }

    /** Up to six packets of two readings; an all-zero packet once no reading is left. */
    private void sendLogPackets() {
        for (int n = 0; n < 6; n++) {
            if (pending.isEmpty()) {
                notify(AmbientUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID, new byte[16]);
                return;
            }
            byte[] p = new byte[16];
            putReading(p, 0, pending.remove(0));
            if (!pending.isEmpty()) putReading(p, 9, pending.remove(0));
            notify(AmbientUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID, p);
        }
    }

    /** time (4 bytes, big-endian device time), temperature tens, units, humidity. */
    private static void putReading(byte[] p, int at, Reading r) {
        long time = r.unixSec - DEVICE_EPOCH;
        int t = temp(r.tempC);
        p[at] = (byte) (time >> 24);
        p[at + 1] = (byte) (time >> 16);
        p[at + 2] = (byte) (time >> 8);
        p[at + 3] = (byte) time;
        p[at + 4] = (byte) (t / 10);
        p[at + 5] = (byte) (t % 10);
        p[at + 6] = (byte) r.humidity;
    }

    private byte[] currentPacket() {
        int t = temp(tempC);
        return new byte[] {0x51, (byte) (t / 10), (byte) (t % 10), (byte) humidity};
    }

    /** 0x7E: LED b0 on, b1 auto, b2-5 brightness; R G B. */
    private byte[] ledPacket() {
        int bits = (ledOn ? 0x01 : 0) | (ledAutoBrightness ? 0x02 : 0) | (ledBrightness << 2);
        return new byte[] {0x7E, (byte) bits, (byte) ledR, (byte) ledG, (byte) ledB};
    }

    /** 0x7F: LCD bits, measuring, -, logging, logging and broadcast intervals (big-endian). */
    private byte[] settingsPacket() {
        int lcd = (lcdOn ? 0x01 : 0) | (lcdCelsius ? 0x02 : 0) | (lcd24h ? 0x04 : 0)
                | (lcdScroll ? 0x08 : 0) | (lcdDisplayIndex << 5);
        byte[] p = new byte[12];
        p[0] = 0x7F;
        p[1] = (byte) lcd;
        p[2] = (byte) (measuring ? 0x01 : 0);
        p[7] = (byte) (logging ? 0x01 : 0);
        p[8] = (byte) (loggingSec >> 8);
        p[9] = (byte) loggingSec;
        p[10] = (byte) (broadcastSec >> 8);
        p[11] = (byte) broadcastSec;
        return p;
    }

    private static int temp(double c) {
        return (int) Math.round(c * 10) + 400;
    }

    // ---- one connection ----

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean ccc) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (ccc) {
            c.addDescriptor(new BluetoothGattDescriptor(AmbientUUID.CCC_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /**
     * One connection: its gatt, the app's callback, the service offered on it and the
     * subscriptions. The shadow calls it in place of the app's callback.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final Set<UUID> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
            int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattCharacteristic level = characteristic(AmbientUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | notify, true);
            level.setValue(new byte[] {(byte) battery}); // the shadow never answers a read of a null value
            service.addCharacteristic(level);
            service.addCharacteristic(characteristic(AmbientUUID.TIME_CHARACTERISTIC_UUID, write, false));
            service.addCharacteristic(characteristic(AmbientUUID.NEXT_DST_CHARACTERISTIC_UUID, write, false));
            service.addCharacteristic(characteristic(AmbientUUID.CURRENT_CHARACTERISTIC_UUID, write | notify, true));
            service.addCharacteristic(characteristic(AmbientUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID, write | notify, true));
            service.addCharacteristic(characteristic(AmbientUUID.AMBIENT_SETTINGS_CHARACTERISTIC_UUID, write | notify, true));
        }

        /** Later, on the main looper, and never after the app closed this gatt. */
        void post(Consumer<BluetoothGattCallback> call) {
            // A phone runs these callbacks on a background thread unless connectGatt was given a
            // Handler; here they run on the main looper, and a closed gatt drops them without a
            // word.
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) call.accept(app);
            });
        }

        void lost() {
            notifying.clear();
            setListed(false);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) lost();
            post(cb -> cb.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (silent) return;
            post(cb -> cb.onServicesDiscovered(g, status));
        }

        // A write is matched by its characteristic's UUID.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            if (silent) return;
            post(cb -> cb.onCharacteristicWrite(g, c, status));
            written(c.getUuid(), value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            if (silent) return;
            byte[] value = c.getUuid().equals(AmbientUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)
                    ? new byte[] {(byte) battery} : v;
            post(cb -> {
                c.setValue(value);
                cb.onCharacteristicRead(g, c, value, status); // its default calls the three-argument form
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (silent) return;
            UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            post(cb -> cb.onDescriptorWrite(g, d, status));
        }
    }
}
