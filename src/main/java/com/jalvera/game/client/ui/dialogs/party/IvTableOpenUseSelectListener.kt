/*
 * Builds the popup that asks whether to raise or lower one stat's IV. On click, unless an update
 * is running, it refills the dialog's shared ivUseSelectTable with a wrapped question and two
 * buttons, and places the table next to the IV button. The green button opens the potion dialog
 * and the red one opens the toxin dialog. Afterwards, either button is disabled when its item is
 * missing from the bag or the IV already sits at the bound that button would move past.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.StatType
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.screens.MainGameScreen

class IvTableOpenUseSelectListener(
    private val source: Actor,
    private val dialog: PartyPokemonDialog,
    private val statType: StatType,
    private val ivButton: VisImageButton,
    private val iv: Int
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        (source as VisImageButton)
        if (dialog.updateActionRunning) return

        // The table is shared between opens, so clearing it first keeps earlier questions and
        // buttons from stacking up.
        dialog.ivUseSelectTable.clear()
        dialog.ivUseSelectTable.background = UIUtils.getNinePatch("tooltip_blue")
        val contentRoot = VisTable()
        val contentQuestion =
            UIUtils.getLabel(
                PartyPokemonDialog.localeService["increase_decrease_iv_question", statType],
                "assets/ui/font/tc_fonts/tc_default_12.ttf",
                Color.WHITE
            )
        // Wrapping within the fixed width of 120 makes a long localized question break into lines
        // instead of widening the popup.
        contentQuestion.setWrap(true)
        contentRoot.add(contentQuestion).width(120f)
            .row()

        val contentButtonTable = VisTable()
        val increaseButton =
            UIUtils.getImageButton(
                "fancy_button_green",
                IncreaseButtonTextureMapper
            )

        val decreaseButton =
            UIUtils.getImageButton(
                "fancy_button_red",
                DecreaseButtonTextureMapper
            )

        val increaseLabel = UIUtils.getLabel(
            PartyPokemonDialog.localeService["increase"],
            "assets/ui/font/tc_fonts/tc_default_small.ttf",
            Color.WHITE
        )

        increaseButton.add(increaseLabel)
        increaseButton.addListener(
            OpenIvPotionDialogListener(
                increaseButton,
                dialog,
                statType,
                ivButton
            )
        )

        val decreaseLabel = UIUtils.getLabel(
            PartyPokemonDialog.localeService["decrease"],
            "assets/ui/font/tc_fonts/tc_default_small.ttf",
            Color.WHITE
        )
        decreaseButton.add(decreaseLabel)
        decreaseButton.addListener(
            OpenIvToxinDialogListener(
                decreaseButton,
                dialog,
                statType,
                ivButton
            )
        )

        contentButtonTable.add(increaseButton)
        contentButtonTable.add(decreaseButton)

        contentRoot.add(contentButtonTable).pad(4f);
        dialog.ivUseSelectTable.add(contentRoot)
        dialog.addActorToStageAndPositionBasedOnTarget(dialog.ivUseSelectTable, ivButton)

        // Item 1373 raises the IV, item 3791 lowers it
        if (dialog.ourPlayer.bag.getItemQuantity(1373) == 0 ||
            iv == 31
        ) {
            // Raising is blocked when the bag holds none of item 1373 or the IV is already 31, the
            // upper value tested here.
            increaseButton.isDisabled = true
        } else if (dialog.ourPokemon.ivPotionsUsed ==
            MainGameScreen.MAX_IV_POTION_LIMIT_BY_RARITY[dialog.ourPokemon.rarity]!!
        ) {
            // Raising is also blocked once ivPotionsUsed equals the limit for the pokemon's
            // rarity; the non-null assertion throws if that rarity has no entry in the limit map.
            increaseButton.isDisabled = true
        }

        if (dialog.ourPlayer.bag.getItemQuantity(3791) == 0 || iv == 0) {
            // Lowering is blocked when the bag holds none of item 3791 or the IV is already 0.
            decreaseButton.isDisabled = true
        }
    }

}
