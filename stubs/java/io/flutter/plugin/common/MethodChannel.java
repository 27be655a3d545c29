// Stand-in for the Flutter embedding's method channel (the Flutter engine can't be had here).
package io.flutter.plugin.common;

public final class MethodChannel {
    /** The reply to a method call. */
    public interface Result {
        void success(Object result);
    }
}
