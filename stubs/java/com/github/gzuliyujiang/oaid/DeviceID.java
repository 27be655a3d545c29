// Stand-in for the OAID library (a device service that can't be had here): it behaves as a
// device without OAID support.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;

public final class DeviceID {
    private DeviceID() {
    }

    public static void register(Application application) {
    }

    /** No OAID is cached on this device. */
    public static String getOAID() {
        return "";
    }

    public static void getOAID(Context context, IGetter getter) {
        getter.onOAIDGetError(new UnsupportedOperationException("OAID is not supported on this device"));
    }
}
