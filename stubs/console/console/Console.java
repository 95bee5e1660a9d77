// The console start: a stand-in for the Dart side of the app, the phone's user and the lamps. It
// launches MainActivity under Robolectric (the Android host), then reads lines from standard input:
//   <method> [json]             the Dart side calls that method on the channel
//   lamp <mac> <1|2> <rssi> [name]   a lamp advertising FF01 (1) or FF00 (2) is heard by a running scan
//   notify <mac> <hex>          that connected lamp notifies those bytes on FF03
//   bluetooth on|off            the user switches Bluetooth
//   wait <ms>                   that much time passes
//   stop, destroy               the activity is stopped or destroyed
// Robolectric's Bluetooth shadows play the radio; every answer and event comes from the app.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zalvarel.xunmin.campbosslight.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class Console {

    public static final String CHANNEL = "com.coalar.diylamp/btmanager";
    public static final String NOT_IMPLEMENTED = "notImplemented";
    public static final String NO_ANSWER = "no answer";

    private static final UUID WRITE = uuid("ff02");
    private static final UUID NOTIFY = uuid("ff03");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every event the app sent the Dart side, as {name, value}. */
    public final List<Object[]> events = new ArrayList<>();
    public boolean print = false;
    public ActivityController<MainActivity> activity;
    private final Map<String, BluetoothGatt> connectedLamps = new HashMap<>();

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        print = true;
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                line(line.trim());
            } catch (RuntimeException e) {
                System.out.println("error " + e);
            }
        }
    }

    static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** Starts MainActivity as Android does, on a phone with BLE and Bluetooth on. */
    public void launch() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        messenger().setDartSide((channel, method, value) -> {
            events.add(new Object[]{method, value});
            if (print) System.out.println("event " + method + " " + show(value));
        });
    }

    /** Runs one console line. */
    public void line(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.split("\\s+");
        switch (w[0]) {
            case "":
                return;
            case "lamp":
                lamp(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : null);
                break;
            case "notify":
                notify(a[0], a[1]);
                break;
            case "bluetooth":
                bluetooth(a[0].equals("on"));
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[0])));
                break;
            case "stop":
                activity.pause().stop();
                break;
            case "destroy":
                activity.destroy();
                break;
            default:
                Object answer = call(w[0], rest.isEmpty() ? null : json(new JSONTokener(rest).nextValue()));
                if (print) System.out.println("answer " + show(answer));
                return;
        }
        idle();
    }

    /** The Dart side calls a method; returns the value answered, NOT_IMPLEMENTED or NO_ANSWER. */
    public Object call(String method, Object arguments) {
        Object[] answer = {NO_ANSWER};
        messenger().call(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        idle();
        return answer[0];
    }

    private BinaryMessenger messenger() {
        return activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * A lamp offering service FF01 (type 1) or FF00 (type 2) accepts GATT connections from now
     * on, and a running scan hears its advertisement once.
     */
    public void lamp(String mac, int type, int rssi, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        UUID service = uuid(type == 1 ? "ff01" : "ff00");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            s.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(notify);
            ShadowBluetoothGatt lamp = shadowOf(gatt);
            lamp.addDiscoverableService(s);
            lamp.allowCharacteristicNotification(notify);
            connectedLamps.put(mac, gatt);
            // The lamp answers the connect request a moment later, as a radio does.
            new Handler(Looper.getMainLooper()).post(() -> lamp.notifyConnection(mac));
        });
        // Flags, then the complete list of 16-bit service UUIDs (little-endian), then the name.
        byte[] record = {2, 1, 6, 3, 3, (byte) (type == 1 ? 1 : 0), (byte) 0xFF};
        if (name != null) {
            byte[] withName = new byte[record.length + 2 + name.length()];
            System.arraycopy(record, 0, withName, 0, record.length);
            withName[record.length] = (byte) (name.length() + 1);
            withName[record.length + 1] = 9;
            System.arraycopy(name.getBytes(), 0, withName, record.length + 2, name.length());
            record = withName;
        }
        hear(mac, rssi, record);
    }

    /** A running scan hears one advertisement with this scan record. */
    public void hear(String mac, int rssi, byte[] record) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
        idle();
    }

    /** That connected lamp notifies the bytes on FF03, as the radio hands them to the app. */
    public void notify(String mac, String hex) {
        BluetoothGatt gatt = connectedLamps.get(mac);
        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(NOTIFY) != null) characteristic = service.getCharacteristic(NOTIFY);
        }
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        idle();
    }

    /** The user switches Bluetooth: the adapter's state changes and the system broadcasts each step. */
    public void bluetooth(boolean on) {
        int[] states = on ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            shadowOf(adapter()).setState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
            idle();
        }
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** JSON as the Dart side sends it: object as Map, number as Integer, string as String. */
    private static Object json(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(object.get(key)));
            }
            return map;
        }
        if (value instanceof Number) return ((Number) value).intValue();
        return value;
    }

    /** A value as printed: maps with their keys sorted. */
    public static String show(Object value) {
        if (value instanceof Map) {
            Map<String, String> sorted = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> sorted.put(String.valueOf(k), show(v)));
            return sorted.toString();
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(show(item));
            return items.toString();
        }
        return String.valueOf(value);
    }
}
