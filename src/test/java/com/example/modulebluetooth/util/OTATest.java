/*
 * Robolectric tests of the OTA upgrade path. OtaPeripheral plays the upgradable device at
 * BB:00:00:00:00:01. The tests use BTTest's setup to scan, connect and call loadOTA, then run
 * "wait 6000" so the device's authentication finishes before they start, reboot or unload an
 * upgrade. Progress is read back through statusOTA. Some tests reach BT's OTA object through
 * BTTest.ota() to call ota, sendDataToDevice or upgradeCallback directly, without going through
 * the Engine.
 */
package com.example.modulebluetooth.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.example.modulebluetooth.BTTest;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.uzmap.pkg.uzcore.Engine;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import peripheral.OtaPeripheral;

@RunWith(RobolectricTestRunner.class)
public class OTATest {
    /**
     * The params JSON for the OTA peripheral's address, used by connect, isConnected and the
     * refusal checks.
     */
    static final String C = "{\"peripheralUUID\":\"BB:00:00:00:00:01\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A firmware file of a few blocks at MTU 500. */
    String firmware(byte[] bytes) throws Exception {
        File file = folder.newFile();
        // The fixed seed gives the same content on every run. The caller's array is filled, so the
        // test can compare it with what the device received.
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return new JSONObject().put("path", file.getPath()).toString();
    }

    Engine scanned(OtaPeripheral... device) throws Exception {
        Engine engine = BTTest.engineOn();
        // The varargs act as an out parameter. Passing new OtaPeripheral[1] hands back the created
        // device in slot 0; passing nothing creates no device.
        if (device.length > 0) device[0] = new OtaPeripheral("BB:00:00:00:00:01", "Speaker");
        engine.call("scan", "{}");
        return engine;
    }

    /** Connected, loaded and authenticated. */
    Engine authed(OtaPeripheral... device) throws Exception {
        Engine engine = scanned(device);
        engine.call("connect", C);
        engine.call("loadOTA", "{}");
        // The same wait the refusal messages ask for; the other tests read isAuthed only after it.
        engine.run("wait 6000");
        return engine;
    }

    @Test
    public void loadAuthenticatesAndReadsDeviceInfo() throws Exception {
        JSONObject status = authed(new OtaPeripheral[1]).call("statusOTA", "{}");
        assertFalse(status.getBoolean("isAuthing"));
        assertTrue(status.getBoolean("isAuthed"));
        assertTrue(status.getBoolean("isConnected"));
        assertEquals(500, status.getInt("mtu"));
        assertEquals("Speaker", status.getString("name"));
        assertEquals(OtaPeripheral.VERSION_NAME, status.getString("versionName"));
        assertEquals(OtaPeripheral.VERSION_CODE, status.getInt("versionCode"));
    }

    @Test
    public void startOtaSendsTheFileToTheDevice() throws Exception {
        OtaPeripheral[] device = new OtaPeripheral[1];
        Engine engine = authed(device);
        byte[] bytes = new byte[1800];
        // startOTA is given 1800 bytes. The status read right after shows the upgrade finished:
        // progress 100, no OTA running and error code 0. The device holds exactly the file's
        // bytes.
        JSONObject started = engine.call("startOTA", firmware(bytes));
        assertTrue(started.getBoolean("status"));
        JSONObject status = engine.call("statusOTA", "{}");
        assertEquals(100, status.getInt("progress"));
        assertFalse(status.getBoolean("isOTA"));
        assertFalse(status.getBoolean("isUpgrading"));
        assertEquals(0, status.getInt("errCode"));
        assertArrayEquals(bytes, device[0].firmware.toByteArray());
    }

    @Test
    public void rebootAndUnloadDropTheDevice() throws Exception {
        Engine engine = authed(new OtaPeripheral[1]);
        // Rebooting drops the link: OTA status and BT's isConnected both report it gone.
        assertTrue(engine.call("rebootOTA", "{}").getBoolean("status"));
        assertFalse(engine.call("statusOTA", "{}").getBoolean("isConnected"));
        assertFalse(engine.call("isConnected", C).getBoolean("status"));

        // Reconnecting without a new loadOTA authenticates again after the wait. unloadOTA then
        // disconnects the device.
        engine.call("connect", C);
        engine.run("wait 6000");
        assertTrue(engine.call("statusOTA", "{}").getBoolean("isAuthed"));
        engine.call("unloadOTA", "{}");
        assertFalse(engine.call("isConnected", C).getBoolean("status"));
        assertFalse(engine.call("statusOTA", "{}").getBoolean("isConnected"));
    }

