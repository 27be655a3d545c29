/*
 * Drives the SDK through a real activity's lifecycle under Robolectric. Startup runs through the
 * androidx-startup provider. Bringing an activity to the foreground is expected to record start
 * and first-start events, and stopping it should record a stop event and an online-time row. A
 * second activity on the same day is then expected to start from the stored online time without a
 * new first start.
 */
package com.prinoto.analytics

import android.app.Activity
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsLifecycleTest : AnalyticsTestSupport() {

    @Test
    fun foregroundAndBackgroundRecordSessionEventsAndOnlineTime() {
        // Runs the initialization provider as a merged manifest would, before init is called.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.prinoto.analytics.androidx-startup")
        init()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Waits for two start rows and the first-start flag. The 50 ms sleep lets measurable time
        // pass, so the stop's sessionTimeMs can be asserted above zero.
        waitUntil { Analytics.hasTrackedFirstStart() && events("start").size == 2 }
        Thread.sleep(50)

        activity.pause().stop()
        // ProcessLifecycleOwner reports the move to background through a delayed task on the main
        // looper; idling the looper for one second runs it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil { events("stop").isNotEmpty() && rows("online_time").isNotEmpty() }

        assertEquals(1, events("firstStart").size)
        assertTrue(properties(events("firstStart")[0]).getBoolean("is_first_install"))
        val stop = events("stop").single()
        val onlineTime = rows("online_time").single()
        assertTrue((stop["sessionTimeMs"] as Long) > 0)
        // Online time accumulates sessions, so the stored total is at least this stop's session
        // time, and both rows carry the same device id.
        assertTrue((onlineTime["accumulatedTimeMs"] as Long) >= stop["sessionTimeMs"] as Long)
        assertEquals(stop["deviceId"], onlineTime["deviceId"])

        // The same day, a new session starts from today's online time.
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil { events("start").size == 3 }
        assertEquals(onlineTime["accumulatedTimeMs"], events("start").last()["accumulatedTimeMs"])
        assertEquals(1, events("firstStart").size)
        second.pause().stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
}
