/*
 * Gson adapter that writes a map from MachineType to string sets as a JSON object keyed by enum
 * name.
 */
package com.jalvera.common.data

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class MachineTypeMapAdapter : TypeAdapter<Map<MachineType, Set<String>>>() {

    override fun write(out: JsonWriter, value: Map<MachineType, Set<String>>?) {
        out.beginObject()
        // A null map still produces an empty object. Each set is serialized by a new Gson instance
        // using the set's runtime class.
        value?.forEach { (key, value) ->
            out.name(key.name)
            Gson().toJson(value, value.javaClass, out)
        }
        out.endObject()
    }

    override fun read(input: JsonReader): Map<MachineType, Set<String>> {
        val map = mutableMapOf<MachineType, Set<String>>()

        return map
    }
}
