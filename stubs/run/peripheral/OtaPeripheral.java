package peripheral;

import static com.jieli.jl_bt_ota.constant.BluetoothConstant.UUID_NOTIFICATION;
import static com.jieli.jl_bt_ota.constant.BluetoothConstant.UUID_SERVICE;
import static com.jieli.jl_bt_ota.constant.BluetoothConstant.UUID_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.tool.RcspOTA;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for a peripheral that can be upgraded: besides the plain service it offers the OTA
 * service and plays the device's end of the OTA library stand-in's packets. It answers the
 * challenge and the info request (its name and version), takes the firmware blocks, checks them
 * against what START announced, and on reboot drops the link.
 */
public class OtaPeripheral extends Peripheral {
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;

    private final BluetoothGattService ota = service(UUID_SERVICE, UUID_WRITE, UUID_NOTIFICATION);
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /** What the device got of the firmware. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int announcedLength;
    private int announcedCrc;
    private boolean inOrder;

    public OtaPeripheral(String address, String name) {
        super(address, name);
    }

    @Override
    protected void onConnect(BluetoothGatt gatt) {
        super.onConnect(gatt);
        shadowOf(gatt).addDiscoverableService(ota);
        shadowOf(gatt).allowCharacteristicNotification(ota.getCharacteristic(UUID_NOTIFICATION));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!characteristic.getUuid().equals(UUID_WRITE)) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            return;
        }
        // A packet may come in several writes; each write holds the part of one packet.
        incoming.writeBytes(characteristic.getValue());
        byte[] data = incoming.toByteArray();
        if (data.length < 3 || data.length < 3 + ByteBuffer.wrap(data).getShort(1)) return;
        incoming.reset();
        try {
            receive(data[0], Arrays.copyOfRange(data, 3, data.length));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void receive(byte type, byte[] payload) throws JSONException {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        if (type == BluetoothConstant.AUTH) {
            answer(type, BluetoothOTAManager.sha256(payload));
        } else if (type == BluetoothConstant.INFO) {
            JSONObject info = new JSONObject().put("name", device.getName())
                    .put("versionName", VERSION_NAME).put("versionCode", VERSION_CODE);
            answer(type, info.toString().getBytes(StandardCharsets.UTF_8));
        } else if (type == BluetoothConstant.START) {
            announcedLength = buffer.getInt();
            announcedCrc = buffer.getInt();
            firmware.reset();
            inOrder = true;
        } else if (type == BluetoothConstant.BLOCK) {
            inOrder &= buffer.getInt() == firmware.size();
            firmware.write(payload, 4, payload.length - 4);
        } else if (type == BluetoothConstant.VERIFY) {
            CRC32 crc = new CRC32();
            crc.update(firmware.toByteArray());
            boolean intact = inOrder && firmware.size() == announcedLength && (int) crc.getValue() == announcedCrc;
            answer(type, new byte[]{(byte) (intact ? 0 : 1)});
        } else if (type == BluetoothConstant.REBOOT) {
            new Handler(Looper.getMainLooper()).post(this::dropLink);
        }
    }

    private void answer(byte type, byte[] payload) {
        notify(ota, UUID_NOTIFICATION, RcspOTA.packet(type, payload));
    }
}
