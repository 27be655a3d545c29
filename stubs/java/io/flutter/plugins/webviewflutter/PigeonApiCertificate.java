// Stand-in for the webview plugin's PigeonApiCertificate (the Flutter plugin can't be had here).
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.Arrays;

public class PigeonApiCertificate {
    public static final class Companion {
        /** Replies with its own letter and the message, so a run can see which handler took it. */
        public static void a(PigeonApiCertificate api, Object message, BasicMessageChannel.Reply reply) {
            reply.reply(Arrays.asList("a", message));
        }
    }
}
