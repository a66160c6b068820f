/*
 * Runs the spawn-table tool and the expedition provider on the project's own data files and checks
 * for text each should produce.
 */
package com.jalvera.common.scripts

import com.google.gson.Gson
import com.jalvera.common.data.EVYieldDataLoader
import com.jalvera.common.expeditions.MapExpeditionsDataProvider
import com.jalvera.common.utils.processCsv
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/**
 * The README's data tools run on the data files the project ships.
 */
class DataToolsTest {

    @Test
    fun `the spawn tool prints a table per map with each species' EV yield`() {
        // The CSV path is relative, so it resolves against the working directory, and the test has
        // to run from the project root.
        val output = processCsv(File("scripts/pbo_spawns.csv"), EVYieldDataLoader().get())
        assertTrue(output.contains("[color=#FDFD96]Test Town[/color]"))
        // Each spawn becomes one table row, and the species' EV yield from EVYieldDataLoader is
        // printed as "STAT: amount" in the last cell.
        assertTrue(output.contains("[td]Species 1[/td][td]Common[/td][td]Day[/td][td]Grass[/td][td]2-5[/td][td]SP_ATK: 1[/td]"))
    }

    @Test
    fun `the expedition tool reads the shipped atlas`() {
        assertEquals("Test Town", MapExpeditionsDataProvider(Gson()).get()["Placeholder Atlas"]!!.single().mapName)
    }
}
