/*
 * Runs each data loader on its fixture and checks the maps it builds, which are mostly keyed by
 * item id or level. Loaders that need item data get it from the shared ItemDataLoader. They get it
 * either through their constructor or, for machines, through a lookup from MachineType to items.
 * The title loader is given a Gson configured for snake_case keys.
 */
package com.jalvera.common.loaders

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.jalvera.common.achievements.JsonTitleDataLoader
import com.jalvera.common.data.EVYieldDataLoader
import com.jalvera.common.data.ItemDataLoader
import com.jalvera.common.data.ItemType
import com.jalvera.common.data.MachineDataLoader
import com.jalvera.common.data.MachineType
import com.jalvera.common.data.PaperDollDataLoader
import com.jalvera.common.data.PaperDollType
import com.jalvera.common.data.StatType
import com.jalvera.common.data.Yield
import com.jalvera.common.fishing.FishingMilestonesDataLoader
import com.jalvera.common.pass.GamePassExperienceDataLoader
import com.jalvera.common.pass.GamePassMetadataLoader
import com.jalvera.common.pass.GamePassType
import com.jalvera.common.quest.Quest
import com.jalvera.common.quest.QuestTrackingDataLoader
import com.jalvera.common.utils.Gender
import org.joda.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each loader reads its small file under src/test/resources.
 */
class DataLoadersTest {

    /**
     * One item loader serves every test. The game-pass and paper-doll loaders take it directly,
     * and the machine test filters its result by category.
     */
    private val itemDataLoader = ItemDataLoader()

    @Test
    fun `items are read by column and keyed by item id`() {
        val items = itemDataLoader.get()
        // The item fixture holds 32 rows, and each row's item id is its key.
        assertEquals(32, items.size)
        assertEquals("Potion", items[1]!!.name)
        assertEquals(ItemType.MEDICINE, items[1]!!.category)
        // The same id 4 appears in the machine test with the plain move name "Focus Punch", so the
        // readable name carries the machine label.
        assertEquals("TM01 Focus Punch", items[4]!!.readableName)
    }

    @Test
    fun `a game pass is keyed by the item id of its name, matched ignoring case`() {
        // The pass row names an item, and its id, 2, becomes the key because the name matched item
        // 2's name ignoring case.
        val pass = GamePassMetadataLoader(itemDataLoader).get()[2]!!
        assertEquals(GamePassType.PREMIUM, pass.passType)
        assertEquals(LocalDate(2024, 6, 1), pass.startDateInclusive)
        assertEquals(LocalDate(2024, 8, 31), pass.endDateInclusive)
    }

    @Test
    fun `experience tables keep the last xp of a repeated level`() {
        // Level 2 appears more than once in the fixture, and the later row's 150 replaces the
        // earlier value.
        assertEquals(mapOf(1 to 0, 2 to 150), GamePassExperienceDataLoader().get())
    }

    @Test
    fun `machines carry the move name and the item id of their machine string`() {
        // The loader asks for the items of each MachineType. Here the answer is every item whose
        // category equals that type.
        val machines = MachineDataLoader { type -> itemDataLoader.get().filterValues { it.category == type } }.get()
        // Six machine items are read, and ids 3, 4 and 7 are spot-checked for their move names.
        assertEquals(6, machines.size)
        assertEquals("Focus Punch", machines[4]!!.moveName)
        assertEquals(MachineType.GEN_8_TM, machines[4]!!.machineType)
        assertEquals("Take Down", machines[3]!!.moveName)
        assertEquals("Cut", machines[7]!!.moveName)
    }

    @Test
    fun `paper dolls are customisation items with a type by name or id`() {
        val paperDolls = PaperDollDataLoader(itemDataLoader).get()
        // Only items 8 and 9 are customisation items, so every other item id is left out.
        assertEquals(setOf(8, 9), paperDolls.keys)
        assertEquals(PaperDollType.CAP, paperDolls[8]!!.paperDollType)
        assertEquals(Gender.MALE, paperDolls[8]!!.gender)
        assertEquals(PaperDollType.SHIRT, paperDolls[9]!!.paperDollType)
        // The shirt row has no gender, and the loader stores Gender.NONE rather than null.
        assertEquals(Gender.NONE, paperDolls[9]!!.gender)
    }

    @Test
    fun `fishing milestones of one level are grouped with a text per language`() {
        // The milestones are keyed by level, and level 5 holds two milestones in fixture order.
        // Each milestone has one text per language code.
        val milestones = FishingMilestonesDataLoader().get()[5]!!
        assertEquals(2, milestones.size)
        assertEquals("Isca", milestones[0].rewardNames["pt"]!!.value)
        assertEquals("Catch 5 fish", milestones[0].descriptions["en"]!!.value)
        assertEquals("Rod", milestones[1].rewardNames["en"]!!.value)
    }

    @Test
    fun `a trackable quest may be started by an npc without a quest id`() {
        val quest = QuestTrackingDataLoader().get().first { it.trackableStoryQuestKey == 2 }
        // The quest that starts this tracking comes from an NPC, so its first field is null while
        // the other two are set.
        assertEquals(Quest(null, 3, 4), quest.initiatedByQuestData)
        assertEquals(Quest(5, 3, 6), quest.endedByQuestData)
    }

    @Test
    fun `ev yields keep only the stats above zero`() {
        val yields = EVYieldDataLoader().get()
        // Item 1's row has a single non-zero stat, Sp. Atk 1, so the set has one Yield. Item 2's
        // stats are all zero, which leaves its set empty.
        assertEquals(setOf(Yield(StatType.SP_ATK, 1)), yields[1]!!.yields)
        assertTrue(yields[2]!!.yields.isEmpty())
    }

    @Test
    fun `titles read their descriptions per language`() {
        // LOWER_CASE_WITH_UNDERSCORES maps the JSON's snake_case keys onto the title class's
        // camelCase fields.
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        val title = JsonTitleDataLoader(gson).get()[7]!!
        assertEquals("Angler", title.name)
        assertEquals("Pegou um peixe", title.getDescription("pt"))
        // A language with no description gives an empty string, not null and not the English text.
        assertEquals("", title.getDescription("de"))
    }
}
