/*
 * Room row for the events table; id 0 lets Room assign the key on insert, and the timestamps
 * default to the time of construction.
 */
package com.prinoto.analytics.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val eventName: String,
    val properties: String,
    val deviceId: String,
    val device: String,
    val ts: Long = System.currentTimeMillis(),
    val accumulatedTimeMs: Long = 0, // 累计上线时长（毫秒）
    val sessionTimeMs: Long = 0, // 当前会话时长（毫秒）
    val lastUpdateTimestamp: Long = System.currentTimeMillis(), // 最后更新时间
    val uploaded: Boolean = false
)
