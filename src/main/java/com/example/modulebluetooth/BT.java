/*
 * Exposes Bluetooth scanning, connection, GATT read/notify setup, firmware update control,
 * permission checks and a few device services as script-callable methods on a host web-view
 * module. Each `jsmethod_` entry reads its arguments from the module context and delegates to the
 * shared `ble` or `ota` helper. It answers with a JSON object built by `status`, adding its own
 * fields, and a Throwable it catches becomes `status` false plus the stack trace text.
 * Characteristic writes and notify setup are queued on one shared worker thread, while the other
 * methods run on the calling thread. Permission and settings calls go through the host activity or
 * context.
 */
package com.example.modulebluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.example.modulebluetooth.util.BLE;
import com.example.modulebluetooth.util.OTA;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BT extends UZModule {

    /**
     * Static, so every module instance shares one helper; it is filled by the first constructor
     * that finds it null.
     */
    static BLE ble;
    /**
     * Built from `ble`, so it is only usable after `ble` exists; the constructor creates them in
     * that order.
     */
    static OTA ota;

    /**
     * Each helper is created only when still null, so later web views reuse the first pair. If
     * construction throws, the error is printed and swallowed, and the field stays null for the
     * next constructor to retry.
     */
    public BT(UZWebView webView) {
        super(webView);
        try {
            if (null == ble) {
                ble = new BLE();
            }
            if (null == ota) {
                ota = new OTA(webView.getContext(), ble);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One worker shared by every instance, like ble and ota: writes and notify setups queued here
     * run one at a time in submission order, and their callbacks fire from this worker thread, not
     * the caller's.
     */
    static ExecutorService singleThread = Executors.newSingleThreadExecutor();


    /**
     * Cached on first use by `getLocationManager`, per module instance.
     */
    LocationManager mLocationManager;
    /**
     * Cached on first use by `getVibrator`, per module instance.
     */
    private Vibrator mVibrator;

    // Runtime Bluetooth permissions required on Android 12 (API 31) and above
    private String[] permissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Starts every reply as {"status": value}. The value is usually a boolean, but `startOTA` and
     * the write and notify methods pass through whatever their helper call returns.
     */
    private JSONObject status(Object value) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("status", value);
        return jo;
    }

    /**
     * Gives status false and puts the full stack trace text under "message". It returns null only
     * if the JSON put itself throws.
     */
    private JSONObject error(Throwable e) {
        try {
            return status(false).put("message", exceptionInfo(e));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Status true only means `ota.reboot` returned without throwing. Any Throwable, including
     * Errors, is reported through the error channel instead.
     */
    public void jsmethod_rebootOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            ota.reboot();
            moduleContext.success(status(true));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    public void jsmethod_loadOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            ota.load();
            moduleContext.success(status(true));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }


    public void jsmethod_unloadOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            ota.unload();
            moduleContext.success(status(true));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    /**
     * The "message" field is read after `ota.ota` returns, so it reflects the message left by that
     * call.
     */
    public void jsmethod_startOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            String path = moduleContext.optString("path");
            moduleContext.success(status(ota.ota(path)).put("message", ota.getMessage()));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    /**
     * "isConnected" is derived solely from whether `ota` holds device info. The mtu and all device
     * fields are added only in that case, so a script must check "isConnected" before reading
     * them.
     */
    public void jsmethod_statusOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            JSONObject jo = status(true);
            jo.put("isAuthing", ota.isAuthing());
            jo.put("isAuthed", ota.isAuthed());
            jo.put("isOTA", ota.isOTA());

            jo.put("progress", ota.getOtaProgress());
            jo.put("isUploading", ota.isUploading());
            jo.put("isUpgrading", ota.isUpgrading());

            jo.put("errCode", ota.getErrCode());
            jo.put("message", ota.getMessage());

            TargetInfoResponse deviceInfo = ota.getDeviceInfo();
            jo.put("isConnected", deviceInfo != null);
            if (deviceInfo != null) {
                jo.put("mtu", ota.getMtu());
                jo.put("isMandatoryUpgrade", deviceInfo.isMandatoryUpgrade());
                jo.put("name", deviceInfo.getName());
                jo.put("customVersionMsg", deviceInfo.getCustomVersionMsg());
                jo.put("projectCode", deviceInfo.getProjectCode());
                jo.put("protocolVersion", deviceInfo.getProtocolVersion());
                jo.put("versionCode", deviceInfo.getVersionCode());
                jo.put("versionName", deviceInfo.getVersionName());
                jo.put("volume", deviceInfo.getVolume());
            }
            moduleContext.success(jo);
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    /**
     * Not wrapped in try, so a JSONException or a failure from the adapter call escapes to the
     * host rather than being sent as an error reply. For example, on API 33 with the adapter on
     * but scan permission missing, the reply is {"status":true,"state":"unauthorized"}.
     */
    public void jsmethod_initManager(final UZModuleContext moduleContext) throws JSONException {
        JSONObject jo = status(true);
        String state = ble.getBluetoothAdapter().isEnabled() ? "poweredOn" : "poweredOff";
        jo.put("state", state);
        // On API 31 and above, past R, scan and connect are runtime permissions; a
        // missing one overrides the powered state with "unauthorized".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !isGranted(permissions)) {
            jo.put("state", "unauthorized");
        }
        moduleContext.success(jo);
    }

    public void jsmethod_scan(final UZModuleContext moduleContext) throws JSONException {
        try {
            ble.scan();
            moduleContext.success(status(true));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }


    /**
     * Each map key becomes "uuid". If a device name is null, org.json `put` drops the key, so that
     * entry carries only "uuid". A SecurityException from `getName` fails the whole list through
     * the error reply.
     */
    public void jsmethod_getPeripheral(final UZModuleContext moduleContext) throws JSONException {
        try {
            JSONObject jo = status(true);
            JSONArray peripherals = new JSONArray();
            jo.put("peripherals", peripherals);
            for (Map.Entry<String, BluetoothDevice> entry : ble.getPeripheral().entrySet()) {
                JSONObject peripheral = new JSONObject();
                peripheral.put("uuid", entry.getKey());
                peripheral.put("name", entry.getValue().getName());
                peripherals.put(peripheral);
            }
            moduleContext.success(jo);
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    public void jsmethod_stopScan(final UZModuleContext moduleContext) throws JSONException {
        try {
            ble.stopScan();
            moduleContext.success(status(true));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }


    /**
     * Status true only reports that `ble.connect` returned without throwing; use `isConnected` to
     * query the link.
     */
    public void jsmethod_connect(final UZModuleContext moduleContext) throws JSONException {
        try {
            String peripheralUUID = moduleContext.optString("peripheralUUID");
            ble.connect(context(), peripheralUUID);
            moduleContext.success(status(true));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    public void jsmethod_isConnected(final UZModuleContext moduleContext) throws JSONException {
        try {
            String peripheralUUID = moduleContext.optString("peripheralUUID");
            moduleContext.success(status(ble.isConnected(peripheralUUID)));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    /**
     * `TextUtils.isEmpty` treats a null and an empty string alike, so either one selects the
     * no-argument `disconnect` overload instead of the per-device one.
     */
    public void jsmethod_disconnect(final UZModuleContext moduleContext) throws JSONException {
        try {
            String peripheralUUID = moduleContext.optString("peripheralUUID");
            if (TextUtils.isEmpty(peripheralUUID)) {
                ble.disconnect();
            } else {
                ble.disconnect(peripheralUUID);
            }
            moduleContext.success(status(true));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    /**
     * UUID strings are upper-cased before being returned, so hex letters a–f come back as A–F.
     */
    public void jsmethod_discoverService(final UZModuleContext moduleContext) throws JSONException {
        try {
            String peripheralUUID = moduleContext.optString("peripheralUUID");
            JSONObject jo = status(true);
            JSONArray services = new JSONArray();
            jo.put("services", services);
            for (BluetoothGattService service : ble.discoverService(peripheralUUID)) {
                services.put(service.getUuid().toString().toUpperCase());
            }
            moduleContext.success(jo);
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }


    /**
     * Characteristic UUIDs are upper-cased the same way as in `discoverService`.
     */
    public void jsmethod_discoverCharacteristics(final UZModuleContext moduleContext) throws JSONException {
        try {
            String peripheralUUID = moduleContext.optString("peripheralUUID");
            String serviceUUID = moduleContext.optString("serviceUUID");
            JSONObject jo = status(true);
            JSONArray characteristics = new JSONArray();
            jo.put("characteristics", characteristics);
            for (BluetoothGattCharacteristic characteristic : ble.discoverCharacteristics(peripheralUUID, serviceUUID)) {
                characteristics.put(characteristic.getUuid().toString().toUpperCase());
            }
            moduleContext.success(jo);
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    /**
     * Arguments are read on the calling thread before queuing. The reply is sent later from the
     * worker thread after earlier queued writes and notify setups finish, so this method returns
     * before the write happens.
     */
    public void jsmethod_writeValueForCharacteristic(final UZModuleContext moduleContext) throws JSONException {
        final String peripheralUUID = moduleContext.optString("peripheralUUID");
        final String serviceUUID = moduleContext.optString("serviceUUID");
        final String characteristicUUID = moduleContext.optString("characteristicUUID");
        final String value = moduleContext.optString("value");
        singleThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    moduleContext.success(status(ble.writeValueForCharacteristic(peripheralUUID, serviceUUID, characteristicUUID, value)));
                } catch (Throwable throwable) {
                    moduleContext.error(error(throwable));
                }
            }
        });
    }

    /**
     * Unlike the write method, the arguments are read inside the worker task, after any earlier
     * queued tasks have finished.
     */
    public void jsmethod_setSimpleNotify(final UZModuleContext moduleContext) throws JSONException {

        singleThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String peripheralUUID = moduleContext.optString("peripheralUUID");
                    String serviceUUID = moduleContext.optString("serviceUUID");
                    String characteristicUUID = moduleContext.optString("characteristicUUID");
                    moduleContext.success(status(ble.setSimpleNotify(peripheralUUID, serviceUUID, characteristicUUID)));
                } catch (Throwable throwable) {
                    moduleContext.error(error(throwable));
                }
            }
        });
    }

    /**
     * Keys the reply by device address, each mapping to {"data":[...]} with that device's
     * collected strings. Because a Set backs each array, the order of items is whatever the set
     * iterates.
     */
    public void jsmethod_getAllSimpleNotifyData(final UZModuleContext moduleContext) throws JSONException {
        JSONObject jo = status(true);
        for (Map.Entry<BluetoothDevice, Set<String>> entry : ble.getAllSimpleNotifyData().entrySet()) {
            jo.put(entry.getKey().getAddress(), (new JSONObject()).put("data", new JSONArray(entry.getValue())));
        }
        moduleContext.success(jo);
    }

    public void jsmethod_clearAllSimpleNotifyData(final UZModuleContext moduleContext) throws JSONException {
        ble.clearAllSimpleNotifyData();
        moduleContext.success(status(true));
    }

    /**
     * The mtu defaults to 23 when absent. A request is sent only when it differs from the current
     * value, and the reply's "lastMtu" is the value before any request. For example, current 23
     * with 185 requested sends a request and replies lastMtu 23, while requesting 23 again sends
     * nothing.
     */
    public void jsmethod_requestMtu(final UZModuleContext moduleContext) throws JSONException {
        try {
            String peripheralUUID = moduleContext.optString("peripheralUUID");
            int lastMtu = ble.getMtu(peripheralUUID);
            int mtu = moduleContext.optInt("mtu", 23);
            if (lastMtu != mtu) {
                ble.requestMtu(peripheralUUID, mtu);
            }
            moduleContext.success(status(true).put("lastMtu", lastMtu));
        } catch (Throwable throwable) {
            moduleContext.error(error(throwable));
        }
    }

    public void jsmethod_isGPSGranted(final UZModuleContext moduleContext) throws JSONException {
        moduleContext.success(status(isGranted(Manifest.permission.ACCESS_FINE_LOCATION)));
    }

    /**
     * Fires the runtime request with code 200 and sends no reply here. The script re-checks with
     * `isGPSGranted`.
     */
    public void jsmethod_grantGPS(final UZModuleContext moduleContext) throws JSONException {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * On API 30 and below the scan and connect permissions are not runtime permissions, so this
     * reports true without checking.
     */
    public void jsmethod_isBTScanGranted(final UZModuleContext moduleContext) throws JSONException {
        moduleContext.success(status(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || isGranted(permissions)));
    }

    /**
     * On API 30 and below there is nothing to request, so it returns without prompting.
     */
    public void jsmethod_grantBTScan(final UZModuleContext moduleContext) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return;
        }
        grant(permissions);
    }

    public void jsmethod_isBTEnabled(final UZModuleContext moduleContext) throws JSONException {
        moduleContext.success(status(ble.getBluetoothAdapter().isEnabled()));
    }

    public void jsmethod_enableBT(final UZModuleContext moduleContext) throws JSONException {
        // On API 31 and above the enable request needs the runtime connect permission, so without
        // it only that permission is requested, and the script calls again once it is granted.
        // Otherwise the permission request and the enable dialog are both fired at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            grant(Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a context rather
        // than from an activity's own task.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(intent);
    }

    public void jsmethod_isGPSEnabled(final UZModuleContext moduleContext) throws JSONException {
        moduleContext.success(status(isLocationEnabled()));
    }

    /**
     * Opens the system location settings screen. The script learns the outcome only by calling
     * `isGPSEnabled` again.
     */
    public void jsmethod_enableGPS(final UZModuleContext moduleContext) {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(locationIntent);
    }

    public void jsmethod_getPackageName(final UZModuleContext moduleContext) throws JSONException {
        JSONObject jo = status(true);
        jo.put("name", getPackageName());
        moduleContext.success(jo);
    }

    /**
     * Vibrates for the given number of milliseconds on the calling thread, then replies at once
     * without waiting for the vibration to end.
     */
    public void jsmethod_vibrate(final UZModuleContext moduleContext) throws JSONException {
        long ms = moduleContext.optLong("ms");
        getVibrator().vibrate(ms);
        moduleContext.success(status(true));
    }

    /**
     * Created once per instance and reused by both provider checks in `isLocationEnabled`.
     */
    private LocationManager getLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        }
        return mLocationManager;
    }

    /**
     * Either the GPS or the network provider being on counts as location enabled.
     */
    private boolean isLocationEnabled() {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)
                || getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Returns false at the first permission not granted, so all must be granted for true. An empty
     * argument list yields true.
     */
    private boolean isGranted(String... permission) {
        for (String per : permission) {
            if (activity().checkSelfPermission(per)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 200 is used for every request. The answer arrives asynchronously, so callers
     * re-check with `isGranted` rather than reading a result here.
     */
    private void grant(String... permission) {
        activity().requestPermissions(permission, 200);
    }

    private String getPackageName() {
        return activity().getPackageName();
    }

    private Vibrator getVibrator() {
        if (mVibrator == null) {
            mVibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        }
        return mVibrator;
    }

    /**
     * `flush` is needed because the PrintWriter buffers internally. Without it the byte buffer
     * could still be empty or partial when converted to a string.
     */
    private String exceptionInfo(Throwable throwable) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(buf);
        throwable.printStackTrace(writer);
        writer.flush();
        return buf.toString();
    }


}
