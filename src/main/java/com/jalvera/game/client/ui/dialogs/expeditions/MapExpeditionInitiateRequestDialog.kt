/*
 * Shows a modal window in which the player picks one of the maps named in a server request and
 * starts an expedition alone or, when the request allows it, with other players. The constructor
 * builds the layout from the message, adds the window to the given stage and centers it. Each
 * start button turns the selected display name back into a map id from the message and sends a
 * response over TCP. A start press then locks the window through showLoadingIndicator until
 * hideLoadingIndicator is called from outside, and closing an unlocked window sends a decline.
 */
package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MapExpeditionInitChoseOptionsRequestMessage
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.toPBOLabel
import ktx.actors.onChange

class MapExpeditionInitiateRequestDialog(
    stage: Stage,
    message: MapExpeditionInitChoseOptionsRequestMessage,
    mapManager: MapManager
) : PBOWindow(mapManager) {
    /**
     * Atlas shared by the background, the close button regions and the expedition styling; it is
     * fetched from the main asset loader rather than loaded here.
     */
    private val atlas: TextureAtlas = ClientModule.getInjector().getMainAssetLoader()
        .get("assets//ui/modules/expeditions/expeditions.atlas", TextureAtlas::class.java)
    /**
     * Stays empty until showLoadingIndicator puts a BusyBar into it; it sits in the layout from
     * the start, so the bottom row keeps its 10px height whether or not the bar is shown.
     */
    private val busyBarContainer = VisTable()
    /**
     * Gate read by both start buttons and the close handler; it is false from showLoadingIndicator
     * until hideLoadingIndicator, so repeated clicks or a close during a pending request send
     * nothing more.
     */
    private var canTakeActions: Boolean = true

    init {
        background = atlas.getNinePatchRegion("expeditions_background")
        // The content is built and added before pack() further down, so the packed size covers the
        // whole layout, including the optional multiplayer section.
        val content = createContent(message)
        add(content).grow().fill()
        pad(14f)
        addCenteredTitleWithCloseButton(
            LocaleService.COMMON.get("start_expedition").toPBOLabel(
                font = FONT_HEADER,
                size = FONT_HEADER_SIZE,
                color = COLOR_HEADER
            )
        )
        updateCloseButtonStyle(
            UIUtils.getImageButtonStyleWithoutChecked("expedition_close_button") {
                atlas.getRegion(
                    it
                )
            }
        )
        // Closing the dialog declines the expedition
        cancel.onChange {
            // A decline is sent only while no start request is pending; after a start press,
            // setCanClose(false) also blocks closing until the indicator is hidden.
            if (canTakeActions) {
                networkService.sendTcp(messageFactory.mapExpeditionInitDeclinedMessage)
            }
        }
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // pack() sizes the window to its content before it joins the stage, and centering comes
        // last so it uses that packed size.
        pack()
        stage.addActor(this)
        isResizable = true
        isModal = true
        centerWindow()
    }

    /**
     * Creates the main content for the map's expedition start dialog, showing map selection, multiplayer options,
     * and appropriate buttons for single and multiplayer expedition starts.
     *
     * Utilizes the provided message to dynamically display maps and available options for players.
     *
     * @param message The expedition initiation choice message containing map and player data.
     * @return A [VisTable] with the full expedition start dialog layout.
     */
    private fun createContent(message: MapExpeditionInitChoseOptionsRequestMessage): VisTable {
        val root = VisTable().apply { defaults().pad(10f) }
        val mainContainer = VisTable().apply {
            defaults().pad(8f)

            // Map Selection Section
            val mapSelectionLabel = LocaleService.COMMON.get("select_map").toPBOLabel(
                font = FONT_LABEL,
                size = FONT_SIZE_SECTION_TITLE,
                color = COLOR_HEADER
            ).apply { setAlignment(Align.center) }
            add(mapSelectionLabel).growX().center().padBottom(8f).row()

            // One display name per id, in the same order as mapIdsList; the start handlers rely on
            // this to map the selection back to an id.
            val mapNames = Array<String>().apply {
                message.mapIdsList.forEach { add(mapMetadataProvider.getMapName(it)) }
            }
            val mapSelectBox: SelectBox<String> = V2UI.SelectBoxBuilder<String>().apply {
                items = mapNames
            }.build()
            add(mapSelectBox).growX().height(30f).padBottom(18f).row()

            // Separator
            V2UI.add2PixelSeparator(this, false).growX().height(2f)

            // Multiplayer Section
            if (message.multiplayerPossible) {
                val multiplayerLabel = LocaleService.COMMON.get("multiplayer_options")
                    .toPBOLabel(
                        font = FONT_LABEL,
                        size = FONT_SIZE_SECTION_TITLE,
                        color = COLOR_HEADER
                    ).apply { setAlignment(Align.center) }
                add(multiplayerLabel).growX().center().padTop(16f).padBottom(8f).row()

                val playersTable = VisTable().apply {
                    defaults().pad(4f)

                    val playersTitle = LocaleService.COMMON.get("other_players").toPBOLabel(
                        font = FONT_LABEL,
                        size = FONT_SIZE_SMALL_TEXT,
                        color = COLOR_SECTION
                    ).apply { setAlignment(Align.center) }
                    add(playersTitle).growX().center().padBottom(6f).row()

                    // With no other players, a single placeholder label replaces the name table,
                    // so the section never renders empty.
                    if (message.otherPlayersList.isEmpty()) {
                        LocaleService.COMMON.get("no_players_available")
                            .toPBOLabel(
                                font = FONT_LABEL,
                                size = FONT_SIZE_DESCRIPTION,
                                color = COLOR_SECONDARY
                            )
                            .apply { setAlignment(Align.center) }
                            .also { add(it).growX().center().padBottom(4f).row() }
                    } else {
                        VisTable().apply {
                            defaults().pad(3f)
                            message.otherPlayersList.forEach { playerName ->
                                add(
                                    playerName.toPBOLabel(
                                        font = FONT_LABEL,
                                        size = FONT_SIZE_DESCRIPTION,
                                        color = COLOR_LABEL
                                    )
                                ).left().row()
                            }
                        }.also { add(it).growX().center().padBottom(4f).row() }
                    }
                }
                add(playersTable).growX().padBottom(16f).row()

                // Separator before buttons
                V2UI.add2PixelSeparator(this, false).growX().height(2f)
            }

            // Button Section
            val buttonsTable = VisTable().apply {
                defaults().pad(4f)

                val singleplayerButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LocaleService.COMMON.get("start_singleplayer")
                    fontSize = FONT_SIZE_SMALL_TEXT
                    fontPath = FONT_LABEL
                    tintColor = COLOR_SINGLEPLAYER
                }.build()
                // Built even when multiplayer is not possible, because the singleplayer handler
                // disables it; in that case it is simply never added to the table.
                val multiplayerButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LocaleService.COMMON.get("start_multiplayer")
                    fontSize = FONT_SIZE_SMALL_TEXT
                    fontPath = FONT_LABEL
                    tintColor = COLOR_MULTIPLAYER
                }.build()

                singleplayerButton.onChange {
                    if (canTakeActions) {
                        // Both buttons are disabled, not just the pressed one, so no second
                        // response with a different mode can follow the first.
                        multiplayerButton.isDisabled = true
                        singleplayerButton.isDisabled = true
                        showLoadingIndicator()
                        // The id is found by comparing names: with ids [7, 9] named "A" and "B"
                        // and "B" selected, mapId is 9; if two ids share a name, the earlier one
                        // in the list wins.
                        val mapId = message.mapIdsList.first { id ->
                            mapMetadataProvider.getMapName(id) == mapSelectBox.selected
                        }
                        // The boolean carries the mode, false here for a singleplayer start,
                        // together with the chosen map id.
                        networkService.sendTcp(
                            messageFactory.getMapExpeditionInitChoseOptionsResponseMessage(
                                mapId,
                                false
                            )
                        )
                    }
                }
                add(singleplayerButton).width(BUTTON_WIDTH).height(BUTTON_HEIGHT).row()

                if (message.multiplayerPossible) {
                    multiplayerButton.onChange {
                        if (canTakeActions) {
                            multiplayerButton.isDisabled = true
                            singleplayerButton.isDisabled = true
                            showLoadingIndicator()
                            // Same name-to-id lookup as the singleplayer handler, so both modes
                            // resolve the selection identically.
                            val mapId = message.mapIdsList.first { id ->
                                mapMetadataProvider.getMapName(id) == mapSelectBox.selected
                            }
                            // true marks a multiplayer start; everything else in the response
                            // matches the singleplayer path.
                            networkService.sendTcp(
                                messageFactory.getMapExpeditionInitChoseOptionsResponseMessage(
                                    mapId,
                                    true
                                )
                            )
                        }
                    }
                    add(multiplayerButton).width(BUTTON_WIDTH).height(BUTTON_HEIGHT)
                }
            }
            add(buttonsTable).center().padTop(16f).row()

            // Busy bar at the bottom
            add(busyBarContainer).height(10f).growX().padTop(12f).row()
        }

        // The content grows with the window but stays between MIN_DIALOG_WIDTH and
        // MAX_DIALOG_WIDTH (300 to 450 px) wide, so a long map or player name cannot stretch it
        // past 450.
        root.add(mainContainer)
            .grow()
            .fill()
            .expand()
            .minWidth(MIN_DIALOG_WIDTH)
            .maxWidth(MAX_DIALOG_WIDTH)
            .row()

        return root
    }

    /**
     * Locks every action path at once: the flag stops button and close handlers, setCanClose
     * blocks closing, and the container is cleared before adding so repeated calls never stack two
     * busy bars.
     */
    private fun showLoadingIndicator() {
        canTakeActions = false
        setCanClose(false)
        busyBarContainer.clear()
        busyBarContainer.add(BusyBar()).growX()
    }

    /**
     * Public counterpart to showLoadingIndicator, called from outside the dialog; it restores the
     * action flag and closing and removes the busy bar, but does not change the buttons' disabled
     * state.
     */
    fun hideLoadingIndicator() {
        canTakeActions = true
        setCanClose(true)
        busyBarContainer.clear()
    }

    companion object {
        /**
         * Services are resolved once through ClientModule when the companion is initialised and
         * are shared by every instance of the dialog.
         */
        private val messageFactory: MessageFactory = ClientModule.getMessageFactory()
        private val networkService: NetworkService = ClientModule.getNetworkService()
        private val mapMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

        // UI constants
        private const val PREFERRED_DIALOG_WIDTH = 320f
        /**
         * Width bounds applied to the main content container in createContent.
         */
        private const val MIN_DIALOG_WIDTH = 300f
        private const val MAX_DIALOG_WIDTH = 450f
        /**
         * Fixed size for both start buttons, so they line up one above the other.
         */
        private const val BUTTON_WIDTH = 160f
        private const val BUTTON_HEIGHT = 32f

        // UI fonts
        private const val FONT_HEADER = "assets/ui/font/toxigenesis.ttf"
        private const val FONT_HEADER_SIZE = 18
        private const val FONT_LABEL = "assets/ui/font/Tauri-Regular.ttf"
        private const val FONT_SIZE_SECTION_TITLE = 16
        private const val FONT_SIZE_SMALL_TEXT = 14
        private const val FONT_SIZE_DESCRIPTION = 13

        /**
         * Colors are parsed once from hex strings and reused by every label and button tint in the
         * dialog.
         */
        private val COLOR_HEADER: Color = Color.valueOf("#f5f5f5")
        private val COLOR_SECONDARY: Color = Color.valueOf("#a3b3c9")
        private val COLOR_MULTIPLAYER: Color = Color.valueOf("#4ade80")
        private val COLOR_SINGLEPLAYER: Color = Color.valueOf("#f97316")
        private val COLOR_LABEL: Color = Color.valueOf("#e0e7ff")
        private val COLOR_SECTION: Color = Color.valueOf("#9ca3af")
    }
}
