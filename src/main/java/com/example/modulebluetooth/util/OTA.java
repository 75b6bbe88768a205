/*
 * Connects an over-the-air firmware upgrade manager from an external OTA library to the BLE
 * helper. The library asks for the connected device, its GATT, connection changes and data writes
 * through the overridden methods, which route to BLE. BLE events come back through gattListener,
 * which load registers, and are passed to the library's handlers. Before an upgrade can start, a
 * Handler-driven state machine waits for the OTA service, enables notifications, tries to set the
 * MTU and runs the library's authentication. ota(path) checks preconditions and starts the
 * upgrade, and upgradeCallback records progress, error code and message for the getters.
 */
package com.example.modulebluetooth.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.tool.RcspOTA;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.List;

public class OTA extends BluetoothOTAManager {

    public OTA(Context context, BLE ble) {
        super(context);
        this.ble = ble;
        // A Handler made this way uses the constructing thread's Looper, so the object must be
        // built on a thread that has one; authRunnable runs on that thread.
        handler = new Handler();
        configure(BluetoothOTAConfigure.createDefault()
                .setPriority(0)
                .setUseAuthDevice(true)
                .setBleIntervalMs(1000)
                .setTimeoutMs(5000)
                .setMtu(20)
                .setMtu(500)
                .setNeedChangeMtu(false)
                .setUseReconnect(false));
        // Library log text is handed to an output that drops it.
        JL_Log.setLogOutput(new JL_Log.ILogOutput() {
            @Override
            public void output(String content) {
            }
        });
    }

    public void putMessage(String message) {}

    public void load() {
        BluetoothDevice device = getConnectedDevice();
        // The listener is registered before the replay below, so events arising from it also reach
        // the library.
        ble.addGattCallback(gattListener);
        if (device != null && !isAuthed()) {
            // For a device connected before load, the connected event is replayed, which the
            // listener ignores. Then services discovered is replayed, which starts authentication
            // through tryAuth.
            gattListener.onConnectionStateChange(ble.getGATT(device), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            gattListener.onServicesDiscovered(ble.getGATT(device), BluetoothGatt.GATT_SUCCESS);
        }
    }

    public void unload() {
        // Disconnecting while the listener is still registered lets the library receive the
        // disconnecting state, mapped to 0, before the listener is removed.
        ble.disconnect();
        ble.removeGattCallback(gattListener);
    }


    private void ota() {
        // Set before startOTA, so a status that callbacks write during startOTA is kept.
        errCode = 0;
        message = "正在升级";
        // Progress, stop and error reports then arrive through upgradeCallback.
        startOTA(upgradeCallback);
    }

    /**
     * @return 是否开始升级
     */
    public boolean ota(String path) {
        if (getConnectedDevice() == null) {
            // The first failing check decides errCode and message.
            errCode = 0x1012;
            message = "设备未连接";
            return false;
        }
        if (isAuthing()) {
            errCode = 0x5001;
            message = "正在认证设备，请等5秒后再升级";
            return false;
        }
        if (!isAuthed()) {
            // Authentication is started but this call still returns false, so the caller has to
            // retry once isAuthed turns true.
            tryAuth();
            errCode = 0x5001;
            message = "即将认证设备，请等5秒后再升级";
            return false;
        }
        if (isOTA()) {
            errCode = 0x4008;
            message = "已经在升级中";
            return false;
        }
        if (!FileUtil.checkFileExist(path)) {
            errCode = 0x5004;
            message = "文件不存在";
            return false;
        }
        // The firmware path is set on the library's options before the upgrade starts.
        getBluetoothOption().setFirmwareFilePath(path);
        ota();
        return true;
    }


    private BLE ble;
    private Handler handler;


    public boolean isAuthing() {
        // authState is -1 when idle and otherwise the running count of the authentication
        // sequence, in steps of 100.
        return authState >= 0;
    }

    public boolean isAuthed() {
        if (getConnectedDevice() == null) return false;
        return checkDeviceIsCertify(getConnectedDevice());
    }

    public void tryAuth() {
        if (isAuthed()) return;
        if (isAuthing()) return;
        authState = 0;
        // Removing before posting leaves a single pending run, so two sequences never tick at
        // once.
        handler.removeCallbacks(authRunnable);
        handler.post(authRunnable);
    }

    /**
     * -1 means idle. Otherwise authRunnable adds 100 on each tick, 100 ms apart, so the value
     * tracks time since tryAuth and selects the phase.
     */
    long authState = -1;
    Runnable authRunnable = new Runnable() {
        @Override
        public void run() {
            // Phases by value: 0 waits one tick; 100 to 3999 wait for the OTA service and notify
            // characteristic; 4000 to 4499 enable notifications; 4500 to 4999 try the MTU; 5000 to
            // 14999 run authentication. A phase that succeeds jumps to its x900 value so the next
            // tick enters the next phase.
            if (authState >= 0 && authState < 100) {
                // initial wait before checking the device
            } else if (authState >= 100 && authState < 4000) {
                if (getConnectedBluetoothGatt() != null && getConnectedBluetoothGatt().getService(BluetoothConstant.UUID_SERVICE) != null &&
                        getConnectedBluetoothGatt().getService(BluetoothConstant.UUID_SERVICE).getCharacteristic(BluetoothConstant.UUID_NOTIFICATION) != null) {
                    // Found at, say, 1200, the value becomes 3900 and the +100 below moves it to
                    // 4000 on the next tick. If nothing is found by 3900, the sequence ends about
                    // 3.8 seconds after it started.
                    authState = 3900;
                } else if (authState == 3900) {
                    authState = -1;
                }
            } else if (authState >= 4000 && authState < 4500) {
                // openNotify is tried at 4000, 4100, 4200, 4300 and 4400; failure at 4400 ends the
                // sequence.
                if (openNotify()) {
                    authState = 4400;
                } else if (authState == 4400) {
                    authState = -1;
                }
            } else if (authState >= 4500 && authState < 5000) {
                // There is no failure exit here. If the MTU never matches, the count runs on from
                // 4900 to 5000 and authentication proceeds with the current MTU.
                if (requestMtu()) {
                    authState = 4900;
                }
            } else if (authState >= 5000 && authState < 15000) {
                // The library is told the device is connected, 1 in its numbering, at 5000 and
                // again three seconds later at 8000. gattListener ignores real connected events,
                // so this is where the library learns of the connection.
                if (authState == 5000 || authState == 8000) {
                    onBtDeviceConnection(getConnectedDevice(), 1);
                }
                if (isAuthed()) {
                    // Success sets 14900, so the count reaches 15000 and the final branch ends the
                    // sequence on the next tick. Failure at 14900 also ends it, about ten seconds
                    // after authentication began.
                    authState = 14900;
                } else if (authState == 14900) {
                    authState = -1;
                }
            } else {
                authState = -1;
            }
            if (authState >= 0) {
                // Losing the connected device stops the sequence in any phase.
                if (getConnectedDevice() != null) {
                    authState += 100;
                    handler.postDelayed(this, 100);
                } else {
                    authState = -1;
                }
            }
        }
    };
    IUpgradeCallback upgradeCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            // Starting reports type 0 at zero progress, which sets isUploading.
            onProgress(0, 0);
            putMessage("onStartOTA");
        }

