/*
 * Builds and updates the battle screen for one current battler per side. Our back sprite, name, HP
 * numbers and status sit on the left, and the opponent's front sprite and HP percentage sit on the
 * right. Party icon strips and layers for hazards, screens, weather or terrain overlays and move
 * animations are stacked around them. Construction registers the table as a stat-stage listener on
 * both battlers and assembles the layer stack once. After that, each update or handle method
 * either rebuilds one side (switch-in or form change) or patches existing widgets in place.
 * Attack, miss, catch and status-damage animations go to AnimationAdder with this table as the
 * BattleScreenContext.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Aurora_Veil
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Light_Screen
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Reflect
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Spikes
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Stealth_Rock
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Sticky_Web
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Tailwind
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Toxic_Spikes
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect.Trick_Room
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.battle.FormChangingUIBattler
import com.jalvera.game.client.battle.PlayerUIBattler
import com.jalvera.game.client.battle.UIBattler
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.sound.SoundManager
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils.PokemonImageType
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils.getAnimatedElseStaticSprite
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils.getShowdownId
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.battle.OverlayTable.Overlay
import com.jalvera.game.client.util.toShadowPBOLabel

/**
 * The party is read only when building our party icon strip: the alive count plus the size. The
 * enemy alive and total counts are used the same way for the enemy strip.
 * hasCaughtThisPokemonBefore is fixed for the table's lifetime, so every opponent built here gets
 * the same poke-ball marker decision. The class also implements the (StatType, Int, UIBattler) ->
 * Unit function type, which lets it be passed as a stat-stage listener.
 */
