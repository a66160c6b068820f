package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.layout.DragPane
import com.kotcrab.vis.ui.widget.Draggable
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisImageButton.VisImageButtonStyle
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.sound.SoundManager
import com.jalvera.game.client.ui.dialogs.bag.ItemActorDropListener
import com.jalvera.game.client.ui.dialogs.box.BoxPokemonActorDropListener
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener
import com.jalvera.game.client.ui.dialogs.party.PartyPokemonService
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService.CommandType
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.getRegion

class PartyHudPanel(
    uiStage: Stage,
    ourPlayer: OurPlayer,
    mapManager: MapManager,
    gameCamera: OrthographicCamera,
    private val itemActorDropListener: ItemActorDropListener,
    private val keyBindingService: KeyBindingService,
    private val soundManager: SoundManager,
    private val partyPokemonService: PartyPokemonService,
    private val panelOnTop: ModableHUDPanel,
    private val panelBelow: ModableHUDPanel
) :
    ModableHUDPanel("party-panel", uiStage, ourPlayer, mapManager, gameCamera) {

    private lateinit var closeStyle: VisImageButtonStyle
    private lateinit var openStyle: VisImageButtonStyle
    private lateinit var collapsibleWidget: HorizontalCollapsibleWidget
    private lateinit var closeOpenButton: VisImageButton

    private val partyHudButtonTableContainer = VisTable()
    private val partyHudButtonArray = Array<Actor>(6)

    override fun getDragHoldDuration(): Long =
        2000L


    override fun init() {

        setFillParent(true)

        left()

        createContent()

        // pack runs after the content exists so the size fits the party buttons and the toggle.
        pack()



        // On mobile the panel is moved clear of the left safe inset, such as a display cutout.
        if (isMobile()) {
            padLeft(Gdx.graphics.safeInsetLeft.toFloat())
            System.out.print("Padding by: " + Gdx.graphics.safeInsetLeft.toFloat())

        }

        afterInitComplete()
    }

    /** Pads from the top so the panel is centered between the panel on top and the panel below. */
    private fun padFromTopSoItsCentred() {
        // Screen Y grows upward here, so the top panel's bottom edge is the screen height minus
        // its height.
        val topPanelBottomY = Gdx.graphics.height - panelOnTop.height // Y-coordinate of the bottom edge of the top panel
        val bottomPanelTopY = panelBelow.height   // Y-coordinate of the top edge of the bottom panel
        val availableHeight = topPanelBottomY - bottomPanelTopY

        // Calculate the centered position for this panel
        val centerY = bottomPanelTopY + (availableHeight - this.height) / 2

        // Pad from the top using the total screen height
        padTop(Gdx.graphics.height - centerY - this.height)

    }


    private fun createContent() {
        val root = VisTable()

        root.background = getRegion(atlas, "BKG")


        root.add(partyHudButtonTableContainer)

        // wrapper around the party buttons so they can be hidden and shown
        val collapsibleWidgetRoot = VisTable()

        collapsibleWidgetRoot.add(root)

        initPlayerPartyButtons()

        // create hide/show collapsible widget
        collapsibleWidget = HorizontalCollapsibleWidget(collapsibleWidgetRoot)
        // create close/open button
        closeOpenButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowClose")
        // The style built with the button is kept as the close style so updateCloseOpenButtonStyle
        // can swap between the two.
        closeStyle = closeOpenButton.style
        openStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNArrowOpen")
        closeOpenButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                val button = closeOpenButton
                // The new collapsed state is saved right after toggling so it survives the next
                // restoreCollapsedState.
                collapsibleWidget.setCollapsed(!collapsibleWidget.isCollapsed)
                updateCloseOpenButtonStyle()
                // store collapsed settings
                saveCollapsedState(collapsibleWidget.isCollapsed)
                // The info tooltip is considered only when the panel is opened, never when it
                // closes.
                if (!collapsibleWidget.isCollapsed)
                    showInfoTooltipIfFirstTime(button, TooltipPosition.RIGHT)
            }
        })

        val collapsibleButtonTable = Stack()

        collapsibleButtonTable.add(VisImage(TextureRegionDrawable(atlas.findRegion("CollapsibleBKG"))))

        collapsibleButtonTable.add(Container(closeOpenButton))


        add(collapsibleWidget)

        this.add(collapsibleButtonTable)


        // finally restore collapsed state
        restoreCollapsedState()

    }

    private fun restoreCollapsedState() {
        collapsibleWidget.isCollapsed = getCollapsedState()
        updateCloseOpenButtonStyle()
    }

    private fun initPlayerPartyButtons() {

        // The old pane is dropped before a new DragPane is built, otherwise each refresh would add
        // another copy of the party list.
        partyHudButtonTableContainer.clear()

        initPartyArray()

        val dragAndDrop = DragAndDropPanel()

        val tabsPane = dragAndDrop.tabsPane

        partyHudButtonArray.forEachIndexed { index, actor ->
            tabsPane.addActorAt(index, actor)
        }



        partyHudButtonTableContainer.add(tabsPane)


    }

    private fun initPartyArray() {
        // Cleared first because this runs again after each battle or party change; without it
        // slots would pile up past six.
        partyHudButtonArray.clear()
        // Always six slots: party members first, then box-drop placeholders, so slot indices 0 to
        // 5 stay valid for the key shortcuts even with a smaller party.
        for (i in 0..5) {
            if (i >= ourPlayer.party.size) {
                partyHudButtonArray.add(BoxPokemonAcceptorImage(getTintedRegion("BKGPokemon")))
            } else {
                partyHudButtonArray.add(
                    PartyHUDButton(
                        ourPlayer.party[i] as OurPokemon,
                        partyPokemonService,
                        itemActorDropListener,
                        mapManager,
                        ourPlayer,
                        getTintedImageButtonStyleFromBaseImage(getRegion(atlas, "BKGPokemon"), false),
                        atlas,
                        this
                    )
                )
            }
        }
    }

    override fun applyTheme(theme: HUDTheme) {
        TODO("Not yet implemented")
    }



    fun updateHp() {
        partyHudButtonArray.forEach { actor ->
            if (actor is PartyHUDButton) {
                actor.updateHPBarWithCurrentHP()
            }
        }
    }

    fun updateHeldItem(databaseId: Long) {
        partyHudButtonArray.forEach { actor ->
            if (actor is PartyHUDButton && actor.databaseId == databaseId) {
                actor.updateHeldItem()
            }
        }
    }

    fun scalePokemonMaxHp(levelToScaleTo: Int) {
        partyHudButtonArray.forEach { actor ->
            if (actor is PartyHUDButton) {
                actor.updateMaxHpDuringScaledBattle(levelToScaleTo)
            }
        }
    }

    fun resetMaxAndCurrentHp() {
        partyHudButtonArray.forEach { actor ->
            if (actor is PartyHUDButton) {
                actor.resetScaledHpBackToNormalAfterBattle()
            }
        }
    }

    fun updatePartyMembersAndSetMapManagerDialogShownToTrue() {

        updatePartyMembersAfterBattle()

        // Clears the dialog flag that a swap sets, so key shortcuts and drags work again after the
        // refresh.
        mapManager.dialogShown(false)
    }

    fun updatePartyMembers() {
        updatePartyMembersAfterBattle()
    }

    fun updatePartyMembersAfterBattle() {

        initPlayerPartyButtons()
    }


    fun clearForBattle() {
        partyPokemonService.removeAllDialogs()
    }

    override fun handleKeyPressed(): Boolean {

        if (showPartyDialog(CommandType.POKEMON_1, 0))
            return true


        if (showPartyDialog(CommandType.POKEMON_2, 1))
            return true


        if (showPartyDialog(CommandType.POKEMON_3, 2))
            return true

        if (showPartyDialog(CommandType.POKEMON_4, 3))
            return true

        if (showPartyDialog(CommandType.POKEMON_5, 4))
            return true

        if (showPartyDialog(CommandType.POKEMON_6, 5))
            return true

        return false
    }

    private fun showPartyDialog(command: CommandType, slot: Int): Boolean {
        // Shortcuts are ignored while any dialog is open or during a battle.
        if (keyBindingService.isKeyJustPressed(command) && !mapManager.isDialogShown && !ourPlayer.isBattling) {
            showPartyDialog(slot)
            return true
        }

        return false
    }

    private fun showPartyDialog(slot: Int) {
        // Firing a ChangeEvent reuses the button's own click handling; on an empty slot the
        // placeholder image has no such listener.
        partyHudButtonArray[slot].fire(ChangeEvent())
    }

    override fun hide() {

        // Only a real change updates the arrow and saves the state, so hiding an already hidden
        // panel does nothing.
        if (!collapsibleWidget.isCollapsed) {
            collapsibleWidget.isCollapsed = true
            updateCloseOpenButtonStyle()
            saveCollapsedState(true)
        }
    }

    override fun show() {


        // Mirrors hide: only an actual expand updates the style and the saved state.
        if (collapsibleWidget!!.isCollapsed) {
            collapsibleWidget!!.isCollapsed = false
            updateCloseOpenButtonStyle()
            saveCollapsedState(false)
        }
    }

    private fun updateCloseOpenButtonStyle() {

        if (collapsibleWidget!!.isCollapsed) {
            closeOpenButton!!.style = openStyle
        } else {
            closeOpenButton!!.style = closeStyle
        }
    }


    /**
     * Acts as an actor drop listener for a box pokemon.
     *
     * So, when a pokemon is being dragged from the box panel, it will drop on this,
     * so we know we can try and add it to our party
     */
    class BoxPokemonAcceptorImage(region: Drawable) : VisImage(region), BoxPokemonActorDropListener {

        /**
         * Any hit inside the image resolves to the image itself, so drop code sees this
         * BoxPokemonActorDropListener rather than a child actor.
         */
        override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
            
            val hit = super.hit(x, y, touchable)

            return if(hit != null){
                this
            }else{
                null
            }

        }
    }


    inner class DragAndDropPanel {

        val positionVector = Vector2()


        val tabsPane = DragPane(VerticalGroup()).apply {

            // Only the buttons take input; the pane's empty space lets touches pass through.
            touchable = Touchable.childrenOnly

            setListener(DragPane.DragPaneListener.AcceptOwnChildren())


            val draggable = Draggable().apply {
                isInvisibleWhenDragged = true
                // The button may leave the pane so it can be dropped on other HUD panels.
                setKeepWithinParent(false)
                setBlockInput(true)
                fadingTime = 0f
                setMovingInterpolation(Interpolation.smooth2)
                movingTime = .5f

                listener = object : DragPane.DefaultDragListener() {

                    private var dragged = false

                    override fun onStart(draggable: Draggable, actor: Actor, stageX: Float, stageY: Float): Boolean {
                        // Reset on every start so a drag that never moved is not mistaken for the
                        // previous one.
                        dragged = false
                        soundManager.playPokemonButtonDragSound()
                        return super.onStart(draggable, actor, stageX, stageY)
                    }

                    override fun onDrag(draggable: Draggable, actor: Actor, stageX: Float, stageY: Float) {
                        super.onDrag(draggable, actor, stageX, stageY)
                        // Empty slots are plain VisImage, so dragging one never counts as a drag;
                        // only PartyHUDButton actors can swap or be dropped elsewhere.
                        dragged = actor !is VisImage
                    }

                    override fun onEnd(draggable: Draggable, actor: Actor, stageX: Float, stageY: Float): Boolean {

                        // A press that never moved a real button (empty slots are VisImage, so
                        // dragged stays false) is not treated as a drop, which lets the click
                        // reach the button instead.
                        if (!dragged)
                            return false

                        // hit expects local coordinates, so the stage point is converted first;
                        // positionVector is reused to avoid allocating on each drop.
                        tabsPane.stageToLocalCoordinates(positionVector.set(stageX, stageY))
                        val hoveredActor = tabsPane.hit(positionVector.x, positionVector.y, true)

                        if(hoveredActor is PartyHUDButton){

                            val draggedId = (actor as PartyHUDButton).databaseId
                            val hoveredId = (hoveredActor as PartyHUDButton).databaseId

                            // Dropping a member onto itself sends nothing and falls through to
                            // return false.
                            if (draggedId != hoveredId) {
                                // Marks a dialog as shown while the swap request is pending, which
                                // also blocks the number-key shortcuts in showPartyDialog.
                                mapManager.dialogShown(true)

                                // send server the swap request
                                networkService.sendTcp(
                                    messageFactory.getPartyMemberSwapRequestMessage(
                                        draggedId,
                                        hoveredId
                                    )
                                )
                                soundManager.playPokemonButtonHitOtherPokemonSound()
                                return true
                            }


                        } else {

                            // Outside the party list, the whole stage is searched so other panels
                            // that implement PartyHudActorDropListener can take the dragged
                            // member.
                            val stageActor = this@PartyHudPanel.stage.hit(stageX, stageY, true)

                            if (stageActor is PartyHudActorDropListener) {
                                stageActor.accept(actor as PartyHUDButton, stageActor)
                                soundManager.playPokemonButtonDroppedSound()
                                return true
                            }

                        }

                        return false
                    }
                }
            }

            setDraggable(draggable)

        }
    }


}
