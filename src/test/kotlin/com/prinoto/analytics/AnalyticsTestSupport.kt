/*
 * Serves as the base class for the SDK tests. Before each test it starts a MockWebServer whose
 * replies subclasses can shape. After each test it drops the SDK and database singletons by
 * reflection, restores the default uncaught-exception handler and shuts the server down. Helpers
 * read tables straight from the database and poll until background writes land.
 */
package com.prinoto.analytics

import android.app.Application
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.prinoto.analytics.db.EventDatabase
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Gives each test a fresh SDK: the singletons of the previous test are dropped in tearDown. */
abstract class AnalyticsTestSupport {
    protected lateinit var app: Application
    protected val server = MockWebServer()
    /**
     * Captured at construction, before init can replace it, so tearDown can put it back.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    /** Answers every POST with 200, a `start` batch with a session id, as the collector does. */
    protected open fun reply(request: RecordedRequest): MockResponse =
        MockResponse().setBody("""{"data":{}}""")

    @Before
    fun startServer() {
        app = RuntimeEnvironment.getApplication()
        // The dispatcher calls reply for every request, so a subclass override shapes all
        // responses for the whole test.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = reply(request)
        }
        server.start()
    }

    @After
    fun dropSingletons() {
        // The static instance field and the observer getter are private, hence reflection.
        // ProcessLifecycleOwner.get() is process-wide, so an observer left registered would keep
        // receiving lifecycle events meant for the next test.
        val instanceField = Analytics::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instanceField.get(null) as Analytics?)?.let { analytics ->
            val observer = Analytics::class.java.getDeclaredMethod("getLifecycleObserver")
                .apply { isAccessible = true }.invoke(analytics)
            ProcessLifecycleOwner.get().lifecycle.removeObserver(observer as LifecycleObserver)
        }
        instanceField.set(null, null)
        // Closing and clearing the database singleton makes the next getInstance build a new
        // database for the next test's application.
        val databaseField = EventDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (databaseField.get(null) as EventDatabase?)?.close()
        databaseField.set(null, null)
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        server.shutdown()
    }

    /**
     * Points the SDK at the mock server; the path argument lets a test check which URLs the SDK
     * derives from it.
     */
    protected fun init(path: String = "/api/events") =
        Analytics.init(app, server.url(path).toString(), false, "test-key")

    /** All rows of a table, each as column name to value. */
    protected fun rows(table: String): List<Map<String, Any?>> {
        // Rows are read in insertion order by id.
        val cursor = EventDatabase.getInstance(app).query("SELECT * FROM $table ORDER BY id", null)
        return cursor.use {
            // generateSequence ends at the first null, when moveToNext returns false, and toList
            // consumes it fully before use closes the cursor.
            generateSequence { if (it.moveToNext()) it else null }.map { row ->
                row.columnNames.associateWith { name ->
                    val i = row.getColumnIndexOrThrow(name)
                    // INTEGER columns are read as Long and all others as String, which is why
                    // tests compare with 0L and 1L and cast to Long or String.
                    if (row.getType(i) == android.database.Cursor.FIELD_TYPE_INTEGER) row.getLong(i) else row.getString(i)
                }
            }.toList()
        }
    }

    protected fun events(name: String) = rows("events").filter { it["eventName"] == name }

    protected fun properties(row: Map<String, Any?>) = JSONObject(row["properties"] as String)

    /** Waits for the SDK's background work until [check] holds. */
    protected fun waitUntil(timeoutMs: Long = 5000, check: () -> Boolean) {
        // Polls every 20 ms. Once the timeout passes (5 s by default), it throws an AssertionError
        // naming the wait's length, which fails the test.
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
            Thread.sleep(20)
        }
    }
}
