/*
 * Builds a popup window that shows one map expedition's rules and the team's current progress,
 * using two network messages passed to the constructor. The init block styles the window, builds
 * the content through createContent and then adds the window to the given stage, so constructing
 * it is enough to show it. The content has a left column (map, objective, failure conditions,
 * progress bar) and a right column (prefix and suffix modifiers, catch rule, member list), split
 * by a vertical separator. Objective and modifier data and the map metadata provider sit in the
 * companion object, so they are resolved once and shared by every dialog. All UI regions for this
 * window come from one expeditions atlas, read through the private getRegion and
 * getNinePatchRegion wrappers.
 */
package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.Separator
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.expeditions.MapObjectiveData
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MapExpeditionInitMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MapExpeditionProgressResponseMessage
import com.jalvera.game.client.assets.ExpeditionModifierDataWrapper
import com.jalvera.game.client.assets.MapObjectiveDataWrapper
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.widget.Custom180ProgressBar
import com.jalvera.game.client.ui.widget.FillDirection
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.toPBOLabel
import org.joda.time.Duration

/**
 * The two messages are constructor parameters and not properties, so they are read only while the
 * content is built; later updates to progress need a new dialog.
 */
class MapExpeditionDialog(stage: Stage, progressMessage: MapExpeditionProgressResponseMessage, currentExpeditionDetailsMessage: MapExpeditionInitMessage) : PBOWindow() {

    /**
     * Declared above the init block because property initializers and init blocks run in source
     * order; the background lookup in init needs this atlas to be set already.
     */
    private val atlas = ClientModule.getInjector().mainAssetLoader
        .get("assets//ui/modules/expeditions/expeditions.atlas", TextureAtlas::class.java)

    init {

        background = getNinePatchRegion("expeditions_background")
        setSize(500f, 300f)
        add(createContent(currentExpeditionDetailsMessage, progressMessage)).grow().fill()

        // Add padding on all sides
        pad(12f)

        // Centered title with a close button
        addCenteredTitleWithCloseButton(LocaleService.COMMON["expedition"].toPBOLabel("assets/ui/font/toxigenesis.ttf",16))
        // The lambda resolves the button's regions through this dialog's atlas wrapper rather than
        // a shared skin.
        updateCloseButtonStyle(UIUtils.getImageButtonStyleWithoutChecked("expedition_close_button") { getRegion(it) })

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        // pack resizes the window to its content's preferred size, which replaces the 500 by 300
        // set above; each column has a minimum of 200 by 200, so the window is never narrower than
        // about 400 plus separator and padding.
        pack()

        // The window adds itself to the stage, so a caller only constructs it.
        stage.addActor(this)

        isResizable = true

        closeDialogWhenClickedOutside()
    }

    /**
     * Lays out a single row of three cells: left column, separator, right column. The separator is
     * added without ending the row, so it stays between the columns.
     */
    private fun createContent(currentExpeditionDetailsMessage: MapExpeditionInitMessage, progressResponseMessage: MapExpeditionProgressResponseMessage): VisTable {
        val root = VisTable()
        root.padTop(12f)
        root.defaults().pad(5f).grow()

        val leftTable = createLeftTable(currentExpeditionDetailsMessage, progressResponseMessage)
        val rightTable = createRightTable(currentExpeditionDetailsMessage, progressResponseMessage)

        // uniformX gives the left and right columns the same width. If one side prefers 260 and
        // the other 220, both become 260.
        root.add(leftTable).uniformX().expand(true, true).fill().minHeight(200f).minWidth(200f)

        // Called with vertical true, so the separator fills the row's height; the width of 2 keeps
        // it a thin line.
        addSeparator(root, true).fillY().width(2f)

        root.add(rightTable).uniformX().expand(true, true).fill().minHeight(200f).minWidth(200f)

        return root
    }

    /**
     * Stacks top-aligned rows, each ended with row(): map name, objective name, objective
     * description, a separator, failure conditions and the progress bar.
     */
    private fun createLeftTable(currentExpeditionDetailsMessage: MapExpeditionInitMessage, progressResponseMessage: MapExpeditionProgressResponseMessage): VisTable {
        val root = VisTable().apply {
            top()
            setFillParent(false)
        }


        // The title uses the translated name of the expedition's main map, looked up by its id.
        val mapName = mapsMetadataProvider.getTranslatedName(currentExpeditionDetailsMessage.mainMapId)

        // Uses the fallback in getObjectiveData, so an unknown objective still fills both the name
        // row and the description row.
        val objectiveData = getObjectiveData(currentExpeditionDetailsMessage)


        root.add(mapName.toPBOLabel("assets/ui/font/toxigenesis.ttf",12).apply {
            setAlignment(Align.center)
        }).fillX().center().padBottom(10f).row()


        root.add(objectiveData.objectiveName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12)).padBottom(5f).row()

