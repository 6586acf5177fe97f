package com.seltatro.notas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached server category; [parent] is empty for top-level ones. */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    val parent: String,
)
