/*
 * Shows a popup where the player picks a mood pack from a select box and sends one of its moods as
 * an emote. The pack list holds the default pack followed by the allowed pack ids. Each change of
 * selection rebuilds the content table through updateMoodContentTable, which reuses or builds a
 * grid of mood buttons for that pack. Pack data and the grid cache live in the companion object,
 * so every dialog instance shares them. Clicking a mood button sends an emote request over TCP
 * with the region name and the pack id.
 */
package com.jalvera.game.client.ui.dialogs.mood

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.IntSet
import com.kotcrab.vis.ui.layout.GridGroup
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

class MoodSelectorDialog(allowedPackIds: IntSet, stage: Stage, positionWithRespectTo: Actor) : PBOWindow() {

    companion object {
        private const val DEFAULT_PACK_ID = 1
        /**
         * Fetched once when the companion object initializes and shared by every dialog.
         */
        private val moodPackData = UIUtils.getAsset("assets/ui/mood/mood_data.csv", MoodDataWrapper::class.java)
        /**
         * Maps a pack id to its grid of mood buttons; nothing removes entries, so each pack's grid
         * is built once and reused by later dialogs.
         */
        private val gridGroupCache = mutableMapOf<Int, GridGroup>()
    }

    init {
        background = V2UI.getBackgroundForDialogsWithTint()
        val dialogContent = createMoodSelectorDialog(allowedPackIds, stage)
        add(dialogContent)
        addCloseButtonAndTitleOnTintedStyleDialog(LocaleService.COMMON.get("mood_title").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE))

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        // pack() sizes the window to its content before it is added to the stage and positioned
        // relative to positionWithRespectTo.
        pack()
        stage.addActor(this)
        positionBasedOnTarget(this, positionWithRespectTo)
        closeDialogWhenClickedOutside()
    }

    private fun createMoodSelectorDialog(allowedPackIds: IntSet, stage: Stage): VisTable {
        val table = VisTable()

        val selectBox = V2UI.SelectBoxBuilder<MoodPackData>().build()
        val items = Array<MoodPackData>()
        // The default pack always comes first, so index 0 selects it; allowed ids follow in IntSet
        // iteration order.
        items.add(moodPackData.moodConfigByPackId[DEFAULT_PACK_ID])
        val iterator = allowedPackIds.iterator()
        while (iterator.hasNext) {
            items.add(moodPackData.moodConfigByPackId[iterator.next()])
        }
        selectBox.setItems(items)
        table.add(selectBox).row()
        table.add().height(10f).row()
        val moodIconContentTable = VisTable()
        table.add(moodIconContentTable).height(210f).growX().expand().center()

        selectBox.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                updateMoodContentTable(moodIconContentTable, selectBox.selected.packId, stage)
            }
        })
        // The explicit update call below fills the content for the first selection whether or not
        // setting the index fires the listener.
        selectBox.selectedIndex = 0
        updateMoodContentTable(moodIconContentTable, selectBox.selected.packId, stage)

        return table
    }

    fun updateMoodContentTable(moodIconContentTable: VisTable, packId: Int, stage: Stage) {
        // Clearing removes the scroll pane shown before, so the grid for packId is added only
        // once.
        moodIconContentTable.clear()
        if (gridGroupCache.containsKey(packId)) {
            // Reuse the cached group, detaching it from its previous parent first
            gridGroupCache[packId]!!.remove()
        } else {
            val gridGroup = RectangularGridGroup(40, 40, 2)
            getMoodPackAtlas(packId).regions.forEach { region ->
                val tintedMoodButton = UIUtils.getTintedButton(TextureRegionDrawable(region))
                // Packs flagged requiresBase wrap each button in a container whose background is
                // the mood_base.png texture.
                if (moodPackData.moodConfigByPackId[packId]!!.requiresBase) {
                    val atlasButtonContainer = Container<Actor>()
                    atlasButtonContainer.background = TextureRegionDrawable(UIUtils.getAsset("assets/ui/mood/mood_base.png", Texture::class.java))
                    atlasButtonContainer.setActor(tintedMoodButton)
                    gridGroup.addActor(atlasButtonContainer)
                } else {
                    gridGroup.addActor(tintedMoodButton)
                }

                tintedMoodButton.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // The region name must parse as an integer, so a region named "7" sends 7
                        // together with packId; any other name makes toInt throw when the button
                        // is clicked.
                        ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getEmoteRequestMessage(region.name.toInt(), packId))
                    }
                })

            }
            gridGroupCache[packId] = gridGroup
        }

        val scrollPane = UIUtils.getBasicScrollPane(gridGroupCache[packId]!!)
        // Giving the scroll pane scroll focus lets mouse-wheel input scroll the grid without the
        // pointer first hovering over it.
        stage.scrollFocus = scrollPane
        moodIconContentTable.add(scrollPane).height(210f).width(300f).growX()
    }


}

/**
 * Finds a pack's atlas by id, so pack 3 loads assets/ui/mood/3.atlas.
 */
fun getMoodPackAtlas(packId: Int): TextureAtlas = UIUtils.getAsset("assets/ui/mood/$packId.atlas", TextureAtlas::class.java)
