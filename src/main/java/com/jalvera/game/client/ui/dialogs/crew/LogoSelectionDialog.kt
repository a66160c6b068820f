/*
 * Shows a modal window with crew logos in a scrolling grid, one grid per category, chosen with a
 * select box. The grid for the initial category is built during construction, and the rest are
 * built by CreateLogoWindowCategoryListener through the shared map and
 * populateLogosAccordingToCategory. That listener also writes lockLabel and asks hasCategory
 * whether the lock overlay shows. Each logo is a ShuffleButton whose listener uses hasCategory and
 * the two lambdas passed in to send a single logo change request.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisScrollPane
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.CrewLogoCategory
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.assets.data.CrewLogoDataWrapper
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils

class LogoSelectionDialog(
    private val crewUnlockData: NetworkProtocol.NetworkMessage.CrewUnlocksData, internal val isUpdateActionRunning: () -> Boolean, internal val setUpdateActionRunningToTrue: () -> Unit
) : PBOWindow() {
    /**
     * Holds at most one grid per category, and each is filled only when it is created; the
     * listener adds keys on first selection.
     */
    internal val shuffleGroupByCategory = mutableMapOf<CrewLogoCategory, RectangularGridGroup>()
    /**
     * Assigned in getLockTable during createLogoWindow, so it is set before any category change
     * can reach the listener.
     */
    internal lateinit var lockLabel: VisLabel
    private lateinit var scrollPane: VisScrollPane

    init {
        this.background = getRegion("crew_logo_change_back")
        createLogoWindow()
        // Scroll focus is set once the window is on a stage, because an actor's stage is null
        // during construction.
        addAddedInStageAction {
            stage.scrollFocus = scrollPane
        }
    }

    private fun createLogoWindow() {
        val categorySelectBox = VisSelectBox<CrewLogoCategory>(UIUtils.getDefaultMiniSelectBoxStyle())
        // The first grid is built for the selection the box holds once these items are set.
        categorySelectBox.setItems(Array(CrewLogoCategory.values()))

        // A Stack lays its children over the same area and draws the ones added later on top, so
        // lockTable covers mainTable.
        val settingsTableStack  = Stack()

        val mainTable = VisTable()
        val topBarTable = VisTable()
        val logoTable = VisTable()
        settingsTableStack.add(mainTable)
        val label = UIUtils.getLabel(localeService.get("logo_category"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)
        topBarTable.add(label).padRight(4f)
        topBarTable.add(categorySelectBox)
        val shuffleGroup = RectangularGridGroup(60, 60, 12)
        scrollPane = UIUtils.getBasicScrollPane(shuffleGroup) as VisScrollPane
        // Seeding the map lets the listener reuse this grid when the user returns to this
        // category.
        shuffleGroupByCategory[categorySelectBox.selected] = shuffleGroup

        populateLogosAccordingToCategory(categorySelectBox.selected, shuffleGroup)
        // Overlay shown above the logos when the selected category is not unlocked
        val lockTable = getLockTable()
        settingsTableStack.add(lockTable)
        // Stays hidden until a category change makes the listener evaluate hasCategory.
        lockTable.isVisible = false
        // The listener's target is scrollPane, which matches the VisScrollPane cast inside it.
        categorySelectBox.addListener(CreateLogoWindowCategoryListener(scrollPane, this, categorySelectBox, lockTable))
        logoTable.add(scrollPane).fill().width(310f).height(210f)
        titleTable.add(topBarTable).expandX().left().padTop(2f).padRight(90f)
        mainTable.add(logoTable).padLeft(8f).padTop(6f).padRight(10f).fill().row()
        this.add(settingsTableStack).expandX().expandY().row()
        padTop(26f)
        this.addCloseButton()
        updateToFancyCancelButton()
        titleTable.padRight(8f)
        // Packs to the preferred size before centerWindow, so the window is centered at its final
        // size.
        this.pack()

        this.isMovable = true
        this.isModal = true
        this.closeOnEscape()
        this.centerWindow()
    }

    private fun getLockTable(): VisTable {
        val premiumCheckPopup = VisTable()
        premiumCheckPopup.background = UIUtils.getNinePatch("ng")
        premiumCheckPopup.add(VisImage(getRegion("crew_category_lock_icon"))).row()
        premiumCheckPopup.add().height(15f).row()
        // Starts with empty text; the category listener sets the premium or crew skill message.
        lockLabel = UIUtils.getLabel("", "assets/ui/font/fredoka_speech.fnt", Color.GOLD)
        lockLabel.wrap = true
        lockLabel.setAlignment(Align.center)
        premiumCheckPopup.add(lockLabel).center().width(290f)
        return premiumCheckPopup
    }

    /**
     * Walks every entry of the CSV mapping and adds a button for each logo in the chosen category;
     * a category with no logos leaves the grid empty.
     */
    internal fun populateLogosAccordingToCategory(selectedCategory: CrewLogoCategory, shuffleGroup: RectangularGridGroup) {
        crewLogoData.data.forEach { (logoId, logoData) ->
            if (selectedCategory == logoData.crewLogoCategory) {
                shuffleGroup.addActor(ShuffleButton(UIUtils.getTintedDrawableStyle(PokemonUIUtils.getShuffleIconRegion(logoId)), logoId, logoData.crewLogoCategory))
            }
        }
    }

    // Premium and crew shop logos need an unlock, all other categories are always available
    internal fun hasCategory(category: CrewLogoCategory): Boolean {
        return when (category) {
            CrewLogoCategory.PREMIUM -> {
                crewUnlockData.hasPremiumCrewIcons
            }
            CrewLogoCategory.CREW_SHOP -> {
                // A crewLogoSkill of 1 or more unlocks the category, while 0 keeps it locked.
                crewUnlockData.crewLogoSkill > 0
            }
            else -> true
        }
    }

    /**
     * Shared by all instances and also read by the listeners through the class name.
     */
    companion object {
        internal val localeService = LocaleService.of("crew_manager")
        private val crewLogoData = UIUtils.getAsset("item/crew_logo_mapping.csv", CrewLogoDataWrapper::class.java)
        internal val networkService = ClientModule.getNetworkService()
        internal val messageFactory = ClientModule.getMessageFactory()

        /**
         * Takes regions from the same source as CrewDialog.
         */
        fun getRegion(name: String): TextureRegionDrawable = CrewDialog.getRegion(name)
    }

    /**
     * Inner class so its listener gets the enclosing dialog; logoId and category are what that
     * listener reads.
     */
    inner class ShuffleButton(style: VisImageButton.VisImageButtonStyle, val logoId: Int, val category: CrewLogoCategory) : VisImageButton(style) {
        init {
            this.addListener(ShuffleButtonSpecialChangeListener(this, this@LogoSelectionDialog))
        }
    }

}
