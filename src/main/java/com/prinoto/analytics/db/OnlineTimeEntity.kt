package com.prinoto.analytics.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 在线时长实体类（按天记录）
 */
@Entity(tableName = "online_time")
data class OnlineTimeEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val deviceId: String,
    val accumulatedTimeMs: Long, // 当天累计上线时长（毫秒）
    val lastUpdateTimestamp: Long = System.currentTimeMillis(),
    val dateString: String = getCurrentDateString(), // 日期字符串（yyyy-MM-dd）
    val uploaded: Boolean = false
) {
    companion object {
        private fun getCurrentDateString(): String {
            // Uses the default time zone and locale, so a row created just after local midnight
            // gets the new day's string.
            return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        }
    }
}