class ModernPokemonTable(
    private val party: Array<FormChangingUIBattler>,
    private var ourPokemon: PlayerUIBattler,
    private var enemyCurrentPokemon: UIBattler,
    private val enemyTotalAlivePokemon: Int,
    private val enemyTotalPokemon: Int,
    private val hasCaughtThisPokemonBefore: Boolean = false,
    private val shouldPadPokemonDown: Boolean,
) : PokemonTableLayout, BattleScreenContext, (StatType, Int, UIBattler) -> Unit {

    /**
     * Shared by every instance. The sound manager is looked up once when the companion is
     * initialised, and the three HP bar styles are built once and then swapped onto bars by
     * setBarStyle.
     */
    companion object {
        private val soundManager: SoundManager = ClientModule.getSoundManager()

        /**
         * Green fill used at 50% HP or more. minWidth on the fill drawable is set to 0 so the fill
         * itself carries no minimum width.
         */
        private val highHpStyle = ProgressBar.ProgressBarStyle().apply {
            background = V2BattleAtlas.getRegion("hpbar_background")
            knobBefore = V2BattleAtlas.getRegion("hpbar_fill").tint(Color.GREEN)
            knobBefore.minWidth = 0f
        }

        /**
         * Yellow fill used from 25% up to below 50%.
         */
        private val mediumHpStyle = ProgressBar.ProgressBarStyle().apply {
            background = V2BattleAtlas.getRegion("hpbar_background")
            knobBefore = V2BattleAtlas.getRegion("hpbar_fill").tint(Color.YELLOW)
            knobBefore.minWidth = 0f
        }

        /**
         * Red fill used below 25%. All three styles use the same background region and differ only
         * in the tint.
         */
        private val lowHpStyle = ProgressBar.ProgressBarStyle().apply {
            background = V2BattleAtlas.getRegion("hpbar_background")
            knobBefore = V2BattleAtlas.getRegion("hpbar_fill").tint(Color.RED)
            knobBefore.minWidth = 0f
        }
    }

    /**
     * Replaced with a fresh sprite each time our side is rebuilt. It is lateinit and first
     * assigned by populateOurSideTable during construction, as are the other lateinit widgets
     * below for their own side.
     */
    override lateinit var ourPokemonImage: VisImage
    private lateinit var enemyHpBar: ProgressBar
    private lateinit var enemyHpLabel: VisLabel
    private lateinit var enemyImage: VisImage
    private lateinit var enemyPartyIconTable: PartyIconTable
    /**
     * Nullable and recreated for every new opponent. updateOpponentPokemonHp refreshes it through
     * a safe call.
     */
    private var enemyPokemonHoverDialog: EnemyPokemonHoverDialog? = null
    private lateinit var enemyPokemonImageTable: VisTable
    private lateinit var ourHpBar: ProgressBar
    private lateinit var ourPartyIconTable: PartyIconTable
    private lateinit var ourPokemonHpLabel: VisLabel
    private lateinit var ourPokemonImageTable: VisTable
    /**
     * The only actor added directly to root is the layer stack built in addContent.
     */
    private val root = VisTable()
    override fun getRoot(): VisTable = root
    private val ourPokemonSide = VisTable()
    private val opponentPokemonSide = VisTable()
    /**
     * These status tables are created once and cleared and refilled on each rebuild or status
     * update, so the same instances stay inside the rebuilt layouts.
     */
    private val ourStatusEffectTable = VisTable()
    private val enemyStatusEffectTable = VisTable()
    /**
     * The hazard, screen, volatile status and substitute tables below are single instances. They
     * are added again to every rebuilt side stack, so their contents persist across switch-ins
     * unless they are explicitly cleared or removed.
     */
    private val opponentSideHazards = HazardsTable()
    private val ourSideHazards = HazardsTable()
    private val ourItemOrAbilityPopupTable = ItemOrAbilityPopupTable()
    private val enemyItemOrAbilityPopupTable = ItemOrAbilityPopupTable()

    private val opponentSideVolatileStatusTable = VolatileStatusTable()
    private val ourSideVolatileStatusTable = VolatileStatusTable()
    private val opponentSideScreens = ScreensTable()
    private val ourSideScreens = ScreensTable()
    private val ourSideSubstituteTable = SubstituteTable(isback = true)
    private val enemySideSubstituteTable = SubstituteTable(isback = false)
    /**
     * A single field text table serves both sides. Callers pass isOur, or a side-specific message,
     * to tell it which side is meant.
     */
    private val fieldTextTable = BattleFieldTextOverlayTable()
    private val overlayTable = OverlayTable()
    /**
     * Holds one stat root per side. The info-table builders detach each root and re-insert it into
     * the newly built table.
     */
    private val statStageChangeOverlay = StatStageChangeOverlay()
    /**
     * The move effect and move background tables are exposed to AnimationAdder through the context
     * interface, so attack animations can place actors in them.
     */
    override val moveEffectTable = VisTable()
    override val moveBackgroundTable = VisTable()

    /**
     * This block must stay below every property initializer above it. Kotlin runs initializers and
     * init blocks in declaration order, so addContent would otherwise see the tables still
     * uninitialised.
     */
    init {
        // Both current battlers report stage changes to invoke. Battlers that switch in later are
        // registered in the showAndUpdate methods.
        ourPokemon.registerStatStageChangeListener(this)
        enemyCurrentPokemon.registerStatStageChangeListener(this)
        addContent()
    }

    /**
     * Ignores the changed stat and stage. Instead it redraws the full set of stages from
     * battler.baseStatBattleStages. A battler equal to the current enemy updates the opponent row,
     * and any other battler, not only ourPokemon, is routed to our row.
     */
    override fun invoke(statType: StatType, stage: Int, battler: UIBattler) {
        if (battler == enemyCurrentPokemon) {
            statStageChangeOverlay.updateOpponentStats(statStages = battler.baseStatBattleStages)
        } else {
            statStageChangeOverlay.updateOurStats(statStages = battler.baseStatBattleStages)
        }
    }

    /**
     * Builds both party strips before populating the sides, because each populate method ends by
     * calling updatePokemon on its side's strip. It then layers everything into one Stack. A Stack
     * gives every child the same bounds and draws later children above earlier ones.
     */
    private fun addContent() {
        enemyPartyIconTable = PartyIconTable(
            enemyCurrentPokemon,
            enemyTotalAlivePokemon,
            enemyTotalPokemon
        )

        // Our alive count is taken from the party at construction, for example 4 of 6 if two party
        // members are fainted.
        ourPartyIconTable = PartyIconTable(
            ourPokemon,
            party.count { !it.isFainted() },
            party.size
        )
        populateOurSideTable(megaEvolution = false)
        populateOpponentSideTable(megaEvolution = false)
        val contentStack = Stack()

        // An empty 916 by 600 cell fixes the stack's preferred size, so the layers above share the
        // same area whatever they contain.
        val empty = VisTable()
        empty.add().width(916f).height(600f)
        empty.left().top()
        contentStack.add(empty)

        moveBackgroundTable.top()
        // Move backgrounds are drawn just above the spacer, so they sit behind the sprites, the
        // field text and the party strips.
        val actor = Container(moveBackgroundTable)
            .width(916f)
            .height(575f)
        actor.top()
        actor.padBottom(20f)
        contentStack.add(actor)

        // Weather, terrain and trick room overlays come next, still below both battlers.
        contentStack.add(
            Container(overlayTable)
                .height(575f)
                .top()
                .padBottom(20f)
        )

        // Both party strips are pushed 130 units down from the top edge of the shared area.
        val paddingFromTopForPartyTables = 130f

        val opponentPartyTableContainer = VisTable()
        opponentPartyTableContainer.right().top()
            .padTop(paddingFromTopForPartyTables)
            .padRight(16f)
        opponentPartyTableContainer.add(enemyPartyIconTable)

        contentStack.add(opponentPartyTableContainer)
        contentStack.add(fieldTextTable)

        // The opponent side is anchored top-right. addActor places it in the stack the same way
        // add does.
        opponentPokemonSide.top().right()
        contentStack.addActor(opponentPokemonSide)

        ourPokemonSide.left().padBottom(20f)
        contentStack.addActor(ourPokemonSide)
        // The optional extra 100 units of top padding moves our side further down within the
        // stack.
        if (shouldPadPokemonDown) {
            ourPokemonSide.padTop(100f)
        }

        val ourPartyTableContainer = VisTable()
        ourPartyTableContainer.left().top()
            .padTop(paddingFromTopForPartyTables)

        ourPartyTableContainer.add(ourPartyIconTable).padLeft(12f)
        contentStack.add(ourPartyTableContainer)

        // Added last, so move effects are drawn above every other layer.
        contentStack.add(moveEffectTable)

        root.add(contentStack)
    }

    /**
     * Rebuilds our side for the current ourPokemon. With megaEvolution the old sprite first
     * shrinks, then is swapped, and the side is rebuilt inside an action. Otherwise everything is
     * rebuilt at once. Both paths finish by updating our party strip.
     */
    private fun populateOurSideTable(megaEvolution: Boolean) {
        if (megaEvolution) {
            // This is relative, so a sprite at scale 1 ends at 0.3 after 2 seconds.
            val shrinkAction = Actions.scaleBy(-0.7f, -0.7f, 2f)
            // Centring the origin makes the shrink collapse toward the middle of the sprite rather
            // than its bottom-left corner.
            ourPokemonImage.setOrigin(ourPokemonImage.width / 2f, ourPokemonImage.height / 2f)
            val changeImageAction = Actions.run {
                // The existing image table is reused. Only its content is replaced, so
                // ourTable keeps returning the same table object.
                ourPokemonImageTable.clear()
                ourPokemonImage = getOurPokemon()
                ourPokemonImageTable.add(ourPokemonImage)
            }
            val growAction = Actions.scaleTo(1f, 1f, 1f)

            // The steps run in order: shrink, replace the image, then grow and rebuild together.
            // The rebuild is therefore deferred until the shrink has finished.
            ourPokemonImage.addAction(
                Actions.sequence(
                    shrinkAction,
                    changeImageAction,
                    Actions.parallel(
                        growAction,
                        Actions.run {
                            // Rebuilds the same layered layout as the non-animated branch, but
                            // keeps the existing ourPokemonImageTable, which already holds the new
                            // sprite.
                            val contentStack = Stack()
                            val nameAndImageRoot = VisTable()
                            nameAndImageRoot.padLeft(80f)
                                .padBottom(60f)
                            nameAndImageRoot.add(getOurNameHpStatStatusAndOtherInformationTable())
                                .row()
                            nameAndImageRoot.add(ourPokemonImageTable)
                                .height(192f)
                                .width(192f)
                            contentStack.add(ourSideHazards)
                            contentStack.add(ourSideScreens)
                            contentStack.add(ourSideVolatileStatusTable)
                            contentStack.add(ourSideSubstituteTable)
                            contentStack.add(nameAndImageRoot)

                            // Unlike the non-animated branch, this path does not clear the status
                            // and popup tables. updateOurPokeStatus below refreshes the status
                            // icon.
                            ourPokemonSide.clear()
                            ourPokemonSide.add().width(40f)
                            ourPokemonSide.add(contentStack).row()
                            soundManager.playPokemonCry(
                                getShowdownId(ourPokemon.getPokedexNum()),
                                true,
                                true
                            )
                            updateOurPokeStatus()
                            // A new hover tooltip is attached to the new sprite with a half-second
                            // delay.
                            val dialog = OurPokemonHoverDialog(ourPokemon)
                            UIUtils.createTooltipAndAttachToActor(
                                dialog,
                                ourPokemonImage
                            )
                                .setAppearDelayTime(0.5f)
                        }
                    )
                )
            )
        } else {
            // The side, status and popup tables are cleared first so that re-adding the shared
            // tables does not duplicate their content.
            ourPokemonSide.clear()
            ourStatusEffectTable.clear()
            ourItemOrAbilityPopupTable.clear()
            val contentStack = Stack()
            val nameAndImageRoot = VisTable()
            nameAndImageRoot.padLeft(80f)
                .padBottom(60f)
            // A new image table is created here, so ourTable returns this new instance from now
            // on.
            ourPokemonImageTable = VisTable()
            ourPokemonImage = getOurPokemon()
            ourPokemonImageTable.add(ourPokemonImage)
            nameAndImageRoot.add(getOurNameHpStatStatusAndOtherInformationTable()).row()
            nameAndImageRoot.add(ourPokemonImageTable)
                .height(192f)
                .width(192f)
            // Hazards, screens, volatile status and substitute are layered under the name and
            // image block, which is added last and drawn on top.
            contentStack.add(ourSideHazards)
            contentStack.add(ourSideScreens)
            contentStack.add(ourSideVolatileStatusTable)
            contentStack.add(ourSideSubstituteTable)
            contentStack.add(nameAndImageRoot)
            ourPokemonSide.add().width(40f)
            ourPokemonSide.add(contentStack).row()

            soundManager.playPokemonCry(
                getShowdownId(ourPokemon.getPokedexNum()),
                true,
                true
            )
            updateOurPokeStatus()
            val dialog = OurPokemonHoverDialog(ourPokemon)
            UIUtils.createTooltipAndAttachToActor(dialog, ourPokemonImage)
                .setAppearDelayTime(0.5f)
        }
        // Runs immediately in both branches. In the mega-evolution path this happens before the
        // queued rebuild action.
        ourPartyIconTable.updatePokemon(ourPokemon)
    }

    /**
     * Builds the block above our sprite: the popup and status row, the name with gender and level,
     * the HP bar with its numeric tag, and our stat stage row. It also replaces ourHpBar and
     * ourPokemonHpLabel with new widgets.
     */
    private fun getOurNameHpStatStatusAndOtherInformationTable(): Actor {
        // The shared stat root is detached from the previous layout before being added to the new
        // table, so the single instance moves into the rebuilt one.
        statStageChangeOverlay.ourStatRoot.remove()

        val hpAndNameTableRoot = VisTable()
        hpAndNameTableRoot.defaults().padBottom(2f)
        val maxHp = ourPokemon.battleMaxHp
        // The bar runs from 0 to battleMaxHp in steps of 1, so its value is a raw HP count rather
        // than a percentage.
        ourHpBar = VisProgressBar(0f, maxHp.toFloat(), 1f, false, highHpStyle)
        // The value is set before an animate duration exists, so the bar appears already at the
        // current HP instead of sliding up from 0. Later setValue calls animate linearly over 0.5
        // seconds.
        ourHpBar.value = ourPokemon.currentHp.toFloat()
        ourHpBar.setAnimateDuration(0.5f)
        ourHpBar.setAnimateInterpolation(Interpolation.linear)
        // For example, 30 of 120 HP gives 25%, which selects the yellow style.
        setBarStyle(
            hpPercent = ourPokemon.currentHp
                .toFloat() / ourPokemon.battleMaxHp * 100f,
            progressBar = ourHpBar
        )
        // The HP tag image sits to the left of the bar and holds the label set further down.
        val hpLabelTable = Container<Actor>()
        hpLabelTable.setBackground(V2BattleAtlas.getRegion("hpbar_tag"))
        val hpTable = VisTable()
        hpTable.add(hpLabelTable)
        // The bar and the border image are stacked at the same 130 by 16 size, so the borders
        // frame the fill.
        val hpStack = Stack()
        hpStack.add(Container(ourHpBar).size(130f, 16f))
        hpStack.add(
            Container(
                VisImage(
                    V2BattleAtlas.getRegion("hpbar_borders")
                )
            ).size(130f, 16f)
        )
        hpTable.add(hpStack)
        // Our side shows exact numbers such as 37 / 120. The opponent side shows a percentage
        // instead.
        ourPokemonHpLabel = UIUtils.getLabel(
            "${ourPokemon.currentHp} / ${ourPokemon.battleMaxHp}",
            "assets/ui/font/Dosis-Bold.ttf",
            Color.WHITE
        )
        hpLabelTable.setActor(ourPokemonHpLabel)
        val nameAndLevelTable = VisTable()
        nameAndLevelTable.top().left()
        val ourPokemonNameLabel = ourPokemon.translatedName
            .toShadowPBOLabel("assets/ui/font/toxigenesis.ttf", 14)
        nameAndLevelTable.add(ourPokemonNameLabel).left()
        val genderIcon = UIUtils.getGenderIcon(ourPokemon.getGender())
        nameAndLevelTable.add(Container(VisImage(genderIcon)).padLeft(4f).bottom().padTop(4f))
            .growY()
            .bottom()
        nameAndLevelTable.add(("Lvl : ${ourPokemon.battleLevel}").toShadowPBOLabel("assets/ui/font/toxigenesis.ttf", 14))
            .expandX()
            .right()
        // Alignment is set on the reused table itself, so it persists across rebuilds.
        ourStatusEffectTable.left()
        ourItemOrAbilityPopupTable.left().bottom()
        val tableToHoldStatusAndPopupTable = VisTable()
        // The popup row takes 40 units of height above a 56 by 20 status icon cell.
        tableToHoldStatusAndPopupTable.add(ourItemOrAbilityPopupTable).expandX().left().height(40f)
            .row()
        tableToHoldStatusAndPopupTable.add(ourStatusEffectTable)
            .expandY()
            .bottom()
            .expandX()
            .height(20f)
            .width(56f)
            .left()
        hpAndNameTableRoot.add(tableToHoldStatusAndPopupTable).expandX().left().row()
        hpAndNameTableRoot.add(nameAndLevelTable).growX().maxWidth(184f).left().row()
        hpAndNameTableRoot.add().height(2f).row()
        hpAndNameTableRoot.add(hpTable).left().row()
        // Our stat stage row gets a fixed 40 by 198 cell. The opponent row gets only a fixed
        // height.
        hpAndNameTableRoot.add(statStageChangeOverlay.ourStatRoot).height(40f).width(198f)
            .row()
        return hpAndNameTableRoot
    }

    /**
     * Mirrors populateOurSideTable for the opponent, with the front sprite and a right-side
     * layout. The non-animated path may play the shiny encounter sound before the cry.
     */
    private fun populateOpponentSideTable(megaEvolution: Boolean) {
        if (megaEvolution) {
            val shrinkAction = Actions.scaleBy(-0.7f, -0.7f, 2f)
            enemyImage.setOrigin(enemyImage.width / 2f, enemyImage.height / 2f)
            val changeImageAction = Actions.run {
                enemyPokemonImageTable.clear()
                enemyImage = getEnemyPokemon()
                enemyPokemonImageTable.add(enemyImage)
            }
            val growAction = Actions.scaleTo(1f, 1f, 1f)

            enemyImage.addAction(
                Actions.sequence(
                    shrinkAction,
                    changeImageAction,
                    Actions.parallel(growAction, Actions.run {
                        val contentStack = Stack()
                        // This local root shadows the class property, so the property returned by
                        // getRoot is not touched here.
                        val root = VisTable()
                        root.padRight(80f).padTop(20f)
                        root.add(buildEnemyNameHpTable()).row()
                        root.add().height(2f).row()
                        root.add(enemyPokemonImageTable).height(200f)
                            .width(200f)

                        contentStack.add(opponentSideHazards)
                        contentStack.add(root)
                        contentStack.add(opponentSideVolatileStatusTable)
                        // bottom() and left() change the shared table's own alignment and return
                        // it. The padding set in the non-animated branch therefore remains on the
                        // instance.
                        contentStack.add(opponentSideScreens.bottom().left())
                        contentStack.add(enemySideSubstituteTable.bottom().left())

                        opponentPokemonSide.clear()
                        opponentPokemonSide.add(contentStack)
                        opponentPokemonSide.add().width(60f).row()
                        opponentPokemonSide.add().height(170f)
                        soundManager.playPokemonCry(
                            getShowdownId(enemyCurrentPokemon.getPokedexNum()),
                            true,
                            false
                        )
                        updateEnemyPokeStatus()
                        // The tooltip goes on enemyPokemonImage, which reads enemyImage and by
                        // this point already refers to the new sprite.
                        enemyPokemonHoverDialog = EnemyPokemonHoverDialog(enemyCurrentPokemon)
                        UIUtils.createTooltipAndAttachToActor(
                            enemyPokemonHoverDialog,
                            enemyPokemonImage
                        )
                            .setAppearDelayTime(0.5f)
                    }
                    )
                )
            )
        } else {
            // As on our side, the shared tables are cleared before they are re-added.
            opponentPokemonSide.clear()
            enemyStatusEffectTable.clear()
            enemyItemOrAbilityPopupTable.clear()
            val contentStack = Stack()
            val nameAndImageTable = VisTable()
            nameAndImageTable.padRight(80f)
                .padTop(20f)
            enemyPokemonImageTable = VisTable()

            enemyImage = getEnemyPokemon()
            enemyPokemonImageTable.add(enemyImage)
            nameAndImageTable.add(buildEnemyNameHpTable()).row()
            nameAndImageTable.add().height(2f).row()
            nameAndImageTable.add(enemyPokemonImageTable)
                .height(192f)
                .width(200f)

            contentStack.add(opponentSideHazards)
            contentStack.add(nameAndImageTable)
            contentStack.add(opponentSideVolatileStatusTable)
            // This padding is stored on the reused screens table, so it applies to every later
            // layout that contains it.
            contentStack.add(
                opponentSideScreens
                    .bottom()
                    .left()
                    .padTop(96f)
                    .padRight(100f)
            )
            contentStack.add(enemySideSubstituteTable.bottom().left())

            opponentPokemonSide.add(contentStack)
            opponentPokemonSide.add().width(60f).row()
            opponentPokemonSide.add().height(170f)

            // A local function, so the same cry call can either be passed as a completion callback
            // or run directly.
            fun afterWildEncounterPlayed() {
                soundManager.playPokemonCry(
                    getShowdownId(enemyCurrentPokemon.getPokedexNum()),
                    true,
                    false
                )
            }

            // For a shiny opponent the cry is handed to playShinyEncounterSound as its callback.
            // Otherwise the cry plays at once.
            if (enemyCurrentPokemon.isShiny()) {
                soundManager.playShinyEncounterSound(::afterWildEncounterPlayed)
            } else {
                afterWildEncounterPlayed()
            }

            updateEnemyPokeStatus()
            enemyPokemonHoverDialog = EnemyPokemonHoverDialog(enemyCurrentPokemon)
            UIUtils.createTooltipAndAttachToActor(enemyPokemonHoverDialog, enemyPokemonImage)
                .setAppearDelayTime(0.5f)
        }
        // Runs right away in both branches, including before a queued mega-evolution rebuild.
        enemyPartyIconTable.updatePokemon(enemyCurrentPokemon)
    }

    /**
     * Builds the opponent's info block: the popup and status row, the name and level with an
     * optional poke-ball marker, the HP bar with a percentage tag, and the opponent stat stage
     * row. It also replaces enemyHpBar and enemyHpLabel.
     */
    private fun buildEnemyNameHpTable(): Actor {
        statStageChangeOverlay.opponentStatRoot.remove()

        val hpAndNameTableRoot = VisTable()
        hpAndNameTableRoot.defaults().padBottom(2f)
        // The enemy bar also counts raw HP, from 0 to battleMaxHp. Only the label is shown as a
        // percentage.
        val maxHp = enemyCurrentPokemon.battleMaxHp.toFloat()

        enemyHpBar = VisProgressBar(0f, maxHp, 1f, false, highHpStyle)
        enemyHpBar.value = enemyCurrentPokemon.currentHp.toFloat()
        enemyHpBar.setAnimateDuration(0.5f)
        enemyHpBar.setAnimateInterpolation(Interpolation.linear)
        // This is a fraction, for example 45 / 180 = 0.25, and it becomes 25 after the
        // multiplication, which gives yellow.
        val hpPercent =
            enemyCurrentPokemon.currentHp.toFloat() / enemyCurrentPokemon.battleMaxHp
        setBarStyle(hpPercent * 100f, enemyHpBar)
        val hpLabelTable = Container<Actor>()
        hpLabelTable.setBackground(V2BattleAtlas.getRegion("hpbar_tag"))

        val hpTable = VisTable()
        hpTable.add(hpLabelTable)
        val hpStack = Stack()
        hpStack.add(Container<Actor>(enemyHpBar).size(130f, 16f))
        hpStack.add(
            Container<Actor>(VisImage(V2BattleAtlas.getRegion("hpbar_borders")))
                .size(130f, 16f)
        )
        hpTable.add(hpStack)
        // The label uses getEnemyHpPercent, so any living opponent shows at least 1%.
        enemyHpLabel =
            UIUtils.getLabel(
                "${getEnemyHpPercent()}%",
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        hpLabelTable.setActor(enemyHpLabel)

        val enemyPokemonNameAndStatusRoot = VisTable()
        enemyPokemonNameAndStatusRoot.top().left()
        val enemyPokemonNameLabel = enemyCurrentPokemon
            .translatedName
            .toShadowPBOLabel("assets/ui/font/toxigenesis.ttf", 14, shadowColor = Color.DARK_GRAY)

        enemyPokemonNameAndStatusRoot.add(enemyPokemonNameLabel).left()
        enemyPokemonNameAndStatusRoot
            .add(
                ("Lvl : ${enemyCurrentPokemon.level}")
                    .toShadowPBOLabel("assets/ui/font/toxigenesis.ttf", 14, shadowColor = Color.DARK_GRAY)
            )
            .expandX()
            .right()

        // The poke-ball marker is added after the level label, in the same row.
        if (hasCaughtThisPokemonBefore) {
            enemyPokemonNameAndStatusRoot.add(
                Container(
                    VisImage(V2BattleAtlas.getRegion("poke-ball"))
                )
            )
                .left()
                .padRight(4f)
                .center()
                .padBottom(2f)
        }

        enemyStatusEffectTable.left().bottom()

        val tableToHoldStatusAndPopupTable = VisTable()
        tableToHoldStatusAndPopupTable.add(enemyItemOrAbilityPopupTable).expandX().left().height(40f)
            .row()
        tableToHoldStatusAndPopupTable.add(enemyStatusEffectTable)
            .expandY()
            .bottom()
            .expandX()
            .height(20f)
            .width(56f)
            .left()
        hpAndNameTableRoot.add(tableToHoldStatusAndPopupTable).expandX().left().row()
        hpAndNameTableRoot.add(enemyPokemonNameAndStatusRoot).growX().left().row()
        hpAndNameTableRoot.add().height(2f).row()
        hpAndNameTableRoot.add(hpTable).row()
        // The opponent's stat root is moved out of the previous layout by the remove call at the
        // start of this method.
        hpAndNameTableRoot.add(statStageChangeOverlay.opponentStatRoot).height(40f).row()
        return hpAndNameTableRoot
    }

    /**
     * Our battler is always drawn from the back image type, using its shiny and alpha flags.
     */
    private fun getOurPokemon(): VisImage =
        getAnimatedElseStaticSprite(
            ourPokemon.getPokedexNum(),
            ourPokemon.isShiny(),
            ourPokemon.isAlpha(),
            PokemonImageType.BACK
        )

    /**
     * The opponent is always drawn from the front image type.
     */
    private fun getEnemyPokemon(): VisImage =
        getAnimatedElseStaticSprite(
            enemyCurrentPokemon.getPokedexNum(),
            enemyCurrentPokemon.isShiny(),
            enemyCurrentPokemon.isAlpha(),
            PokemonImageType.FRONT
        )

    /**
     * Returns a whole percent. A fainted battler gives 0. A living one is truncated but never
     * below 1, so 3 of 400 HP (0.75%) shows 1%, and 199 of 400 HP shows 49%.
     */
    private fun getEnemyHpPercent() =
        if (enemyCurrentPokemon.isFainted()) {
            0
        } else {
            maxOf(1, (enemyCurrentPokemon.currentHp.toFloat() / enemyCurrentPokemon.battleMaxHp * 100).toInt())
        }

    /**
     * Patches the existing opponent widgets in place rather than rebuilding them.
     */
    override fun updateOpponentPokemonHp() {
        val enemyHpPercent = getEnemyHpPercent()
        enemyHpLabel.setText("$enemyHpPercent%")
        // The colour here comes from the rounded integer percent, while the info builder uses the
        // exact fraction. At 3 of 400 HP this call sees 1%.
        setBarStyle(hpPercent = enemyHpPercent.toFloat(), progressBar = enemyHpBar)
        enemyHpBar.value = enemyCurrentPokemon.currentHp.toFloat()
        enemyPokemonHoverDialog?.updateData()
    }

    /**
     * Thresholds are inclusive at the top of each band: exactly 50 is green, 25 up to but not
     * including 50 is yellow, and anything below 25 is red. The style object is replaced, not
     * edited.
     */
    private fun setBarStyle(hpPercent: Float, progressBar: ProgressBar) {
        when {
            hpPercent >= 50f -> progressBar.style = highHpStyle
            hpPercent >= 25f -> progressBar.style = mediumHpStyle
            else -> progressBar.style = lowHpStyle
        }
    }

    /**
     * The old battler must be checked for fainting before the field is reassigned, or the wrong
     * icon would be marked. Its substitute is removed without animation and our stat row is
     * cleared, so the newcomer starts with no carried-over display.
     */
    override fun showAndUpdateNewCurrentPokemon(currentPokemon: PlayerUIBattler) {
        if (ourPokemon.isFainted()) {
            ourPartyIconTable.faintPokemon(ourPokemon)
        }

        ourSideSubstituteTable.removeSubstituteWithoutAnimation()
        ourPokemon = currentPokemon
        ourPokemon.registerStatStageChangeListener(this)
        // This runs before the rebuild, so the rebuilt layout starts with an empty stat row.
        statStageChangeOverlay.clearOurStats()

        populateOurSideTable(megaEvolution = false)
        ourPartyIconTable.addPokemonIfNotPresent(uiBattler = currentPokemon)
    }

    /**
     * Shows at most one non-volatile status icon, and none for NONE. It then refreshes the
     * volatile status layer for our current battler.
     */
    override fun updateOurPokeStatus() {
        ourStatusEffectTable.clear()
        if (ourPokemon.nonVolatileStatusEffect != StatusEffect.NONE) {
            ourStatusEffectTable.add(
                getStatusEffectImage(ourPokemon.nonVolatileStatusEffect)
            )
        }
        ourSideVolatileStatusTable.update(pokemon = ourPokemon)
    }

    // Uses the generic battle texture when the atlas has no region for the status
    private fun getStatusEffectImage(statusEffect: StatusEffect): Container<VisImage> {
        // The region name is "status" followed by the lowercased constant name. For example, a
        // constant FOO looks up statusfoo.
        return if (V2BattleAtlas.hasRegion("status${statusEffect.name.lowercase()}")) {
            Container(
                VisImage(
                    V2BattleAtlas.getRegion("status${statusEffect.name.lowercase()}")
                )
            )
        } else {
            // The notification is shown on every call that falls back, not only the first.
            ClientModule.getClientNotificationService()
                .showNotification("${statusEffect.name} is missing in status asset. Using fallback")
            Container(
                VisImage(
                    UIUtils.getTextureRegion("battle_${statusEffect.getName().lowercase()}")
                )
            )
        }
    }

    /**
     * The parameter shadows the property. Code before the assignment uses this. to reach the
     * outgoing opponent, which is marked fainted on the enemy strip when its HP is exactly 0.
     */
    override fun showAndUpdateNewOpponentCurrentPokemon(enemyCurrentPokemon: UIBattler) {

        val currentHp = this.enemyCurrentPokemon.currentHp
        if (currentHp == 0) {
            enemyPartyIconTable.faintPokemon(this.enemyCurrentPokemon)
        }

        enemySideSubstituteTable.removeSubstituteWithoutAnimation()

        // Only after this assignment do the rebuild and the listener routing in invoke refer to
        // the new opponent.
        this.enemyCurrentPokemon = enemyCurrentPokemon
        this.enemyCurrentPokemon.registerStatStageChangeListener(this)

        statStageChangeOverlay.clearOpponentStats()

        populateOpponentSideTable(megaEvolution = false)
        enemyPartyIconTable.addPokemonIfNotPresent(uiBattler = enemyCurrentPokemon)
    }

    /**
     * Same as updateOurPokeStatus, except the icon cell expands and aligns to the top.
     */
    override fun updateEnemyPokeStatus() {
        enemyStatusEffectTable.clear()
        if (enemyCurrentPokemon.nonVolatileStatusEffect != StatusEffect.NONE) {
            enemyStatusEffectTable.add(
                getStatusEffectImage(enemyCurrentPokemon.nonVolatileStatusEffect)
            )
                .expand()
                .top()
        }

        opponentSideVolatileStatusTable.update(pokemon = enemyCurrentPokemon)
    }

    /**
     * Passing true runs the shrink, swap and grow sequence. Passing false rebuilds our side
     * immediately.
     */
    override fun updateOurPokemonForm(megaEvolution: Boolean) {
        populateOurSideTable(megaEvolution)
    }

    override fun updateEnemyPokemonForm(megaEvolution: Boolean) {
        populateOpponentSideTable(megaEvolution)
    }

    /**
     * Calling setValue on the existing bar animates toward the new HP over 0.5 seconds. The style
     * and the "current / max" text update at once.
     */
    override fun updateOurPokemonHP() {
        ourHpBar.setValue(ourPokemon.currentHp.toFloat())
        setBarStyle(
            hpPercent = ourPokemon.currentHp.toFloat() / ourPokemon.battleMaxHp * 100f,
            progressBar = ourHpBar
        )
        ourPokemonHpLabel.setText("${ourPokemon.currentHp} / ${ourPokemon.battleMaxHp}")
    }

    /**
     * True while any tracked actor still has queued actions or either substitute reports a running
     * animation. Callers can poll this to wait before the next step.
     */
    override fun isAnimationPlaying(): Boolean = (
            ourPokemonImageTable.actions.size > 0
                    || enemyPokemonImageTable.actions.size > 0
                    || enemyImage.actions.size > 0
                    || ourPokemonImage.actions.size > 0
                    || moveEffectTable.actions.size > 0
                    || enemySideSubstituteTable.hasAnimationRunning()
                    || ourSideSubstituteTable.hasAnimationRunning()
            )

    /**
     * The miss animations and everything below that call AnimationAdder pass this table so the
     * animation can reach the context's tables and images.
     */
    override fun addOurSideAttackMissedAnimation(moveName: String) {
        AnimationAdder.showOurAttackMissedAnimation(moveName, this)
    }

    override fun addOpponentSideAttackMissedAnimation(moveName: String) {
        AnimationAdder.showEnemyAttackMissedAnimation(moveName, this)
    }

    override fun addSubstituteOnOurSide() {
        ourSideSubstituteTable.addSubstitute()
    }

    override fun addSubstituteOnOppSide() {
        enemySideSubstituteTable.addSubstitute()
    }

    /**
     * The current enemy sprite is passed so the substitute table can act on it when removing the
     * substitute.
     */
    override fun removeSubstituteOnOppSide() {
        enemySideSubstituteTable.removeSubstitute(pokemonImage = enemyPokemonImage)
    }

    override fun removeSubstituteOnOurSide() {
        ourSideSubstituteTable.removeSubstitute(ourPokemonImage)
    }

    /**
     * The completion task is handed to AnimationAdder together with the ball id.
     */
    override fun addCatchSuccessAnimation(pokeballId: Int, afterAnimationCompletionTask: Runnable) {
        AnimationAdder.showCatchSuccess(pokeballId, afterAnimationCompletionTask, this)
    }

    override fun addCatchFailureAnimation(pokeballId: Int, afterAnimationCompletionTask: Runnable) {
        AnimationAdder.showCatchFailure(pokeballId, afterAnimationCompletionTask, this)
    }

    override fun addOurPokemonStatusEffectDamageAnimation(status: NetworkProtocol.NetworkMessage.MiscStatusType) {
        AnimationAdder.showOurPokemonStatusEffectDamageAnimation(status, this)
    }

    override fun addEnemyPokemonStatusEffectDamageAnimation(status: NetworkProtocol.NetworkMessage.MiscStatusType) {
        AnimationAdder.showEnemyPokemonStatusEffectDamageAnimation(status, this)
    }

    override fun handleBattleItemOrAbilityPopupAddedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupAddedMessage) {
        if (message.isOnUs) {
            ourItemOrAbilityPopupTable.handleItemOrAbilityPopupAddedMessage(message)
        } else {
            enemyItemOrAbilityPopupTable.handleItemOrAbilityPopupAddedMessage(message)
        }
    }

    override fun handleBattleItemOrAbilityPopupRemovedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupRemovedMessage) {
        if (message.isOnUs) {
            ourItemOrAbilityPopupTable.handleItemOrAbilityPopupRemovedMessage(message)
        } else {
            enemyItemOrAbilityPopupTable.handleItemOrAbilityPopupRemovedMessage(message)
        }
    }

    override fun disposeTexturesFromAnimations() = AnimationAdder.disposeLargeTextures()
    /**
     * An attack by the opponent runs the enemy attack animation with the move's effectiveness.
     */
    override fun addOpponentAttackedUsingAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness
    ) {
        AnimationAdder.showEnemyAttack(moveName, effectiveness, this)
    }

    /**
     * An HP-absorbing move on this side plays the same enemy attack animation as a normal hit.
     */
    override fun addOppositeSideHpAbsorbedAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness
    ) {
        AnimationAdder.showEnemyAttack(moveName, effectiveness, this)
    }

    /**
     * The hit count is passed so the animation can repeat for a multi-hit move.
     */
    override fun addOppSideAttackedUsingMultiHitAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
        totalHits: Int
    ) {
        AnimationAdder.showEnemyAttack(moveName, effectiveness, this, totalHits)
    }

    /**
     * Our HP-absorbing moves reuse our normal attack animation.
     */
    override fun addOurSideHpAbsorbedAnimation(moveName: String, effectiveness: MoveEffectiveness) {
        AnimationAdder.animateOurAttack(moveName, effectiveness, this)
    }

    override fun addOurSideAttackedUsingAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness
    ) {
        AnimationAdder.animateOurAttack(moveName, effectiveness, this)
    }

    override fun addOurSideAttackedUsingMultiHitAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
        totalHits: Int
    ) {
        AnimationAdder.animateOurAttack(moveName, effectiveness, this, totalHits)
    }

    /**
     * These getters read the fields on each call, so after a rebuild callers get the newly created
     * tables and sprite.
     */
    override val ourTable: Table get() = ourPokemonImageTable

    override val enemyTable: Table get() = enemyPokemonImageTable

    override val enemyPokemonImage: VisImage get() = enemyImage

    /**
     * Hazards leave only the hazards layer. Screens leave both the screens layer and their field
     * text. Tailwind has only field text. Any other effect is only logged at debug level.
     */
    override fun handleEffectRemovalOnOpponentSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        when (battleFieldEffect) {
            Spikes, Stealth_Rock, Sticky_Web, Toxic_Spikes -> {
                opponentSideHazards.removeHazard(battleFieldEffect)
            }

            Light_Screen, Reflect, Aurora_Veil -> {
                opponentSideScreens.removeScreens(battleFieldEffect)
                fieldTextTable.removeText(battleFieldEffect, isOur = false)
            }

            Tailwind -> {
                fieldTextTable.removeText(battleFieldEffect, isOur = false)
            }

            else -> {
                Gdx.app.debug("Battle", "$battleFieldEffect will be handled later in removal.")
            }
        }
    }

    /**
     * Induction adds only the visual layer for hazards and screens. Their turn text appears later
     * through the tick messages handled by updateFieldMessageOpponent.
     */
    override fun handleFieldEffectInducedOnOppSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        when (battleFieldEffect) {
            Spikes, Stealth_Rock, Sticky_Web, Toxic_Spikes -> {
                opponentSideHazards.addHazard(battleFieldEffect)
            }

            Light_Screen, Reflect, Aurora_Veil -> {
                opponentSideScreens.addScreen(battleFieldEffect)
            }

            else -> {
                Gdx.app.debug("Battle", "$battleFieldEffect will be handled later in induction.")
            }
        }
    }

    /**
     * The text parameter is not read. The field text table builds its entry from the message.
     * Trick Room ticks from this side fall into the else branch.
     */
    override fun updateFieldMessageOpponent(
        message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOpp,
        text: String
    ) {

        when (message.battleFieldEffect) {
            Light_Screen, Reflect, Aurora_Veil, Tailwind -> {
                fieldTextTable.addOrUpdateText(message)
            }

            else -> print("Unrecognised field for tick ${message.battleFieldEffect}")
        }
    }

    override fun updateFieldMessageOur(
        message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOur,
        text: String
    ) {

        // Our tick messages also cover Trick Room, which updates the shared Trick Room text with
        // the remaining turns.
        when (message.battleFieldEffect) {
            Light_Screen, Reflect, Aurora_Veil, Tailwind -> {
                fieldTextTable.addOrUpdateText(message)
            }

            Trick_Room -> fieldTextTable.addTrickRoomMessage(message.turnsLeft)

            else -> print("Unrecognised field for tick ${message.battleFieldEffect}")
        }
    }

    /**
     * Weather tick text only. The overlay is added once in addWeatherEffect.
     */
    override fun updateWeatherMessage(weatherTickMessage: NetworkProtocol.NetworkMessage.WeatherTickMessage) {
        fieldTextTable.addWeatherTickMessage(weatherTickMessage)
    }

    /**
     * Removes both the weather overlay and its field text.
     */
    override fun handleWeatherRemovedMessage(message: NetworkProtocol.NetworkMessage.WeatherRemoveMessage) {
        overlayTable.remove(effect = Overlay.Weather)
        fieldTextTable.removeWeatherMessage()
    }

    /**
     * This overload passes the total turns to the field text. The one-argument overload below
     * leaves that out.
     */
    override fun addWeatherEffect(message: NetworkProtocol.NetworkMessage.Weather, totalTurns: Int) {
        overlayTable.addOverlay(message)
        fieldTextTable.addWeatherMessage(message, totalTurns)
    }

    override fun addWeatherEffect(message: NetworkProtocol.NetworkMessage.Weather) {
        overlayTable.addOverlay(message)
        fieldTextTable.addWeatherMessage(message)
    }

    /**
     * Adds the overlay and the initial turn count. Later ticks only update the text.
     */
    override fun handleTrickRoomInduced(totalTurns: Int) {
        overlayTable.addTrickRoomOverlay()
        fieldTextTable.addTrickRoomMessage(totalTurns)
    }

    override fun handleTrickRoomRemoved() {
        overlayTable.remove(Overlay.TrickRoom)
        fieldTextTable.removeTrickRoom()
    }

    override fun handleTrickRoomTickMessage(turnsLeft: Int) {
        fieldTextTable.addTrickRoomMessage(turnsLeft)
    }

    /**
     * Tick messages carry a turn number, whereas an added permanent terrain gets text without one.
     */
    override fun addTerrainTickMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect, turnNumber: Int) {
        fieldTextTable.addTerrainMessage(terrain, turnNumber)
    }

    /**
     * The overlay is always added. Text is added here only for permanent terrain, and a timed
     * terrain gets its text from tick messages.
     */
    override fun handleTerrainAddMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect, permanent: Boolean) {
        overlayTable.addOverlay(terrain)
        if (permanent) {
            fieldTextTable.addTerrainMessage(terrain)
        }
    }

    /**
     * Removes the terrain overlay and text whatever the argument is, including null.
     */
    override fun handleTerrainRemoveMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect?) {
        overlayTable.remove(Overlay.Terrain)
        fieldTextTable.removeTerrain()
    }

    /**
     * Mirrors the opponent-side removal, but unhandled effects are printed to standard output
     * instead of logged through Gdx.
     */
    override fun handleEffectRemovalOnOurSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        when (battleFieldEffect) {
            Spikes, Stealth_Rock, Sticky_Web, Toxic_Spikes -> {
                ourSideHazards.removeHazard(battleFieldEffect)
            }

            Light_Screen, Reflect, Aurora_Veil -> {
                ourSideScreens.removeScreens(battleFieldEffect)
                fieldTextTable.removeText(battleFieldEffect, isOur = true)
            }

            Tailwind -> {
                fieldTextTable.removeText(battleFieldEffect, isOur = true)
            }

            else -> {
                println("$battleFieldEffect will be handled later.")
            }
        }
    }

    /**
     * Mirrors the opponent-side induction. Screen text for our side is added by
     * updateFieldMessageOur.
     */
    override fun handleFieldEffectInducedOnOurSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        when (battleFieldEffect) {
            Spikes, Stealth_Rock, Sticky_Web, Toxic_Spikes -> {
                ourSideHazards.addHazard(battleFieldEffect)
            }

            Light_Screen, Reflect, Aurora_Veil -> {
                ourSideScreens.addScreen(battleFieldEffect)
            }

            else -> {
                println("$battleFieldEffect will be handled later.")
            }
        }
    }

    /**
     * Plays a sound on the shared companion sound manager. The argument is an asset path.
     */
    override fun play(soundNameWithPathInAssetsDirectory: String) {
        soundManager.play(soundNameWithPathInAssetsDirectory)
    }

    /**
     * Fills the enemy party strip from the team preview list.
     */
    override fun updateEnemyPartyIconTable(opponentTeamForPreview: List<NetworkProtocol.NetworkMessage.OpponentTeamForPreviewWithTheirDatabaseIds>) {
        enemyPartyIconTable.addAllPokemons(opponentTeamForPreview)
    }

    /**
     * Exposes the same substitute instances that the add and remove methods above operate on.
     */
    override val ourSideSubstitute: SubstituteTable get() = ourSideSubstituteTable

    override val enemySideSubstitute: SubstituteTable get() = enemySideSubstituteTable
}
