// Stand-in for the Flutter embedding's key channel responder (the Flutter engine can't be had here).
package io.flutter.embedding.android;

public final class KeyChannelResponder {
    /** Hands the framework's answer to the callback. */
    public static void a(KeyboardManager.Responder.OnKeyEventHandledCallback callback, boolean handled) {
        callback.onKeyEventHandled(handled);
    }
}
