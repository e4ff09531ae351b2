/*
 * Builds one Gson whose factory takes GroupTipsInfo and all its subclasses, leaving every other
 * type to Gson's usual adapters.
 */
package io.trtc.tuikit.atomicxcore.hybridapi.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.message.GroupTipsInfo

/**
 * The one Gson of the hybrid API. GroupTipsInfo and every variant go through GroupTipsInfoTypeAdapter.
 */
val sharedGson: Gson = GsonBuilder()
    .registerTypeAdapterFactory(object : TypeAdapterFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? =
            if (GroupTipsInfo::class.java.isAssignableFrom(type.rawType)) {
                GroupTipsInfoTypeAdapter(gson) as TypeAdapter<T>
            } else {
                null
            }
    })
    .create()
