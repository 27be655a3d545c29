/*
 * Routes cookie-manager channel messages to one of four PigeonApiCookieManager.Companion handlers,
 * chosen by the kind fixed at construction. Each message is passed along with the manager and the
 * reply untouched.
 */
package unnamed;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.webviewflutter.PigeonApiCookieManager;

/**
 * Message handler for PigeonApiCookieManager.
 * The kind picks which Companion handler receives the message.
 */
public final class CookieManagerHandler implements BasicMessageChannel.MessageHandler {
    /**
     * Only 0, 1 and 2 select dedicated handlers; every other value, such as 7, goes to handler a.
     */
    public final int kind;
    public final PigeonApiCookieManager manager;

    public CookieManagerHandler(PigeonApiCookieManager pigeonApi, int kind) {
        this.kind = kind;
        this.manager = pigeonApi;
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        // The order is 0 to c, 1 to d, 2 to b, so the kind number does not follow handler letter
        // order.
        switch (this.kind) {
            case 0: {
                PigeonApiCookieManager.Companion.c(this.manager, message, reply);
                break;
            }
            case 1: {
                PigeonApiCookieManager.Companion.d(this.manager, message, reply);
                break;
            }
            case 2: {
                PigeonApiCookieManager.Companion.b(this.manager, message, reply);
                break;
            }
            default: {
                PigeonApiCookieManager.Companion.a(this.manager, message, reply);
                break;
            }
        }
    }
}
