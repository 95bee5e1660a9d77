/*
 * Runs the app's Bluetooth LE work from one shared instance: scans, GATT connections, and write,
 * notify and MTU requests on connected devices. Each advertisement during a scan goes to the
 * listener and into heard, and each new mac also goes into scanned. The scan runs until cancelScan
 * ends it, either by hand or from the posted timeout. connect looks the mac up in heard, so the
 * device keeps its advertised record. It then hands the device to a Connection, which owns the
 * GATT, retries after failures and counts as connected only once services are discovered. Each
 * request stores its callback on that Connection and posts a timeout that the matching GATT
 * callback removes.
 */
package manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util.HexUtils;
import app.util.LogUtils;

import callback.ConnectCallback;
import callback.MtuChangeCallback;
import callback.NotifyCallback;
import callback.ScanListener;
import callback.WriteCallback;

import data.BleDevice;
import data.BleState;

import exception.BleException;

import scan.BleScanRule;

/**
 * Singleton over Android's Bluetooth API: LE scans, GATT connections and the write, notify and MTU
 * requests on them. Every callback and timeout runs on the main looper.
 */
@SuppressLint("MissingPermission")
public class BleManager {

    /**
     * The Client Characteristic Configuration descriptor that startNotify writes to switch
     * notifications on; a characteristic without it cannot be subscribed.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance = null;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every timeout, retry and GATT callback is posted here, so they run one at a time on the main
     * thread, in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until init; isSupportBle dereferences it, and Connection.open passes it to
     * connectGatt.
     */
    private Application context;
    /**
     * Null on a device without Bluetooth. In that case scan reports a failed start, connect
     * returns null for an unheard mac, and isBlueEnable answers false.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Defaults are no retry, 5000 ms between tries, 10000 ms for each try to reach service
     * discovery, and 5000 ms for a write, notify or MTU answer. Example: with count 2 and these
     * times, a device that never answers is reported failed after 3 × 10000 + 2 × 5000 = 40000 ms.
     */
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    /**
     * Uses the builder's default of 10000 ms until setScanRule replaces it; only its timeout is
     * read, when a scan starts.
     */
    private BleScanRule scanRule = new BleScanRule.BleScanRuleBuilder().build();
    /**
     * STATE_SCANNING holds only between a scan the adapter accepted and the cancelScan that ends
     * it.
     */
    private BleState state = BleState.STATE_IDLE;
    private ScanListener scanListener;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Kept as one object so that cancelScan's removeCallbacks matches the Runnable that scan
     * posted; a new method reference each time would never be removed.
     */
    private final Runnable scanTimeout = this::cancelScan;
    /**
     * The current scan's devices, one per mac in first-heard order; each scan clears it, and it is
     * handed out only as a copy.
     */
    private final List<BleDevice> scanned = new ArrayList<>();

