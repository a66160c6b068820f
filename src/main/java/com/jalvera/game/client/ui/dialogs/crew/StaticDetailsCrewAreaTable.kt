/*
 * Shows a crew's level, experience bar, logo and a fast-teleport button as four layers of one
 * Stack, built from a CrewDetailMessage. The constructor copies level, logo and unlock data, looks
 * up the next-level threshold and builds each layer, assigning the lateinit widgets that later
 * updates change. Callers push changes through updateLevel, refreshUnlockDataAndUpdate and
 * handleLogoChangeSuccess, which rewrite the fields and refresh only the affected widget. The logo
 * button hands a LogoSelectionDialog to additionalPopupReceiver along with the two update-action
 * callbacks, and the teleport button sends a travel request over TCP.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.assets.loader.CrewDataLoader
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils

class StaticDetailsCrewAreaTable(
    crewDetailMessage: NetworkProtocol.NetworkMessage.CrewDetailMessage,
    private val isUpdateActionRunning: () -> Boolean,
    private val setUpdateActionRunningToTrue: () -> Unit,
    private val additionalPopupReceiver: (PBOWindow) -> Unit
) : VisTable() {

    /**
     * Assigned by createProgressbarTable, createIconTable and createLevelTable during init; the
     * refresh and update methods rely on those having run.
     */
    private lateinit var experienceBar: VisProgressBar
    private lateinit var iconRootTable: VisTable
    private lateinit var levelLabelTable: VisTable

    companion object {
        /**
         * Loaded once for the class; its crewExperienceData map is read with key level + 1 to get
         * the experience needed for the next level.
         */
        private val crewExperienceData = UIUtils.getAsset("crew_data", CrewDataLoader.CrewDataWrapper::class.java)

        private val expBarStyle: ProgressBar.ProgressBarStyle = ProgressBar.ProgressBarStyle().apply {
            background = getRegion("crew_exp_progress_bar_back")
            // The tiled ribbon fills the part before the knob; a minWidth of 0 lets that part
            // shrink below one tile width, so a value of 0 draws an empty bar.
            knobBefore = TiledDrawable(getRegion("crew_exp_progress_bar_ribbon")).apply {
                minWidth = 0f
            }
        }

        fun getRegion(name: String): TextureRegionDrawable {
            return CrewDialog.getRegion(name)
        }
    }

    private var logoId: Int
    private var level: Int
    private var experienceForNextLevel: Int
    private var experience: Long
    internal var crewUnlocksData: NetworkProtocol.NetworkMessage.CrewUnlocksData
    private val fastTeleportButton = UIUtils.getTintedButton(Color.GREEN, false)

    init {
        this.logoId = crewDetailMessage.logoId
        this.level = crewDetailMessage.level
        this.crewUnlocksData = crewDetailMessage.crewUnlocksData
        // A missing entry, for example no key for the level after the highest one, yields 0 and
        // gives the bar a range of 0..0.
        experienceForNextLevel = crewExperienceData.crewExperienceData[level + 1] ?: 0
        // Clamps progress to the bar's max: with a threshold of 500 and a currentExp of 620,
        // experience becomes 500 and the bar shows full.
        experience = minOf(experienceForNextLevel.toLong(), crewDetailMessage.currentExp)

        // Stack sizes every child to its full area and draws later children over earlier ones, so
        // the bar is the bottom layer and the teleport button the top.
        val rootStack = Stack()
        rootStack.add(createProgressbarTable())
        rootStack.add(createIconTable())
        rootStack.add(createLevelTable())
        rootStack.add(createFastTravelTable())

        add(rootStack)
    }

    private fun createLevelTable(): VisTable {
        val root = VisTable()

        levelLabelTable = VisTable()
        refreshLevelLabelTable()

        root.add().height(4f).row()
        root.add().width(80f)
        root.add(levelLabelTable)
        root.left()

        return root
    }

    private fun refreshLevelLabelTable() {
        levelLabelTable.clear()
        levelLabelTable.add(UIUtils.getLabel("Lv. $level", "assets/ui/font/fredoka_speech.fnt", Color.ORANGE))
    }

    private fun createFastTravelTable(): VisTable {
        val root = VisTable()

        root.add().height(4f).row()

        fastTeleportButton.add(UIUtils.getLabel(LocaleService.COMMON["fast_teleport_to_cw"], "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).pad(4f)

        // The button starts disabled and is enabled only when the unlock data reports a positive
        // crewWarTeleportSkill.
        fastTeleportButton.isDisabled = true
        if (crewUnlocksData.crewWarTeleportSkill > 0) {
            fastTeleportButton.isDisabled = false
        }

        val listener = object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Runs on each change event; a disabled libGDX button raises none on click, so
                // requests go out only while it is enabled.
                ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getCwTravelRequestMessage())
            }
        }
        fastTeleportButton.addListener(listener)

        root.add(fastTeleportButton)
        root.right()

        return root
    }

    private fun createIconTable(): VisTable {
        val root = VisTable()

        val iconButton = UIUtils.getSoundImageButtonWithoutChecked("crew_logo_back") { name -> getRegion(name!!) }

        val listener = object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Reads crewUnlocksData at click time, so data stored later by
                // refreshUnlockDataAndUpdate reaches the next dialog.
                additionalPopupReceiver(
                    LogoSelectionDialog(
                        crewUnlocksData,
                        isUpdateActionRunning,
                        setUpdateActionRunningToTrue
                    )
                )
            }
        }
        iconButton.addListener(listener)

        iconRootTable = VisTable()
        refreshIconRootTable()
        iconButton.add(iconRootTable)

        root.add().width(8f)
        root.add(iconButton)
        root.left()

        return root
    }

    private fun refreshIconRootTable() {
        iconRootTable.clear()
        iconRootTable.add(PokemonUIUtils.getShuffleIconImage(logoId)).width(60f).height(54f)
    }

    private fun createProgressbarTable(): VisTable {
        val root = VisTable()

        // The range is 0 to the threshold with a step of 1, and the tooltip shows the same two
        // numbers as "experience / threshold".
        experienceBar = VisProgressBar(0f, experienceForNextLevel.toFloat(), 1f, false, expBarStyle)
        experienceBar.setValue(experience.toFloat())

        val s = "$experience / $experienceForNextLevel"
        UIUtils.setInformationToolTip(s, experienceBar)


        root.add().height(10f).row()
        root.add().width(60f)
        root.add(experienceBar).expandX().right().padBottom(1f).width(339f)
        root.top()

        return root
    }

    fun updateLevel(level: Int) {
        this.level = level
        refreshLevelLabelTable()
        experienceForNextLevel = crewExperienceData.crewExperienceData[level + 1] ?: 0
        // Resets progress for the new level; for any non-negative threshold this comes out as 0,
        // and the range and tooltip below are rebuilt to match.
        experience = minOf(experienceForNextLevel.toLong(), 0L)

        experienceBar.setRange(0f, experienceForNextLevel.toFloat())
        experienceBar.setValue(experience.toFloat())

        val s = "$experience / $experienceForNextLevel"
        UIUtils.setInformationToolTip(s, experienceBar)
    }

    fun refreshUnlockDataAndUpdate(crewUnlocksData: NetworkProtocol.NetworkMessage.CrewUnlocksData) {
        this.crewUnlocksData = crewUnlocksData
        // Enables the button when the skill is positive; otherwise the button's current state is
        // left as it is.
        if (crewUnlocksData.crewWarTeleportSkill > 0) {
            fastTeleportButton.isDisabled = false
        }

    }

    /**
     * Stores the new id and rebuilds only the logo image inside the existing icon button.
     */
    fun handleLogoChangeSuccess(logoId: Int) {
        this.logoId = logoId
        refreshIconRootTable()
    }
}
