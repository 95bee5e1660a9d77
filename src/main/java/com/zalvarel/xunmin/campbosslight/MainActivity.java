package com.zalvarel.xunmin.campbosslight;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

import io.flutter.embedding.android.f_2;
import io.flutter.embedding.engine.a_2;

import n0.j_2;
import n0.k_2;

import controller.BleController;

import data.BleDevice;
import data.BleState;

import manager.BleManager;

public class MainActivity extends f_2 {


    private boolean stateFlag = false;
    private k_2 channel;


    private boolean bleInitialized = false;

    @Override
    public void D(a_2 flutterEngine) {
        super.D(flutterEngine);
        channel = new k_2(flutterEngine.k().j(), "com.coalar.diylamp/btmanager");
        channel.e(new k_2.c_2() {
            @Override
            public void a(j_2 call, k_2.d_2 result) {
                try {
                    Object resultValue = null;
                    if (call.a.equals("initBle")) {
                        initBluetooth();
                        resultValue = 1;
                    } else if (bleInitialized) {
                        // When Bluetooth is off, it is turned on and the request gets result.b()
                        // instead of a value.
                        if (!BleManager.getInstance().isBlueEnable()) {
                            BleManager.getInstance().enableBluetooth();
                            result.b();
                            return;
                        }

                        if (call.a.equals("sendBytes")) {
                            // "type" is not checked here. When it is absent, the int cast throws
                            // and the catch below answers 0.
                            if (call.c("deviceMac") && call.c("strBytes")) {
                                resultValue = BleController.getInstance().sendData((String) call.a("strBytes"),
                                        (String) call.a("deviceMac"),
                                        (int) call.a("type"));
                            } else {
                                resultValue = 0;
                            }
                        } else if (call.a.equals("startScan")) {
                            // These defaults (20000 and 0) apply only when the argument is
                            // missing. A value that is present must be an int.
                            int timeOut = 20000;
                            if (call.c("timeOut")) {
                                timeOut = (int) call.a("timeOut");
                            }
                            int scanType = 0;
                            if (call.c("scanType")) {
                                scanType = (int) call.a("scanType");
                            }
                            resultValue = BleController.getInstance().startScan(timeOut, scanType);
                        } else if (call.a.equals("stopScan")) {
                            //判断状态
                            if (BleManager.getInstance().getState() == BleState.STATE_SCANNING) {
                                //在扫描状态才停止扫描
                                BleManager.getInstance().cancelScan();
                            }
                            resultValue = 1;
                        } else if (call.a.equals("backConnect")) {
                            if (call.c("address")) {
                                resultValue = BleController.getInstance().connect((String) call.a("address"));
                            } else {
                                resultValue = 0;
                            }
                        } else if (call.a.equals("refreshScan")) {
                            int timeOut = 20000;
                            if (call.c("timeOut")) {
                                timeOut = (int) call.a("timeOut");
                            }
                            int scanType = 0;
                            if (call.c("scanType")) {
                                scanType = (int) call.a("scanType");
                            }
                            resultValue = BleController.getInstance().startScan(timeOut, scanType);
                        } else if (call.a.equals("connectAddress")) {
                            // This takes the address from the whole argument, call.b, rather than
                            // from a keyed "address" value as "backConnect" does.
                            String address = (String) call.b;
                            resultValue = BleController.getInstance().connect(address);
                        } else if (call.a.equals("disConnectAll")) {
                            resultValue = BleController.getInstance().disconnectAll();
                        } else if (call.a.equals("disConnectAddress")) {
                            resultValue = BleController.getInstance().disconnect((String) call.b);
                        } else if (call.a.equals("startNotify")) {
                            resultValue = BleController.getInstance().enableNotify((String) call.b);
                        } else if (call.a.equals("getConnectedAddress")) {
                            List<BleDevice> connected = BleManager.getInstance().getAllDevices();
                            resultValue = connected.isEmpty() ? "" : connected.get(0).getMac();
                        } else if (call.a.equals("setMTU")) {
                            if (call.c("deviceMac") && call.c("mtu")) {
                                int mtu = (int) call.a("mtu");
                                resultValue = BleController.getInstance().setMtu((String) call.a("deviceMac"),
                                        mtu);
                            } else {
                                resultValue = 0;
                            }
                        } else {
                            result.b();
                            return;
                        }
                    } else {
                        result.b();
                        return;
                    }
                    // This is the only reply for branches that produce a value. Branches that
                    // replied earlier return before reaching it.
                    result.a(resultValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.a(0);
                }
            }
        });
        // This runs after the handler is set, so the channel passed in already handles calls.
        BleController.getInstance().init(getApplication(), channel::c);
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }


    void initBluetooth() {
        bleInitialized = true;
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(0, 2000).setConnectOverTime(20000).setOperateTimeout(5000);
        // Only a false result is reported, as "isSupportBle" 0. Nothing is sent when it is true.
        if (!BleManager.getInstance().isSupportBle()) {
            channel.c("isSupportBle", 0);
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
                // A missing extra gives ERROR, which falls to default and sends nothing. States
                // are reported as 0 for off or turning off, 1 for on and 2 for turning on.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        // channel stays null until D() has run.
                        if (null != channel) {
                            channel.c("bleState", 0);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (null != channel) {
                            channel.c("bleState", 0);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (null != channel) {
                            channel.c("bleState", 1);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        //ON操作
                        if (null != channel) {
                            channel.c("bleState", 2);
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
        // As with "stopScan", scanning is stopped only when the state is STATE_SCANNING.
        super.onStop();
    }


}
