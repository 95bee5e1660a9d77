/*
 * Reports one connection's life: its start, a failure after any retries, success once services are
 * discovered, and a later disconnect.
 */
package callback;

import android.bluetooth.BluetoothGatt;

import data.BleDevice;
import exception.BleException;

public interface ConnectCallback {

    void onStartConnect();

    void onConnectFail(BleDevice bleDevice, BleException exception);

    void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
