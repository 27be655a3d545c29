/*
 * Tests the public tracking calls, each against a fresh SDK and a mock collector: event and page
 * rows with device info, the first-start flag, start and stop naming, error types, the
 * uncaught-exception handler chain and session expiry. Tests read the stored rows directly and
 * poll until background writes land. LaterAnsweringGeocoder replaces Geocoder's listener-based
 * lookup in the test that configures it.
 */
package com.prinoto.analytics

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A device's geocoder service: it answers later, on another thread. */
@Implements(Geocoder::class)
class LaterAnsweringGeocoder {
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        // Answers after 100 ms on a new thread, so the reply arrives after the call has returned
        // and on a thread other than the caller's.
        thread {
            Thread.sleep(100)
            listener.onGeocode(mutableListOf(Address(Locale.CHINA).apply { adminArea = "Zhejiang"; locality = "Hangzhou" }))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : AnalyticsTestSupport() {

    /**
     * Reads errorType from the properties JSON of the only row with that event name; single fails
     * the test if there are none or several.
     */
    private fun errorType(name: String) = properties(events(name).single()).getInt("errorType")

    @Test(expected = IllegalStateException::class)
    fun getInstanceBeforeInitThrows() {
        Analytics.getInstance()
    }

    @Test
    @Config(shadows = [LaterAnsweringGeocoder::class])
    fun trackEventAndTrackPageStoreRowsWithDeviceInfo() {
        // Fine-location permission, an enabled GPS provider and a last known fix give the SDK a
        // location to look up; the shadow geocoder then supplies the province and city asserted
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15; accuracy = 5f })
        init()
        Analytics.setAppChannel("store")
        // A blank channel is expected to be ignored, since the device JSON still shows the earlier
        // channel.
        Analytics.setAppChannel(" ")
        Analytics.trackEvent("purchase", mapOf("item" to "book"))
        // A blank event name is expected to be dropped, which is why exactly two rows are counted
        // below: purchase and page.
        Analytics.trackEvent(" ", mapOf("item" to "ignored"))
        Analytics.getInstance().trackPage("checkout")
        waitUntil { events("purchase").isNotEmpty() && events("page").isNotEmpty() }

        assertEquals(2, rows("events").size)
        val purchase = events("purchase").single()
        assertEquals("book", properties(purchase).getString("item"))
        assertTrue(properties(purchase).has("cliTimestamp"))
        val device = JSONObject(purchase["device"] as String)
        assertEquals("store", device.getString("channel"))
        assertEquals("Zhejiang", device.getString("province"))
        assertEquals("Hangzhou", device.getString("city"))
        assertEquals("Prinoto Analytics", device.getString("appName"))
        assertEquals("checkout", properties(events("page").single()).getString("page_name"))
        // The device id is expected to be stable across calls and equal to the deviceId column of
        // stored rows.
        val deviceId = Analytics.getInstance().getComDeviceId()
        assertEquals(deviceId, Analytics.getInstance().getComDeviceId())
        assertEquals(purchase["deviceId"], deviceId)
    }

    @Test
    fun firstStartIsTrackedOnceUntilReset() {
        init()
        Analytics.trackFirstStartEvent("firstStart")
        waitUntil { Analytics.hasTrackedFirstStart() && events("firstStart").size == 1 }
        // The second call, made after the flag is set, must not add a row; the 300 ms sleep gives
        // any stray write time to land before counting.
        Analytics.trackFirstStartEvent("firstStart")
        Thread.sleep(300)
        assertEquals(1, events("firstStart").size)

        // After reset the flag reads false at once, and the next call records again.
        Analytics.resetFirstStartFlag()
        assertFalse(Analytics.hasTrackedFirstStart())
        Analytics.trackFirstStartEvent("firstStart")
        waitUntil { events("firstStart").size == 2 }
    }

    @Test
    fun newAndStopEventsAreStoredAsStartAndStop() {
        init()
        // Whatever names are passed, these calls are expected to store rows named start and stop;
        // the stop's sessionTimeMs is expected to be 0 here.
        Analytics.trackNewEvent("open", mapOf("from" to "push"))
        Analytics.trackStopEvent("close")
        waitUntil { events("start").isNotEmpty() && events("stop").isNotEmpty() }
        assertEquals("push", properties(events("start").single()).getString("from"))
        assertEquals(0L, events("stop").single()["sessionTimeMs"])
    }

