/*
 * Tracks daily foreground time per device. onAppForeground records the start time and, blocking
 * the caller, reads today's stored total as the session baseline. onAppBackground computes the
 * elapsed milliseconds and passes them to an IO coroutine that adds them to today's row or inserts
 * a new one. Calls are expected in foreground/background pairs, because the background step uses
 * the start timestamp and then clears it.
 */
package com.prinoto.analytics.time

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.prinoto.analytics.db.OnlineTimeDao
import com.prinoto.analytics.db.OnlineTimeEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 在线时长管理器
 * 负责管理应用的在线时长统计
 */
class OnlineTimeManager(private val context: Context, private val onlineTimeDao: OnlineTimeDao) {
    companion object {
        /**
         * 在线时长管理器日志标签
         */
        private const val TAG = "OnlineTimeManager"
        
        /**
         * 获取当前日期字符串 (yyyy-MM-dd)
         */
        private fun getCurrentDateString(): String {
            // A new formatter is created on each call, so no SimpleDateFormat is shared between
            // threads; the default time zone decides which day a session counts toward.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            return sdf.format(Date())
        }
    }
    
    /**
     * No job or cancellation is attached, so the launched writes are not tied to any lifecycle in
     * this class.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // 应用前台启动时间戳
    private var appForegroundTimestamp = 0L
    
    // 本次在线时长（毫秒）
    private var lastSessionDuration = 0L
    
    // 会话开始时的累积在线时长（毫秒）
    private var sessionStartAccumulatedTime = 0L
    
    /**
     * 获取设备ID
     */
    private fun getDeviceIdFromContext(): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"
    }
    
    /**
     * 应用进入前台时调用
     */
    fun onAppForeground(deviceId: String) {
        // After this reset, getCurrentSessionDuration returns 0 until the session ends.
        appForegroundTimestamp = System.currentTimeMillis()
        lastSessionDuration = 0L
        val currentDate = getCurrentDateString()
        
        Log.d(TAG, "查询设备在线时长记录: 设备ID=$deviceId, 日期=$currentDate")
        // runBlocking holds the calling thread until the query returns, so the baseline is set
        // before this method returns.
        runBlocking {
            val existing = onlineTimeDao.getOnlineTimeByDeviceIdAndDate(deviceId, currentDate)
            // 如果是今日第一次启动，sessionStart=0；否则=累积时长
            sessionStartAccumulatedTime = existing?.accumulatedTimeMs ?: 0L
            Log.d(TAG, "查询结果: record=${if (existing == null) "不存在" else "存在，累积时长=${existing.accumulatedTimeMs}"}")
        }
        
        Log.d(TAG, "应用进入前台，开始记录在线时间: $appForegroundTimestamp, 会话开始累积时长: $sessionStartAccumulatedTime")
    }
    
    /**
     * 应用进入后台时调用
     * 记录应用本次在线时长
     */
    fun onAppBackground(deviceId: String) {
        // 0 means no start is pending, either because onAppForeground never ran or because this
        // session was already counted, so a repeated stop adds nothing.
        if (appForegroundTimestamp == 0L) {
            Log.d(TAG, "没有有效的前台时间记录，忽略此次计算")
            return
        }
        val currentTime = System.currentTimeMillis()
        // For example, a start at 1,000,000 and a stop at 1,090,000 give 90,000 ms.
        val sessionDuration = currentTime - appForegroundTimestamp
        // A wall-clock change can make this zero or negative; the session is then dropped without
        // clearing the timestamp, so a later stop measures from the same start.
        if (sessionDuration <= 0) {
            Log.d(TAG, "会话时长异常: $sessionDuration ms，忽略此次计算")
            lastSessionDuration = 0L
            return
        }
        Log.d(TAG, "应用进入后台，本次在线时长: $sessionDuration ms")
        lastSessionDuration = sessionDuration

        // 无论时长多少都写入数据库
        updateOnlineTime(deviceId, sessionDuration)
        appForegroundTimestamp = 0L
    }
    
    /**
     * 更新在线时长记录
     */
    private fun updateOnlineTime(deviceId: String, additionalTimeMs: Long) {
        // The write is asynchronous, so onAppBackground returns before it finishes; an exception
        // is only logged and that session's time is not stored.
        scope.launch {
            try {
                val currentDate = getCurrentDateString()
                val existing = onlineTimeDao.getOnlineTimeByDeviceIdAndDate(deviceId, currentDate)
                
                // Rows are keyed by device and date at write time, so a session from 23:50 to
                // 00:10 adds all 20 minutes to the new day.
                if (existing != null) {
                    // 按设备ID和日期更新累积时长
                    onlineTimeDao.updateAccumulatedTimeByDate(
                        deviceId,
                        currentDate,
                        additionalTimeMs,
                        System.currentTimeMillis()
                    )
                    Log.d(TAG, "更新今日在线时长记录: 设备ID=$deviceId, 日期=$currentDate, 新增时长=${additionalTimeMs} ms")
                } else {
                    // 创建新记录（今天第一次启动）
                    val newRecord = OnlineTimeEntity(
                        deviceId = deviceId,
                        accumulatedTimeMs = additionalTimeMs,
                        dateString = currentDate
                    )
                    onlineTimeDao.insert(newRecord)
                    Log.d(TAG, "创建今日在线时长记录: 设备ID=$deviceId, 日期=$currentDate, 初始时长=${additionalTimeMs} ms")
                }
            } catch (e: Exception) {
                Log.e(TAG, "更新在线时长失败", e)
            }
        }
    }
    
    /**
     * 获取设备在线时长信息
     */
    suspend fun getOnlineTimeInfo(deviceId: String): Pair<Long, Long> {
        val currentDate = getCurrentDateString()
        val record = onlineTimeDao.getOnlineTimeByDeviceIdAndDate(deviceId, currentDate)
        return if (record != null) {
            record.accumulatedTimeMs to record.lastUpdateTimestamp
        } else {
            // When today has no row, the result is a zero total with the current time.
            0L to System.currentTimeMillis()
        }
    }
    
    /**
     * 获取会话开始时的在线时长信息
     */
    suspend fun getSessionStartOnlineTimeInfo(deviceId: String): Pair<Long, Long> {
        val currentDate = getCurrentDateString()
        val record = onlineTimeDao.getOnlineTimeByDeviceIdAndDate(deviceId, currentDate)
        // Only the timestamp comes from the database; the total is the baseline read at session
        // start, so it excludes this session's own write.
        val lastUpdateTimestamp = record?.lastUpdateTimestamp ?: System.currentTimeMillis()
        
        // 返回会话开始时的累积时长，而不是最新的累积时长
        return sessionStartAccumulatedTime to lastUpdateTimestamp
    }
    
    /**
     * 获取未上传的在线时长记录
     */
    suspend fun getUnuploadedOnlineTime(): List<OnlineTimeEntity> {
        return onlineTimeDao.getUnuploadedOnlineTime()
    }
    
    /**
     * 标记在线时长已上传
     */
    suspend fun markAsUploaded(ids: List<Long>) {
        onlineTimeDao.markAsUploaded(ids)
    }
    
    /**
     * 获取当前会话的在线时长（毫秒）
     */
    fun getCurrentSessionDuration(): Long {
        // This is the length of the last ended session, which is 0 while a session is running or
        // if the last session was dropped.
        return lastSessionDuration
    }
}