        // The wrapping description sits in its own table whose cell fills the column's width; a
        // wrapped label breaks lines at the width its cell gives it.
        VisTable().apply {
            top().left()
            add(objectiveData.description.toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12).apply {
                setWrap(true)
                setAlignment(Align.top)
            }).expand().fill().top().left()
        }.let { descriptionContainer ->
            root.add(descriptionContainer).expandX().fillX().top().row()
        }

        // Add a separator manually
        root.add(Separator(Separator.SeparatorStyle(getNinePatchRegion("blueseparator"), 2))).fillX().expandX().padTop(10f).padBottom(10f).row()

        VisTable().apply {
            top().center()

            add("Failure Conditions:".toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12)).center().padTop(10f).row()

            // Joda's minute conversion truncates, so 150000 ms shows as 2 minutes and any limit
            // under 60000 ms shows as 0.
            val duration = Duration.millis(currentExpeditionDetailsMessage.timeLimitInMillis.toLong())

            val minutes = duration.toStandardMinutes().minutes

            // The "minutes" text is formatted with the count first, then passed as the argument of
            // the "time_limit" text.
            add(LocaleService.COMMON["time_limit",LocaleService.COMMON["minutes",minutes]].toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12)).center().row()
            // Shows a localized yes or no for whether dying ends the expedition.
            add(LocaleService.COMMON["can_die",yesNoStringFromBoolean(currentExpeditionDetailsMessage.dyingEndsExpedition)].toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12)).center().row()
        }.let { placeholdersTable ->
            root.add(placeholdersTable).fillX().expandX().center().row()
        }


        createProgressRadialBar(progressResponseMessage)
            .let { progressBar ->
                root.add(progressBar).fillX().expandX().center().padTop(10f).row()
            }

        return root
    }

    /**
     * Overlays a percentage label on a half-circle progress bar in a Stack; the Container wraps
     * the stack so it can be placed as one cell.
     */
    private fun createProgressRadialBar(progressResponseMessage: MapExpeditionProgressResponseMessage): Container<Stack> {
        val progressStack = Stack()

        // Create the progress bar
        val actualProgressBar =  Custom180ProgressBar(
            backgroundTexture = getRegion("expedition_pb_back") ,
            fillDrawable = getRegion("expedition_pb_back_fill") ,
            fillDirection = FillDirection.LEFT_TO_RIGHT

        )

        val teamCurrentProgress = progressResponseMessage.progress

        // The message gives a percentage and the bar takes a fraction, so 45 becomes 0.45; the
        // value is not clamped here.
        actualProgressBar.progress = teamCurrentProgress / 100f
        progressStack.add(actualProgressBar)

        // Add progress percentage text
        val progressText = "$teamCurrentProgress%".toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12).apply {
            // Bottom alignment puts the text along the bar's lower edge instead of its centre.
            setAlignment(Align.bottom)
        }

        // Added after the bar because a Stack draws its children in order, so the text is drawn
        // over the bar.
        progressStack.add(progressText)

        return Container(progressStack)
    }
    /**
     * Builds the modifiers title, the prefix and suffix blocks, a separator, then the catch rule
     * and one line per team member.
     */
    private fun createRightTable(currentExpeditionDetailsMessage: MapExpeditionInitMessage, progressResponseMessage: MapExpeditionProgressResponseMessage): VisTable {
        val root = VisTable().apply {
            top()
            setFillParent(false)
        }

        // Right Table Title - Modifiers
        root.add(LocaleService.COMMON["modifiers"].toPBOLabel("assets/ui/font/toxigenesis.ttf",12).apply {
            setAlignment(Align.center)
        }).expandX().fillX().center().padBottom(10f).row()


        // Prefix and Suffix section
        val prefixSuffixTable = VisTable().apply {
            top().left()
        }

        // The nested lets only keep both the prefix and the suffix data in scope while their rows
        // are built.
        MODIFIERS_DATA.getModifierData(currentExpeditionDetailsMessage.prefixName).let { prefixData ->
            MODIFIERS_DATA.getModifierData(currentExpeditionDetailsMessage.suffixName).let { suffixData ->
                val headerColor = Color(0.2f, 0.8f, 0.2f, 1f)

                // Prefix
                prefixSuffixTable.add(VisTable().apply {
                    add(LocaleService.COMMON["prefix"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12,headerColor)).padRight(5f).left()
                    add(prefixData.name.toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12)).right()
                }).fillX().padBottom(5f).row()

                prefixSuffixTable.add(prefixData.description.toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12).apply {
                    setAlignment(Align.center)
                    setWrap(true)
                }).fillX().expandX().center().row()

                // Suffix
                prefixSuffixTable.add(VisTable().apply {
                    add(LocaleService.COMMON["suffix"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12,headerColor)).padRight(5f).left()
                    add(suffixData.name.toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12)).right()
                }).fillX().padBottom(5f).row()

                // The extra bottom padding spaces the last description from the separator added
                // after this table.
                prefixSuffixTable.add(suffixData.description.toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12).apply {
                    setAlignment(Align.center)
                    setWrap(true)
                }).fillX().expandX().center().padBottom(15f).row()
            }
        }

        root.add(prefixSuffixTable).fillX().top().row()

        // Add a separator
        root.add(Separator(Separator.SeparatorStyle(getNinePatchRegion("blueseparator"), 2))).fillX().expandX().padTop(10f).padBottom(10f).row()

        // Expedition metadata section
        val expeditionMetadataTable = VisTable().apply {
            top().center()
            // Catchable pokes information
            add(LocaleService.COMMON["catchable_pokes_on_expedition", yesNoStringFromBoolean(currentExpeditionDetailsMessage.canCatchPokemons)].toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12)).center().padBottom(15f).row()

            // Team progress information
            val eliminatedPlayers = progressResponseMessage.eliminatedPlayersList.toSet()
            val participatingMembers = progressResponseMessage.participatingMembersList

            // Members keep the message's order and are numbered from 1: the first is "Member 1 :
            // name", shown in maroon if eliminated and green otherwise.
            participatingMembers.forEachIndexed { index, memberName ->
                val color = if (eliminatedPlayers.contains(memberName)) {
                    Color.MAROON
                } else {
                    Color.GREEN
                }

                val memberText = "Member ${index + 1} : $memberName"

                // Create a label with the formatted text
                add(memberText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf",12,color)).center().padBottom(5f).row()
            }
        }

        root.add(expeditionMetadataTable).fillX().top().row()

        return root
    }

    /**
     * Turns a flag into the localized "yes" or "no" text used in the left and right columns.
     */
    private fun yesNoStringFromBoolean(value:Boolean): String {
        return LocaleService.COMMON[if (value) "yes" else "no"]
    }

    private fun getObjectiveData(currentExpeditionDetailsMessage: MapExpeditionInitMessage) : MapObjectiveData {
        // An objective missing from the loaded data does not fail. The dialog falls back to its
        // raw name for both the title and the description, with no translations.
        return OBJECTIVES_DATA.getObjectiveData(currentExpeditionDetailsMessage.objectiveName) ?: MapObjectiveData(
                objectiveName = currentExpeditionDetailsMessage.objectiveName,
                description = currentExpeditionDetailsMessage.objectiveName,
                names = mutableMapOf(),
                descriptions = mutableMapOf()
            )
    }

    /**
     * The two-argument call resolves to the imported top-level helper, not to this one-argument
     * method, so it does not recurse.
     */
    private fun getRegion(regionName: String): TextureRegionDrawable {
        return getRegion(atlas, regionName)
    }

    private fun getNinePatchRegion(regionName: String): NinePatchDrawable {
        return getNinePatchRegion(atlas, regionName)
    }

    /**
     * A vertical separator stays in the current row so cells can follow it; a horizontal one fills
     * the width and ends the row.
     */
    private fun addSeparator(table: Table, vertical: Boolean): Cell<Separator> {
        val cell = table.add(Separator(Separator.SeparatorStyle(getNinePatchRegion("blueseparator"), 2))).padTop(2f).padBottom(2f)
        if (vertical) {
            cell.fillY().expandY()
        } else {
            cell.fillX().expandX()
            table.row()
        }

        return cell
    }

    companion object {
        /**
         * Companion values are created the first time the class is used, so every dialog shares
         * these lookups.
         */
        private val OBJECTIVES_DATA = ClientModule.getInjector().mainAssetLoader.get("objectives_data", MapObjectiveDataWrapper::class.java)
        private val MODIFIERS_DATA = ClientModule.getInjector().mainAssetLoader.get("expedition_modifiers_data", ExpeditionModifierDataWrapper::class.java)
        private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

        private val barStyle = ProgressBar.ProgressBarStyle().also { style ->
            style.background = UIUtils.getTextureRegion("party_evs_slider_back_default")
            style.knobBefore = TiledDrawable(UIUtils.getTextureRegion("party_evs_slider_ribbon_default"))
            style.knobBefore.minWidth = 0f
        }
    }
}
