/*
 * Builds one party member's HUD button by layering a held-item badge, the button art, HP and
 * experience half-circle bars, the species icon and a level badge. After that, its update methods
 * keep the HP bar, item badge and tooltip in sync. A click outside dialogs and battles either asks
 * the server for the member's unassigned EV data or closes the member's open dialog through the
 * party service. Item drops are passed on, with the button itself, to the injected drop listener.
 * The hpBar and itemIconContainer fields are filled during construction, so the update methods
 * depend on the init block having run.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.StatType
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.bag.ItemActorDropListener
import com.jalvera.game.client.ui.dialogs.box.BoxPokemonActorDropListener
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener
import com.jalvera.game.client.ui.dialogs.party.PartyPokemonService
import com.jalvera.game.client.ui.widget.Custom180ProgressBar
import com.jalvera.game.client.ui.widget.FillDirection
import com.jalvera.game.client.ui.widget.PBOTooltip
import com.jalvera.game.client.ui.widget.SoundImageButton
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

class PartyHUDButton(
    private val pokemon: OurPokemon,
    private val partyPokemonService: PartyPokemonService,
    private val itemActorDropListener: ItemActorDropListener,
    private val mapManager: MapManager,
    private val ourPlayer: OurPlayer,
    style: VisImageButton.VisImageButtonStyle,
    private val atlas: TextureAtlas,
    private val modableHUDPanel: ModableHUDPanel) : SoundImageButton(style), BoxPokemonActorDropListener,
    PartyHudActorDropListener.PartyPokemonActor,
    ItemActorDropListener{

    /**
     * These are fetched once for the class, so every party button shares the same network service
     * and message factory.
     */
    companion object {
        private val networkService: NetworkService = ClientModule.getNetworkService()
        private val messageFactory: MessageFactory = ClientModule.getMessageFactory()
    }

    /**
     * Holds the tooltip that is currently attached, so it can be detached before a new one
     * replaces it; it stays null until the first tooltip is set.
     */
    private var tooltip : PBOTooltip? = null
    private lateinit var hpBar : Custom180ProgressBar
    private lateinit var itemIconContainer : Container<VisImage>

    init {
        addContent()
    }

    private fun addContent() {
        addUIElements()
        registerListener()
    }

    private fun addUIElements() {
        val buttonBase = VisTable()
        val stack = Stack()
        val buttonImage: Image = image
        val itemTable = createItemTable()
        // Stack draws later children over earlier ones, so the item badge sits beneath everything
        // else and the level badge ends up on top.
        stack.add(itemTable)
        stack.add(buttonImage)
        stack.add(buttonBase)

        // This local is the table that wraps the bar; the hpBar field itself is assigned inside
        // createHPRadialBar.
        val hpBar = createHPRadialBar()
        stack.add(hpBar)
        val expBar = createExpRadialBar()
        stack.add(expBar)
        val pokemonImageTable = createImageTable()
        stack.add(pokemonImageTable)
        val levelTable = createLevelTable()
        stack.add(levelTable)
        add(stack)

        setTooltipWithItemNameForThePokemon()
    }

    private fun createItemTable(): Actor {
        val root = VisTable()
        root.top().left()

        // Assigned here so that updateHeldItem can later swap the badge content without rebuilding
        // the button.
        itemIconContainer = Container<VisImage>()
        itemIconContainer.top().left()
        root.add(itemIconContainer).padTop(1f).padLeft(1f)

        // Without a held item, only the background is cleared, because a newly created container
        // has no actor to remove yet.
        if (pokemon.heldItem != null) {
            itemIconContainer.setActor(VisImage(modableHUDPanel.getRegion("ItemIcon")))
            itemIconContainer.setBackground(atlas.getRegion("BKG-Item"))
        } else
        {
            itemIconContainer.setBackground(null)
        }

        return root
    }

    private fun createImageTable(): Actor {
        // The icon depends on the species number and on the shiny and alpha flags.
        val image: TextureRegionDrawable = PokemonUIUtils.getPokemonIcon(pokemon.pokedexNum, pokemon.isShiny, pokemon.isAlpha)
        return Container<Actor>(VisImage(image))
    }

    private fun createLevelTable(): Actor {
        val root = VisTable()
        root.bottom()

        val levelTextTable = VisTable()
        levelTextTable.add("Lvl".toPBOLabel("assets/ui/font/toxigenesis.ttf", 12, V2UI.COLOR_HEADER)).row()
        levelTextTable.add(pokemon.level.toString().toPBOLabel("assets/ui/font/toxigenesis.ttf", 12, V2UI.COLOR_HEADER))
        // Packing first gives the text table a real size, which the stack size below depends on.
        levelTextTable.pack()
        val background = VisImage(atlas.getRegion("BKGLvl"))
        val levelStack = Stack()
        levelStack.add(background)
        levelStack.add(levelTextTable)
        // Adds 10 horizontally and 6 vertically around the text; for example, a 30 by 40 text
        // block gets a 40 by 46 badge.
        levelStack.setSize(levelTextTable.width + 10, levelTextTable.height + 6)

        root.add(levelStack)
        return root
    }

    private fun registerListener() {
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                // Clicks are ignored while a map dialog is open or the player is in battle.
                if (!mapManager.isDialogShown
                    && !ourPlayer.isBattling
                ) {
                    // toggle the dialog
                    if (!partyPokemonService.isDialogShown(pokemon.partyNumber)) {
                        // not shown -> show it
                        networkService.sendTcp(messageFactory.getUnAssignedEvRefreshMessage(pokemon.databaseId))
                    } else {
                        // already shown -> hide it
                        partyPokemonService.removeDialog(pokemon.databaseId)
                    }
                }
            }
        })
    }

    override fun getDatabaseId(): Long {
        return pokemon.databaseId
    }

    override fun getPartyNumber(): Int {
        return pokemon.partyNumber
    }

    fun updateHPBarWithCurrentHP() {
        // Shows the fraction of HP left; for example, 30 current over 120 maximum gives 0.25. The
        // Float numerator keeps the division from truncating to zero.
        hpBar.progress = (pokemon.currentHp.toFloat() / pokemon.battleMaxHp)
    }

    fun updateHeldItem() {
        val heldItem = pokemon.heldItem
        if (heldItem != null) {
            itemIconContainer.setActor(VisImage(modableHUDPanel.getRegion("ItemIcon")))
            itemIconContainer.setBackground(atlas.getRegion("BKG-Item"))
        } else
        {
            // Unlike the initial build, the actor is cleared as well, because the icon of a
            // previously held item may still be showing.
            itemIconContainer.setActor(null)
            itemIconContainer.setBackground(null)
        }

        setTooltipWithItemNameForThePokemon()
    }

    private fun setTooltipWithItemNameForThePokemon() {
        // Detaching the old tooltip first keeps a single tooltip on the button after repeated
        // updates.
        if (tooltip != null) {
            tooltip!!.detach()
        }

        // With an item, the localized "pokemon_with_item" text combines the Pokémon's name with
        // the item's readable name; otherwise only the name is shown.
        if (pokemon.heldItem != null) {
            tooltip = setTooltip(LocaleService.COMMON.get("pokemon_with_item",
                pokemon.translatedName,
                ItemUIUtils.getTranslatedReadableName(pokemon.heldItem!!.id)))
        } else {
            tooltip = setTooltip(pokemon.translatedName)
        }
    }

    fun updateMaxHpDuringScaledBattle(levelToScaleTo: Int) {
        // Uses the HP stat computed for the scaled level as the denominator; for example, 40
        // current HP against a scaled 80 shows half a bar. The !! throws if the returned stat map
        // has no BASE_HP entry.
        hpBar.progress = (
            pokemon.currentHp.toFloat()
                    / pokemon.getBattleStats(levelToScaleTo)[StatType.BASE_HP]!!.toInt()
        )
    }

    fun resetScaledHpBackToNormalAfterBattle() {
        // Restoring is just a recompute against battleMaxHp, which drops the scaled denominator.
        updateHPBarWithCurrentHP()
    }

    /**
     * Returns the button itself whenever any part of it is hit
     */
    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        // Any hit on a child, such as the icon, a bar or a label, is reported as the button
        // itself, so hit tests resolve to this actor rather than to an inner image.
        val hit = super.hit(x, y, touchable)

        if (hit != null) {
            return this
        }
        return null
    }

    override fun accept(itemId: Int, droppedActor: Actor) {
        // Passes the button as the party-member target, so the shared listener gets an actor
        // exposing this Pokémon's party number and database id.
        itemActorDropListener.accept(itemId, this as PartyHudActorDropListener.PartyPokemonActor)
    }

    override fun accept(itemId: Int, partyPokemonActor: PartyHudActorDropListener.PartyPokemonActor) {
        // This overload exists only because the class implements ItemActorDropListener; the
        // supported path is the accept that takes the dropped actor.
        throw UnsupportedOperationException("Method is not supported")
    }

    private fun createHPRadialBar(): VisTable {
        hpBar = Custom180ProgressBar(null,
            atlas.getRegion("HPBar"),
            FillDirection.BOTTOM_TO_TOP)
        // Starts from the same currentHp over battleMaxHp fraction that updateHPBarWithCurrentHP
        // uses later.
        hpBar.progress = pokemon.currentHp.toFloat() / pokemon.battleMaxHp

        val root = VisTable()
        root.stack(
            hpBar,
            VisImage(atlas.getRegion("StrokeHP")))
        // The HP half sits on the left and the experience half on the right, each inset 3 pixels
        // from its edge.
        root.left().padLeft(3f)

        return root
    }

    private fun createExpRadialBar(): VisTable {
        val bar = Custom180ProgressBar(
            null,
            atlas.getRegion("XPBar"),
            FillDirection.BOTTOM_TO_TOP
        )
        // Experience progress is the fraction of the amount needed for the next level; for
        // example, 250 of 1000 fills a quarter of the bar.
        bar.progress = pokemon.exp.toFloat() / pokemon.expForNextLevel

        val root = VisTable()
        root.stack(
            bar,
            VisImage(atlas.getRegion("StrokeXP")))
        root.right().padRight(3f)

        return root
    }
}
