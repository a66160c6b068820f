/*
 * Builds a CustomCategory from a JSON object. The id, name and iconName keys are read directly as
 * strings. The itemIds, isRuleBased, rules and priority keys fall back to empty or default values
 * when they are missing. Nested lists are handed back to the Gson context for element conversion.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class CustomCategoryDeserializer : JsonDeserializer<CustomCategory> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): CustomCategory {
        val obj = json.asJsonObject
        // A missing id, name or iconName key gives null here, so the asString call throws and the
        // whole category fails to load.
        val id = obj.get("id").asString
        val name = obj.get("name").asString
        val iconName = obj.get("iconName").asString

        val itemIdsElement = obj.get("itemIds")
        // A missing itemIds key or a non-array value yields an empty set instead of an error.
        val itemIds = if (itemIdsElement != null && itemIdsElement.isJsonArray) {
            // Converting the list to a set collapses repeats, so [3, 3, 5] becomes {3, 5}.
            context.deserialize<List<Int>>(itemIdsElement, object : TypeToken<List<Int>>() {}.type).toMutableSet()
        } else {
            mutableSetOf()
        }

        // A missing key counts as a manual category.
        val isRuleBased = obj.get("isRuleBased")?.asBoolean ?: false
        val rules =
            if (obj.has("rules") && obj.get("rules").isJsonArray) {
                context.deserialize<List<CategoryRule>>(
                    obj.get("rules"),
                    object : TypeToken<List<CategoryRule>>() {}.type,
                )
            } else {
                listOf()
            }
        // A missing priority key defaults to 0.
        val priority = obj.get("priority")?.asInt ?: 0

        return CustomCategory(
            id = id,
            name = name,
            itemIds = itemIds,
            iconName = iconName,
            isRuleBased = isRuleBased,
            rules = rules,
            priority = priority,
        )
    }
}
