/*
 * Checks small callback classes one by one: database tasks that close or delete a file and then
 * reply null, a dispatcher whose integer selects which target it forwards to, and message handlers
 * that route to a webview plugin API by kind. Result and content helpers that hand on what they
 * receive are checked as well. Replies collects whatever a channel result or message reply
 * receives, so each test can compare it.
 */
package unnamed

import android.content.ClipDescription
import android.content.ClipData
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.android.internal.inputmethod.IInputContentUriToken
import androidx.webkit.BlockingStartUpLocation
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpResult
import io.flutter.embedding.android.KeyboardManager
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.PigeonApiAndroidMessage
import io.flutter.plugins.webviewflutter.PigeonApiCertificate
import io.flutter.plugins.webviewflutter.PigeonApiCookieManager
import io.flutter.plugins.webviewflutter.PigeonApiCustomViewCallback
import io.flutter.plugins.webviewflutter.PigeonApiDownloadListener
import io.flutter.plugins.webviewflutter.PigeonApiGeolocationPermissionsCallback
import io.flutter.plugins.webviewflutter.PigeonApiJavaScriptChannel
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Implements both reply interfaces so one collector serves method results and message replies;
     * only success and reply record anything.
     */
    private class Replies : MethodChannel.Result, BasicMessageChannel.Reply<Any?> {
        val got = mutableListOf<Any?>()
        override fun success(result: Any?) { got += result }
        override fun reply(reply: Any?) { got += reply }
    }

    @Test
    fun databaseTasksCloseAndDeleteThenReplySuccess() {
        val file = File(context.filesDir, "tasks.db")
        val open = OpenDatabase(file.path)
        val synced = Replies()
        // The sync task is expected to close the database and reply success with null.
        SyncResultRunnable(DatabaseHandler(), open, synced).run()
        assertFalse(open.sqliteDatabase.isOpen)
        assertEquals(listOf(null), synced.got)

        val reopened = OpenDatabase(file.path)
        val deleted = Replies()
        // The delete task is expected to close the open handle, remove the file and reply null.
        DeleteDatabaseRunnable(DatabaseHandler(), reopened, file.path, deleted).run()
        assertFalse(reopened.sqliteDatabase.isOpen)
        assertFalse(file.exists())
        assertEquals(listOf(null), deleted.got)

        // Recreates the file so the case with a null handle still has something to delete by path.
        OpenDatabase(file.path).close()
        DeleteDatabaseRunnable(DatabaseHandler(), null, file.path, Replies()).run()
        assertFalse(file.exists())
    }

    @Test
    fun callbackDispatcherForwardsEachCallbackToItsTarget() {
        val listener = object : EventListener() {}
        val call = OkHttpClient().newCall(Request.Builder().url("http://localhost/").build())
        // With kind 0 and an EventListener as target, the dispatcher is expected to return that
        // same listener for any call.
        assertSame(listener, CallbackDispatcher(listener, 0).create(call))

        val received = mutableListOf<Uri?>()
        val view = View(context)
        ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*")) { _, payload ->
            received += payload.clip.getItemAt(0).uri; null
        }
        val uri = Uri.parse("content://example/image.png")
        val content = InputContentInfoCompat(uri, ClipDescription("image", arrayOf("image/png")), null)
        // Committed content is expected to reach the view's receive-content listener and report
        // true.
        assertTrue(CallbackDispatcher(view, 0).onCommitContent(content, 0, null))
        assertEquals(listOf(uri), received)
        (content.unwrap() as InputContentInfo).setUriToken(object : IInputContentUriToken.Default() {
            override fun take() = throw SecurityException("no grant")
        })
        assertFalse(CallbackDispatcher(view, 0).onCommitContent(content, InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null))
        assertEquals(listOf(uri), received)

        var startUp: WebViewStartUpResult? = null
        val result = object : WebViewStartUpResult {
            override fun getTotalTimeInUiThreadMillis() = 1L
            override fun getMaxTimePerTaskInUiThreadMillis() = 1L
            override fun getBlockingStartUpLocations() = emptyList<BlockingStartUpLocation>()
        }
        // The startup result is expected to reach the wrapped callback as the same object.
        CallbackDispatcher(WebViewCompat.WebViewStartUpCallback { startUp = it }, 0).onSuccess(result)
        assertSame(result, startUp)

        var handled: Boolean? = null
        CallbackDispatcher(KeyboardManager.Responder.OnKeyEventHandledCallback { handled = it }, 0).onFrameworkResponse(true)
        assertEquals(true, handled)

        // With an array of classes as target, run reports whether a view is an instance of one of
        // them: TextView matches, a plain View does not.
        val visitor = CallbackDispatcher(arrayOf<Class<*>>(TextView::class.java), 0)
        assertTrue(visitor.run(TextView(context)))
        assertFalse(visitor.run(View(context)))
    }

    @Test
    fun messageHandlersReachTheApiTheirKindPicks() {
        // Pairs each API with the kind expected to route to it; each reply is expected to be the
        // list of "a" and the message.
        val apis = mapOf(
            3 to PigeonApiAndroidMessage(), 4 to PigeonApiCertificate(), 5 to PigeonApiCustomViewCallback(),
            6 to PigeonApiDownloadListener(), 7 to PigeonApiGeolocationPermissionsCallback(), 0 to PigeonApiJavaScriptChannel()
        )
        for ((kind, api) in apis) {
            val replies = Replies()
            CallbackDispatcher(api, kind).onMessage("m$kind", replies)
            assertEquals(listOf(listOf("a", "m$kind")), replies.got)
        }
        // Kind 8 with a certificate API is expected to fail with a ClassCastException.
        assertThrows(ClassCastException::class.java) { CallbackDispatcher(PigeonApiCertificate(), 8).onMessage("m", Replies()) }

        // The first element of each reply shows which branch each kind took: 0 gives c, 1 gives d,
        // 2 gives b and 9 gives a.
        val letters = listOf(0, 1, 2, 9).map { kind ->
            Replies().also { CookieManagerHandler(PigeonApiCookieManager(), kind).onMessage("cookie", it) }.got.single() as List<*>
        }
        assertEquals(listOf("c", "d", "b", "a"), letters.map { it[0] })
    }

    @Test
    fun resultDispatcherAndContentBehaviorHandOnWhatTheyGet() {
        val results = mutableListOf<Any?>()
        // The result is passed on unchanged for kind 0 and kind 3 alike.
        ResultDispatcher(0) { r: Any? -> results += r }.onActivityResult("first")
        ResultDispatcher(3) { r: Any? -> results += r }.onActivityResult("other")
        assertEquals(listOf("first", "other"), results)

        val content = ContentInfoCompat.Builder(ClipData.newPlainText("t", "x"), ContentInfoCompat.SOURCE_APP).build()
        // Returning the same payload it received leaves the content unconsumed.
        assertSame(content, ContentReceiveBehavior().onReceiveContent(content))
    }
}
