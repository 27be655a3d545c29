/*
 * Room queries for the events table: insert an event, read a batch not yet uploaded (100 rows by
 * default), then flag those ids uploaded.
 */
package com.prinoto.analytics.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventDao {
    @Insert
    suspend fun insert(event: EventEntity)

    @Query("SELECT * FROM events WHERE uploaded = 0 LIMIT :limit")
    suspend fun getUnuploadedEvents(limit: Int = 100): List<EventEntity>

    @Query("UPDATE events SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun markAsUploaded(ids: List<Long>)
}
