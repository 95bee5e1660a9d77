/*
 * Sends the app's channel calls through the console and checks each call's answer and the named
 * events it sends, reading the lamp's side from Robolectric shadows. Each test starts from a
 * freshly launched activity, and teardown destroys it unless the test already did. Helpers pick
 * recorded events by name, build argument maps, and connect a lamp through a real scan so its
 * advertisement reaches the manager's heard map. The manager is one shared instance across tests;
 * destroying the activity empties its connections, as
 * onDestroyDisconnectsEveryLampAndDestroysTheManager checks.
 */
package com.zalvarel.xunmin.campbosslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import console.Console;
import data.BleState;
import exception.BleException;
import manager.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One test for each job of shared/JOBS.md, through MainActivity as Robolectric launches it, the
 * Dart side and the lamps played by the console.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Two lamps with distinct macs, so tests can tell a connected lamp from one that is not.
     */
    static final String LAMP = "AA:BB:CC:DD:EE:01";
    static final String LAMP_2 = "AA:BB:CC:DD:EE:02";

    final Console console = new Console();

    @Before
    public void launch() {
        console.launch();
    }

    @After
    public void destroy() {
        // Skipped when the test has already destroyed the activity, as the onDestroy test does.
        if (!console.activity.get().isDestroyed()) console.activity.destroy();
    }

    /**
     * Values of every event with that name, in sending order; empty when none was sent.
     */
    List<Object> events(String name) {
        List<Object> values = new ArrayList<>();
        for (Object[] event : console.events) {
            if (event[0].equals(name)) values.add(event[1]);
        }
        return values;
    }

    /**
     * Throws IndexOutOfBoundsException when no such event was sent, which fails the test.
     */
    Map<?, ?> last(String name) {
        List<Object> values = events(name);
        return (Map<?, ?>) values.get(values.size() - 1);
    }

    /**
     * Takes alternating keys and values, and a later duplicate key wins. Example:
     * args("deviceMac", LAMP, "mtu", 185) gives a two-entry map.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Initialised, and the lamp heard by a scan and connected. */
    void connected(String mac, int type) {
        // The scan must be running when the lamp advertises; otherwise the manager drops the
        // advertisement, and the connect loses the type and scan record.
        console.call("initBle", null);
        console.call("startScan", null);
        console.lamp(mac, type, -60, "Lamp");
        assertEquals(1, console.call("connectAddress", mac));
    }

    /** The lamp's side of its latest connection. */
    static BluetoothGatt gatt(String mac) {
        // Robolectric's shadow lists every GATT opened to that device, so the last one belongs to
        // the latest connect.
        List<BluetoothGatt> gatts = shadowOf(Console.adapter().getRemoteDevice(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void startSetsTheChannelHandlerAndRegistersTheBluetoothReceiver() {
        // The receiver is found by its filter's action, whatever other receivers are registered.
        assertEquals(1, console.call("initBle", null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void initBleReadiesTheManager() {
        assertEquals(1, console.call("initBle", null));
        assertTrue(BleManager.getInstance().isReady());
        // isSupportBle is sent only when BLE is missing, as
        // initBleOnAPhoneWithoutBleSendsIsSupportBleZero shows.
        assertTrue(events("isSupportBle").isEmpty());
    }

    @Test
    public void guardAnswersNotImplementedBeforeInitAndTurnsBluetoothOn() {
        // Before initBle, even a known method answers NOT_IMPLEMENTED.
        assertEquals(Console.NOT_IMPLEMENTED, console.call("startScan", null));
        console.call("initBle", null);
        // With the adapter off, the guard refuses the call and turns the adapter back on, which
        // isEnabled then confirms.
        shadowOf(Console.adapter()).setState(BluetoothAdapter.STATE_OFF);
        assertEquals(Console.NOT_IMPLEMENTED, console.call("getConnectedAddress", null));
        assertTrue(Console.adapter().isEnabled());
    }

    @Test
    public void scanListsLampsAndReportsItsEnd() throws Exception {
        console.call("initBle", null);
        assertEquals(1, console.call("startScan", args("timeOut", 5000)));
        // 17 marks the start and is sent at once, before any lamp is heard.
        assertEquals(Arrays.asList(17), events("statusCode"));
        console.lamp(LAMP, 1, -60, "Lamp");
        // The first deviceList event lists the one lamp with its mac, advertised type and name.
        List<?> list = (List<?>) events("deviceList").get(0);
        assertEquals(1, list.size());
        assertEquals(LAMP, ((Map<?, ?>) list.get(0)).get("ble_address"));
        assertEquals(1, ((Map<?, ?>) list.get(0)).get("type"));
        assertEquals("Lamp", ((Map<?, ?>) list.get(0)).get("ble_name"));
        // The 5000 ms timeOut is not what ends this scan: after waits totalling 19999 no end is
        // reported, and one more brings 18.
        console.line("wait 19999");
        assertEquals(Arrays.asList(17), events("statusCode"));
        console.line("wait 1");
        assertEquals(Arrays.asList(17, 18), events("statusCode"));
    }

    @Test
    public void stopScanAndOnStopStopARunningScan() {
        console.call("initBle", null);
        // refreshScan starts a scan too, which is where the 17 in the events comes from.
        console.call("refreshScan", null);
        assertEquals(1, console.call("stopScan", null));
        assertEquals(BleState.STATE_IDLE, BleManager.getInstance().getState());
        assertEquals(Arrays.asList(17, 18), events("statusCode"));
        // This second scan is then ended by pausing and stopping the activity.
        console.call("startScan", null);
        console.activity.pause().stop();
        assertEquals(BleState.STATE_IDLE, BleManager.getInstance().getState());
    }

    @Test
    public void connectReportsStartedThenConnected() {
        connected(LAMP, 1);
        // The first connectState is 1, sent when connecting starts; 100 follows with the lamp's
        // advertised details.
        assertEquals(1, ((Map<?, ?>) events("connectState").get(0)).get("connectState"));
        Map<?, ?> state = last("connectState");
        assertEquals(100, state.get("connectState"));
        assertEquals(LAMP, state.get("deviceMac"));
        assertEquals(1, state.get("type"));
        assertEquals("Lamp", state.get("ble_name"));
        assertEquals(-60, state.get("ble_rssi"));
        // The whole advertised record as lowercase hex, kept because the scan heard the lamp.
        assertEquals("020106030301ff05094c616d70", state.get("ble_scanRecord"));

        console.lamp(LAMP_2, 2, -70, null);
        // backConnect takes the mac inside a map, and the type comes from LAMP_2's own
        // advertisement.
        assertEquals(1, console.call("backConnect", args("address", LAMP_2)));
        assertEquals(2, last("connectState").get("type"));
    }

    @Test
    public void startNotifyForwardsLampNotifications() {
        connected(LAMP, 1);
        // notifySuccess carries the mac; each notification then arrives as receivedValue, with its
        // bytes as lowercase hex.
        assertEquals(1, console.call("startNotify", LAMP));
        assertEquals(Arrays.asList(LAMP), events("notifySuccess"));
        console.notify(LAMP, "a0ff01");
        assertEquals(args("deviceMac", LAMP, "bytes", "a0ff01"), last("receivedValue"));
    }

    @Test
    public void sendBytesWritesTheHexToTheLamp() {
        connected(LAMP, 1);
        assertEquals(1, console.call("sendBytes", args("deviceMac", LAMP, "strBytes", "A0b1", "type", 1)));
        // The event echoes the hex as sent, in mixed case, with progress 1 of 1, while the lamp's
        // GATT received the bytes A0 B1.
        assertEquals(args("deviceMac", LAMP, "sendBytes", "A0b1", "result", 1, "current", 1, "total", 1),
                last("writeState"));
        assertTrue(Arrays.equals(new byte[]{(byte) 0xA0, (byte) 0xB1}, shadowOf(gatt(LAMP)).getLatestWrittenBytes()));
        // These answer 0: a lamp that is not connected, a one-digit string, and a call without a
        // type.
        assertEquals(0, console.call("sendBytes", args("deviceMac", LAMP_2, "strBytes", "01", "type", 1)));
        assertEquals(0, console.call("sendBytes", args("deviceMac", LAMP, "strBytes", "0", "type", 1)));
        assertEquals(0, console.call("sendBytes", args("deviceMac", LAMP, "strBytes", "01")));
    }

    @Test
    public void setMtuReportsTheGrantedSize() {
        connected(LAMP, 1);
        assertEquals(1, console.call("setMTU", args("deviceMac", LAMP, "mtu", 185)));
        // setValue is the size asked for, and mtuValue the size granted.
        assertEquals(args("setValue", 185, "mtuValue", 185, "deviceMac", LAMP), last("setMTUSuccess"));
        // A missing mtu or an unconnected lamp answers 0.
        assertEquals(0, console.call("setMTU", args("deviceMac", LAMP)));
        assertEquals(0, console.call("setMTU", args("deviceMac", LAMP_2, "mtu", 185)));
    }

    @Test
    public void disConnectAddressDisconnectsAndClosesTheGatt() {
        connected(LAMP, 1);
        BluetoothGatt gatt = gatt(LAMP);
        assertEquals(1, console.call("disConnectAddress", LAMP));
        // 101 comes with only the mac, and the GATT of that connection is closed.
        assertEquals(args("deviceMac", LAMP, "connectState", 101), last("connectState"));
        assertTrue(shadowOf(gatt).isClosed());
        // The lamp is no longer connected, so a second disconnect answers 0.
        assertEquals(0, console.call("disConnectAddress", LAMP));
    }

    @Test
    public void disConnectAllDisconnectsEveryLamp() {
        connected(LAMP, 1);
        console.lamp(LAMP_2, 2, -70, null);
        // LAMP_2's answer is not checked; the count of two shows it connected.
        console.call("connectAddress", LAMP_2);
        assertEquals(2, BleManager.getInstance().getAllDevices().size());
        assertEquals(1, console.call("disConnectAll", null));
        List<Object> states = events("connectState");
        // Disconnect reports come in the order the lamps were connected.
        assertEquals(args("deviceMac", LAMP, "connectState", 101), states.get(states.size() - 2));
        assertEquals(args("deviceMac", LAMP_2, "connectState", 101), states.get(states.size() - 1));
        assertTrue(BleManager.getInstance().getAllDevices().isEmpty());
    }

    @Test
    public void getConnectedAddressAnswersTheConnectedLamp() {
        console.call("initBle", null);
        // With no lamp connected the answer is the empty string; with two connected, it is the
        // first one.
        assertEquals("", console.call("getConnectedAddress", null));
        connected(LAMP, 1);
        console.lamp(LAMP_2, 2, -70, null);
        console.call("connectAddress", LAMP_2);
        assertEquals(LAMP, console.call("getConnectedAddress", null));
    }

    @Test
    public void bluetoothSwitchesAreReported() {
        console.bluetooth(false);
        // Turning Bluetooth off gives two bleState 0 events, and turning it on gives two more, 2
        // then 1.
        assertEquals(Arrays.asList(0, 0), events("bleState"));
        console.bluetooth(true);
        assertEquals(Arrays.asList(0, 0, 2, 1), events("bleState"));
    }

    @Test
    public void onDestroyDisconnectsEveryLampAndDestroysTheManager() {
        connected(LAMP, 1);
        BluetoothGatt gatt = gatt(LAMP);
        // The whole lifecycle is run down here, which is why teardown skips its own destroy.
        console.activity.pause().stop().destroy();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(BleManager.getInstance().getAllDevices().isEmpty());
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        console.call("initBle", null);
        // An unknown method answers NOT_IMPLEMENTED even after init.
        assertEquals(Console.NOT_IMPLEMENTED, console.call("reboot", null));
    }

    // The rules that the jobs rest on.

    @Test
    public void scanListsOnlyLampsNamingFf01OrFf00AndEachOnce() {
        console.call("initBle", null);
        console.call("startScan", null);
        // Three records that the filter rejects give no deviceList event at all.
        console.hear("AA:BB:CC:DD:EE:03", -50, new byte[]{3, 3, 0x0F, 0x18});
        console.hear("AA:BB:CC:DD:EE:04", -50, new byte[]{3, 3, 1});
        console.hear("AA:BB:CC:DD:EE:05", -50, new byte[]{0, 3, 3, 1, (byte) 0xFF});
        assertTrue(events("deviceList").isEmpty());
        console.lamp(LAMP, 2, -60, null);
        // The same lamp heard twice is still listed once, with the type its advertisement gave.
        console.lamp(LAMP, 2, -60, null);
        assertEquals(1, events("deviceList").size());
        assertEquals(2, ((Map<?, ?>) ((List<?>) events("deviceList").get(0)).get(0)).get("type"));
    }

    @Test
    public void onlyTheLatestScanReportsItsEndAndALongTimeOutIsKept() throws Exception {
        console.call("initBle", null);
        console.call("startScan", null);
        // Starting again before the first scan ends leaves one finish: two 17s, then one 18 after
        // waits of 15000.
        console.call("startScan", args("timeOut", 15000));
        console.line("wait 15000");
        assertEquals(Arrays.asList(17, 17, 18), events("statusCode"));
    }

    @Test
    public void scanTypeOneConnectsTheFirstLamp() {
        console.call("initBle", null);
        // scanType 1 connects the first lamp heard and leaves the manager idle, with the scan
        // stopped.
        console.call("startScan", args("scanType", 1));
        console.lamp(LAMP, 1, -60, null);
        assertEquals(LAMP, console.call("getConnectedAddress", null));
        assertEquals(BleState.STATE_IDLE, BleManager.getInstance().getState());
    }

    @Test
    public void connectAnswersZeroForNoMacTwoWhenConnectedAndFailsAfterTheTimeout() throws Exception {
        connected(LAMP, 1);
        // The answers are 0 for an empty mac, 2 for a lamp already connected, and 1 for a new
        // connect, even to LAMP_2, which no scan heard.
        assertEquals(0, console.call("connectAddress", ""));
        assertEquals(2, console.call("connectAddress", LAMP));
        assertEquals(1, console.call("connectAddress", LAMP_2));
        // LAMP_2 never completes. After waits of 19999 the latest state is still 1, and one more
        // brings the failure state 2 with only the mac.
        console.line("wait 19999");
        assertEquals(1, last("connectState").get("connectState"));
        console.line("wait 1");
        assertEquals(args("deviceMac", LAMP_2, "connectState", 2), last("connectState"));
    }

    @Test
    public void sendBytesWritesToFf00ForTypeTwoAndReportsAFailedWrite() {
        connected(LAMP, 2);
        // A type 2 lamp takes a type 2 write. A type 1 write to it fails with ERROR_CODE_OTHER,
        // the code writeData uses for a missing characteristic or a refused write.
        console.call("sendBytes", args("deviceMac", LAMP, "strBytes", "01", "type", 2));
        assertEquals(1, last("writeState").get("result"));
        console.call("sendBytes", args("deviceMac", LAMP, "strBytes", "01", "type", 1));
        assertEquals(0, last("writeState").get("result"));
        assertEquals(BleException.ERROR_CODE_OTHER, last("writeState").get("errorCode"));
    }

    @Test
    public void startNotifyAnswersZeroForALampConnectedWithoutAnAdvertisedType() {
        console.call("initBle", null);
        // No scan is running, so the manager drops this advertisement; the connect still succeeds,
        // with no scan record, and startNotify answers 0.
        console.lamp(LAMP, 1, -60, null);
        console.call("connectAddress", LAMP);
        assertEquals(LAMP, console.call("getConnectedAddress", null));
        assertEquals(0, console.call("startNotify", LAMP));
    }

    @Test
    public void initBleOnAPhoneWithoutBleSendsIsSupportBleZero() {
        // Robolectric's package manager then reports no BLE feature, so isSupportBle is false
        // after init.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        console.call("initBle", null);
        assertEquals(Arrays.asList(0), events("isSupportBle"));
    }
}
