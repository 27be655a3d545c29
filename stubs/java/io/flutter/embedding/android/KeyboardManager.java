// Stand-in for the Flutter embedding's keyboard manager (the Flutter engine can't be had here).
package io.flutter.embedding.android;

public final class KeyboardManager {
    public interface Responder {
        interface OnKeyEventHandledCallback {
            void onKeyEventHandled(boolean canHandleEvent);
        }
    }
}
