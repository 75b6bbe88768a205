/*
 * Robolectric tests of the BT module, driven through Engine. call invokes a module method by name
 * with JSON text and returns the parsed JSON answer. run returns text that the tests search for
 * permission prompts and opened activities. Each test starts from engine() or engineOn(), which
 * clear BT's static ble and ota first. Tests then create Peripheral objects for the addresses,
 * scan, and connect by address. The helpers are public static so that OTATest can set up the same
 * way.
 */
package com.example.modulebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.location.LocationManager;

import com.example.modulebluetooth.util.BLE;
import com.example.modulebluetooth.util.OTA;
import com.uzmap.pkg.uzcore.Engine;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import peripheral.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class BTTest {
    /**
     * The two fixed addresses that the connect, notify and MTU tests use as peripheralUUID.
     */
    static final String A = "AA:00:00:00:00:01";
    static final String B = "AA:00:00:00:00:02";
    static final String SERVICE = Peripheral.SERVICE.toString();

    /** The module as the engine starts it for a new page; BT's shared BLE and OTA start anew. */
    public static Engine engine() throws Exception {
        // BT holds ble and ota in static fields that every page shares.
        // startSharesBleAndOtaAcrossPages shows a second BT keeping them, so clearing them here is
        // what gives each test new ones.
        BT.ble = null;
        BT.ota = null;
        return new Engine();
    }

    /** The same, with the scan permissions granted and Bluetooth on. */
    public static Engine engineOn() throws Exception {
        Engine engine = engine();
        // Grants the scan and connect permissions in the shadow application and turns the shadow
        // adapter on, so the module's scan and connect calls proceed without prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return engine;
    }

    /**
     * Gives tests in the util package BT's shared OTA object, so they can call its methods
     * directly instead of going through the Engine.
     */
    public static OTA ota() {
        return BT.ota;
    }

    /**
     * Builds the params JSON from the address plus key/value pairs taken from more in twos. For
     * example, params(A, "mtu", 185) gives {"peripheralUUID":"AA:00:00:00:00:01","mtu":185}. Each
     * key must be a String, and an odd number of extra arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    static String params(String address, Object... more) throws Exception {
        JSONObject params = new JSONObject().put("peripheralUUID", address);
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        return params.toString();
    }

    /** Engine with two plain peripherals connected. */
    static Engine connected() throws Exception {
        Engine engine = engineOn();
        new Peripheral(A, "Thermometer");
        new Peripheral(B, "Lamp");
        // The scan comes before the connects, as it does in every test here that connects.
        engine.call("scan", "{}");
        engine.call("connect", params(A));
        engine.call("connect", params(B));
        return engine;
    }

    @Test
    public void startSharesBleAndOtaAcrossPages() throws Exception {
        engine();
        BLE ble = BT.ble;
        OTA ota = BT.ota;
        assertNotNull(ble);
        assertNotNull(ota);
        // Builds a second BT, the way the engine does for a new page. The static ble and ota must
        // stay the same objects.
        new BT(new UZWebView(RuntimeEnvironment.getApplication()));
        assertSame(ble, BT.ble);
        assertSame(ota, BT.ota);
    }

    @Test
    public void initManagerPermissionsAndBluetoothOn() throws Exception {
        Engine engine = engine();
        // The calls depend on order. Without permissions, initManager says unauthorized; with
        // permissions but the adapter off, it says poweredOff; after enableBT, it says poweredOn.
        assertEquals("unauthorized", engine.call("initManager", "{}").getString("state"));
        assertFalse(engine.call("isBTScanGranted", "{}").getBoolean("status"));
        // With no permissions, enableBT first asks for BLUETOOTH_CONNECT, and the adapter stays
        // off.
        String asked = engine.run("enableBT {}");
        assertTrue(asked, asked.startsWith("asks for android.permission.BLUETOOTH_CONNECT: allowed\n"));
        assertFalse(engine.call("isBTEnabled", "{}").getBoolean("status"));
        assertTrue(engine.run("grantBTScan {}").contains("BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT: allowed"));
        assertTrue(engine.call("isBTScanGranted", "{}").getBoolean("status"));
        assertEquals("poweredOff", engine.call("initManager", "{}").getString("state"));
        assertFalse(engine.call("isBTEnabled", "{}").getBoolean("status"));

        // Once the scan permissions are granted, enableBT asks for the legacy BLUETOOTH and
        // BLUETOOTH_ADMIN permissions and opens ACTION_REQUEST_ENABLE; afterwards the adapter
        // reads as enabled.
        String shown = engine.run("enableBT {}");
        assertTrue(shown, shown.contains("android.permission.BLUETOOTH, android.permission.BLUETOOTH_ADMIN: allowed"));
        assertTrue(shown, shown.contains("opens " + BluetoothAdapter.ACTION_REQUEST_ENABLE));
        assertTrue(engine.call("isBTEnabled", "{}").getBoolean("status"));
        assertEquals("poweredOn", engine.call("initManager", "{}").getString("state"));

        assertFalse(engine.call("isGPSGranted", "{}").getBoolean("status"));
        engine.call("grantGPS", "{}");
        assertTrue(engine.call("isGPSGranted", "{}").getBoolean("status"));
    }

    @Test
    public void locationEnabledWithEitherProviderAndSettingsOpen() throws Exception {
        Engine engine = engine();
        Application application = RuntimeEnvironment.getApplication();
        LocationManager manager = application.getSystemService(LocationManager.class);
        // GPS is off and network is on, yet isGPSEnabled is true: either provider is enough.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(engine.call("isGPSEnabled", "{}").getBoolean("status"));
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(engine.call("isGPSEnabled", "{}").getBoolean("status"));
        // With both providers off, enableGPS opens the location settings screen.
        assertTrue(engine.run("enableGPS {}").contains("opens android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    @Test
    public void scanListsDevicesInRangeAndStops() throws Exception {
        Engine engine = engineOn();
        new Peripheral(A, "Thermometer");
        new Peripheral(B, "Lamp");
        assertTrue(engine.call("scan", "{}").getBoolean("status"));
        JSONObject peripherals = new JSONObject();
        JSONArray list = engine.call("getPeripheral", "{}").getJSONArray("peripherals");
        for (int i = 0; i < list.length(); i++) {
            // Maps each listed address to its name, so one string comparison checks both devices.
            peripherals.put(list.getJSONObject(i).getString("uuid"), list.getJSONObject(i).getString("name"));
        }
        assertEquals("{\"AA:00:00:00:00:01\":\"Thermometer\",\"AA:00:00:00:00:02\":\"Lamp\"}", peripherals.toString());
        engine.call("stopScan", "{}");
        // After stopScan, the shadow scanner has no scans still running.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectAndDisconnectOneOrAll() throws Exception {
        Engine engine = connected();
        assertTrue(engine.call("isConnected", params(A)).getBoolean("status"));
        assertTrue(engine.call("isConnected", params(B)).getBoolean("status"));
        // Disconnecting by address leaves the other device connected. A call with no
        // peripheralUUID disconnects every device.
        engine.call("disconnect", params(A));
        assertFalse(engine.call("isConnected", params(A)).getBoolean("status"));
        assertTrue(engine.call("isConnected", params(B)).getBoolean("status"));
        engine.call("connect", params(A));
        engine.call("disconnect", "{}");
        assertFalse(engine.call("isConnected", params(A)).getBoolean("status"));
        assertFalse(engine.call("isConnected", params(B)).getBoolean("status"));
        new Peripheral("AA:00:00:00:00:03", "Scale");
        engine.call("scan", "{}");
        // Disconnecting a device that was found by a scan but never connected still answers status
        // true.
        assertTrue(engine.call("disconnect", params("AA:00:00:00:00:03")).getBoolean("status"));
    }

    @Test
    public void discoveryUpperCaseAndUnknownServiceFails() throws Exception {
        Engine engine = connected();
        // Service and characteristic UUIDs come back upper case, and the characteristics are
        // listed in the order FEE1 then FEE2.
        assertEquals("[\"0000FEE0-0000-1000-8000-00805F9B34FB\"]",
                engine.call("discoverService", params(A)).getJSONArray("services").toString());
        assertEquals("[\"0000FEE1-0000-1000-8000-00805F9B34FB\",\"0000FEE2-0000-1000-8000-00805F9B34FB\"]",
                engine.call("discoverCharacteristics", params(A, "serviceUUID", SERVICE)).getJSONArray("characteristics").toString());

        // For a service the peripheral lacks, the answer has status false and Engine.succeeded is
        // false. The message holds the Java stack trace of a NullPointerException thrown inside
        // jsmethod_discoverCharacteristics.
        JSONObject error = engine.call("discoverCharacteristics", params(A, "serviceUUID", "0000abcd-0000-1000-8000-00805f9b34fb"));
        assertFalse(engine.succeeded);
        assertFalse(error.getBoolean("status"));
        assertTrue(error.getString("message"), error.getString("message").startsWith("java.lang.NullPointerException"));
        assertTrue(error.getString("message").contains("\tat com.example.modulebluetooth.BT.jsmethod_discoverCharacteristics"));
    }

    @Test
    public void writeComesBackAsNotifyDataInHex() throws Exception {
        Engine engine = connected();
        assertTrue(engine.call("setSimpleNotify", params(A, "serviceUUID", SERVICE, "characteristicUUID", Peripheral.NOTIFY)).getBoolean("status"));
        // Reads the NOTIFY characteristic's user description descriptor through BT.ble's
        // discovered services after setSimpleNotify has run.
        assertEquals("out", new String(BT.ble.discoverService(A).get(0).getCharacteristic(Peripheral.NOTIFY).getDescriptor(Peripheral.USER_DESCRIPTION).getValue()));
        engine.call("setSimpleNotify", params(B, "serviceUUID", SERVICE, "characteristicUUID", Peripheral.NOTIFY));
        // The value is written in mixed case and comes back through notify in upper-case hex. It
        // is written twice, yet A's data holds only one entry.
        String write = params(A, "serviceUUID", SERVICE, "characteristicUUID", Peripheral.WRITE, "value", "0a1B2c");
        assertTrue(engine.call("writeValueForCharacteristic", write).getBoolean("status"));
        assertTrue(engine.succeeded);
        engine.call("writeValueForCharacteristic", write);
        engine.call("writeValueForCharacteristic", params(B, "serviceUUID", SERVICE, "characteristicUUID", Peripheral.WRITE, "value", "FF00"));
        JSONObject data = engine.call("getAllSimpleNotifyData", "{}");
        assertEquals("[\"0A1B2C\"]", data.getJSONObject(A).getJSONArray("data").toString());
        assertEquals("[\"FF00\"]", data.getJSONObject(B).getJSONArray("data").toString());
        engine.call("clearAllSimpleNotifyData", "{}");
        // After clearAllSimpleNotifyData, the answer holds only the status and no device entries.
        assertEquals("{\"status\":true}", engine.call("getAllSimpleNotifyData", "{}").toString());
    }

    @Test
    public void receivedValuesKeep31ThenStartAgain() throws Exception {
        engineOn();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A);
        // 31 values fill one device's list. The 32nd, "FF", empties the list and starts it again,
        // leaving only [FF].
        for (int i = 0; i < 31; i++) {
            BT.ble.putReceivedValue(device, "0" + i);
        }
        assertEquals(31, BT.ble.getReceivedValues().get(device).size());
        BT.ble.putReceivedValue(device, "FF");
        assertEquals("[FF]", BT.ble.getReceivedValues().get(device).toString());
    }

    @Test
    public void requestMtuDefaultsTo23AndSkipsTheSameValue() throws Exception {
        Engine engine = connected();
        AtomicInteger requests = new AtomicInteger();
        // Adds an extra callback that counts how many onMtuChanged calls actually reach the app.
        BT.ble.addGattCallback(new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                requests.incrementAndGet();
            }
        });
        // lastMtu is the MTU in force before the call. First call: 23 is reported and 185 is asked
        // for. Second call, with no mtu: 185 is reported and the default 23 is asked for. Third
        // call: 23 is already current, so no request is made, and the count stays at 2.
        assertEquals(23, engine.call("requestMtu", params(A, "mtu", 185)).getInt("lastMtu"));
        assertEquals(185, engine.call("requestMtu", params(A)).getInt("lastMtu"));
        assertEquals(23, engine.call("requestMtu", params(A)).getInt("lastMtu"));
        assertEquals(2, requests.get());
    }

    @Test
    public void packageNameAndVibrate() throws Exception {
        Engine engine = engine();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), engine.call("getPackageName", "{}").getString("name"));
        // run's text starts with the vibration log line, followed by the method's JSON answer.
        assertTrue(engine.run("vibrate {\"ms\": 200}").startsWith("vibrates 200 ms\nvibrate -> "));
    }
}
