// Stand-in for the Flutter embedding's view helpers (the Flutter engine can't be had here).
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    /** Whether the view is an instance of one of the classes. */
    public static boolean b(Class<?>[] classes, View view) {
        for (Class<?> type : classes) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
