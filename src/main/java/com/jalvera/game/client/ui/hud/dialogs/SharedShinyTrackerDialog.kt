/*
 * Builds a popup window that shows shiny-hunt tracker data shared by another player: either that
 * player's current hunt or one of their journal entries. The init block picks a card builder from
 * the share type, or shows a centered message when the response lacks the matching data. It then
 * adds a title naming the sharer, styles and sizes the window, and attaches itself to the stage.
 * Both card builders lay out the same image, name and rarity column and pass their twelve counters
 * to one stats builder. Time spans on both cards go through a shared formatter.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.Rarity
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.widget.DownloadableAnimatedPokemonImage
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.toPBOLabel

import java.util.Locale
import kotlin.math.abs

/**
 * All work happens during construction: creating an instance builds, sizes and adds the window to
 * the given stage, so the caller needs no further calls.
 */
class SharedShinyTrackerDialog(
    stage: Stage,
    private val message: NetworkMessageV2.ShinyTrackerDataResponseMessage,
    private val sharedBy: String,
    private val shareType: NetworkMessage.ShareType,
) : PBOWindow() {

    /**
     * Used by both cards to tint the Pokémon name and, on caught journal entries, the status
     * button; a rarity missing from this map gets the fallback color passed to getOrDefault at
     * each lookup.
     */
    private val rarityToColor = mapOf(
        Rarity.COMMON to Color.GRAY,
        Rarity.RARE to Color.BLUE,
        Rarity.ULTRA_RARE to Color.PINK,
        Rarity.LEGENDARY to Color.PURPLE,
        Rarity.UNCOMMON to Color.GREEN,
        Rarity.VERY_RARE to Color.GOLD,
    )

    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        // Content table
        val contentTable = VisTable()
        contentTable.top()

        // Add details based on data type
        when (shareType) {
            // Falls back to the "currently_tracking_none" message whenever the response has no
            // current-tracker data, even though the sharer chose this share type.
            NetworkMessage.ShareType.CURRENT_HUNT -> {
                if (message.hasCurrentTrackerData()) {
                    val currentData = message.currentTrackerData
                    val card = createCurrentHuntCard(currentData)
                    contentTable.add(card).width(580f).pad(16f)
                } else {
                    val emptyLabel = createEmptyLabel(LocaleService.COMMON.get("currently_tracking_none"))
                    contentTable.add(emptyLabel).center().pad(40f)
                }
            }

            NetworkMessage.ShareType.JOURNAL_ENTRY -> {
                // Only the first journal entry is ever rendered; any further entries in the
                // response are ignored by this dialog.
                if (message.journalEntriesCount > 0) {
                    // Show the first journal entry
                    val entry = message.journalEntriesList.first()
                    val card = createJournalEntryCard(entry)
                    contentTable.add(card).width(580f).pad(16f)
                } else {
                    val emptyLabel = createEmptyLabel(LocaleService.COMMON.get("no_journal_entries"))
                    contentTable.add(emptyLabel).center().pad(40f)
                }
            }
        }

        // Add content table with padding
        add(contentTable).pad(12f)
        // Extra top padding inside the window, separate from the 12f padding around the content
        // cell.
        padTop(12f)

        // Add title using locale service with player name
        val title = when (shareType) {
            NetworkMessage.ShareType.CURRENT_HUNT -> {
                // String.replace swaps every "{0}" for the sharer's name; if a translation lacks
                // the placeholder, the name simply does not appear.
                LocaleService.COMMON.get("shared_current_hunt_title")
                    .replace("{0}", sharedBy)
            }

            NetworkMessage.ShareType.JOURNAL_ENTRY -> {
                LocaleService.COMMON.get("shared_journal_entry_title")
                    .replace("{0}", sharedBy)
            }
        }

        addCenteredTitleWithCloseButtonCommon(
            title.toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER),
            -8,
            22,
        )

        // Apply close button style to header table
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        // Style the window
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()

        // Clicking outside the window closes it; the window has no other code path that closes it.
        closeDialogWhenClickedOutside()

        // Calculate proper size
        pack()
        val width = 640f
        // pack() lays out the window first so the preferred heights are current; the width is then
        // forced to 640f. The extra 24f matches the 12f cell padding above and below the content
        // table.
        val height = contentTable.getPrefHeight() + titleTable.getPrefHeight() + 24f
        setSize(width, height)

        // Add to stage
        stage.addActor(this)
    }

    /**
     * Builds the current-hunt card: image, name, rarity, progress toward the tracker with its
     * percentage, and the start time and elapsed time when known. The counters appear on the
     * right.
     */
    private fun createCurrentHuntCard(
        data: NetworkMessageV2.ShinyTrackerDataResponseMessage.CurrentTrackerData
    ): VisTable {
        val card = VisTable()

        // Set background
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        card.pad(16f)

        // Create main horizontal layout with attached tables
        val mainLayout = VisTable()

        // Left side - Pokémon info and progress bar
        val leftTable = VisTable()

        // Create Pokémon image
        val pokemonImage = PokemonUIUtils.getAnimatedElseStaticSprite(
            data.trackedPokemonId,
            true,
            false,
            PokemonUIUtils.PokemonImageType.FRONT,
        )
        // The Container keeps the sprite inside a fixed 96x96 cell, whether it is animated or
        // static.
        leftTable.add(Container(pokemonImage)).width(96f).height(96f).row()

        // Particles are turned off only for the downloadable animated type; other image types are
        // left unchanged.
        if (pokemonImage is DownloadableAnimatedPokemonImage) {
            pokemonImage.showParticles = false
        }

        // Name and rarity
        val infoTable = VisTable()
        val pokemonName = PokemonUIUtils.getTranslatedName(data.trackedPokemonId)
        // An id that maps to a rarity missing from rarityToColor still renders, using TEXT_PRIMARY
        // for the name.
        val rarity = Rarity.fromId(data.trackedPokemonRarity)
        val nameColor = rarityToColor.getOrDefault(rarity, DialogColors.TEXT_PRIMARY)

        infoTable.add(
            pokemonName.getLabel("assets/ui/font/toxigenesis.ttf", nameColor, 18),
        ).row()

        // The locale key comes from the enum name. For example, ULTRA_RARE becomes
        // "ultra_rare_rarity". Locale.ENGLISH keeps the lowercasing independent of the device
        // locale.
        val rarityName = LocaleService.COMMON.get(
            rarity.name.lowercase(Locale.ENGLISH) + "_rarity",
        )
        infoTable.add(
            rarityName.getLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.TEXT_SECONDARY,
                14,
            ),
        ).padBottom(8f).row()

        // Progress bar
        val progressBar = VisProgressBar(0f, 100f, 1f, false, V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE)
        // The bar covers 0–100 in steps of 1, and libGDX keeps the value inside that range. The
        // percentage label below reads the bar's stored value rather than the raw field, so the
        // two always agree.
        progressBar.value = data.trackerPercentage.toFloat()

        // Two rows: the "boosted_by" caption on the first, then the 104f bar and its percentage
        // label side by side on the second.
        val pbs = VisTable()
        val boostedByLabel =
            LocaleService.COMMON["boosted_by"].getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12)
        pbs.add(boostedByLabel).center().row()
        pbs.add(progressBar).width(104f).padRight(8f)
        pbs.add(
            progressBar.value
                .toInt()
                .toString()
                .plus("%")
                .getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 14),
        )
        // The 140f width holds the 104f bar, its 8f right padding and the percentage text.
        infoTable.add(pbs).width(140f).padBottom(8f).row()

        // Hunt start date if available
        if (data.hasTrackerStartDate()) {
            // The pattern uses the JVM default locale and time zone, so month names and hours
            // follow the viewer's device, not the sharer's. The start date is read as epoch
            // milliseconds.
            val dateFormat = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm")
            infoTable.add(
                (LocaleService.COMMON.get("hunt_started") + ": " +
                    dateFormat.format(java.util.Date(data.trackerStartDate)))
                    .getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 12),
            ).center().row()

            // Elapsed time runs up to the moment the dialog opens and is not refreshed afterward.
            // A start time ahead of the local clock gives a negative span, which formatDuration
            // prints as positive.
            val duration = System.currentTimeMillis() - data.trackerStartDate
            infoTable.add(
                (LocaleService.COMMON.get("duration") + ": " + formatDuration(duration))
                    .getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12),
            ).center().row()
        }

        leftTable.add(infoTable).width(180f)

        // Add left table to main layout
        mainLayout.add(leftTable).expand().fill().center()

        // Stats container
        val statsContainer = createStatsContainer(
            encountersSpecies = data.totalEncountersSpecies,
            caughtSpecies = data.totalCaughtSpecies,
            faintedSpecies = data.totalFaintedSpecies,
            ranSpecies = data.totalRanSpecies,
            lossesSpecies = data.totalLossesSpecies,
            encountersAll = data.totalEncountersAll,
            caughtAll = data.totalCaughtAll,
            faintedAll = data.totalFaintedAll,
            ranAll = data.totalRanAll,
            lossesAll = data.totalLossesAll,
            shiniesEncountered = data.totalShiniesEncountered,
            shiniesFainted = data.totalShiniesFainted,
        )
        // The stats column stretches horizontally but stays aligned to the top of the row.
        mainLayout.add(statsContainer).expandX().fillX().top()

        // Add the main layout to the card
        card.add(mainLayout).expand().fill()

        return card
    }

    /**
     * Builds the journal card for one finished hunt. The outcome (caught or tracker broken) sets
     * both the card background and a status badge. The date, optional hunt length and the same
     * counters follow.
     */
    private fun createJournalEntryCard(
        entry: NetworkMessageV2.ShinyTrackerDataResponseMessage.ShinyJournalEntry
    ): VisTable {
        val card = VisTable()

        // Set background based on whether the shiny was caught
        card.background = if (entry.caught) {
            V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        } else {
            V2UI.COMMON_ATLAS.getNinePatchRegion("textinputerror")
        }
        card.pad(16f)

        // Create main horizontal layout with attached tables
        val mainLayout = VisTable()

        // Left side - Pokémon info and shiny status
        val leftTable = VisTable()

        // Create Pokémon image
        val pokemonImage = PokemonUIUtils.getAnimatedElseStaticSprite(
            entry.pokedexNumber,
            true,
            false,
            PokemonUIUtils.PokemonImageType.FRONT,
        )
        // Same fixed 96x96 image cell as the current-hunt card, keyed by the entry's pokedex
        // number.
        leftTable.add(Container(pokemonImage)).width(96f).height(96f).row()

        if (pokemonImage is DownloadableAnimatedPokemonImage) {
            pokemonImage.showParticles = false
        }

        // Name and rarity
        val infoTable = VisTable()
        val pokemonName = PokemonUIUtils.getTranslatedName(entry.pokedexNumber)
        // As in the hunt card, an unmapped rarity falls back to TEXT_PRIMARY for the name.
        val rarity = Rarity.fromId(entry.rarity)
        val nameColor = rarityToColor.getOrDefault(rarity, DialogColors.TEXT_PRIMARY)

        infoTable.add(
            pokemonName.getLabel("assets/ui/font/toxigenesis.ttf", nameColor, 18),
        ).row()

        val rarityName = LocaleService.COMMON.get(
            rarity.name.lowercase(Locale.ENGLISH) + "_rarity",
        )
        infoTable.add(
            rarityName.getLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.TEXT_SECONDARY,
                14,
            ),
        ).padBottom(8f).row()

        // Shiny status using button
        if (entry.caught) {
            val buttonText = LocaleService.COMMON.get("shiny_caught")
            // The badge takes the rarity color, with SUCCESS as fallback; a broken tracker always
            // uses WARNING instead.
            val buttonColor = rarityToColor.getOrDefault(rarity, DialogColors.SUCCESS)

            val caughtButton = V2UI.createV2UITextButton(
                buttonText,
                buttonColor,
                16,
                "assets/ui/font/toxigenesis.ttf",
            )

            caughtButton.isDisabled = true // Disabled, just for display
            infoTable.add(caughtButton).width(160f).height(32f).center().padBottom(8f).row()
        } else {
            val buttonText = LocaleService.COMMON.get("tracker_broken")
            val brokeButton = V2UI.createV2UITextButton(
                buttonText,
                DialogColors.WARNING,
                16,
                "assets/ui/font/toxigenesis.ttf",
            )

            brokeButton.isDisabled = true // Disabled, just for display
            infoTable.add(brokeButton).width(160f).height(32f).center().padBottom(8f).row()
        }

        // Date
        val dateFormat = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm")
        // dateCreated is read as epoch milliseconds and formatted in the viewer's default locale
        // and time zone.
        val dateStr = dateFormat.format(java.util.Date(entry.dateCreated))

        infoTable.add(
            dateStr.getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 12),
        ).center().row()

        // Hunt duration if available
        if (entry.hasHuntStartDate()) {
            // Unlike the current hunt, the span runs from hunt start to entry creation. It is
            // fixed and does not grow while the dialog stays open.
            val duration = entry.dateCreated - entry.huntStartDate
            infoTable.add(
                (LocaleService.COMMON.get("hunt_duration") + ": " + formatDuration(duration))
                    .getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12),
            ).center().row()
        }

        leftTable.add(infoTable).width(180f)

        // Add left table to main layout
        mainLayout.add(leftTable).center()

        // Stats container
        val statsContainer = createStatsContainer(
            encountersSpecies = entry.totalEncountersSpecies,
            caughtSpecies = entry.totalCaughtSpecies,
            faintedSpecies = entry.totalFaintedSpecies,
            ranSpecies = entry.totalRanSpecies,
            lossesSpecies = entry.totalLossesSpecies,
            encountersAll = entry.totalEncountersAll,
            caughtAll = entry.totalCaughtAll,
            faintedAll = entry.totalFaintedAll,
            ranAll = entry.totalRanAll,
            lossesAll = entry.totalLossesAll,
            shiniesEncountered = entry.totalShiniesEncountered,
            shiniesFainted = entry.totalShiniesFainted,
        )
        mainLayout.add(statsContainer).expandX().fillX().top()

        // Add the main layout to the card
        card.add(mainLayout).expand().fill().center()

        return card
    }

    /**
     * Stacks three sections: species counters, a separator, then overall counters followed by the
     * shiny section. The shiny header and rows live inside the overall table rather than in the
     * outer container. Headers span two columns to match the label/value pairs.
     */
    private fun createStatsContainer(
        encountersSpecies: Int,
        caughtSpecies: Int,
        faintedSpecies: Int,
        ranSpecies: Int,
        lossesSpecies: Int,
        encountersAll: Int,
        caughtAll: Int,
        faintedAll: Int,
        ranAll: Int,
        lossesAll: Int,
        shiniesEncountered: Int,
        shiniesFainted: Int,
    ): VisTable {
        val statsContainer = VisTable()

        // Standard column widths for alignment
        val labelColWidth = 100f
        // The same two widths go to every row so the label and value columns line up across all
        // sections.
        val valueColWidth = 50f

        // Species stats header
        statsContainer.add(
            LocaleService.COMMON.get("species_statistics")
                .getLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.SECONDARY_HEADER,
                    16,
                ),
        ).center().colspan(2).padBottom(4f).row()

        // Species stats
        val speciesStatsTable = VisTable()
        // Each call adds one label cell and one value cell and ends the row. Every section table
        // therefore has exactly two columns.
        addStatRow(
            speciesStatsTable, LocaleService.COMMON.get("encounters") + ":", encountersSpecies.toString(),
            labelColWidth, valueColWidth,
        )
        addStatRow(
            speciesStatsTable, LocaleService.COMMON.get("caught") + ":", caughtSpecies.toString(),
            labelColWidth, valueColWidth,
        )
        addStatRow(
            speciesStatsTable, LocaleService.COMMON.get("fainted") + ":", faintedSpecies.toString(),
            labelColWidth, valueColWidth,
        )
        addStatRow(
            speciesStatsTable, LocaleService.COMMON.get("ran") + ":", ranSpecies.toString(), labelColWidth,
            valueColWidth,
        )
        addStatRow(
            speciesStatsTable, LocaleService.COMMON.get("losses") + ":", lossesSpecies.toString(),
            labelColWidth, valueColWidth,
        )
        // growX lets the species table use the full width of the stats column.
        statsContainer.add(speciesStatsTable).growX().row()

        // Separator
        V2UI.add2PixelSeparator(statsContainer, false)

        // Overall stats header
        statsContainer.add(
            LocaleService.COMMON.get("overall_statistics")
                .getLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.SECONDARY_HEADER,
                    16,
                ),
        ).center().colspan(2).padBottom(4f).row()

        // Overall stats
        val allStatsTable = VisTable()
        // The overall rows use the same column widths as the species rows so both tables align
        // vertically.
        addStatRow(
            allStatsTable, LocaleService.COMMON.get("total_encounters") + ":",
            encountersAll.toString(), labelColWidth, valueColWidth,
        )
        addStatRow(
            allStatsTable, LocaleService.COMMON.get("total_caught") + ":", caughtAll.toString(),
            labelColWidth, valueColWidth,
        )
        addStatRow(
            allStatsTable, LocaleService.COMMON.get("total_fainted") + ":", faintedAll.toString(),
            labelColWidth, valueColWidth,
        )
        addStatRow(
            allStatsTable, LocaleService.COMMON.get("total_ran") + ":", ranAll.toString(), labelColWidth,
            valueColWidth,
        )
        addStatRow(
            allStatsTable, LocaleService.COMMON.get("total_losses") + ":", lossesAll.toString(),
            labelColWidth, valueColWidth,
        )
        // Spans both columns of the overall table so the line runs under the label and value cells
        // before the shiny header.
        V2UI.add2PixelSeparator(allStatsTable, false).colspan(2)

        // Shiny stats header
        allStatsTable
            .add(
                LocaleService.COMMON.get("shiny_statistics")
                    .getLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.SECONDARY_HEADER,
                        16,
                    ),
            ).center()
            .colspan(2)
            .padBottom(4f)
            .row()

        // Shiny stats
        addStatRow(
            allStatsTable, LocaleService.COMMON.get("shinies_encountered") + ":",
            shiniesEncountered.toString(), labelColWidth, valueColWidth,
        )
        // Shiny counters have no caught entry: the shiny section shows only encounters and faints.
        addStatRow(
            allStatsTable, LocaleService.COMMON.get("shinies_fainted") + ":",
            shiniesFainted.toString(), labelColWidth, valueColWidth,
        )

        // The shiny rows go in with the overall table, since they were added to it above.
        statsContainer.add(allStatsTable).growX().row()

        return statsContainer
    }

    /**
     * Appends one two-cell row to the given table and closes it with row(). It is only called on
     * tables that contain these pairs plus colspan(2) headers and separators.
     */
    private fun addStatRow(
        table: VisTable,
        label: String,
        value: String,
        labelWidth: Float,
        valueWidth: Float,
    ) {
        // Both cells use expandX, so spare width is shared between the two columns while each
        // keeps at least its given width.
        table.add(
            label.getLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.TEXT_SECONDARY,
                14,
            ),
        ).width(labelWidth).expandX().center()
        table.add(
            value.getLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.TEXT_PRIMARY,
                14,
            ),
        ).width(valueWidth).expandX().center().row()
    }

    /**
     * Wrapping and center alignment keep a long translated message readable inside the padded,
     * centered cell.
     */
    private fun createEmptyLabel(text: String): VisLabel {
        val label = text.getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 14)
        label.setWrap(true)
        label.setAlignment(Align.center)
        return label
    }

    /**
     * Drops the sign, then keeps only the two largest non-zero units. For example, 90,061,000 ms
     * is 1d 1h 1m 1s and prints "1d 1h". 3,725,000 ms prints "1h 2m". 150,000 ms prints "2m".
     * 45,000 ms prints "45s", and 0 prints "0s".
     */
    private fun formatDuration(millis: Long): String {
        val absMillis = abs(millis)
        // The divisor 86,400,000 fits in an Int, and the division with the Long value is done in
        // Long.
        val days = absMillis / (1000 * 60 * 60 * 24)
        // The modulo keeps hours within 0–23, because whole days are reported separately.
        val hours = (absMillis / (1000 * 60 * 60)) % 24
        val minutes = (absMillis / (1000 * 60)) % 60
        val seconds = (absMillis / 1000) % 60

        return when {
            days > 0 -> "${days}d ${hours}h"
            // Below one day, seconds are dropped once the span reaches an hour; below one hour,
            // only minutes are shown.
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "${seconds}s"
        }
    }
}
