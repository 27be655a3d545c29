/*
 * Uploads locally stored analytics records to a server in batches, every five minutes and on
 * demand, then sends a heartbeat for the current session. A coroutine on the IO dispatcher,
 * started from the constructor, calls uploadEvents, which under a mutex runs event upload,
 * online-time upload and heartbeat in that order. Rows are marked uploaded through the DAOs only
 * after a successful response, so a failed batch is fetched again on the next pass. A session ID
 * read from the response to a batch holding a "start" event gates the heartbeat until
 * clearSessionId resets it.
 */
package com.prinoto.analytics.upload

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.prinoto.analytics.db.EventDao
import com.prinoto.analytics.db.OnlineTimeDao
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 负责定期上传事件数据和心跳数据。
 */
class EventUploader(
    private val context: Context,
    private var serverUrl: String,  // var，支持动态更新
    private val eventDao: EventDao,
    private val onlineTimeDao: OnlineTimeDao,
    private val appKey: String = ""
) {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, so the periodic loop and
     * manual triggers stay independent.
     */
    private val uploadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var uploadJob: Job? = null
    private val client = OkHttpClient()
    private val gson = Gson()
    // 同一时间只有一次上传，避免重复发送同一批事件
    private val uploadMutex = Mutex()

    // 当前session的ID，用于心跳上传
    private var currentSessionId: String? = null

    init {
        // Uploading begins as soon as the object is constructed; no separate start call exists.
        startPeriodicUpload()
    }

    /**
     * 获取设备ID
     */
    @SuppressLint("HardwareIds")
    private fun getDeviceIdForHeartbeat(): String {
        return try {
            // Falls back to "unknown_device" when ANDROID_ID is null or the lookup throws.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        } catch (e: Exception) {
            Log.e("EventUploader", "获取设备ID失败", e)
            "unknown_device"
        }
    }

    private fun startPeriodicUpload() {
        // Cancel any existing job first
        uploadJob?.cancel()

        uploadJob = uploadScope.launch {
            // A missing Job counts as active; cancelling uploadJob ends the loop, and delay also
            // stops on cancellation.
            while (coroutineContext[Job]?.isActive != false) {
                uploadEvents()
                // The delay follows each pass, so a pass taking 20 seconds makes passes start
                // about 5 minutes 20 seconds apart.
                delay(TimeUnit.MINUTES.toMillis(5)) // 每5分钟上传一次
            }
        }
    }

    /**
     * 上传所有未上传的数据。
     */
    suspend fun uploadEvents() = uploadMutex.withLock {
        // Events go first so a session ID returned for a "start" event in this batch is already
        // set when the heartbeat runs in the same pass.
        uploadEventData()
        uploadOnlineTimeData()
        uploadHeartbeat()
    }

    /**
     * 上传事件数据
     */
    private suspend fun uploadEventData() {
        // An empty list sends no request.
        val events = eventDao.getUnuploadedEvents()
        if (events.isNotEmpty()) {
            try {
                val json = gson.toJson(events)
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val request = Request.Builder()
                    .url(serverUrl)
                    .addHeader("X-App-Key", appKey)
                    .post(json.toRequestBody(mediaType))
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e("EventUploader", "上传事件数据失败: ${response.code}")
                        // Returns from uploadEventData while use still closes the response; the
                        // events stay unmarked and are sent again next pass.
                        return
                    }

                    // 检查上传的事件中是否包含start事件，如果包含则从响应中提取sessionId
                    if (events.any { it.eventName == "start" }) {
                        try {
                            // The body is read only for batches containing a start event.
                            val responseBody = response.body?.string()
                            if (!responseBody.isNullOrEmpty()) {
                                // Expects a shape like {"data": {"sessionId": "..."}}; a missing,
                                // empty or non-string value leaves the previous session ID in
                                // place.
                                val responseMap = gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
                                val data = responseMap["data"] as? Map<String, Any>
                                val sessionId = data?.get("sessionId") as? String
                                if (!sessionId.isNullOrEmpty()) {
                                    currentSessionId = sessionId
                                    Log.d("EventUploader", "获取到sessionId: $sessionId")
                                }
                            }
                        } catch (e: Exception) {
                            // A parse failure is only logged; the batch is still marked uploaded
                            // below.
                            Log.e("EventUploader", "解析start事件响应失败", e)
                        }
                    }

                    // 只有在请求成功后才标记为已上传
                    eventDao.markAsUploaded(events.map { it.id })

                    Log.d("EventUploader", "成功上传 ${events.size} 条事件数据")
                }
            } catch (e: Exception) {
                // Network or serialization errors end here with nothing marked, so the batch is
                // retried.
                Log.e("EventUploader", "上传事件数据异常", e)
            }
        }
    }

    /**
     * 上传心跳数据
     */
    private suspend fun uploadHeartbeat() {
        // 检查是否有sessionId，如果没有则不上报
        if (currentSessionId.isNullOrEmpty()) {
            // No heartbeat is sent until a start event response has supplied a session ID.
            Log.d("EventUploader", "sessionId为空，跳过心跳上传")
            return
        }

        try {
            val deviceId = getDeviceIdForHeartbeat()
            val heartbeatData = mapOf(
                "sessionId" to currentSessionId,
                "deviceId" to deviceId,
                "timestamp" to System.currentTimeMillis()
            )

            val json = gson.toJson(heartbeatData)
            val mediaType = "application/json; charset=utf-8".toMediaType()

            // 构建心跳URL
            val heartbeatUrl = if (serverUrl.contains("/api/")) {
                // 如果serverUrl包含/api/路径，提取基础部分
                val baseUrl = serverUrl.substring(0, serverUrl.indexOf("/api/"))
                "$baseUrl/api/session/heartbeat"
            } else {
                // 否则直接在serverUrl后面添加路径
                "${serverUrl.removeSuffix("/")}/api/session/heartbeat"
            }

            // A serverUrl whose path contains /api/events is cut before /api/ and given
            // /api/session/heartbeat; one without /api/ loses a trailing slash and gets the same
            // path appended.
            val request = Request.Builder()
                .url(heartbeatUrl)
                .addHeader("X-App-Key", appKey)
                .post(json.toRequestBody(mediaType))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The heartbeat result is only logged; the next try is the next pass.
                    Log.d("EventUploader", "心跳上传成功，sessionId: $currentSessionId  $heartbeatUrl, deviceId: $deviceId")
                } else {
                    Log.e("EventUploader", "心跳上传失败: ${response.code}  $heartbeatUrl，sessionId: $currentSessionId, deviceId: $deviceId")
                }
            }
        } catch (e: Exception) {
            Log.e("EventUploader", "心跳上传异常，sessionId: $currentSessionId", e)
        }
    }

    /**
     * 上传在线时长数据
     */
    private suspend fun uploadOnlineTimeData() {
        // Same pattern as events: rows are marked only after a successful response.
        val onlineTimes = onlineTimeDao.getUnuploadedOnlineTime()
        if (onlineTimes.isNotEmpty()) {
            try {
                val json = gson.toJson(onlineTimes)
                val mediaType = "application/json; charset=utf-8".toMediaType()
                // The path is appended to serverUrl as it stands.
                val request = Request.Builder()
                    .url("$serverUrl/online-time")
                    .addHeader("X-App-Key", appKey)
                    .post(json.toRequestBody(mediaType))
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e("EventUploader", "上传在线时长数据失败: ${response.code}")
                        // The rows stay unmarked and are sent again next pass.
                        return
                    }

                    // 只有在请求成功后才标记为已上传
                    onlineTimeDao.markAsUploaded(onlineTimes.map { it.id })

                    Log.d("EventUploader", "成功上传 ${onlineTimes.size} 条在线时长数据")
                }
            } catch (e: Exception) {
                Log.e("EventUploader", "上传在线时长数据异常", e)
            }
        }
    }

    /**
     * 清除当前session ID
     */
    fun clearSessionId() {
        // Heartbeats stop until a later start event response provides a new ID.
        currentSessionId = null
        Log.d("EventUploader", "sessionId已清除")
    }

    /**
     * 手动触发上传
     */
    fun triggerUpload() {
        uploadScope.launch {
            // Shares the mutex with the periodic loop, so a manual trigger waits for a running
            // pass instead of sending the same unmarked rows in parallel.
            uploadEvents()
        }
    }
    
    /**
     * 更新服务器URL
     * @param serverUrl 新的服务器URL
     */
    fun updateServerUrl(serverUrl: String) {
        // A blank URL is ignored and the old one kept; a new one applies to requests built
        // afterwards.
        if (serverUrl.isNotBlank()) {
            this.serverUrl = serverUrl
            Log.d("EventUploader", "服务器URL已更新为: $serverUrl")
        }
    }
}
