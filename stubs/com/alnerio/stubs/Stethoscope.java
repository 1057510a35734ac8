package com.alnerio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.alnerio.android.AudioDecoder;
import com.alnerio.android.EkoCoreGattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Bluetooth LE stethoscope, and for the phone's Bluetooth side, on Robolectric's
 * Bluetooth shadows. The app reaches it only through the Android Bluetooth API: it answers LE
 * scans, takes connections, offers its data service, and once notifications are on sends one
 * 20-byte packet per tick() (32 samples of a generated heartbeat, coded with the app's own
 * AudioDecoder; 125 ticks make a second at 4000 Hz). It applies volume writes, restarts its
 * stream on the reset write, and decodes the recordings the app streams to it, asking for more
 * with short packets. Not a model of the real device beyond the packets the app reads and writes.
 */
public class Stethoscope extends BluetoothGattCallback {
    public static final String NAME = "Alnerio Core";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final int BATTERY = 102;
    public static final int TICK_MILLIS = 8;

    private final AudioDecoder encoder = new AudioDecoder();
    private final AudioDecoder decoder = new AudioDecoder();
    /** What the app streamed to the device for playback, as 16-bit little-endian PCM. */
    public final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(
            UUID.fromString(EkoCoreGattAttributes.DATA_PACKET), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private boolean streamStart;
    private int volume = 3;
    private int queued;
    private long sample;

    /**
     * Sets up the phone (Bluetooth LE present and on, location granted) and puts the device in
     * range.
     */
    public static Stethoscope install(Application application) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

        Stethoscope device = new Stethoscope();
        BluetoothDevice remote = adapter.getRemoteDevice(ADDRESS);
        shadowOf(remote).setName(NAME);
        shadowOf(remote).setGattConnectionInterceptor(device::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(remote, ScanRecord.parseFromBytes(advertisement()), -50, 0));
        return device;
    }

    /** Advertising data: the complete name and the data service's 128-bit UUID. */
    private static byte[] advertisement() {
        UUID uuid = UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA);
        ByteBuffer data = ByteBuffer.allocate(20 + NAME.length()).order(ByteOrder.LITTLE_ENDIAN);
        data.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        data.put((byte) (NAME.length() + 1)).put((byte) 0x09).put(NAME.getBytes());
        return data.array();
    }

    private void connected(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt link = shadowOf(newGatt);
        gatt = newGatt;
        app = link.getGattCallback();
        link.setGattCallback(this);

        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(
                UUID.fromString(EkoCoreGattAttributes.DATA_PACKET),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        packet.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(EkoCoreGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(packet);
        link.addDiscoverableService(service);
        // The link takes a few connection intervals to come up.
        new Handler(Looper.getMainLooper()).postDelayed(() -> link.notifyConnection(ADDRESS), 30);
    }

    public synchronized boolean isNotifying() {
        return notifying;
    }

    public synchronized int volume() {
        return volume;
    }

    /** The device's sound at sample n: a 60 Hz tone in a lub-dub envelope, 72 beats a minute. */
    public static int signal(long n) {
        double t = n / 4000.0;
        double beat = t % (60 / 72.0);
        double envelope = beat < 0.1 ? 8000 : beat > 0.3 && beat < 0.38 ? 5000 : 0;
        return (int) (envelope * Math.sin(2 * Math.PI * 60 * t));
    }

    /** One packet period: sends the next notification while notifications are on. */
    public synchronized void tick() {
        if (!notifying) return;
        byte[] packet;
        if (queued > 0 && --queued == 0) {
            // played all it was sent: ask for more
            packet = new byte[]{(byte) BATTERY, (byte) volume};
        } else {
            packet = new byte[20];
            if (streamStart) encoder.initialize();
            int[] samples = new int[32];
            for (int i = 0; i < samples.length; i++) samples[i] = signal(sample++);
            System.arraycopy(encoder.encode(samples), 0, packet, 4, 16);
            packet[0] = (byte) (BATTERY | (streamStart ? 0x80 : 0));
            packet[1] = (byte) volume;
            streamStart = false;
        }
        notifier.setValue(packet);
        app.onCharacteristicChanged(gatt, notifier);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        synchronized (this) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) notifying = false;
        }
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        synchronized (this) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        written(characteristic.getValue());
        app.onCharacteristicWrite(g, characteristic, status);
    }

    private synchronized void written(byte[] value) {
        if (value.length == 4 && (value[0] & 0x80) != 0) {
            streamStart = true;
        } else if (value.length == 4 && (value[1] & 0x80) != 0) {
            volume = value[1] & 0x07;
        } else if (value.length == 20) {
            if ((value[0] & 0x80) != 0) decoder.initialize();
            played.write(decoder.decode(Arrays.copyOfRange(value, 4, 20)), 0, 64);
            queued++;
        }
    }
}
