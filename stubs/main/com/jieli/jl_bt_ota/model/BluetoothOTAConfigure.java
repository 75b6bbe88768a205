package com.jieli.jl_bt_ota.model;

/**
 * Stand-in for the vendor OTA library, which no registry serves: the manager's settings, set
 * fluently. This stand-in acts on the authentication flag, the MTU that the app asks for and the
 * firmware path; it takes the other settings and has no use for them.
 */
public class BluetoothOTAConfigure {
    private boolean useAuthDevice;
    private int mtu = 23;
    private String firmwareFilePath;

    public static BluetoothOTAConfigure createDefault() {
        return new BluetoothOTAConfigure();
    }

    public BluetoothOTAConfigure setPriority(int priority) {
        return this;
    }

    public BluetoothOTAConfigure setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
        return this;
    }

    public boolean isUseAuthDevice() {
        return useAuthDevice;
    }

    public BluetoothOTAConfigure setBleIntervalMs(int bleIntervalMs) {
        return this;
    }

    public BluetoothOTAConfigure setTimeoutMs(int timeoutMs) {
        return this;
    }

    public BluetoothOTAConfigure setMtu(int mtu) {
        this.mtu = mtu;
        return this;
    }

    public int getMtu() {
        return mtu;
    }

    public BluetoothOTAConfigure setNeedChangeMtu(boolean needChangeMtu) {
        return this;
    }

    public BluetoothOTAConfigure setUseReconnect(boolean useReconnect) {
        return this;
    }

    public BluetoothOTAConfigure setFirmwareFilePath(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
        return this;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }
}
