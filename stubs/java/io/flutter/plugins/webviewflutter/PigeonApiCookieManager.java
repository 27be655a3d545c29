// Stand-in for the webview plugin's PigeonApiCookieManager (the Flutter plugin can't be had here).
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.Arrays;

public class PigeonApiCookieManager {
    /** Each handler replies with its own letter and the message, so a run can see which took it. */
    public static final class Companion {
        public static void a(PigeonApiCookieManager api, Object message, BasicMessageChannel.Reply reply) {
            reply.reply(Arrays.asList("a", message));
        }

        public static void b(PigeonApiCookieManager api, Object message, BasicMessageChannel.Reply reply) {
            reply.reply(Arrays.asList("b", message));
        }

        public static void c(PigeonApiCookieManager api, Object message, BasicMessageChannel.Reply reply) {
            reply.reply(Arrays.asList("c", message));
        }

        public static void d(PigeonApiCookieManager api, Object message, BasicMessageChannel.Reply reply) {
            reply.reply(Arrays.asList("d", message));
        }
    }
}
