/*
 * Loads title definitions from a bundled JSON resource with the injected Gson and indexes them by
 * title id.
 */
package com.jalvera.common.achievements

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class JsonTitleDataLoader @Inject constructor(@Named("underScoreGson") private val gson: Gson) : MappedDataLoader<Int, Title> {

    /**
     * The reified type and the anonymous TypeToken keep the generic List<PBOTitle> type, which
     * Gson would otherwise lose to erasure.
     */
    private inline fun <reified T> Gson.fromJson(json: String): T = fromJson<T>(json, object: TypeToken<T>() {}.type)

    override fun get(): Map<Int, Title> {
        val titlesJson = getResourceAsStream("title/titles.json").bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        // toMap keeps the last title for any repeated id.
        return gson.fromJson<List<PBOTitle>>(titlesJson).map { it.id to it }.toMap()
    }
}
