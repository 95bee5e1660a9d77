package data;

/**
 * The manager's scan state.
 */
public enum BleState {
    STATE_IDLE,
    STATE_SCANNING
}
