/*
 * Bridges Android, WebView, Flutter and OkHttp callbacks to one captured object: each interface
 * method casts target to the type that callback needs and hands it the arguments. The same class
 * serves as an input-content listener, WebView start-up callback, key-event response handler,
 * channel message handler, view visitor and OkHttp listener factory. Only the method matching how
 * an instance was registered should be called. A target of the wrong type fails with
 * ClassCastException when the callback fires, not at construction.
 */
package unnamed;

import android.content.ClipData;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpResult;

import io.flutter.embedding.android.KeyChannelResponder;
import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.webviewflutter.PigeonApiAndroidMessage;
import io.flutter.plugins.webviewflutter.PigeonApiCertificate;
import io.flutter.plugins.webviewflutter.PigeonApiCustomViewCallback;
import io.flutter.plugins.webviewflutter.PigeonApiDownloadListener;
import io.flutter.plugins.webviewflutter.PigeonApiGeolocationPermissionsCallback;
import io.flutter.plugins.webviewflutter.PigeonApiJavaScriptChannel;
import io.flutter.util.ViewUtils;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

/**
 * One class behind several callback interfaces.
 * The `target` field is the captured object each callback forwards to.
 * The `kind` field only matters for onMessage, where it picks the Pigeon API:
 *   3: AndroidMessage, 4: Certificate, 5: CustomViewCallback,
 *   6: DownloadListener, 7: GeolocationPermissionsCallback, otherwise: JavaScriptChannel
 */
public final class CallbackDispatcher
        implements InputConnectionCompat.OnCommitContentListener,
                   WebViewCompat.WebViewStartUpCallback,
                   KeyEventChannel.EventResponseHandler,
                   BasicMessageChannel.MessageHandler,
                   ViewUtils.ViewVisitor,
                   EventListener.Factory {

    /**
     * Any value other than 3 to 7, including 0 or a negative, falls through to the
     * JavaScriptChannel handler.
     */
    public final int kind;
    /**
     * Held untyped; its runtime type must match whichever callback this instance is registered
     * for.
     */
    public final Object target;

    /**
     * Arguments come as target then kind, the reverse of the field order.
     */
    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public EventListener create(Call call) {
        // OkHttp's Util.asFactory wraps the target listener so that every Call receives that same
        // EventListener instance, not a fresh one per call.
        return Util.asFactory((EventListener) this.target).create(call);
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle opts) {
        // target must be the View that receives the committed content, with opts as its extras.
        // When flags asks for URI read permission, it is requested first; false if that fails.
        // True when the view took the content.
        if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            // The permission is requested before any content is read so that the URI is readable
            // when the view receives it.
            try {
                contentInfo.requestPermission();
            } catch (Exception e) {
                // Any exception from the permission request means the content is dropped and the
                // input method is told it was not accepted.
                return false;
            }
        }
        // The clip holds exactly one item, the content URI, labelled with the description the
        // input method supplied.
        ClipData clip = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        // SOURCE_INPUT_METHOD tells the receiving view where the payload came from; the link URI
        // and the caller's extras travel with it.
        ContentInfoCompat payload = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
                .setLinkUri(contentInfo.getLinkUri()).setExtras(opts).build();
        // performReceiveContent returns whatever part of the payload the view left unconsumed, so
        // null means everything was taken.
        return ViewCompat.performReceiveContent((View) this.target, payload) == null;
    }

    @Override
    public void onFrameworkResponse(boolean handled) {
        // Passes the target and the handled flag straight to KeyChannelResponder.a.
        KeyChannelResponder.a((KeyboardManager.Responder.OnKeyEventHandledCallback) this.target, handled);
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        // For example, kind 6 routes to the DownloadListener handler and kind 9 to the
        // JavaScriptChannel handler.
        switch (this.kind) {
            case 3: {
                PigeonApiAndroidMessage.Companion.a((PigeonApiAndroidMessage) this.target, message, reply);
                break;
            }
            case 4: {
                PigeonApiCertificate.Companion.a((PigeonApiCertificate) this.target, message, reply);
                break;
            }
            case 5: {
                PigeonApiCustomViewCallback.Companion.a((PigeonApiCustomViewCallback) this.target, message, reply);
                break;
            }
            case 6: {
                PigeonApiDownloadListener.Companion.a((PigeonApiDownloadListener) this.target, message, reply);
                break;
            }
            case 7: {
                PigeonApiGeolocationPermissionsCallback.Companion
                        .a((PigeonApiGeolocationPermissionsCallback) this.target, message, reply);
                break;
            }
            default: {
                PigeonApiJavaScriptChannel.Companion.a((PigeonApiJavaScriptChannel) this.target, message, reply);
                break;
            }
        }
    }

    /**
     * Forwards the start-up result unchanged to the target callback.
     */
    @Override
    public void onSuccess(WebViewStartUpResult result) {
        ((WebViewCompat.WebViewStartUpCallback) this.target).onSuccess(result);
    }

    @Override
    public boolean run(View view) {
        // The target must be a Class array; it and the visited view go to ViewUtils.b, whose
        // boolean is returned.
        return ViewUtils.b((Class[]) this.target, view);
    }
}