    @Test
    fun errorCallsStoreTheirErrorTypes() {
        init()
        Analytics.trackCrashError(RuntimeException("crash"))
        Analytics.trackExceptionError(IllegalArgumentException("bad input"))
        Analytics.trackLagError(1200)
        Analytics.trackANRError(5000, "main stack")
        Analytics.trackErrorEvent("custom_error", mapOf("error_type" to 2))
        // Five calls give five rows. The expected codes are crash 1, exception 2, lag 3 and ANR 4,
        // and the custom event's errorType 2 matches the error_type it passed.
        waitUntil { rows("events").size == 5 }
        assertEquals(1, errorType("crash_error"))
        assertEquals(2, errorType("exception_error"))
        assertEquals(3, errorType("lag_error"))
        assertEquals(4, errorType("anr_error"))
        assertEquals("main stack", properties(events("anr_error").single()).getString("error_stack"))
        assertEquals(2, errorType("custom_error"))
    }

    @Test
    fun uncaughtExceptionIsSentAsErrorThenHandedToTheEarlierHandler() {
        val handled = mutableListOf<Throwable>()
        val storedWhenHanded = mutableListOf<Int>()
        // The earlier default handler records each throwable and how many error rows existed when
        // it ran, which lets the test check ordering below.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handled += e; storedWhenHanded += events("error").size }
        init()
        // init is expected to have installed its own handler, which passes on to the one set
        // above.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // determineErrorType's four kinds; no stack trace, so only the message and class decide.
        // Then an ordinary crash on the main thread: its stack holds the looper's frame, and that is no ANR.
        val mainThreadCrash = IllegalStateException("main thread").apply {
            stackTrace = arrayOf(StackTraceElement("android.os.Looper", "loop", "Looper.java", 317),
                StackTraceElement("android.app.ActivityThread", "main", "ActivityThread.java", 8705))
        }
        // With empty stack traces, only message and class decide the type: "ANR in main" gives 4,
        // "request timeout" 3, IllegalArgumentException 2 and OutOfMemoryError 1.
        val thrown = listOf(
            RuntimeException("ANR in main"), RuntimeException("request timeout"),
            IllegalArgumentException("bad"), OutOfMemoryError("heap")
        ).onEach { it.stackTrace = arrayOf() } + mainThreadCrash
        thrown.forEach { handler.uncaughtException(Thread.currentThread(), it) }

        // The earlier handler runs only once the error event is stored.
        assertEquals(listOf(1, 2, 3, 4, 5), storedWhenHanded)
        val types = events("error").map { properties(it) }
            .associate { it.getString("error_message") to it.getInt("errorType") }
        assertEquals(mapOf("ANR in main" to 4, "request timeout" to 3, "bad" to 2, "heap" to 1, "main thread" to 2), types)
        // Each throwable reaches the earlier handler unchanged and in throw order.
        assertEquals(thrown, handled)
    }

    @Test
    fun sessionExpiryDecidesWhetherStartIsTracked() {
        init()
        val analytics = Analytics.getInstance()
        analytics.onAppForeground()
        waitUntil { events("start").size == 1 }
        // Going to background and back within the timeout is expected not to open a new session,
        // and a plain triggerStartEvent adds nothing either; only forceTrigger adds a row, flagged
        // manual_trigger.
        analytics.onAppBackground()
        analytics.onAppForeground()
        Analytics.triggerStartEvent()
        Thread.sleep(300)
        assertEquals(1, events("start").size)

        Analytics.triggerStartEvent(forceTrigger = true)
        waitUntil { events("start").size == 2 }
        assertTrue(properties(events("start")[1]).getBoolean("manual_trigger"))

        // The 0 is expected to be rejected, leaving the timeout at 1 ms. After 20 ms in background
        // the session has expired, so the next foreground records a start whose
        // background_duration exceeds 1.
        Analytics.setSessionContinueMills(1)
        Analytics.setSessionContinueMills(0)
        assertEquals(1L, Analytics.getSessionInfo()["session_timeout_millis"])
        analytics.onAppBackground()
        Thread.sleep(20)
        assertEquals(true, Analytics.getSessionInfo()["session_expired"])
        analytics.onAppForeground()
        waitUntil { events("start").size == 3 }
        assertTrue(properties(events("start")[2]).getLong("background_duration") > 1)
        // Lifecycle calls leave the singleton in place.
        assertSame(analytics, Analytics.getInstance())
    }
}
