/*
 * Room queries for online_time rows, each a device's accumulated milliseconds for one date string.
 * Rows are inserted, grown in place by adding a delta, then read in unsent batches and flagged
 * uploaded by id.
 */
package com.prinoto.analytics.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OnlineTimeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(onlineTime: OnlineTimeEntity)

    /**
     * Without ORDER BY, a device that has rows for several dates may get any one of them.
     */
    @Query("SELECT * FROM online_time WHERE deviceId = :deviceId LIMIT 1")
    suspend fun getOnlineTimeByDeviceId(deviceId: String): OnlineTimeEntity?

    @Query("SELECT * FROM online_time WHERE deviceId = :deviceId AND dateString = :dateString LIMIT 1")
    suspend fun getOnlineTimeByDeviceIdAndDate(deviceId: String, dateString: String): OnlineTimeEntity?

    @Query("SELECT * FROM online_time WHERE uploaded = 0 LIMIT :limit")
    suspend fun getUnuploadedOnlineTime(limit: Int = 100): List<OnlineTimeEntity>

    @Query("UPDATE online_time SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun markAsUploaded(ids: List<Long>)

    /**
     * Matches every row of the device whatever its date; adding 5000 to 60000 gives 65000 in each.
     */
    @Query("UPDATE online_time SET accumulatedTimeMs = accumulatedTimeMs + :additionalTimeMs, lastUpdateTimestamp = :updateTimestamp WHERE deviceId = :deviceId")
    suspend fun updateAccumulatedTime(deviceId: String, additionalTimeMs: Long, updateTimestamp: Long)

    @Query("UPDATE online_time SET accumulatedTimeMs = accumulatedTimeMs + :additionalTimeMs, lastUpdateTimestamp = :updateTimestamp WHERE deviceId = :deviceId AND dateString = :dateString")
    suspend fun updateAccumulatedTimeByDate(deviceId: String, dateString: String, additionalTimeMs: Long, updateTimestamp: Long)
}
