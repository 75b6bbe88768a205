package com.jieli.jl_bt_ota.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor OTA library, which no registry serves: its packet format, a type byte, a
 * two-byte big-endian length and that many payload bytes, both ways; the manager sends through it.
 */
public class RcspOTA {
    private final BluetoothOTAManager manager;

    public RcspOTA(BluetoothOTAManager manager) {
        this.manager = manager;
    }

    public static byte[] packet(byte type, byte[] payload) {
        return ByteBuffer.allocate(3 + payload.length).put(type).putShort((short) payload.length).put(payload).array();
    }

    public boolean send(BluetoothDevice device, byte type, byte[] payload) {
        return device != null && manager.sendDataToDevice(device, packet(type, payload));
    }

    public void rebootDevice(IActionCallback<Boolean> callback) {
        if (send(manager.getConnectedDevice(), BluetoothConstant.REBOOT, new byte[0])) {
            callback.onSuccess(true);
        } else {
            callback.onError(new BaseError(BaseError.ERROR_SEND, "reboot command not sent"));
        }
    }
}