    // Every device ever heard, by mac, so that a connect keeps its advertised scan record.
    private final Map<String, BleDevice> heard = new HashMap<>();
    // Every connection opened and not yet failed or lost, by mac, in the order they were opened.
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    /**
     * Must run before the rest: it supplies the context and looks up the default adapter.
     */
    public void init(Application application) {
        context = application;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Sets a static flag, so it applies to every later log line from any caller.
     */
    public BleManager enableLog(boolean enable) {
        LogUtils.enabled = enable;
        return this;
    }

    /**
     * Read when a Connection is built, so it changes only later connects; a count of 0 reports the
     * first failure at once.
     */
    public BleManager setReConnectCount(int count, long intervalMs) {
        reConnectCount = count;
        reConnectInterval = intervalMs;
        return this;
    }

    public BleManager setConnectOverTime(long ms) {
        connectOverTime = ms;
        return this;
    }

    public BleManager setOperateTimeout(int ms) {
        operateTimeout = ms;
        return this;
    }

    /**
     * Needs init first, as context is null before it.
     */
    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Asks the adapter to turn on and returns without waiting; does nothing when there is no
     * adapter.
     */
    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * True only after init and while the adapter is on.
     */
    public boolean isReady() {
        return context != null && isBlueEnable();
    }

    public BleState getState() {
        return state;
    }

    public void setScanRule(BleScanRule rule) {
        scanRule = rule;
    }

    /**
     * Starts a fresh scan: clears the last results, swaps in the listener, then tells it whether
     * the adapter accepted. Only an accepted scan moves to STATE_SCANNING and gets its timeout, so
     * a refused one never reports onScanFinished.
     */
    public void scan(ScanListener listener) {
        scanned.clear();
        scanListener = listener;
        // Kept in a field because stopLeScan must receive the same callback object that
        // startLeScan registered.
        leScanCallback = (device, rssi, scanRecord) -> onLeScan(new BleDevice(device, rssi, scanRecord));
        boolean started = bluetoothAdapter != null && bluetoothAdapter.startLeScan(leScanCallback);
        if (started) {
            state = BleState.STATE_SCANNING;
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
        LogUtils.logInfo("scan started: " + started);
        listener.onScanStarted(started);
    }

    /**
     * Each advertisement during a running scan updates heard and reaches onLeScan; the search of
     * scanned passes only a mac's first hearing to onScanning. Example: a mac heard three times
     * gives three onLeScan calls, one onScanning and one entry in the finished list. heard keeps
     * that mac's latest rssi and record.
     */
    private void onLeScan(BleDevice bleDevice) {
        // Drops results that the stack delivers after the scan has ended.
        if (state != BleState.STATE_SCANNING) return;
        heard.put(bleDevice.getMac(), bleDevice);
        scanListener.onLeScan(bleDevice);
        for (BleDevice d : scanned) {
            if (d.getMac().equals(bleDevice.getMac())) return;
        }
        scanned.add(bleDevice);
        scanListener.onScanning(bleDevice);
    }

    /**
     * Stops a running scan, which then finishes as a timeout would; does nothing when idle.
     */
    public void cancelScan() {
        // Makes a second call do nothing, including a timeout firing after a manual cancel, so the
        // listener hears one finish per scan.
        if (state != BleState.STATE_SCANNING) return;
        state = BleState.STATE_IDLE;
        handler.removeCallbacks(scanTimeout);
        bluetoothAdapter.stopLeScan(leScanCallback);
        LogUtils.logInfo("scan finished, heard " + scanned.size());
        // A copy, so a later scan clearing scanned leaves the list the listener holds intact.
        scanListener.onScanFinished(new ArrayList<>(scanned));
    }

    /**
     * Returns the GATT of the connection, or null when the mac names no device.
     */
    public BluetoothGatt connect(String mac, ConnectCallback callback) {
        // A mac heard by any scan reuses that BleDevice with its rssi and scan record; an unheard
        // but well-formed mac gets one with rssi 0 and no record. A malformed mac, or no adapter,
        // returns null before any callback.
        BleDevice bleDevice = heard.get(mac);
        if (bleDevice == null) {
            if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) return null;
            bleDevice = new BleDevice(bluetoothAdapter.getRemoteDevice(mac), 0, null);
        }
        Connection connection = new Connection(bleDevice, callback);
        // Listed before open so the GATT callbacks find it; until discovery succeeds, connected()
        // and getAllDevices skip it.
        connections.put(mac, connection);
        // onStartConnect comes before the GATT is opened, and so before any success or failure.
        callback.onStartConnect();
        return connection.open();
    }

    public boolean isConnected(String mac) {
        return connected(mac) != null;
    }

    /**
     * Only connections past service discovery, in the order they were opened.
     */
    public List<BleDevice> getAllDevices() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.connected) devices.add(connection.device);
        }
        return devices;
    }

    /**
     * Matches by mac and returns the stored device, which carries the GATT, rather than the one
     * passed in; null when that mac is not connected.
     */
    public BleDevice findBleDevice(BleDevice bleDevice) {
        Connection connection = connected(bleDevice.getMac());
        return connection == null ? null : connection.device;
    }

    /**
     * The one test of connectedness that every request uses: a Connection still discovering
     * services, waiting to retry or already dropped counts as absent.
     */
    private Connection connected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.connected ? connection : null;
    }

    /**
     * The characteristic of a connected device, or null when the device, service or
     * characteristic is missing.
     */
    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid,
                                                       String characteristicUuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed uuid string, so such
        // input escapes as an exception rather than a failure callback.
        if (connection == null) return null;
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Writes the data whole; split is not used.
     */
    public void writeData(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                          byte[] data, boolean split, WriteCallback callback) {
        // Failures found here are reported synchronously before returning; an accepted write's
        // result arrives later through onCharacteristicWrite or the write timeout.
        Connection connection = connected(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(BleException.other("no characteristic " + characteristicUuid
                    + " in service " + serviceUuid));
            return;
        }
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailure(BleException.other("write refused"));
            return;
        }
        LogUtils.logInfo("write " + HexUtils.toLowerHex(data) + " to " + bleDevice.getMac());
        // Stored only after the stack accepted the write, so onCharacteristicWrite can hand these
        // bytes back.
        connection.written = data;
        connection.writeCallback = callback;
        handler.postDelayed(connection.writeTimeout, operateTimeout);
    }

    public void startNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                            NotifyCallback callback) {
        Connection connection = connected(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        // A non-null descriptor means the characteristic, and so the connection, were found, so
        // the gatt calls below have a connection.
        BluetoothGattDescriptor descriptor = characteristic == null ? null
                : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // setCharacteristicNotification only lets the stack deliver changes locally; the
        // descriptor write below is what asks the peripheral to send them.
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(BleException.other("no notification on " + characteristicUuid
                    + " in service " + serviceUuid));
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            callback.onNotifyFailure(BleException.other("descriptor write refused"));
            return;
        }
        UUID uuid = characteristic.getUuid();
        // Runs when no descriptor write answer came in time. It removes both entries, so a late
        // answer is dropped and no later value reaches this callback.
        Runnable timeout = () -> {
            connection.notifyTimeouts.remove(uuid);
            connection.notifyCallbacks.remove(uuid).onNotifyFailure(BleException.timeout("notify"));
        };
        // Keyed by characteristic uuid. When this runs on the main looper, the entries exist
        // before any posted onDescriptorWrite for them can run.
        connection.notifyCallbacks.put(uuid, callback);
        connection.notifyTimeouts.put(uuid, timeout);
        handler.postDelayed(timeout, operateTimeout);
    }

    public void setMtu(BleDevice bleDevice, int mtu, MtuChangeCallback callback) {
        Connection connection = connected(bleDevice.getMac());
        // A missing connection and a refused request give the same failure.
        if (connection == null || !connection.gatt.requestMtu(mtu)) {
            callback.onSetMtuFailure(BleException.other("mtu request refused"));
            return;
        }
        // The answer comes through onMtuChanged or mtuTimeout, whichever runs first; each clears
        // mtuCallback, so the other then finds nothing.
        connection.mtuCallback = callback;
        handler.postDelayed(connection.mtuTimeout, operateTimeout);
    }

    /**
     * Only starts the disconnect: the flag marks it as asked for, and onDisConnected and the
     * removal come later from onConnectionStateChange. A connection still discovering services is
     * not touched.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = connected(bleDevice.getMac());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        // Walks a fresh list, so removals from connections during the disconnects cannot disturb
        // the loop.
        for (BleDevice bleDevice : getAllDevices()) {
            disconnect(bleDevice);
        }
    }

    /**
     * Stops a scan, disconnects and closes every GATT and forgets all state.
     */
    public void destroy() {
        // A running scan still reports onScanFinished to its listener here.
        cancelScan();
        for (Connection connection : connections.values()) {
            // A connection waiting to try again has no GATT open.
            if (connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
            }
        }
        connections.clear();
        heard.clear();
        // Clearing the handler drops pending timeouts, retries and GATT callbacks already posted,
        // so none of them runs against the emptied maps.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One device's GATT connection. Its callbacks come on a binder thread and are handed to the
     * main looper; those of a GATT already given up are dropped.
     */
    private class Connection extends BluetoothGattCallback {

        final BleDevice device;
        final ConnectCallback callback;
        BluetoothGatt gatt;
        /**
         * Copied from reConnectCount when the connection is made; fail counts it down.
         */
        int retriesLeft = reConnectCount;
        /**
         * Set only by a successful service discovery; write, notify, MTU and disconnect all
         * require it.
         */
        boolean connected = false;
        /**
         * Set by disconnect and passed to onDisConnected, so a requested disconnect can be told
         * from a lost link.
         */
        boolean activeDisconnect = false;

        /**
         * Posted by each open and removed by fail and by a successful discovery; when it fires,
         * fail closes the GATT and may retry.
         */
        final Runnable connectTimeout = () -> fail(BleException.timeout("connect"));

        byte[] written;
        WriteCallback writeCallback;
        /**
         * Clears writeCallback before reporting, so a late onCharacteristicWrite finds null and is
         * dropped.
         */
        final Runnable writeTimeout = () -> {
            WriteCallback callback = writeCallback;
            writeCallback = null;
            callback.onWriteFailure(BleException.timeout("write"));
        };

        MtuChangeCallback mtuCallback;
        final Runnable mtuTimeout = () -> {
            MtuChangeCallback callback = mtuCallback;
            mtuCallback = null;
            callback.onSetMtuFailure(BleException.timeout("mtu"));
        };

        /**
         * One callback per characteristic uuid; a callback stays here after onNotifySuccess to
         * receive changed values.
         */
        final Map<UUID, NotifyCallback> notifyCallbacks = new HashMap<>();
        /**
         * Holds an entry only while a descriptor write is unanswered; onDescriptorWrite treats a
         * missing entry as nothing pending.
         */
        final Map<UUID, Runnable> notifyTimeouts = new HashMap<>();

        Connection(BleDevice device, ConnectCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        /**
         * Each try opens a new GATT with autoConnect false, a direct connect. Replacing gatt makes
         * callbacks from an earlier try fail the g != gatt test.
         */
        BluetoothGatt open() {
            LogUtils.logInfo("connect " + device.getMac());
            gatt = device.getDevice().connectGatt(context, false, this);
            handler.postDelayed(connectTimeout, connectOverTime);
            return gatt;
        }

        /**
         * Closes this try's GATT, then either retries after reConnectInterval or gives up. gatt is
         * nulled first, so any callback the closed GATT still sends is ignored. Example: with
         * reConnectCount 1, the first failure sets retriesLeft to 0 and reopens after the
         * interval; the second failure removes the connection and calls onConnectFail.
         */
        void fail(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            BluetoothGatt failed = gatt;
            gatt = null;
            failed.disconnect();
            failed.close();
            LogUtils.logWarn("connect " + device.getMac() + " failed: " + exception.getDescription());
            if (retriesLeft > 0) {
                retriesLeft--;
                handler.postDelayed(this::open, reConnectInterval);
                return;
            }
            // Removes the entry only if it is still this one, so a newer connect to the same mac
            // is kept.
            connections.remove(device.getMac(), this);
            callback.onConnectFail(device, exception);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Compares g on the main thread against whichever GATT is current when the posted
            // check runs.
            handler.post(() -> {
                if (g != gatt) return;
                // Three cases. A new link starts discovery once; a loss after success is reported
                // as a disconnect; a disconnect while connecting fails this try with its status.
                // Any other state, such as connecting, changes nothing.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // The !connected test keeps a repeated connected report from starting
                    // discovery again after success.
                    if (!connected && !g.discoverServices()) fail(BleException.other("service discovery refused"));
                } else if (connected) {
                    // The connection is kept until the callback has run, so the device is still
                    // found while it is told.
                    LogUtils.logInfo("disconnected " + device.getMac());
                    callback.onDisConnected(activeDisconnect, device, g, status);
                    connections.remove(device.getMac(), this);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Example: a disconnect with status s during a try becomes a GATT error
                    // described as "gatt status s", and fail may then retry.
                    fail(BleException.gatt(status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                // Repeats after success are ignored; a failed discovery fails the try like a lost
                // link.
                if (g != gatt || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(BleException.gatt(status));
                    return;
                }
                // Removing the timeout before marking the connection connected keeps it from
                // failing a connection that has just succeeded.
                handler.removeCallbacks(connectTimeout);
                connected = true;
                device.setBluetoothGatt(g);
                // status here is always GATT_SUCCESS.
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                // A null writeCallback means the timeout already reported or no write is pending,
                // so the answer is dropped.
                if (g != gatt || writeCallback == null) return;
                handler.removeCallbacks(writeTimeout);
                WriteCallback callback = writeCallback;
                writeCallback = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The data was written whole, so progress is always 1 of 1.
                    callback.onWriteSuccess(1, 1, written);
                } else {
                    callback.onWriteFailure(BleException.gatt(status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Read now on the callback's thread, before the handoff.
            UUID uuid = descriptor.getCharacteristic().getUuid();
            handler.post(() -> {
                // Removing the timeout both claims the pending request and shows whether there was
                // one; answers from an old GATT, or with none pending, stop here.
                Runnable timeout = g == gatt ? notifyTimeouts.remove(uuid) : null;
                if (timeout == null) return;
                handler.removeCallbacks(timeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // On success the callback stays registered to receive changed values; a
                    // failure removes it.
                    notifyCallbacks.get(uuid).onNotifySuccess();
                } else {
                    notifyCallbacks.remove(uuid).onNotifyFailure(BleException.gatt(status));
                }
            });
        }

        // Before Android 13 the value comes only on the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value is read here on the callback's thread, before the handoff to the main
            // looper.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID uuid = characteristic.getUuid();
            handler.post(() -> {
                // Values for a characteristic with no registered callback, or from an old GATT,
                // are dropped. The callback is stored once startNotify sends its request, so
                // values can reach it before onNotifySuccess.
                NotifyCallback notifyCallback = g == gatt ? notifyCallbacks.get(uuid) : null;
                if (notifyCallback != null) notifyCallback.onCharacteristicChanged(value);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                // The reported mtu is the size the stack granted, which may differ from the size
                // asked for.
                if (g != gatt || mtuCallback == null) return;
                handler.removeCallbacks(mtuTimeout);
                MtuChangeCallback callback = mtuCallback;
                mtuCallback = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onMtuChanged(mtu);
                } else {
                    callback.onSetMtuFailure(BleException.gatt(status));
                }
            });
        }
    }
}
