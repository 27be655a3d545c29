/*
 * Runs a host app's typical calls against a real collector named by the analytics.server system
 * property: the startup provider, init, a channel, a foreground activity, a custom event, a page
 * and a caught exception, then background. It then polls the database for up to 15 s until no
 * event or online-time row remains unuploaded and prints the count; nothing is asserted.
 */
package com.prinoto.analytics.example

import android.app.Activity
import androidx.startup.InitializationProvider
import com.prinoto.analytics.Analytics
import com.prinoto.analytics.db.EventDatabase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The host app's part, run against a collector:
 * mvn -B test -Dtest=ExampleApp -Danalytics.server=http://127.0.0.1:PORT/api/events
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // What an app's merged manifest starts before Application.onCreate.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.prinoto.analytics.androidx-startup")
        // checkNotNull fails at once with a hint when the property is missing.
        Analytics.init(app, checkNotNull(System.getProperty("analytics.server")) { "set -Danalytics.server" }, true, "example-key")
        Analytics.setAppChannel("example-store")

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Analytics.trackEvent("add_to_cart", mapOf("sku" to "A-100", "quantity" to 2, "price" to 19.9))
        Analytics.getInstance().trackPage("checkout")
        try {
            "12x".toInt()
        } catch (e: NumberFormatException) {
            Analytics.trackExceptionError(e, mapOf("screen" to "checkout"))
        }
        // The sleep gives the session measurable length before the activity stops.
        Thread.sleep(1500)

        activity.pause().stop()
        // Idling the main looper runs the delayed background notification, which the stop event
        // and online-time row depend on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        val database = EventDatabase.getInstance(app)
        val end = System.currentTimeMillis() + 15_000
        var pending = -1
        while (System.currentTimeMillis() < end) {
            // One query sums the unuploaded rows of both tables, and moveToFirst must come before
            // reading that single result row.
            pending = database.query("SELECT (SELECT COUNT(*) FROM events WHERE uploaded = 0)" +
                " + (SELECT COUNT(*) FROM online_time WHERE uploaded = 0)", null)
                .use { it.moveToFirst(); it.getInt(0) }
            if (pending == 0) break
            Thread.sleep(100)
        }
        // pending stays -1 only if the loop body never ran.
        println("example: rows still pending upload: $pending")
    }
}
