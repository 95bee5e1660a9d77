package callback;

import java.util.List;

import data.BleDevice;

/**
 * Hears one scan: its start, every advertisement, each mac the first time this scan hears it, and
 * its end with all that it heard.
 */
public abstract class ScanListener {

    public abstract void onScanStarted(boolean success);

    public abstract void onLeScan(BleDevice bleDevice);

    public void onScanning(BleDevice bleDevice) {
    }

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
