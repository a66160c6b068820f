/*
 * Reads crew/crew_skills.json as UTF-8 and parses it with Gson into a list of CrewSkill. It
 * returns those skills keyed by level and rereads the resource on every get call.
 */
package com.jalvera.common.crew

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream

import java.nio.charset.StandardCharsets

import javax.inject.Inject
import javax.inject.Singleton

import org.apache.commons.io.IOUtils

@Singleton
class CrewSkillDataLoader @Inject constructor(private val gson: Gson) : MappedDataLoader<Int, CrewSkill> {

    override fun get(): Map<Int, CrewSkill> {
        val json = IOUtils.toString(getResourceAsStream(FILE_PATH), StandardCharsets.UTF_8)
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // CrewSkill objects.
        val type = object : TypeToken<ArrayList<CrewSkill>>() {
        }.type
        val crewSkills: List<CrewSkill> = gson.fromJson(json, type)
        // If two entries share a level, associateBy keeps the later one.
        return crewSkills.associateBy { it.level }
    }

    companion object {
        private const val FILE_PATH = "crew/crew_skills.json"
    }
}
