package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.lordazo.app.Protocol;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Y1 ball machine, a device that cannot be had here. It sits on Robolectric's
 * Bluetooth shadows and behaves by the app's own protocol (Protocol, MachineProgress,
 * MachineNotice): it advertises, accepts the GATT link, decodes the program written to fff5, feeds
 * it on START one ball at a time reporting counts on fff2, pauses, stops, and raises an alert on
 * fff3 or drops the link when told.
 */
public final class Y1Machine {
    public static final String NAME = "NESP-Y1";
    private static final int STOPPED = 3, RUNNING = 1, PAUSED = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private String model = "Y1";
    private BluetoothGatt gatt;
    private Link link;
    private BluetoothGattCharacteristic stateCharacteristic, alertCharacteristic;
    private int state = STOPPED, mode, total;
    private final List<Integer> feeds = new ArrayList<>();
    private final Runnable feed = this::feedNext;

    private Y1Machine() {
        device = ShadowBluetoothDevice.newInstance("D4:36:39:00:00:01");
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAME);
        shadow.setGattConnectionInterceptor(this::attach);
    }

    /** Switches the machine on beside the phone: Bluetooth on, the machine advertising. */
    public static Y1Machine nearby() {
        Y1Machine machine = new Y1Machine();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(machine.device, null, -50, 0L));
        return machine;
    }

    /** The name the machine reports in 2a24 from its next connection on. */
    public void model(String name) { model = name; }

    public int state() { return state; }

    /** Balls in the program last written to fff5. */
    public int balls() { return feeds.size(); }

    /** Raises a warning code on fff3, as MachineNotice reads it. */
    public void alert(int code) {
        if (link != null) notify(alertCharacteristic, field(new ByteArrayOutputStream(), 3, code).toByteArray());
    }

    /** Drops the link with a GATT error; the machine stops and accepts the next connection. */
    public void drop() {
        if (link == null) return;
        Link lost = link;
        BluetoothGatt lostGatt = gatt;
        link = null;
        gatt = null;
        stopFeeding(STOPPED);
        main.post(() -> lost.app.onConnectionStateChange(lostGatt, 8, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void attach(BluetoothGatt opened) {
        ShadowBluetoothGatt shadow = shadowOf(opened);
        gatt = opened;
        link = new Link(shadow.getGattCallback());
        shadow.setGattCallback(link);
        BluetoothGattService information = service("180a");
        information.addCharacteristic(readable("2a24", model.getBytes(StandardCharsets.UTF_8)));
        information.addCharacteristic(readable("2a26", "1.2.11".getBytes(StandardCharsets.UTF_8)));
        BluetoothGattService power = service("180f");
        // Battery Level (2a19) always reads 85 percent in this stub and never changes or notifies,
        // unlike a real Bluetooth battery service, whose value is meant to report the current
        // charge.
        power.addCharacteristic(readable("2a19", new byte[]{85}));
        BluetoothGattService y1 = service("fff0");
        y1.addCharacteristic(characteristic("fff1", BluetoothGattCharacteristic.PROPERTY_WRITE));
        y1.addCharacteristic(characteristic("fff5", BluetoothGattCharacteristic.PROPERTY_WRITE));
        stateCharacteristic = characteristic("fff2", BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        alertCharacteristic = characteristic("fff3", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (BluetoothGattCharacteristic notifying : new BluetoothGattCharacteristic[]{
                stateCharacteristic, alertCharacteristic}) {
            notifying.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            y1.addCharacteristic(notifying);
            shadow.allowCharacteristicNotification(notifying);
        }
        stateCharacteristic.setValue(report(0, 0));
        for (BluetoothGattService service : new BluetoothGattService[]{information, power, y1}) {
            shadow.addDiscoverableService(service);
        }
        // A phone reports the link some time after connectGatt returns, on the main thread.
        main.postDelayed(() -> { if (gatt == opened) shadow.notifyConnection(device.getAddress()); }, 300);
    }

    /** What the machine does with each acknowledged write. */
    private void written(BluetoothGattCharacteristic target, byte[] value) {
        String id = target.getUuid().toString().substring(4, 8);
        if (id.equals("fff5")) load(value);
        if (!id.equals("fff1")) return;
        long command = Protocol.scalarFields(value).get(3);
        if (command == Protocol.START && !feeds.isEmpty() && state != RUNNING) {
            state = RUNNING;
            publish(report(0, 0));
            main.postDelayed(feed, delay(total % feeds.size()));
        } else if (command == Protocol.PAUSE && state == RUNNING) {
            stopFeeding(PAUSED);
        } else if (command == Protocol.STOP) {
            stopFeeding(STOPPED);
            total = 0;
        }
    }

    /** Field 3 is the mode (0 sequence, 1 continuous), each field 4 one ball. */
    private void load(byte[] program) {
        feeds.clear();
        total = 0;
        int[] at = {0};
        while (at[0] < program.length) {
            long key = varint(program, at);
            if ((key & 7) == 0) {
                long value = varint(program, at);
                if (key >>> 3 == 3) mode = (int) value;
            } else {
                int length = (int) varint(program, at);
                byte[] ball = Arrays.copyOfRange(program, at[0], at[0] + length);
                at[0] += length;
                // Field 8 of a ball carries 10 - feed.
                feeds.add(10 - Protocol.scalarFields(ball).get(8).intValue());
            }
        }
    }

    private void feedNext() {
        if (state != RUNNING) return;
        total++;
        publish(report(total, 1));
        if (mode == 1 || total < feeds.size()) main.postDelayed(feed, delay(total % feeds.size()));
    }

    /** Feed 9 is about 3 s between balls, feed 1 about 11 s. */
    private long delay(int ball) { return 3_000L + (9 - feeds.get(ball)) * 1_000L; }

    private void stopFeeding(int next) {
        main.removeCallbacks(feed);
        state = next;
        if (link != null) publish(report(total, total == 0 ? 0 : 1));
    }

    private byte[] report(int fed, int local) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 3, state);
        field(out, 4, fed == 0 ? 0 : (fed - 1) % feeds.size());
        field(out, 5, feeds.size());
        field(out, 6, fed);
        field(out, 7, local);
        return out.toByteArray();
    }

    private void publish(byte[] value) {
        stateCharacteristic.setValue(value);
        notify(stateCharacteristic, value);
    }

    private void notify(BluetoothGattCharacteristic source, byte[] value) {
        Link current = link;
        BluetoothGatt currentGatt = gatt;
        main.postDelayed(() -> {
            if (link == current && current != null) current.app.onCharacteristicChanged(currentGatt, source, value.clone());
        }, 50);
    }

    private static ByteArrayOutputStream field(ByteArrayOutputStream out, int number, long value) {
        out.write(number << 3);
        do {
            int low = (int) (value & 0x7f);
            value >>>= 7;
            out.write(low | (value == 0 ? 0 : 0x80));
        } while (value != 0);
        return out;
    }

    private static long varint(byte[] data, int[] at) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = data[at[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) return value;
        }
    }

    private static UUID uuid(String id) { return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"); }

    private static BluetoothGattService service(String id) {
        return new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(String id, int properties) {
        return new BluetoothGattCharacteristic(uuid(id), properties, 0);
    }

    private static BluetoothGattCharacteristic readable(String id, byte[] value) {
        BluetoothGattCharacteristic read = characteristic(id, BluetoothGattCharacteristic.PROPERTY_READ);
        read.setValue(value);
        return read;
    }

    /** Passes every answer of the link to the app's callback and lets the machine see writes. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) { this.app = app; }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            written(c, c.getValue().clone());
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
    }
}
