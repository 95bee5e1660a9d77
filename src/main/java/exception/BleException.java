package exception;

/**
 * Why a BLE operation failed: a code and a description for the Dart side.
 */
public class BleException {

    /** No answer came in time. */
    public static final int ERROR_CODE_TIMEOUT = 100;
    /** The stack answered with a GATT error status. */
    public static final int ERROR_CODE_GATT = 101;
    /** Any other refusal: a missing service or characteristic, a request the stack refused. */
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static BleException timeout(String what) {
        return new BleException(ERROR_CODE_TIMEOUT, what + " timed out");
    }

    public static BleException gatt(int status) {
        return new BleException(ERROR_CODE_GATT, "gatt status " + status);
    }

    public static BleException other(String description) {
        return new BleException(ERROR_CODE_OTHER, description);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
