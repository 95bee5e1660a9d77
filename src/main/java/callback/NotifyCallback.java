/*
 * Hears whether a notify setup worked, then each changed value it delivers.
 */
package callback;

import exception.BleException;

public interface NotifyCallback {

    void onNotifySuccess();

    void onNotifyFailure(BleException exception);

    void onCharacteristicChanged(byte[] data);
}