        @Override
        public void onNeedReconnect(String address, boolean isNewReconnectWay) {
            putMessage("onNeedReconnect: " + address + ":" + isNewReconnectWay);
        }

        @Override
        public void onProgress(int type, float progress) {
            Log.e(TAG, "onProgress: " + type + ":" + progress);
            putMessage("onProgress: " + type + ":" + progress);
            // Type 0 marks uploading and type 1 upgrading; any other type, such as the 2 sent by
            // onStopOTA, clears both.
            isUploading = type == 0;
            isUpgrading = type == 1;
            otaProgress = progress;
        }

        @Override
        public void onStopOTA() {
            putMessage("onStopOTA");
            onProgress(2, 100);
            // A stop counts as success: error code 0 replaces any earlier error.
            errCode = 0;
            message = "stop OTA";
        }

        @Override
        public void onCancelOTA() {
            putMessage("onCancelOTA");
        }

        @Override
        public void onError(BaseError baseError) {
            // An error during the upgrading phase after more than 99.5 percent is treated as a
            // normal stop. For example, progress 99.8 with type 1 ends with error code 0 instead
            // of the reported one.
            if (isUpgrading && getOtaProgress() > 99.5) {
                onStopOTA();
                return;
            }
            errCode = baseError.getCode();
            message = baseError.getMessage();
        }
    };


    boolean isUploading = false;
    boolean isUpgrading = false;
    float otaProgress = 0;
    /**
     * Read through getErrCode and getMessage; set by the ota checks and by upgradeCallback.
     */
    int errCode = 0;
    String message = "not started yet";

    public boolean isUploading() {
        // Combined with the library's isOTA, so flags still set after an upgrade ends read as
        // false.
        return isOTA() && isUploading;
    }

    public boolean isUpgrading() {
        return isOTA() && isUpgrading;
    }

    public float getOtaProgress() {
        return otaProgress;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }


    private boolean requestMtu() {
        try {
            BluetoothDevice device = getConnectedDevice();
            if (device == null) return false;
            // ble.getMtu returns an Integer; if none is stored, unboxing throws and the catch
            // returns false.
            int old = ble.getMtu(device);
            int mtu = getBluetoothOption().getMtu();
            // Returns true only once BLE's stored MTU equals the configured one. Otherwise a
            // request is sent and false returned, so the state machine asks again on each tick
            // until onMtuChanged stores a matching value.
            if (old == mtu) return true;
            ble.requestMtu(device, mtu);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getMtu() {
        BluetoothDevice device = getConnectedDevice();
        if (device == null) return -1;
        // After a connect BLE stores 23, so this stays 23 until an MTU change is reported.
        return ble.getMtu(device);
    }

    private boolean openNotify() {
        try {
            // Any exception, such as from a missing service or characteristic, becomes false so
            // the state machine can try again.
            return ble.setSimpleNotify(getConnectedDevice(), BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Nullable
    @Override
    public BluetoothDevice getConnectedDevice() {
        // BLE's list follows HashMap order, so with several connected devices the one returned is
        // unspecified.
        List<BluetoothDevice> devices = ble.getConnectedDevice();
        if (devices.size() == 0) {
            return null;
        }
        return devices.get(0);
    }

    @Nullable
    @Override
    public BluetoothGatt getConnectedBluetoothGatt() {
        try {
            // With no connected device the lookup gets null and returns null.
            return ble.getGATT(getConnectedDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void connectBluetoothDevice(BluetoothDevice device) {
        putMessage("connectBluetoothDevice: " + device.getAddress());
        try {
            ble.connect(context, device);
        } catch (Exception e) {
            e.printStackTrace();
            putMessage("connectBluetoothDevice: " + e.getMessage());
        }
    }

    @Override
    public void disconnectBluetoothDevice(BluetoothDevice device) {
        putMessage("disconnectBluetoothDevice: " + device.getAddress());
        try {
            // Disconnects every device BLE knows, not only the given one.
            ble.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            putMessage("disconnectBluetoothDevice: " + e.getMessage());
        }
    }


    private boolean directSendDataToDevice(BluetoothDevice device, byte[] data) {
        return ble.writeValueForCharacteristic(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, data);
    }

    private boolean directSendDataToDevice(BluetoothDevice device, byte[] value, int time) {
        // Each retry doubles the wait: starting from 0, the waits are 1, 2, 4, 8, 16, 32 and 64,
        // so there are seven attempts, and the call stops at 128, which exceeds 100.
        if (time > 100) return false;
        if (time <= 0) time = 1;
        Utils.sleep(time);
        // A refused write, such as while an earlier one is still pending, leads to the next,
        // longer wait.
        if (directSendDataToDevice(device, value)) return true;
        return directSendDataToDevice(device, value, time * 2);
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        if (!ble.isConnected(device)) return false;
        int mtu = getMtu();
        // -1 means BLE does not record the device as connected.
        if (mtu < 0) return false;
        // Three bytes of each ATT write go to the header, so with the default MTU of 23 each write
        // carries 20 bytes.
        mtu -= 3;
        if (data.length <= mtu) {
            try {
                return directSendDataToDevice(device, data, 0);
            } catch (Exception e) {
                e.printStackTrace();
                putMessage("sendDataToDevice: " + e.getMessage());
                return false;
            }
        }
        // Larger data is cut by Utils.split and each piece goes through this method again, so only
        // pieces within the payload size are written. For example, 50 bytes at MTU 23 go out as
        // writes of at most 20 bytes. The first failed piece ends the loop after the earlier
        // pieces have been sent.
        for (byte[] bytes : Utils.split(data, mtu)) {
            if (!sendDataToDevice(device, bytes))
                return false;
        }
        return true;
    }

    public void reboot() {
        // The empty callbacks ignore the outcome of the reboot command.
        Utils.getFieldByType(this, RcspOTA.class).rebootDevice(new IActionCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean message) {
            }

            @Override
            public void onError(BaseError error) {
            }
        });
    }

    /**
     * Registered with BLE by load; each event reaches it after BLE has updated its maps.
     */
    private final BluetoothGattCallback gattListener = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            putMessage("onConnectionStateChange: " + status + ":" + newState);
            // Connected events are not passed on here; the authentication state machine tells the
            // library once services, notifications and MTU have been handled.
            if (BluetoothProfile.STATE_CONNECTED == newState) return;
            handleConnectState(gatt.getDevice(), newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Every MTU report is passed to the library together with its status.
            onBleDataBlockChanged(gatt.getDevice(), mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            putMessage("onServicesDiscovered: " + status);
            // Service discovery is what starts authentication for a new connection.
            tryAuth();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // The library receives the raw bytes, while BLE has already kept a hex copy.
            onReceiveDeviceData(gatt.getDevice(), characteristic.getValue());
        }

        public void handleConnectState(BluetoothDevice device, int newState) {
            // BLE's synthetic connecting event from connect arrives here as 3, and its
            // disconnecting event from disconnect as 0.
            onBtDeviceConnection(device, toJLState(newState));
        }

        // maps BluetoothProfile states to the OTA library's connection states
        public int toJLState(int state) {
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    return 1;
                case BluetoothProfile.STATE_CONNECTING:
                    return 3;
                case BluetoothProfile.STATE_DISCONNECTING:
                case BluetoothProfile.STATE_DISCONNECTED:
                    return 0;
                default:
                    return 2;
            }
        }
    };

}
