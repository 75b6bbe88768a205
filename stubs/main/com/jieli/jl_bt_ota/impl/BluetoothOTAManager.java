package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.tool.RcspOTA;
import com.jieli.jl_bt_ota.util.JL_Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the vendor OTA library's manager, which no registry serves. It reaches the device
 * only through the abstract members that the app implements, with RcspOTA's packet format: a
 * connected device is certified by a challenge and asked for its info; an upgrade sends the
 * firmware in blocks on the main looper, then has the device check it.
 */
public abstract class BluetoothOTAManager {
    protected final String TAG = getClass().getSimpleName();
    protected final Context context;
    private final RcspOTA rcspOTA = new RcspOTA(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothOTAConfigure option = BluetoothOTAConfigure.createDefault();
    private int mtu = 23;
    private byte[] challenge;
    private BluetoothDevice certified;
    private TargetInfoResponse deviceInfo;
    /** Set from start to end of an upgrade. */
    private IUpgradeCallback upgrade;

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure option) {
        this.option = option;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public TargetInfoResponse getDeviceInfo() {
        return deviceInfo;
    }

    public boolean checkDeviceIsCertify(BluetoothDevice device) {
        return device != null && device.equals(certified);
    }

    public boolean isOTA() {
        return upgrade != null;
    }

    public void onBleDataBlockChanged(BluetoothDevice device, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
        }
    }

    /**
     * 1: connected, which starts the authentication (or, without it, the info request); 0:
     * disconnected; other states change nothing.
     */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        if (status == 0) {
            certified = null;
            deviceInfo = null;
            challenge = null;
            if (isOTA()) {
                end(new BaseError(BaseError.ERROR_DISCONNECTED, "device disconnected during the upgrade"));
            }
        } else if (status == 1 && !option.isUseAuthDevice()) {
            certified = device;
            rcspOTA.send(device, BluetoothConstant.INFO, new byte[0]);
        } else if (status == 1) {
            challenge = new byte[16];
            new SecureRandom().nextBytes(challenge);
            rcspOTA.send(device, BluetoothConstant.AUTH, challenge);
        }
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        if (data == null || data.length < 3) return;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte type = buffer.get();
        byte[] payload = new byte[Math.min(buffer.getShort(), buffer.remaining())];
        buffer.get(payload);
        if (type == BluetoothConstant.AUTH && challenge != null) {
            boolean right = Arrays.equals(payload, sha256(challenge));
            challenge = null;
            JL_Log.i(TAG, "authentication " + (right ? "passed" : "failed") + ": " + device.getAddress());
            if (right) {
                certified = device;
                rcspOTA.send(device, BluetoothConstant.INFO, new byte[0]);
            }
        } else if (type == BluetoothConstant.INFO && checkDeviceIsCertify(device)) {
            try {
                deviceInfo = new TargetInfoResponse(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                JL_Log.i(TAG, "unreadable device info: " + e.getMessage());
            }
        } else if (type == BluetoothConstant.VERIFY && isOTA()) {
            if (payload.length == 1 && payload[0] == 0) {
                upgrade.onProgress(1, 100);
                end(null);
            } else {
                end(new BaseError(BaseError.ERROR_VERIFY, "the device rejected the firmware"));
            }
        }
    }

    /**
     * Reads the firmware at the configured path, then uploads it asynchronously on the main looper.
     */
    public void startOTA(IUpgradeCallback callback) {
        byte[] firmware;
        try {
            firmware = Files.readAllBytes(Paths.get(option.getFirmwareFilePath()));
        } catch (IOException | RuntimeException e) {
            callback.onError(new BaseError(BaseError.ERROR_FILE, "firmware not readable: " + e.getMessage()));
            return;
        }
        upgrade = callback;
        BluetoothDevice device = getConnectedDevice();
        handler.post(() -> {
            if (!isOTA()) return;
            upgrade.onStartOTA();
            CRC32 crc = new CRC32();
            crc.update(firmware);
            byte[] announce = ByteBuffer.allocate(8).putInt(firmware.length).putInt((int) crc.getValue()).array();
            if (rcspOTA.send(device, BluetoothConstant.START, announce)) {
                sendBlock(device, firmware, 0);
            } else {
                end(new BaseError(BaseError.ERROR_SEND, "upgrade not started: send failed"));
            }
        });
    }

    /**
     * One block a main-looper task, each filling one write of the current MTU; after the last,
     * the device is asked to check what it got.
     */
    private void sendBlock(BluetoothDevice device, byte[] firmware, int offset) {
        if (!isOTA()) return;
        if (offset >= firmware.length) {
            upgrade.onProgress(1, 0);
            if (!rcspOTA.send(device, BluetoothConstant.VERIFY, new byte[0])) {
                end(new BaseError(BaseError.ERROR_SEND, "check not requested: send failed"));
            }
            return;
        }
        int size = Math.min(Math.max(mtu - 3 - 7, 1), firmware.length - offset);
        byte[] block = ByteBuffer.allocate(4 + size).putInt(offset).put(firmware, offset, size).array();
        if (!rcspOTA.send(device, BluetoothConstant.BLOCK, block)) {
            end(new BaseError(BaseError.ERROR_SEND, "block at " + offset + " not sent"));
            return;
        }
        upgrade.onProgress(0, 100f * (offset + size) / firmware.length);
        handler.post(() -> sendBlock(device, firmware, offset + size));
    }

    /**
     * Ends the upgrade: a stop when error is null, else that error.
     */
    private void end(BaseError error) {
        IUpgradeCallback callback = upgrade;
        upgrade = null;
        JL_Log.i(TAG, error == null ? "upgrade done" : "upgrade failed: " + error.getMessage());
        if (error == null) {
            callback.onStopOTA();
        } else {
            callback.onError(error);
        }
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
