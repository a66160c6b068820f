/*
 * Builds a popup window that lists the currently active swarms, using the shared
 * SwarmData.activeSwarmMap as its only data source. The init block builds all content once at
 * construction from the map's contents at that moment, adds the title and close button, sizes the
 * window and then adds it to the stage. Each map entry becomes a card showing the map name and
 * region, the minutes left, its Pokémon and optional cancel or reset buttons. Those buttons open a
 * yes/no confirmation, and only a "yes" sends a TCP request carrying the swarm's region id.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.Rarity
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.region.PBORegion
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import java.util.HashMap

/**
 * The stage is used only in the init block to attach the window and, through each button's stage,
 * to attach confirmation dialogs; callers do not add the window themselves.
 */
class SwarmDialog(stage: Stage, private val mapsMetadataProvider: MapMetadataProvider) : PBOWindow() {

    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        // Create the main content
        val content = createSwarmDataDialog()
        // The content is added before the title so that the title call can place its own row above
        // it.
        add(content).top()
        padTop(12f)

        // Add title
        addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("swarms_title").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                V2UI.COLOR_HEADER
            ),
            -8,
            22
        )

        // Update close button style
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        // Apply popup styling without adding another close button
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        closeDialogWhenClickedOutside()

        // Packing lays out the title and content so their preferred sizes are ready; the setSize
        // call below then overrides the packed size.
        pack()
        // Adjust width to ensure title is fully visible
        val titleWidth = titleTable.prefWidth
        val contentWidth = content.prefWidth + 20f
        // The width never drops below 420, for example content prefWidth 360 becomes 380 after the
        // 20 margin, and a 300-wide title still gives 420.
        val finalWidth = maxOf(titleWidth, contentWidth, 420f)
        // The height is the content plus the title row plus 24, which roughly covers the 12 top
        // padding and the margins.
        val finalHeight = content.prefHeight + titleTable.prefHeight + 24f
        setSize(finalWidth, finalHeight)

        // Attaching happens last, so the window appears already styled and sized.
        stage.addActor(this)
    }

    // Info box explaining swarms
    private fun createInfoSection(): VisTable {
        return VisTable().apply {
            pad(10f)
            // The 10 padding on each side is removed from the box width, so 380 becomes 360 for
            // the wrapped labels.
            val infoBoxWidth = INFO_BOX_WIDTH - 20f

            // Title
            add(
                LocaleService.COMMON.get("swarm_info_title")
                    .toPBOLabel(
                        "assets/ui/font/toxigenesis.ttf",
                        14,
                        DialogColors.HEADER
                    )
            ).left().padBottom(4f).row()

            // Description - wrap in label for proper text wrapping
            val descLabel = LocaleService.COMMON.get("swarm_description")
                .toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    12,
                    DialogColors.TEXT_SECONDARY
                )
            // Wrapping only works with a fixed cell width, which is why the cell below sets
            // width(infoBoxWidth).
            descLabel.setWrap(true)
            add(descLabel).width(infoBoxWidth).left().padBottom(4f).row()

            val alphaBoostLabel = LocaleService.COMMON.get("swarm_alpha_boost")
                .toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    12,
                    DialogColors.VALUE
                )
            alphaBoostLabel.setWrap(true)
            add(alphaBoostLabel).width(infoBoxWidth).left().row()
        }
    }

    private fun createSwarmDataDialog(): VisTable {
        val content = VisTable()
        content.top()

        // Informative section at the top
        if (SwarmData.activeSwarmMap.isNotEmpty()) {
            val infoSection = createInfoSection()
            content.add(infoSection).width(INFO_BOX_WIDTH).padBottom(12f).row()
        }

        if (SwarmData.activeSwarmMap.isEmpty()) {
            // Show message when no swarms are active
            val noSwarm = LocaleService.COMMON.get("no_active_swarms")
                .toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_SECONDARY
                )
            content.add(noSwarm).center().pad(40f)
        } else {
            // Create table for swarm cards
            val swarmsTable = VisTable()
            swarmsTable.top()

            // Add each active swarm as a card
            SwarmData.activeSwarmMap.entries.forEachIndexed { index, (mapId, swarmData) ->
                val swarmCard = createSwarmCard(mapId, swarmData)
                swarmsTable.add(swarmCard).width(CARD_WIDTH).padBottom(8f).row()

                // Add separator between swarms (except for the last one)
                if (index < SwarmData.activeSwarmMap.size - 1) {
                    V2UI.add2PixelSeparator(swarmsTable, false).expandX().padBottom(8f).row()
                }
            }

            // Wrap in scroll pane with a maximum height
            val scrollPane = V2UI.getScrollPane(swarmsTable).apply {
                // The arguments are (x, y), so horizontal scrolling is disabled and vertical
                // scrolling stays on.
                setScrollingDisabled(true, false) // Only vertical scrolling
                setFadeScrollBars(false)
                setOverscroll(false, false)
            }

            // Beyond 400 pixels of cards the list scrolls instead of growing the window.
            content.add(scrollPane).width(INFO_BOX_WIDTH).maxHeight(400f).expandY().top()
        }

        return content
    }

    private fun createSwarmCard(
        mapId: Int,
        swarmData: NetworkProtocol.NetworkMessage.SwarmActiveMessage
    ): VisTable {
        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        card.pad(12f)

        // Top section: Map name and timer
        val topSection = VisTable()

        // Produces text such as "Translated map name (REGION)"; the map id must be known to the
        // metadata provider for both calls.
        val mapName = "${mapsMetadataProvider.getTranslatedName(mapId)} (${mapsMetadataProvider.get(mapId).region})"
        val mapLabel = mapName.getLabel("assets/ui/font/toxigenesis.ttf", DialogColors.HEADER, 14)
        topSection.add(mapLabel).expandX().center().row()

        // Calculate time remaining with color coding
        val endTime = DateTimeProvider.fromMillis(swarmData.endTimeMillis)
        val timeLeft = DateTimeProvider.getDurationLeftFromNow(endTime)
        // This minute count drives both the color and the displayed text; it is computed once, so
        // the label does not count down while the dialog is open.
        val minutesLeft = timeLeft.standardMinutes

        // For example, 9 minutes gives danger, 29 gives warning and 30 or more gives green; an end
        // time already passed gives a negative count and so danger.
        val timeColor = when {
            minutesLeft < 10 -> DialogColors.COLOR_DANGER
            minutesLeft < 30 -> DialogColors.WARNING
            else -> DialogColors.INFO_GREEN
        }

        // Time label
        val timeTable = VisTable()
        val timeText = LocaleService.COMMON.get("minutes_left", minutesLeft.toString())
        timeTable.add(
            timeText.toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                timeColor
            )
        )

        topSection.add(timeTable).center().padTop(4f).row()
        card.add(topSection).expandX().fillX().padBottom(8f).row()

        // Pokémon list, rarest first
        val pokemonTable = VisTable()
        pokemonTable.top()

        // The highest rarityId comes first; the sort is stable, so equal ids keep the order in
        // which the message lists them.
        val sortedPokemon = swarmData.pokemonsList.sortedByDescending { it.rarityId }

        sortedPokemon.forEach { pokemon ->
            val pokemonRow = VisTable()

            // Pokémon icon
            val icon = VisImage(PokemonUIUtils.getPokemonIcon(pokemon.pokedexNum, false, false))
            // The Container wraps the image so the cell's fixed icon size governs how large the
            // icon is drawn.
            val iconContainer = Container(icon)
            pokemonRow.add(iconContainer).size(POKEMON_ICON_SIZE).padRight(8f)

            // Pokémon name
            val name = PokemonUIUtils.getTranslatedName(pokemon.pokedexNum)
                .getLabel("assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 13)
                .apply { setEllipsis(true) }
            // The fixed 150 width together with ellipsis cuts long names short; the tooltip added
            // below shows the full name.
            pokemonRow.add(name).width(150f).expandX().left().padRight(8f)

            // Rarity indicator
            val rarity = Rarity.fromId(pokemon.rarityId)
            // Any rarity not listed here falls back to the secondary text color.
            val rarityColor = when (rarity) {
                Rarity.LEGENDARY -> Color.PURPLE
                Rarity.ULTRA_RARE -> Color.PINK
                Rarity.VERY_RARE -> Color.GOLD
                Rarity.RARE -> Color.BLUE
                Rarity.UNCOMMON -> Color.GREEN
                else -> DialogColors.TEXT_SECONDARY
            }

            // The label shows the rarity's toString() text without translation.
            val rarityLabel = rarity.toString().getLabel("assets/ui/font/Tauri-Regular.ttf", rarityColor, 12)
            pokemonRow.add(rarityLabel).width(80f).right()

            // Tooltip with the full name
            UIUtils.setInformationToolTip(
                PokemonUIUtils.getTranslatedName(pokemon.pokedexNum),
                pokemonRow
            )

            pokemonTable.add(pokemonRow).expandX().fillX().padBottom(4f).row()
        }

        card.add(pokemonTable).expandX().fillX().padBottom(8f).row()

        // Action buttons
        val buttonTable = VisTable()

        // Cancel button
        if (swarmData.canCancel) {
            val cancelButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON.get("cancel_swarm")
                tintColor = V2UI.COLOR_DANGER
                fontSize = 14
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // The button is disabled on the first click so repeated clicks cannot
                        // stack several confirmation dialogs.
                        isDisabled = true
                        val title = LocaleService.COMMON.get("cancel_swarm")
                        // The confirmation text names the region looked up from the swarm's
                        // regionId, not the map.
                        val body = LocaleService.COMMON.get("cancel_swarm_confirm", PBORegion.fromId(swarmData.regionId).name)
                        val dialog =
                            PBOYesNoDialog(title, body, object : PBOYesNoDialog.OnlyYesTask {
                                override fun yes() {
                                    // The request is only sent on "yes" and identifies the swarm
                                    // by region id; any change to the local map must come from
                                    // elsewhere.
                                    networkService.sendTcp(messageFactory.getSwarmCancellationRequestMessage(swarmData.regionId))
                                }
                            })
                        stage.addActor(dialog)
                        // this@apply is the built cancel button, so the confirmation appears next
                        // to the button that opened it.
                        dialog.positionBasedOnTarget(this@apply)
                    }
                })
            }
            // The right padding separates this button from the reset button when both are present.
            buttonTable.add(cancelButton).width(BUTTON_WIDTH).height(BUTTON_HEIGHT).padRight(8f)
        }

        // Reset button
        if (swarmData.canReset) {
            val resetButton =
                V2UI.SquareTextButtonBuilder().apply {
                    text = LocaleService.COMMON.get("reset_swarm")
                    tintColor = DialogColors.WARNING
                    fontSize = 14
                }.build().apply {
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent, actor: Actor) {
                            isDisabled = true
                            val title = LocaleService.COMMON.get("reset_swarm")
                            // This is the same flow as cancel but with reset texts and the reset
                            // request.
                            val body = LocaleService.COMMON.get("reset_swarm_confirm", PBORegion.fromId(swarmData.regionId).getName())
                            val dialog =
                                PBOYesNoDialog(title, body, object : PBOYesNoDialog.OnlyYesTask {
                                    override fun yes() {
                                        networkService.sendTcp(messageFactory.getSwarmResetRequestMessage(swarmData.regionId))
                                    }
                                })
                            stage.addActor(dialog)
                            dialog.positionBasedOnTarget(this@apply)
                        }
                    })
                }
            buttonTable.add(resetButton).width(BUTTON_WIDTH).height(BUTTON_HEIGHT)
        }

        // A card without cancel or reset rights gets no empty button row.
        if (buttonTable.children.size > 0) {
            card.add(buttonTable).center().row()
        }

        return card
    }

    companion object {
        /**
         * Both services are fetched once when the companion object is first used, and all
         * SwarmDialog instances then share them.
         */
        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()

        // Layout constants
        private const val INFO_BOX_WIDTH = 380f
        private const val CARD_WIDTH = 360f
        private const val BUTTON_WIDTH = 120f
        private const val BUTTON_HEIGHT = 40f
        private const val POKEMON_ICON_SIZE = 40f
    }

    // Active swarms keyed by map id
    object SwarmData {
        /**
         * The map is shared, mutable state keyed by map id; the dialog only reads it, so it must
         * be filled before a dialog is constructed to be shown.
         */
        val activeSwarmMap = HashMap<Int, NetworkProtocol.NetworkMessage.SwarmActiveMessage>()
    }
}
