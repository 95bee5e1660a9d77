/*
 * Answers one write: success with the bytes written, or why it failed.
 */
package callback;

import exception.BleException;

public interface WriteCallback {

    void onWriteSuccess(int current, int total, byte[] justWrite);

    void onWriteFailure(BleException exception);
}
