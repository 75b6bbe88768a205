package peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a BLE peripheral (a device), on Robolectric's Bluetooth shadows: it comes into the
 * phone's scan range under its name, takes a connection, offers one service with a write and a
 * notify characteristic (a read-only user description ahead of its client configuration), and
 * answers each write with a notification of the same bytes while the app has notifications on.
 * It stands between the gatt and the app's callback to see each write.
 */
public class Peripheral extends BluetoothGattCallback {
    public static final UUID SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothGattService service = service(SERVICE, WRITE, NOTIFY);
    protected BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public Peripheral(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, System.nanoTime()));
    }

    static BluetoothGattService service(UUID uuid, UUID write, UUID notify) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
        description.setValue("out".getBytes());
        characteristic.addDescriptor(description);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /** Runs inside connectGatt; the link comes up later, on the main looper. */
    protected void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(NOTIFY));
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The device drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends value on the notify characteristic of service, when the app has turned it on. */
    protected void notify(BluetoothGattService service, UUID notify, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(notify);
        byte[] configuration = characteristic.getDescriptor(CLIENT_CONFIGURATION).getValue();
        if (Arrays.equals(configuration, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(WRITE)) {
            notify(service, NOTIFY, characteristic.getValue());
        }
    }

    /**
     * Only connection changes, service discovery and MTU changes go on to the app. Android would
     * deliver every other callback, such as a descriptor write or a read, to the app's callback.
     * Here such a callback lands in BluetoothGattCallback's empty method and never reaches the
     * app.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        app.onMtuChanged(gatt, mtu, status);
    }
}
