/*
 * Declares the Room database over the manifest, cached_file and proof tables at schema version 1,
 * with one DAO, stored in player.db.
 */
package com.belvitra.shashatna.player.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ManifestRow::class, CachedFileRow::class, ProofRow::class], version = 1, exportSchema = false)
abstract class PlayerDatabase : RoomDatabase() {
    abstract fun dao(): PlayerDao

    companion object {
        /**
         * Uses the application context, so no activity is held, and each call builds a new
         * database instance.
         */
        fun open(ctx: Context): PlayerDatabase =
            Room.databaseBuilder(ctx.applicationContext, PlayerDatabase::class.java, "player.db")
                // No migrations: the database is rebuilt on any version change.
                .fallbackToDestructiveMigration()
                .build()
    }
}
