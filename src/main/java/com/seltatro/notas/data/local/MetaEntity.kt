package com.seltatro.notas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Key/value row, e.g. "last_pull" or "rekey:<localId>". */
@Entity(tableName = "meta")
data class MetaEntity(
    @PrimaryKey val key: String,
    val value: String,
)
