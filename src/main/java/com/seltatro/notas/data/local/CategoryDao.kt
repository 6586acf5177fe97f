/*
 * Room access to the cached categories: the full id list, a wipe, a bulk replace, and a flow of
 * all rows sorted by name.
 */
package com.seltatro.notas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {

    @Query("SELECT id FROM categories")
    suspend fun ids(): List<String>

    @Query("DELETE FROM categories")
    suspend fun clear()

    /**
     * A row whose id already exists is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<CategoryEntity>)

    @Query("SELECT * FROM categories ORDER BY name ASC")
    fun observeAll(): Flow<List<CategoryEntity>>
}
