/*
 * Tests the upload path against a scripted collector. reply records each request's path and body,
 * answers 500 while failing is set, and gives any batch containing a start event a session id. The
 * tests check that rows are marked uploaded only after success and resent after failure, that a
 * session id drives heartbeats until background, and that online-time rows are posted and marked.
 */
package com.prinoto.analytics

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UploadTest : AnalyticsTestSupport() {
    /**
     * Written on the server's thread and read on the test thread, hence a copy-on-write list and a
     * volatile flag.
     */
    private val requests = CopyOnWriteArrayList<Pair<String, String>>()
    @Volatile private var failing = false

    /** Like the collector: a batch holding `start` gets a session id; [failing] answers 500. */
    override fun reply(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        // A start batch is spotted by a substring test on the raw body; any batch containing the
        // quoted word start gets session id s-1.
        val response = if (failing) MockResponse().setResponseCode(500)
            else MockResponse().setBody(if ("\"start\"" in body) """{"data":{"sessionId":"s-1"}}""" else """{"data":{}}""")
        requests += request.path!! to body
        return response
    }

    private fun paths() = requests.map { it.first }

    /**
     * Parses every body sent to the path as a JSON array of events and flattens all batches into
     * their eventName values.
     */
    private fun batchNames(path: String) = requests.filter { it.first == path }
        .flatMap { (_, body) -> JSONArray(body).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("eventName") } } }

    @Test
    fun rowsAreMarkedUploadedOnlyAfterA2xxReplyAndResentAfterAFailure() {
        failing = true
        init()
        Analytics.trackEvent("first")
        waitUntil { "first" in batchNames("/api/events") }
        // After the 500 reply, the row must still show uploaded 0.
        assertEquals(0L, events("first").single()["uploaded"])
        // takeRequest returns the earliest recorded request, whose X-App-Key header must carry the
        // key given to init.
        assertEquals("test-key", server.takeRequest().getHeader("X-App-Key"))

        failing = false
        Analytics.trackEvent("second")
        // Once replies succeed, both rows end as 1, and first must have been sent at least twice:
        // once in the failed batch and once on a retry.
        waitUntil { rows("events").size == 2 && rows("events").all { it["uploaded"] == 1L } }
        assertTrue(batchNames("/api/events").count { it == "first" } >= 2)
    }

    @Test
    fun sessionIdFromAStartReplyDrivesHeartbeatsUntilBackground() {
        init("/collect")
        Analytics.trackEvent("before")
        waitUntil { "before" in batchNames("/collect") }
        Thread.sleep(200)
        // No start reply has come yet, so there is no session id, and after a short wait no
        // heartbeat has been sent.
        assertTrue(paths().none { it.endsWith("/heartbeat") })
        Analytics.triggerStartEvent(forceTrigger = true)
        // The heartbeat URL is built under the init path, here /collect followed by
        // /api/session/heartbeat.
        waitUntil { "/collect/api/session/heartbeat" in paths() }
        val heartbeat = requests.first { it.first == "/collect/api/session/heartbeat" }.second
        assertTrue(heartbeat.contains("\"sessionId\":\"s-1\""))

        // After updateServerUrl, both event batches and heartbeats are expected at the new base.
        Analytics.updateServerUrl(server.url("/api/events").toString())
        Analytics.trackEvent("moved")
        waitUntil { "moved" in batchNames("/api/events") && "/api/session/heartbeat" in paths() }

        Analytics.getInstance().onAppBackground()
        // After background, heartbeats stop: the count taken now must stay the same while another
        // upload goes through and 200 ms pass.
        val heartbeats = paths().count { it.endsWith("/heartbeat") }
        Analytics.trackEvent("after")
        waitUntil { "after" in batchNames("/api/events") }
        Thread.sleep(200)
        assertEquals(heartbeats, paths().count { it.endsWith("/heartbeat") })
    }

    @Test
    fun onlineTimeRowsArePostedAndMarked() {
        init()
        val analytics = Analytics.getInstance()
        analytics.onAppForeground()
        Thread.sleep(30)
        analytics.onAppBackground()
        waitUntil { rows("online_time").isNotEmpty() }
        Analytics.trackEvent("tick")
        waitUntil { rows("online_time").single()["uploaded"] == 1L }
        // Online-time rows go to the events URL plus /online-time, as a JSON array whose first
        // object carries the stored accumulatedTimeMs.
        val posted = JSONArray(requests.first { it.first == "/api/events/online-time" }.second).getJSONObject(0)
        assertEquals(rows("online_time").single()["accumulatedTimeMs"], posted.getLong("accumulatedTimeMs"))
    }
}
