// Stand-in for a gate, a BLE device: played through Robolectric's Bluetooth shadows under the real RxAndroidBle. It decrypts nothing.
package gate;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * In range from start() to stop(): it advertises its name, RSSI and service UUID to every running
 * scan, accepts each connection, offers service ffe0 with characteristic ffe1 (write, notify), and
 * answers each request written there with a reply whose chars 21..23 are the result code.
 */
public class GateStandIn {
    public static final UUID GATE_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice mDevice;
    private final String mName;
    private final int mRssi;
    private final UUID mService;
    private final String mResultCode;
    private final List<String> mRequests = new ArrayList<>();
    private volatile boolean mRunning;
    private Thread mThread;

    /** resultCode: two hex digits, "00" for success. */
    public GateStandIn(String mac, String name, int rssi, UUID service, String resultCode) {
        mDevice = mAdapter.getRemoteDevice(mac);
        mName = name;
        mRssi = rssi;
        mService = service;
        mResultCode = resultCode;
    }

    public GateStandIn(String name, int rssi, String resultCode) {
        this("00:11:22:33:44:55", name, rssi, GATE_SERVICE, resultCode);
    }

    /** The requests written to the gate, as text. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public void start() {
        shadowOf(mDevice).setName(mName);
        BluetoothGattService service = new BluetoothGattService(mService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
        });
        mRunning = true;
        mThread = new Thread(() -> serve(characteristic), "gate-stand-in");
        mThread.start();
    }

    public void stop() throws InterruptedException {
        mRunning = false;
        mThread.join();
    }

    private void serve(BluetoothGattCharacteristic characteristic) {
        Set<BluetoothGatt> connected = new HashSet<>();
        Set<BluetoothGatt> answered = new HashSet<>();
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        while (mRunning) {
            // advertising: every running scan hears the gate
            for (ScanCallback callback : new ArrayList<>(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(mDevice, record, mRssi, SystemClock.elapsedRealtimeNanos()));
            }
            for (BluetoothGatt gatt : new ArrayList<>(shadowOf(mDevice).getBluetoothGatts())) {
                if (gatt == null || shadowOf(gatt).isClosed()) {
                    continue;
                }
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                if (connected.add(gatt)) {
                    shadow.notifyConnection(mDevice.getAddress());
                }
                byte[] written = shadow.getLatestWrittenBytes();
                String request = written == null ? "" : new String(written, StandardCharsets.UTF_8);
                if (!request.startsWith("BG*")) {
                    continue;
                }
                if (answered.add(gatt)) {
                    synchronized (this) {
                        mRequests.add(request);
                    }
                }
                // the app subscribes to the reply just after it writes, so the gate repeats it
                byte[] reply = ("GB*" + request.substring(3, 21) + mResultCode + "#\r\n").getBytes(StandardCharsets.UTF_8);
                characteristic.setValue(reply);
                shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic, reply);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        long bits = mService.getMostSignificantBits() >>> 32;
        adv.write(new byte[]{3, 0x03, (byte) bits, (byte) (bits >>> 8)}, 0, 4);
        return adv.toByteArray();
    }
}
