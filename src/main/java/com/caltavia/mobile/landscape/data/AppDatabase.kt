/*
 * Defines the Room database that keeps the paired screen and the downloaded playlist across
 * restarts, with one DAO for each table. ScreenRepository reads and writes through these DAOs, and
 * getDatabase gives every caller the same database instance.
 */
package com.caltavia.mobile.landscape.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

/** The paired screen, with its owner's user id and the token that the backend issued for it. */
@Entity
data class Screen(@PrimaryKey val id: Int, val name: String, val userId: Int, val token: String)

/** One playlist item; localPath is the downloaded file (or the asset URI for the intro). */
@Entity
data class PlaylistItemUI(
    @PrimaryKey val id: Int,
    val title: String,
    val type: String,
    val url: String,
    val duration: Int,
    val localPath: String
)

@Dao
interface ScreenDao {
    /**
     * There is no ORDER BY, so if the table ever holds more than one row, which row comes first is
     * not fixed. As a Flow, the query emits again after every change to the Screen table, and it
     * emits null while the table is empty.
     */
    @Query("SELECT * FROM Screen LIMIT 1")
    fun screen(): Flow<Screen?>

    /**
     * REPLACE overwrites a row that has the same id instead of failing, so saving the same pairing
     * twice leaves one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(screen: Screen)

    @Query("DELETE FROM Screen")
    suspend fun clear()
}

@Dao
interface PlaylistItemDao {
    @Query("SELECT * FROM PlaylistItemUI")
    suspend fun all(): List<PlaylistItemUI>

    /**
     * REPLACE also applies per item here; stale rows are removed only by clear.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAll(items: List<PlaylistItemUI>)

    @Query("DELETE FROM PlaylistItemUI")
    suspend fun clear()
}

@Database(entities = [Screen::class, PlaylistItemUI::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun screenDao(): ScreenDao
    abstract fun playlistItemDao(): PlaylistItemDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "landscape.db")
                .build().also { instance = it }
        }
    }
}
