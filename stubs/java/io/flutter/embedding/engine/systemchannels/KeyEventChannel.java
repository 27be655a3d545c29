// Stand-in for the Flutter embedding's key event channel (the Flutter engine can't be had here).
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    /** Told whether the framework handled a key event. */
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
