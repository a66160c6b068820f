/*
 * Builds a modal window that shows a pokemon sprite, a table of current versus generated IVs per
 * stat, and Cancel and Apply buttons. All displayed values come from the options response passed
 * in at construction, plus a lookup of the pokemon in the player's data. Each button sends a
 * decision message over TCP, with false for cancel and true for apply, and then disables itself.
 * The window does not close itself after a decision; IVResetUIService fades it out when the
 * acknowledgement arrives.
 */
package com.jalvera.game.client.ui.dialogs.iv

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.pokemon.toStatMap
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

import java.util.Locale

class RandomIVAcceptRejectDialog(
  mapManager: MapManager,
  private val message: NetworkProtocol.NetworkMessage.IVResetRequestOptionsResponseMessage,
  private val ourPlayer: OurPlayer
) : PBOWindow(mapManager) {
    companion object {
        val localeService = LocaleService.COMMON
        val networkService = ClientModule.getNetworkService()
        val messageFactory = ClientModule.getMessageFactory()
    }

    /**
     * The content must be added before packing. The window is packed once so that the content has
     * a layout, then sized from the content table, then packed again so the final layout uses the
     * new size.
     */
    init {
        background = V2UI.getBackgroundForDialogsWithTint()
        val contentTable = getContentTable()

        add(contentTable).pad(12f)
        padTop(16f)

        addCenteredTitleWithCloseButtonCommon(
            localeService.get("iv_randomizer").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                V2UI.COLOR_HEADER
            ),
            -8,
            22
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        // Removes the inherited cancel actor from its parent, so the Cancel button in the button
        // table takes over that role.
        cancel.remove()

        isModal = true
        centerWindow()
        pack()
        setOptimalSizeAfterPackingBasedOnContent(contentTable)
        pack()
    }

    /**
     * A vertical stack with spacer rows of 8, 8 and 16 pixels. The sprite cell is fixed at 200 by
     * 192 pixels.
     */
    private fun getContentTable(): VisTable = VisTable().apply {
        add(getImageTable()).height(192f).width(200f).expand().top().row()
        add().height(8f).row()
        add(getStatsTable()).expand().top().row()
        add().height(8f).row()
        add(getButtonsTable()).expand().top().row()
        add().height(16f).row()
    }

    /**
     * The instruction label also serves as the status line, and the button listeners overwrite its
     * text.
     */
    private fun getButtonsTable(): VisTable = VisTable().apply {
        val instructionText = localeService.get("apply_ivs").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY
        )
        add(Container(instructionText)).expand().center().row()
        add().height(8f).row()

        val applyButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("apply")
            fontSize = 20
            tintColor = DialogColors.SUCCESS
        }.build()

        val cancelButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("cancel")
            fontSize = 20
            tintColor = DialogColors.ERROR
        }.build()

        // Only the pressed button is disabled. The label shows the cancelling text until the
        // acknowledgement arrives.
        cancelButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                instructionText.setText(localeService.get("cancelling"))
                networkService.sendTcp(messageFactory.getIVResetRequestOptionsDecisionMessage(false))
                cancelButton.setDisabled(true)
            }
        })

        // This mirrors the cancel listener, but sends true to accept the generated IVs.
        applyButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                instructionText.setText(localeService.get("applying"))
                networkService.sendTcp(messageFactory.getIVResetRequestOptionsDecisionMessage(true))
                applyButton.setDisabled(true)
            }
        })

        val buttonTable = VisTable().apply {
            val cancelDimension = V2UI.calculateOptimalButtonSize(cancelButton)
            val acceptDimension = V2UI.calculateOptimalButtonSize(applyButton)
            // Both buttons get the wider of the two widths. For example, widths of 90 and 120 make
            // both buttons 120 wide and 48 high.
            val optimalWidth = cancelDimension.x.coerceAtLeast(acceptDimension.x)
            add(cancelButton).size(optimalWidth, 48f).padRight(8f)
            add(applyButton).size(optimalWidth, 48f)
        }

        add(buttonTable)
    }

    private fun getStatsTable(): VisTable = VisTable().apply {
        // A vertical flow with 2 pixels between rows. The header row comes first, then one row per
        // stat.
        val rows = FlowGroup(true, 2f)
        rows.addActor(
            createRow(
                "Stat".toPBOLabel(
                    "assets/ui/font/toxigenesis.ttf",
                    14,
                    DialogColors.SECONDARY_HEADER
                ).apply {
                    setAlignment(Align.center)
                },
                localeService.get("current"),
                localeService.get("new"),
                DialogColors.SECONDARY_HEADER,
                DialogColors.SECONDARY_HEADER,
                "assets/ui/font/toxigenesis.ttf",
                14
            )
        )

        // The lists are turned into maps keyed by stat so that each stat can be looked up
        // directly.
        val currentIvs = message.currentIvsList.toStatMap()
        val generatedIvs = message.generatedIvsList.toStatMap()

        // Rows follow the order of ORDERED_STAT_TYPES. Every stat there must appear in both lists,
        // or the non-null assertions throw.
        StatType.ORDERED_STAT_TYPES.forEach { statType ->
            val currentStat = currentIvs[statType]!!
            val generatedStat = generatedIvs[statType]!!
            // The texture name uses the stat name lowercased with the English locale, so the
            // result does not depend on the device locale.
            val statImage = VisImage(UIUtils.getTextureRegion("party_ivs_${statType.name.lowercase(Locale.ENGLISH)}_label"))
            rows.addActor(
                createRow(
                    labelElement = Container(statImage),
                    currentValue = currentStat.toString(),
                    generatedValue = generatedStat.toString(),
                    colorForCurrentValue = DialogColors.TEXT_PRIMARY,
                    // Highlight whether the new IV is better or worse than the current one
                    colorForGeneratedValue = when {
                        // For example, current 12 and new 25 shows the new value in the success
                        // color, and current 30 and new 5 shows it in the error color.
                        currentStat < generatedStat -> DialogColors.SUCCESS
                        currentStat > generatedStat -> DialogColors.ERROR
                        else -> DialogColors.TEXT_PRIMARY
                    },
                    fontName = "assets/ui/font/Tauri-Regular.ttf",
                    fontSize = 14
                )
            )
        }

        add(rows)
    }

    /**
     * Returns three centered cells of equal width. With the default width of 74 a row spans 222
     * pixels, which keeps the header and stat columns aligned.
     */
    private fun createRow(
        labelElement: Actor,
        currentValue: String,
        generatedValue: String,
        colorForCurrentValue: Color = DialogColors.TEXT_PRIMARY,
        colorForGeneratedValue: Color = DialogColors.TEXT_PRIMARY,
        fontName: String = "assets/ui/font/Tauri-Regular.ttf",
        fontSize: Int = 12,
        width: Float = 74f
    ): VisTable {
        return VisTable().apply {
            add(labelElement).align(Align.center).width(width)
            add(currentValue.toPBOLabel(fontName, fontSize, colorForCurrentValue).apply { setAlignment(Align.center) })
                .align(Align.center).width(width)
            add(generatedValue.toPBOLabel(fontName, fontSize, colorForGeneratedValue).apply { setAlignment(Align.center) })
                .align(Align.center).width(width)
        }
    }

    /**
     * Looks up the pokemon by the id in the message and builds its front sprite from its pokedex
     * number and its shiny and alpha flags.
     */
    private fun getImageTable(): Container<VisImage> {
        val targetPokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonId)

        val pokemonImage = PokemonUIUtils.getAnimatedElseStaticSprite(
            targetPokemon.pokedexNum,
            targetPokemon.isShiny,
            targetPokemon.isAlpha,
            PokemonUIUtils.PokemonImageType.FRONT
        )

        return Container(pokemonImage)
    }
}
