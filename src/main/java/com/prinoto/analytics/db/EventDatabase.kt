/*
 * Declares the Room database holding the event and online-time tables, and hands out one shared
 * instance per process through getInstance, which builds it on first use and returns the same
 * object afterwards.
 */
package com.prinoto.analytics.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 事件数据库（事件表与在线时长表），每个进程一个实例
 */
@Database(entities = [EventEntity::class, OnlineTimeEntity::class], version = 1, exportSchema = false)
abstract class EventDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    abstract fun onlineTimeDao(): OnlineTimeDao

    companion object {
        private const val DATABASE_NAME = "prinoto_analytics.db"

        @Volatile
        private var instance: EventDatabase? = null

        fun getInstance(context: Context): EventDatabase {
            // Double-checked locking: once the volatile field is set, the lock is skipped. The
            // second null check inside synchronized stops two threads that both saw null from each
            // building a database. The application context keeps the singleton from holding an
            // Activity.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    EventDatabase::class.java,
                    DATABASE_NAME
                ).build().also { instance = it }
            }
        }
    }
}
