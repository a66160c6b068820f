/*
 * Refreshes a module popup's description, uses, type and effect labels whenever its select box
 * changes, reading the selected entry as ModuleData.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.jalvera.game.client.ui.dialogs.fishing.FishingSkillDialog.ModuleData

class ModuleSelectionChangedListener(private val source: Actor, private val moduleSelector: SelectBox<*>,
                                     private val descriptionLabel: VisLabel, private val usesLabel: VisLabel,
                                     private val dialog: FishingSkillDialog, private val typeLabel: VisLabel,
                                     private val effectLabel: VisLabel) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as SelectBox<*>
        val module = moduleSelector.selected as ModuleData
        descriptionLabel.setText(module.translatedDescription)
        // The module_uses key gets the module's usesCount in place of {0}.
        usesLabel.setText(FishingSkillDialog.localeService["module_uses"].replace("{0}", module.usesCount.toString()))
        // Type names come from the dialog, so any type outside 1 to 5 reads as
        // module.type.unknown.
        val typeName = dialog.getModuleTypeName(module.moduleType)
        typeLabel.setText(typeName)
        // The effect value is shown as is, with no surrounding text; an empty value simply blanks
        // the label.
        effectLabel.setText(module.effectValue)
    }
}
