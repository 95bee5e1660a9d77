package data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * One peripheral as it was heard: the scan record and rssi of its advertisement (null and 0 when it
 * was never heard), and its GATT while connected.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private BluetoothGatt bluetoothGatt;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    /**
     * May be null when the device has no name.
     */
    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }
}
