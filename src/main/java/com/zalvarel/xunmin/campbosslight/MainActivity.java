/*
 * Connects a Flutter app to a Bluetooth LE stack through one MethodChannel. Dart calls arriving on
 * the channel are routed by method name to the BleController and BleManager singletons, and each
 * call is answered with a value, or with 0 when an exception is thrown. Every method except
 * "initBle" answers notImplemented until initBluetooth() has run. Events flow the other way on the
 * same channel: BleController receives channel::invokeMethod as its callback, and a broadcast
 * receiver forwards adapter power changes as "bleState". onStop() cancels an active scan, and
 * onDestroy() disconnects all devices and releases the manager.
 */
package com.zalvarel.xunmin.campbosslight;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import controller.BleController;

import data.BleDevice;
import data.BleState;

import manager.BleManager;

public class MainActivity extends FlutterActivity {


    private boolean stateFlag = false;
    /**
     * Assigned in configureFlutterEngine() and null before then. The call handler, initBluetooth()
     * and the broadcast receiver all use it.
     */
    private MethodChannel channel;


    /**
     * Set to true only by initBluetooth() and never reset. It gates every channel method other
     * than "initBle".
     */
    private boolean bleInitialized = false;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel name must match the name used on the Dart side, or no calls arrive here.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.coalar.diylamp/btmanager");
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                try {
                    // Each branch either sets resultValue and falls through to the single
                    // result.success() at the end, or replies notImplemented and returns, so every
                    // call is answered once.
                    Object resultValue = null;
                    if (call.method.equals("initBle")) {
                        initBluetooth();
                        // "initBle" answers 1 even on hardware without BLE. That case is reported
                        // separately through the "isSupportBle" event sent by initBluetooth().
                        resultValue = 1;
                    } else if (bleInitialized) {
                        // When Bluetooth is off, it is turned on and the request gets result.notImplemented()
                        // instead of a value.
                        if (!BleManager.getInstance().isBlueEnable()) {
                            BleManager.getInstance().enableBluetooth();
                            result.notImplemented();
                            return;
                        }

                        if (call.method.equals("sendBytes")) {
                            // "type" is not checked here. When it is absent, unboxing it throws
                            // and the catch below answers 0.
                            if (call.hasArgument("deviceMac") && call.hasArgument("strBytes")) {
                                resultValue = BleController.getInstance().sendData(call.argument("strBytes"),
                                        call.argument("deviceMac"),
                                        call.argument("type"));
                            } else {
                                resultValue = 0;
                            }
                        } else if (call.method.equals("startScan")) {
                            // When "timeOut" is absent, 20000 is used, and scanType defaults to 0.
                            // A present value must be an Integer, because any other type fails the
                            // unboxing and the catch answers 0.
                            int timeOut = 20000;
                            if (call.hasArgument("timeOut")) {
                                timeOut = call.argument("timeOut");
                            }
                            int scanType = 0;
                            if (call.hasArgument("scanType")) {
                                scanType = call.argument("scanType");
                            }
                            resultValue = BleController.getInstance().startScan(timeOut, scanType);
                        } else if (call.method.equals("stopScan")) {
                            //判断状态
                            if (BleManager.getInstance().getState() == BleState.STATE_SCANNING) {
                                //在扫描状态才停止扫描
                                BleManager.getInstance().cancelScan();
                            }
                            resultValue = 1;
                        } else if (call.method.equals("backConnect")) {
                            if (call.hasArgument("address")) {
                                resultValue = BleController.getInstance().connect(call.argument("address"));
                            } else {
                                resultValue = 0;
                            }
                        } else if (call.method.equals("refreshScan")) {
                            // Takes the same arguments and defaults as "startScan" and makes the
                            // same startScan() call.
                            int timeOut = 20000;
                            if (call.hasArgument("timeOut")) {
                                timeOut = call.argument("timeOut");
                            }
                            int scanType = 0;
                            if (call.hasArgument("scanType")) {
                                scanType = call.argument("scanType");
                            }
                            resultValue = BleController.getInstance().startScan(timeOut, scanType);
                        } else if (call.method.equals("connectAddress")) {
                            // This takes the address from the whole argument, call.arguments, rather than
                            // from a keyed "address" value as "backConnect" does.
                            String address = (String) call.arguments;
                            resultValue = BleController.getInstance().connect(address);
                        } else if (call.method.equals("disConnectAll")) {
                            resultValue = BleController.getInstance().disconnectAll();
                        } else if (call.method.equals("disConnectAddress")) {
                            resultValue = BleController.getInstance().disconnect((String) call.arguments);
                        } else if (call.method.equals("startNotify")) {
                            resultValue = BleController.getInstance().enableNotify((String) call.arguments);
                        } else if (call.method.equals("getConnectedAddress")) {
                            List<BleDevice> connected = BleManager.getInstance().getAllDevices();
                            // Only the first device in the manager's list is reported. For
                            // example, with two devices in the list only the MAC of index 0 is
                            // returned, and with none the reply is an empty string.
                            resultValue = connected.isEmpty() ? "" : connected.get(0).getMac();
                        } else if (call.method.equals("setMTU")) {
                            if (call.hasArgument("deviceMac") && call.hasArgument("mtu")) {
                                // "mtu" is unboxed to int, so a null or non-integer value throws
                                // and the reply is 0.
                                int mtu = call.argument("mtu");
                                resultValue = BleController.getInstance().setMtu(call.argument("deviceMac"),
                                        mtu);
                            } else {
                                resultValue = 0;
                            }
                        } else {
                            // Method names that are not recognised land here, after the
                            // Bluetooth-enabled check has passed.
                            result.notImplemented();
                            return;
                        }
                    } else {
                        // Every method other than "initBle" is rejected until initBluetooth() has
                        // set bleInitialized.
                        result.notImplemented();
                        return;
                    }
                    result.success(resultValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures reach Dart as a successful reply of 0, not as a channel error, so 0
                    // serves as the failure value for every method.
                    result.success(0);
                }
            }
        });
        // Passes channel.invokeMethod to BleController as its callback, so the controller can push
        // events to Dart without holding the channel itself.
        BleController.getInstance().init(getApplication(), channel::invokeMethod);
        // The receiver is registered each time this method runs and unregistered in onDestroy().
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }


    /**
     * Marks BLE as initialized before anything else, so later calls are dispatched even when the
     * device turns out not to support BLE.
     */
    void initBluetooth() {
        bleInitialized = true;
        // init() runs before the configuration chain. Reconnect count 0 with 2000, a connect time
        // limit of 20000 and an operation timeout of 5000 are passed to the manager.
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(0, 2000).setConnectOverTime(20000).setOperateTimeout(5000);
        // An "isSupportBle" event with 0 is sent only when BLE is unsupported. Nothing is sent
        // when it is supported.
        if (!BleManager.getInstance().isSupportBle()) {
            channel.invokeMethod("isSupportBle", 0);
        }
    }

    /*
     * 广播监听蓝牙的状态
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If EXTRA_STATE is missing, ERROR is read, which matches no case and does
                // nothing.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    // STATE_OFF and STATE_TURNING_OFF both report 0, STATE_ON reports 1 and
                    // STATE_TURNING_ON reports 2.
                    case BluetoothAdapter.STATE_OFF:
                        // channel stays null until configureFlutterEngine() has run.
                        if (null != channel) {
                            channel.invokeMethod("bleState", 0);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (null != channel) {
                            channel.invokeMethod("bleState", 0);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (null != channel) {
                            channel.invokeMethod("bleState", 1);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        //ON操作
                        if (null != channel) {
                            channel.invokeMethod("bleState", 2);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // disconnectAllDevice() and then destroy() run before super.onDestroy().
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        // Matches the registerReceiver() call made in configureFlutterEngine().
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        //判断状态
        if (BleManager.getInstance().getState() == BleState.STATE_SCANNING) {
            //在扫描状态才停止扫描
            BleManager.getInstance().cancelScan();
        }
        super.onStop();
    }


}