    @Test
    public void startOtaRefusesInOrder() throws Exception {
        Engine engine = scanned(new OtaPeripheral[1]);
        String file = firmware(new byte[100]);
        // The refusals come in order: 0x1012 before connecting. Right after connecting there are
        // two 0x5001 answers whose texts differ between the first and second call. Once
        // authenticated, a missing file gives 0x5004.
        assertRefused(engine, file, 0x1012, "设备未连接");
        engine.call("connect", C);
        assertRefused(engine, file, 0x5001, "即将认证设备，请等5秒后再升级");
        assertRefused(engine, file, 0x5001, "正在认证设备，请等5秒后再升级");
        engine.call("loadOTA", "{}");
        engine.run("wait 6000");
        assertRefused(engine, "{\"path\":\"/no/such/file\"}", 0x5004, "文件不存在");
        OTA ota = BTTest.ota();
        String path = new JSONObject(file).getString("path");
        // Calls ota directly twice. The second call, made while the first upgrade is still under
        // way, answers false with 0x4008.
        assertTrue(ota.ota(path));
        assertFalse(ota.ota(path));
        assertEquals(0x4008, ota.getErrCode());
        assertEquals("已经在升级中", ota.getMessage());
    }

    /**
     * Checks both the immediate answer to startOTA and the errCode that statusOTA reports
     * afterwards.
     */
    void assertRefused(Engine engine, String file, int code, String message) throws Exception {
        JSONObject answer = engine.call("startOTA", file);
        assertFalse(answer.getBoolean("status"));
        assertEquals(message, answer.getString("message"));
        assertEquals(code, engine.call("statusOTA", "{}").getInt("errCode"));
    }

    @Test
    public void authenticationStartsAgainAfterTheLinkDrops() throws Exception {
        Engine engine = scanned(new OtaPeripheral[1]);
        engine.call("connect", C);
        engine.call("loadOTA", "{}");
        // Drops the link 250 ms into authentication; 200 ms later isAuthing must be false. A fresh
        // connect then authenticates from the start.
        engine.run("wait 250");
        engine.call("disconnect", "{}");
        engine.run("wait 200");
        assertFalse(engine.call("statusOTA", "{}").getBoolean("isAuthing"));
        engine.call("connect", C);
        engine.run("wait 6000");
        assertTrue(engine.call("statusOTA", "{}").getBoolean("isAuthed"));
    }

    @Test
    public void sendDataToDeviceSplitsAtMtuAndStopsAtTheFirstFailure() throws Exception {
        Engine engine = BTTest.engineOn();
        List<Integer> writes = new ArrayList<>();
        boolean[] failAfterNext = new boolean[1];
        // Records the length of every characteristic write. Once failAfterNext is set, it sets the
        // shadow gatt's write result to 1 for the writes that follow.
        OtaPeripheral device = new OtaPeripheral("BB:00:00:00:00:01", "Speaker") {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                writes.add(characteristic.getValue().length);
                if (failAfterNext[0]) shadowOf(gatt).setWriteCharacteristicResult(1);
            }
        };
        engine.call("scan", "{}");
        engine.call("connect", C);
        OTA ota = BTTest.ota();
        // No MTU is requested after this connect, and 45 bytes go out as writes of 20, 20 and 5.
        assertTrue(ota.sendDataToDevice(device.device, new byte[45]));
        assertEquals("[20, 20, 5]", writes.toString());
        writes.clear();
        failAfterNext[0] = true;
        // With the failure armed, only the first 20-byte write reaches the device.
        // sendDataToDevice then stops and returns false.
        assertFalse(ota.sendDataToDevice(device.device, new byte[45]));
        assertEquals("[20]", writes.toString());
    }

    @Test
    public void errorPastUpgradeEndIsAStop() throws Exception {
        BTTest.engine();
        OTA ota = BTTest.ota();
        // An error while the upload is at 99 keeps its code. Once onProgress(1, 100) has been
        // seen, the same disconnect error is treated as a stop: errCode becomes 0 and the message
        // is "stop OTA".
        ota.upgradeCallback.onProgress(1, 99);
        ota.upgradeCallback.onError(new BaseError(BaseError.ERROR_DISCONNECTED, "lost"));
        assertEquals(BaseError.ERROR_DISCONNECTED, ota.getErrCode());
        ota.upgradeCallback.onProgress(1, 100);
        ota.upgradeCallback.onError(new BaseError(BaseError.ERROR_DISCONNECTED, "lost"));
        assertEquals(0, ota.getErrCode());
        assertEquals("stop OTA", ota.getMessage());
    }
}
