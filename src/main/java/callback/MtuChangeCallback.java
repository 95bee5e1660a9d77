/*
 * Answers one MTU request: the granted size, or why it failed.
 */
package callback;

import exception.BleException;

public interface MtuChangeCallback {

    void onSetMtuFailure(BleException exception);

    void onMtuChanged(int mtu);
}
