/*
 * Keeps one app-wide view of Bluetooth LE peripherals. Scanning fills address-keyed device maps,
 * and connect, write, notify and MTU calls look devices up by address in the history map, then act
 * on a per-device BluetoothGatt. A single internal BluetoothGattCallback receives every GATT
 * event. It records connection state, MTU and notified values in per-device maps, then forwards
 * each event to the listeners registered with addGattCallback. connect and disconnect also feed
 * that callback directly with a connecting or disconnecting state, so listeners hear of a request
 * before the stack reports it. Address-based methods only find devices seen by a scan since the
 * history was last cleared.
 */
package com.example.modulebluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class BLE {
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Each advertisement seen is passed to putDevice, which stores the device under its address in
     * both the history and the current map.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            putDevice(result.getDevice());
        }
    };

    public void scan() {
        // Every known connection is dropped before scanning. The current-device map is emptied so
        // it lists only devices seen by this scan, while the history map is kept.
        disconnect();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
        clearCurrentDevices();
        // Passing null filters reports every advertising device. The same callback object must be
        // given to stopScan to end this scan.
        getBluetoothLeScanner().startScan(null, scanSettings, mScanCallback);
    }

    public void stopScan() {
        getBluetoothLeScanner().stopScan(mScanCallback);
    }

    public void connect(Context context, String address) {
        // Addresses absent from the history map are ignored without any error.
        BluetoothDevice device = getDevice(address);
        if (device == null) return;
        connect(context, device);
    }

    public void connect(Context context, @NonNull BluetoothDevice device) {
        // Returns early only when the state is true. A device still connecting holds false, so
        // calling again closes its stored GATT and replaces it.
        if (isConnected(device)) return;
        if (getGATT(device) != null) getGATT(device).close();
        // autoConnect is false, so the stack makes one direct attempt rather than waiting in the
        // background for the device to appear.
        putGATT(device, device.connectGatt(context, false, mBluetoothGattCallback));
        // Reporting connecting here sets the state to false and the stored MTU to -1, and tells
        // listeners before the stack answers. The real connected event later sets them to true and
        // 23.
        mBluetoothGattCallback.onConnectionStateChange(getGATT(device), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
    }

    public boolean isConnected(String address) {
        BluetoothDevice device = getDevice(address);
        return device != null && isConnected(device);
    }

    public boolean isConnected(BluetoothDevice device) {
        // A device with no entry, or one recorded as false, counts as not connected.
        return Boolean.TRUE.equals(getState(device));
    }

    public List<BluetoothDevice> getConnectedDevice() {
        List<BluetoothDevice> list = new ArrayList<>();
        // Iteration follows HashMap order, so the order is unspecified when several devices are
        // connected.
        for (Map.Entry<BluetoothDevice, Boolean> entry : getState()) {
            if (entry.getValue()) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    public void disconnect() {
        // Every device that has ever had a state entry is passed on, including ones already
        // disconnected, whose stored GATT gets disconnect and close again.
        for (Map.Entry<BluetoothDevice, Boolean> entry : getState()) {
            disconnect(entry.getKey());
        }
    }

    public void disconnect(String address) {
        BluetoothDevice device = getDevice(address);
        if (device == null) return;
        disconnect(device);
    }

    public void disconnect(BluetoothDevice device) {
        BluetoothGatt gatt = getGATT(device);
        // A device that was never connected has no GATT and nothing to disconnect.
        if (gatt == null) return;
        gatt.disconnect();
        // The disconnecting state is reported at once. This marks the device not connected, sets
        // its MTU to -1 and closes the GATT after listeners have seen it. The closed GATT stays
        // stored until the next connect replaces it.
        mBluetoothGattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTING);
    }

    @NonNull
    public List<BluetoothGattService> discoverService(String address) {
        // An unknown address yields a null device, whose GATT lookup finds nothing, so the result
        // is an empty list.
        return discoverService(getDevice(address));
    }

    @NonNull
    public List<BluetoothGattService> discoverService(BluetoothDevice device) {
        // Empty until service discovery has completed for this GATT, or with no GATT at all.
        if (getGATT(device) == null) return new ArrayList<>();
        return getGATT(device).getServices();
    }

    @Nullable
    public List<BluetoothGattCharacteristic> discoverCharacteristics(String address, String serviceUuidString) {
        for (BluetoothGattService service : discoverService(address)) {
            // The UUID string is parsed on each comparison, so a malformed string throws only if
            // at least one service exists; with none, null is returned.
            if (Objects.equals(service.getUuid(), UUID.fromString(serviceUuidString))) {
                return service.getCharacteristics();
            }
        }
        // Null means no discovered service matched, including when the device is unknown or has no
        // GATT.
        return null;
    }

    public boolean writeValueForCharacteristic(String address, String serviceUuidString, String characteristicUuidString, String hexString) {
        // Both UUIDs are parsed before any lookup, so a malformed UUID string throws
        // IllegalArgumentException even for an unknown address.
        return writeValueForCharacteristic(getDevice(address), UUID.fromString(serviceUuidString), UUID.fromString(characteristicUuidString), Utils.hexToBytes(hexString));
    }

    public boolean writeValueForCharacteristic(BluetoothDevice device, UUID service, UUID characteristic, byte[] value) {
        BluetoothGatt gatt = getGATT(device);
        // Requires a stored GATT whose discovered services include both UUIDs; otherwise one of
        // these chained calls throws NullPointerException, which OTA.sendDataToDevice catches.
        BluetoothGattCharacteristic bluetoothGattCharacteristic = gatt.getService(service).getCharacteristic(characteristic);
        bluetoothGattCharacteristic.setValue(value);
        // False is returned when the stack refuses the write, for example while another GATT
        // operation is still pending.
        return gatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    public boolean setSimpleNotify(String address, String service, String characteristic) {
        return setSimpleNotify(getDevice(address), UUID.fromString(service), UUID.fromString(characteristic));
    }

    public boolean setSimpleNotify(BluetoothDevice device, UUID service, UUID characteristic) {
        BluetoothGatt gatt = getGATT(device);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = gatt.getService(service).getCharacteristic(characteristic);
        // This only tells the local stack to deliver notifications; the device starts sending them
        // once the descriptor below is written.
        boolean registered = gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
        for (BluetoothGattDescriptor descriptor : bluetoothGattCharacteristic.getDescriptors()) {
            // Only the client configuration descriptor takes the enable value. Only one GATT
            // operation may be pending, so a write to another descriptor would make it fail.
            if (!CLIENT_CHARACTERISTIC_CONFIGURATION.equals(descriptor.getUuid())) continue;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        // The result reflects the local registration only; the descriptor write's return value is
        // not used.
        return registered;
    }

    public Map<BluetoothDevice, Set<String>> getAllSimpleNotifyData() {
        // Holds one set per device of hex strings, one string per value notified through
        // onCharacteristicChanged.
        return getReceivedValues();
    }

    public void clearAllSimpleNotifyData() {
        clearReceivedValues();
    }


    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            // getDefaultAdapter returns null on hardware without Bluetooth. In that case nothing
            // is cached and the lookup repeats on each call.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    private BluetoothLeScanner getBluetoothLeScanner() {
        if (mBluetoothLeScanner == null) {
            // The adapter returns null here while Bluetooth is off. A null result is not kept, so
            // a later call asks again.
            mBluetoothLeScanner = getBluetoothAdapter().getBluetoothLeScanner();
        }
        return mBluetoothLeScanner;
    }

    public void requestMtu(String address, int mtu) {
        requestMtu(getDevice(address), mtu);
    }

    public void requestMtu(BluetoothDevice device, int mtu) {
        BluetoothGatt gatt = getGATT(device);
        // The negotiated size is delivered to onMtuChanged, which stores it for getMtu; until then
        // getMtu keeps the earlier value.
        gatt.requestMtu(mtu);
    }

    /**
     * Size a device's set of received values may exceed before putReceivedValue starts a fresh
     * set.
     */
    private static final int MAX_RECEIVED = 30;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Devices seen by any scan since clearHistoryDevices; every address lookup uses this map.
     */
    private Map<String, BluetoothDevice> mHistoryDevices = new HashMap<>();
    /**
     * Devices seen by the latest scan only; scan empties it.
     */
    private Map<String, BluetoothDevice> mCurrentDevices = new HashMap<>();
    /**
     * True only after a connected event; connecting, disconnecting and disconnected all store
     * false.
     */
    private Map<BluetoothDevice, Boolean> mState = new HashMap<>();
    /**
     * 23 on connect, -1 on any other state change, then the negotiated size from onMtuChanged.
     */
    private final Map<BluetoothDevice, Integer> mMtu = new HashMap<>();
    /**
     * One GATT per device, replaced by each connect; a disconnected device keeps its closed GATT
     * here.
     */
    private final Map<BluetoothDevice, BluetoothGatt> mGATT = new HashMap<>();
    private Map<BluetoothDevice, Set<String>> mReceivedValues = new HashMap<>();
    /**
     * Listeners that receive every event after the internal callback has updated the maps.
     */
    private Set<BluetoothGattCallback> gattCallbacks = new HashSet<>();


    private BluetoothDevice getDevice(String address) {
        return mHistoryDevices.get(address);
    }

    @NonNull
    public Map<String, BluetoothDevice> getHistoryPeripheral() {
        // Returns the map object held now. clearHistoryDevices swaps in a new map, so a reference
        // returned earlier keeps its old entries after a clear.
        return mHistoryDevices;
    }

    @NonNull
    public Map<String, BluetoothDevice> getPeripheral() {
        return mCurrentDevices;
    }

    /**
     * Holds the same lock as the MTU and GATT accessors and the received-value writers. The state
     * and callback sets are not guarded by it.
     */
    private synchronized void putDevice(BluetoothDevice device) {
        mHistoryDevices = Utils.merge(mHistoryDevices, device.getAddress(), device);
        mCurrentDevices = Utils.merge(mCurrentDevices, device.getAddress(), device);
    }

    public void clearHistoryDevices() {
        mHistoryDevices = new HashMap<>();
    }

    public void clearCurrentDevices() {
        mCurrentDevices = new HashMap<>();
    }

    @NonNull
    public Set<Map.Entry<BluetoothDevice, Boolean>> getState() {
        return mState.entrySet();
    }

    private Boolean getState(BluetoothDevice device) {
        return mState.get(device);
    }

    public void putState(BluetoothDevice device, boolean connected) {
        mState = Utils.merge(mState, device, connected);
    }


    public Integer getMtu(String address) {
        return getMtu(getDevice(address));
    }

    @Nullable
    public synchronized Integer getMtu(BluetoothDevice device) {
        // Null for a null device, which is what an unknown address becomes, and for a device that
        // never had a state change.
        if (device == null) return null;
        return mMtu.get(device);
    }

    public synchronized void putMtu(BluetoothDevice device, int mtu) {
        mMtu.put(device, mtu);
    }

    @Nullable
    public synchronized BluetoothGatt getGATT(BluetoothDevice device) {
        return mGATT.get(device);
    }

    public synchronized void putGATT(BluetoothDevice device, BluetoothGatt gatt) {
        mGATT.put(device, gatt);
    }

    @NonNull
    public Map<BluetoothDevice, Set<String>> getReceivedValues() {
        return mReceivedValues;
    }

    public synchronized void clearReceivedValues() {
        mReceivedValues = new HashMap<>();
    }

    public synchronized void putReceivedValue(BluetoothDevice device, String value) {
        Set<String> values = mReceivedValues.get(device);
        // Once a device's set holds more than MAX_RECEIVED values, that is 31 or more, the next
        // value replaces the set with a one-element set instead of growing it. Being a set, a
        // repeated hex string adds no new entry.
        if (values == null || values.size() > MAX_RECEIVED) {
            values = Collections.singleton(value);
        } else {
            values = Utils.merge(values, value);
        }
        mReceivedValues = Utils.merge(mReceivedValues, device, values);
    }

    @NonNull
    public Set<BluetoothGattCallback> getGattCallbacks() {
        return gattCallbacks;
    }

    public void addGattCallback(BluetoothGattCallback callback) {
        // Registering the same listener twice keeps one entry, since the listeners form a set.
        gattCallbacks = Utils.merge(gattCallbacks, callback);
    }

    public void removeGattCallback(BluetoothGattCallback callback) {
        gattCallbacks = Utils.exclude(gattCallbacks, callback);
    }


    /**
     * Each event is applied to the maps before listeners run, so a listener reading getState or
     * getMtu sees the new values.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (gatt == null || gatt.getDevice() == null) return;
            // The MTU is stored whatever the status value.
            putMtu(gatt.getDevice(), mtu);
            for (BluetoothGattCallback callback : getGattCallbacks()) {
                callback.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == null || gatt.getDevice() == null) return;
            putState(gatt.getDevice(), BluetoothProfile.STATE_CONNECTED == newState);
            // 23 is the default ATT MTU a fresh connection starts with. -1 marks no usable
            // connection, which OTA.getMtu and OTA.sendDataToDevice test for.
            putMtu(gatt.getDevice(), BluetoothProfile.STATE_CONNECTED == newState ? 23 : -1);
            for (BluetoothGattCallback callback : getGattCallbacks()) {
                callback.onConnectionStateChange(gatt, status, newState);
            }
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                // Service discovery starts only after listeners have handled the connected event;
                // its result arrives in onServicesDiscovered.
                gatt.discoverServices();
            }
            if (BluetoothProfile.STATE_DISCONNECTING == newState || BluetoothProfile.STATE_DISCONNECTED == newState) {
                // This also runs for the synthetic disconnecting event sent by disconnect, so the
                // GATT is closed right after that call.
                gatt.close();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            if (gatt == null || gatt.getDevice() == null) return;
            // The bytes are stored as a hex string for getAllSimpleNotifyData, while listeners
            // receive the characteristic itself.
            String value = Utils.bytesToHex(characteristic.getValue());
            putReceivedValue(gatt.getDevice(), value);
            for (BluetoothGattCallback callback : getGattCallbacks()) {
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt == null || gatt.getDevice() == null) return;
            for (BluetoothGattCallback callback : getGattCallbacks()) {
                callback.onServicesDiscovered(gatt, status);
            }
        }
    };
}
