package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Loads trainer challenges data from JSON file.
 */
object TrainerChallengeLoader {
    private const val DATA_PATH = "assets/data/trainer_challenges.json"

    @Volatile
    private var cachedData: TrainerChallengesData? = null

    /**
     * Loads and parses the trainer challenges data from JSON.
     * Results are cached to avoid repeated file I/O.
     *
     * @return The parsed trainer challenges data, or null if loading fails
     */
    fun load(): TrainerChallengesData? {
        // Return cached data if available
        cachedData?.let { return it }

        return try {
            val file = Gdx.files.internal(DATA_PATH)
            // A missing file returns null without caching, so every later call checks the file
            // again.
            if (!file.exists()) {
                Gdx.app.error("TrainerChallengeLoader", "File not found: $DATA_PATH")
                return null
            }

            val jsonReader = JsonReader()
            val json = jsonReader.parse(file)

            val data = parseData(json)
            // The cache is set only after a full parse succeeds, so a parse failure leaves it null
            // and a later call retries.
            cachedData = data
            data

        } catch (e: Exception) {
            Gdx.app.error("TrainerChallengeLoader", "Error loading trainer challenges", e)
            null
        }
    }

    /**
     * Clears the cached data, forcing a reload on the next call to load().
     */
    fun clearCache() {
        cachedData = null
    }

    /**
     * Parses the root JSON structure.
     */
    private fun parseData(json: JsonValue): TrainerChallengesData {
        val challenges = mutableListOf<ChallengeInfo>()

        // A missing "challenges" key gives null here, which throws inside the loop; load() catches
        // it and returns null.
        json.get("challenges").let { challengesArray ->
            var entry = challengesArray.child
            while (entry != null) {
                challenges.add(parseChallenge(entry))
                entry = entry.next
            }
        }

        return TrainerChallengesData(challenges)
    }

    /**
     * Parses a single challenge from JSON.
     */
    private fun parseChallenge(json: JsonValue): ChallengeInfo {
        val id = json.getString("id")
        // An unknown category or section type throws, and load() then returns null for the whole
        // file.
        val category = ChallengeCategory.valueOf(json.getString("category"))
        val title = parseLocalizedText(json.get("title"))
        val order = json.getInt("order")
        // "completed" defaults to false; "id", "title" and "order" are required.
        val completed = json.getBoolean("completed", false)

        val sections = mutableListOf<ContentSection>()
        json.get("sections")?.let { sectionsArray ->
            var entry = sectionsArray.child
            while (entry != null) {
                sections.add(parseSection(entry))
                entry = entry.next
            }
        }

        return ChallengeInfo(
            id = id,
            category = category,
            title = title,
            order = order,
            completed = completed,
            sections = sections
        )
    }

    /**
     * Parses a content section from JSON.
     */
    private fun parseSection(json: JsonValue): ContentSection {
        val type = SectionType.valueOf(json.getString("type"))
        val text = json.get("text")?.let { parseLocalizedText(it) }

        val items = mutableListOf<ContentItem>()
        json.get("items")?.let { itemsArray ->
            var entry = itemsArray.child
            while (entry != null) {
                items.add(ContentItem(parseLocalizedText(entry.get("text"))))
                entry = entry.next
            }
        }

        return ContentSection(
            type = type,
            text = text,
            items = items.ifEmpty { null }
        )
    }

    /**
     * Parses a localized text object from JSON.
     */
    private fun parseLocalizedText(json: JsonValue): LocalizedText {
        // All five language keys are read with no default.
        return LocalizedText(
            en = json.getString("en"),
            es = json.getString("es"),
            pt = json.getString("pt"),
            zh = json.getString("zh"),
            de = json.getString("de")
        )
    }
}
