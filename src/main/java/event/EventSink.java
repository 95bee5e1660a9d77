package event;

/**
 * Where the controller's named events go; MainActivity hands it its channel's send, so each event
 * reaches the Dart side.
 */
public interface EventSink {
    void sendEvent(String name, Object value);
}
