/*
 * Stand-in for the BLE light box (not part of the app), run under Robolectric's Bluetooth shadows:
 * it advertises the bridge's service UUID and the name AMAP-TRAFFIC-LIGHT to LE scans, accepts
 * connectGatt, offers the service with the characteristics it was built with (command 0002,
 * cruise 0003, buzzer 0004, options 0005, display 0006, level 0007), reports each write as done
 * and keeps what was written to each characteristic, in order. As a real stack does, it answers
 * every GATT call later on the main looper, never from inside the call.
 */
package lightbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class LightBox {
    public static final String NAME = "AMAP-TRAFFIC-LIGHT";
    public static final String ADDRESS = "24:0A:C4:00:C3:01";

    private final int[] characteristics;
    private final Map<UUID, List<byte[]>> written = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    /** A box with the given characteristics (2 to 7); none given means all six, as on current firmware. */
    public LightBox(int... characteristics) {
        this.characteristics = characteristics.length == 0 ? new int[] {2, 3, 4, 5, 6, 7} : characteristics;
    }

    public static UUID uuid(int number) {
        return UUID.fromString(String.format("7d9b%04x-9f30-4b51-9d4f-7a1b3e1a0001", number));
    }

    /** Turns Bluetooth on and puts the box in range of the phone's LE scanner. */
    public LightBox attach(Context app) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0L));
        return this;
    }

    /** The box goes out of range: LE scans no longer see it. */
    public void leave(Context app) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ((Set<?>) ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults")).clear();
    }

    /** Values written to characteristic {@code number}, oldest first. */
    public List<byte[]> writes(int number) {
        return written.getOrDefault(uuid(number), new ArrayList<>());
    }

    /** The link drops, as when the box loses power. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService service = new BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int number : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(number),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(connection).addDiscoverableService(service);
        BluetoothGattCallback app = shadowOf(connection).getGattCallback();
        shadowOf(connection).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                main.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.computeIfAbsent(c.getUuid(), key -> new ArrayList<>()).add(c.getValue().clone());
                main.post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        shadowOf(connection).notifyConnection(ADDRESS);
    }

    /** Flags, the complete 128-bit service UUID list and the complete local name. */
    private static byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06, 17, 0x07});
        UUID service = uuid(1);
        out.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.writeBytes(name);
        return out.toByteArray();
    }
}
