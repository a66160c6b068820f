/*
 * Shows a modal evolution prompt for one party Pokémon. The top of the dialog loops an animation
 * that swaps between the current and target sprites, and a typing label shows the prompt text
 * above two buttons. The Evolve button sends an evolution request over TCP and the Cancel button
 * sends a forget-evolution message; either one disables both buttons. The server's reply arrives
 * through cancelEvolution, handleFailure or handleEvolutionSuccess. Each of these stops the music,
 * checks the Pokémon id, swaps the animated sprite for a static one and retypes the label. When
 * typing ends, it plays a cry, waits two seconds and fades the dialog out. The root and
 * typingLabel fields are set while the content is built in init and are reused by those handlers.
 */
package com.jalvera.game.client.ui.dialogs.evolution

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.PokemonData
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.sound.SoundManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.rafaskoberg.gdx.typinglabel.TypingAdapter
import com.rafaskoberg.gdx.typinglabel.TypingLabel

class EvolvingDialog(
    val pokemonTryingToEvolve: OurPokemon,
    private val pokemonToEvolveTo: PokemonData,
    mapManager: MapManager,
    closingAction: () -> Unit
): PBOWindow(mapManager) {

    /**
     * Holds only the sprite area, not the whole dialog content; getPokemonViewTable assigns it
     * during init, and the outcome handlers clear and refill it.
     */
    private lateinit var root: VisTable
    private lateinit var typingLabel: TypingLabel
    /**
     * The endless swap-and-pulse loop built in getPokemonViewTable; it starts only after the
     * opening shrink-and-fade step finishes.
     */
    private lateinit var fadeInFadeOutAction: RepeatAction

    init {
        // addContent must run before styleWindow, because it assigns the lateinit fields and
        // builds the table that the window is sized to.
        val content = addContent()
        styleWindow(closingAction, content)
    }

    private fun addContent(): VisTable {
        val root = VisTable()
        root.add(getPokemonViewTable()).height(200f).width(208f).padBottom(12f).row()
        root.add(getDataTable()).width(280f).row()
        // Here root is the local table holding both sections, which shadows the field of the same
        // name.
        add(root).pad(16f).padTop(32f).expand().top()
        // The music starts as soon as the content is built; each outcome handler stops it with
        // stopEvolutionProcessMusic.
        soundManager.playEvolutionMusic()
        return root
    }

    private fun getDataTable(): VisTable {
        val root = VisTable()
        val labelTable = VisTable()
        labelTable.background = getRegion("evolution_text_back")
        val tryingToEvolveLabelStyle = UIUtils.getLabelStyle(FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14), DialogColors.TEXT_PRIMARY)
        // The {SLOWER} token slows the typing effect, and the COLOR/CLEARCOLOR tokens colour both
        // names gold inside the localized sentence.
        typingLabel = TypingLabel(
            "{SLOWER}${localeService["pokemon_is_trying_to_evolve", "{COLOR=GOLD}${pokemonTryingToEvolve.translatedName}{CLEARCOLOR}", "{COLOR=GOLD}${pokemonToEvolveTo.name}{CLEARCOLOR}"]}",
            tryingToEvolveLabelStyle)
        typingLabel.setWrap(true)
        labelTable.add(typingLabel).width(260f).pad(8f)
        root.add(labelTable).center().padBottom(8f).row()
        val buttonsTable = VisTable()

        val evolveButton = V2UI.SquareTextButtonBuilder().apply {
            fontSize = 14
            tintColor = DialogColors.SUCCESS
            text = localeService["evolve"]
        }.build()

        val cancelEvolveButton = V2UI.SquareTextButtonBuilder().apply {
            fontSize = 14
            tintColor = DialogColors.ERROR
            text = localeService["cancel"]
        }.build()

        // Each button disables both buttons, so one dialog sends at most one request or
        // cancellation; nothing here re-enables them, so the dialog then waits for a server reply
        // through the handler methods.
        evolveButton.addListener(object: ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                evolveButton.isDisabled = true
                cancelEvolveButton.isDisabled = true
                // The evolution request identifies the Pokémon by party slot, while the cancel
                // message uses its database id.
                networkService.sendTcp(messageFactory.getEvolutionRequestMessage(pokemonTryingToEvolve.partyNumber))
            }
        })

        cancelEvolveButton.addListener(object: ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                evolveButton.isDisabled = true
                cancelEvolveButton.isDisabled = true
                networkService.sendTcp(messageFactory.getForgetEvolutionMessage(pokemonTryingToEvolve.databaseId))
            }
        })

        buttonsTable.add(evolveButton).size(100f, 48f)
        buttonsTable.add(cancelEvolveButton).size(100f, 48f).padLeft(8f)
        root.add(buttonsTable).center()
        return root
    }

    private fun getPokemonViewTable(): VisTable {
        // Assigns the field, not a local, so the outcome handlers can later clear this sprite
        // area.
        root = VisTable()
        val imageRoot = VisTable()
        val fromPokemonImage = PokemonUIUtils.getPokemonImage(
            pokemonTryingToEvolve.pokedexNum,
            pokemonTryingToEvolve.isShiny,
            pokemonTryingToEvolve.isAlpha
        ).front
        imageRoot.add(fromPokemonImage)
        // Centring the origin makes scaleBy grow and shrink the sprite around its middle instead
        // of its bottom-left corner.
        fromPokemonImage.setOrigin(fromPokemonImage.width / 2f, fromPokemonImage.height / 2f)
        // Alternates between the target and the current sprite, pulsing each one in and out
        fadeInFadeOutAction = Actions.forever(Actions.sequence(
            Actions.run {
                fromPokemonImage.setDrawable(PokemonUIUtils.getPokemonImage(
                    pokemonToEvolveTo.pokedexNumber,
                    pokemonTryingToEvolve.isShiny,
                    pokemonTryingToEvolve.isAlpha
                ).front.drawable)
                // pack resizes the image to the new drawable, and the origin is centred again
                // because the two sprites can differ in size.
                fromPokemonImage.pack()
                fromPokemonImage.setOrigin(fromPokemonImage.width / 2f, fromPokemonImage.height / 2f)
            },
            Actions.parallel(
                Actions.scaleBy(.7f, .7f, 2f),
                Actions.fadeIn(2f)
            ),
            Actions.parallel(
                Actions.scaleBy(-.7f, -.7f, 2f),
                Actions.fadeOut(2f)
            ),
            Actions.run {
                fromPokemonImage.setDrawable(PokemonUIUtils.getPokemonImage(
                    pokemonTryingToEvolve.pokedexNum,
                    pokemonTryingToEvolve.isShiny,
                    pokemonTryingToEvolve.isAlpha
                ).front.drawable)
                fromPokemonImage.pack()
                fromPokemonImage.setOrigin(fromPokemonImage.width / 2f, fromPokemonImage.height / 2f)
            },
            Actions.parallel(
                Actions.scaleBy(.7f, .7f, 2f),
                Actions.fadeIn(2f)
            ),
            Actions.parallel(
                Actions.scaleBy(-.7f, -.7f, 2f),
                Actions.fadeOut(2f)
            )
        ))
        // Worked trace: the opening step shrinks the sprite from scale 1 to 0.3 and fades it to
        // alpha 0 over 2 s. Each half of the loop then swaps the sprite, grows it back to 1 while
        // fading in, and shrinks it to 0.3 while fading out. One full cycle takes 8 s, and each
        // form appears at full size once per cycle.
        fromPokemonImage.addAction(Actions.sequence(Actions.parallel(
            Actions.scaleBy(-.7f, -.7f, 2f),
            Actions.fadeOut(2f)
        ), fadeInFadeOutAction))
        root.add(imageRoot)
        return root
    }

    /**
     * Packs and sizes the window around the content and registers the caller's closing callback.
     */
    private fun styleWindow(closingAction: () -> Unit, content: VisTable) {
        background = V2UI.getBackgroundForDialogsWithTint()
        isModal = true
        isMovable = true
        centerWindow()
        pack()
        setSize(320f, 280f)
        addClosingAction {
            closingAction()
        }
        setOptimalSizeAfterPackingBasedOnContent(content)
        pack()
    }

    /**
     * Position changes are not applied at once: they become a one-second pow5Out slide, so
     * centering and packing make the window glide into place. Size changes are applied immediately
     * and trigger sizeChanged. Because x and y stay at their old values until the slide runs, each
     * call with a different target adds another moveTo action.
     */
    override fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        val moving = getX() != x || getY() != y
        if (moving) {
            addAction(Actions.moveTo(x, y, 1f, Interpolation.pow5Out))
        }

        val sizeChanged = getWidth() != width || getHeight() != height
        if (sizeChanged) {
            setWidth(width)
            setHeight(height)
            sizeChanged()
        }
    }

    /**
     * The music is stopped before the id check, so a mismatched id still silences it and then
     * throws.
     */
    fun cancelEvolution(pokemonId: Long) {
        soundManager.stopEvolutionProcessMusic()
        if (pokemonId != pokemonTryingToEvolve.databaseId) {
            throw IllegalStateException(
                "Tried to cancel evolution on invalid pokemon. " +
                        "Something is wrong with the UI. ${pokemonTryingToEvolve.databaseId}")
        }
        handleEvolutionStopped("forgotten_evolution")
    }

    /**
     * Same flow as cancelEvolution, but it shows the failure message instead of the
     * forgotten-evolution message.
     */
    fun handleFailure(pokemonId: Long) {
        soundManager.stopEvolutionProcessMusic()
        if (pokemonId != pokemonTryingToEvolve.databaseId) {
            throw IllegalStateException(
                "Tried to cancel evolution on invalid pokemon. " +
                        "Something is wrong with the UI. ${pokemonTryingToEvolve.databaseId}")
        }
        handleEvolutionStopped("evolution_failure")
    }

    private fun handleEvolutionStopped(localeKey: String) {
        // Clearing the sprite area removes the animated image, and its endless action goes with
        // it; the static, unanimated sprite of the current form replaces it.
        root.clear()
        val imageRoot = VisTable()
        val fromPokemonImage = PokemonUIUtils.getPokemonImage(
            pokemonTryingToEvolve.pokedexNum,
            pokemonTryingToEvolve.isShiny,
            pokemonTryingToEvolve.isAlpha
        ).front
        imageRoot.add(fromPokemonImage)
        fromPokemonImage.setOrigin(fromPokemonImage.width / 2f, fromPokemonImage.height / 2f)
        root.add(imageRoot)
        // restart swaps in the new text and types it from the beginning with the same slow effect.
        typingLabel.restart(
            "{SLOWER}${localeService[
                    localeKey,
                    "{COLOR=GOLD}${pokemonTryingToEvolve.translatedName}{CLEARCOLOR}"
            ]}"
        )
        soundManager.playEvolutionStopped()
        // The listener is replaced after restart; its end callback fires once the new text has
        // finished typing. It then chains the cry, a two-second pause and the fade-out on root.
        typingLabel.typingListener = object: TypingAdapter() {
            override fun end() {
                root.addAction(Actions.sequence(
                    Actions.run {
                        soundManager.playPokemonCry(
                            PokemonUIUtils.getShowdownId(pokemonTryingToEvolve.pokedexNum),
                            false,
                            false
                        )
                    },
                    Actions.delay(2f),
                    Actions.run {
                        fadeOut()
                    }
                ))
            }
        }
    }

    /**
     * Shows the sprite and name from evolvedPokemon, not from the target data passed to the
     * constructor, so what appears is what the server reported.
     */
    fun handleEvolutionSuccess(
        pokemonId: Long,
        evolvedPokemon: OurPokemon,
        onDialogFadeOutComplete: () -> Unit
    ) {
        soundManager.stopEvolutionProcessMusic()
        if (pokemonId != pokemonTryingToEvolve.databaseId) {
            throw IllegalStateException("Tried to evolve on invalid pokemon dialog. " +
                    "Something is wrong with the UI. ${pokemonTryingToEvolve.databaseId}")
        }
        // Removes the looping animation in the same way as handleEvolutionStopped before the
        // evolved sprite is shown.
        root.clear()
        val imageRoot = VisTable()
        val fromPokemonImage = PokemonUIUtils.getPokemonImage(
            evolvedPokemon.pokedexNum,
            evolvedPokemon.isShiny,
            evolvedPokemon.isAlpha
        ).front
        imageRoot.add(fromPokemonImage)
        fromPokemonImage.setOrigin(fromPokemonImage.width / 2f, fromPokemonImage.height / 2f)
        root.add(imageRoot)
        typingLabel.restart(
            "{SLOWER}${localeService[
                    "evolution_success",
                    "{COLOR=GOLD}${pokemonTryingToEvolve.translatedName}{CLEARCOLOR}",
                    "{COLOR=GOLD}${evolvedPokemon.translatedName}{CLEARCOLOR}"]}"
        )
        soundManager.playEvolutionSuccess()
        typingLabel.typingListener = object: TypingAdapter() {
            override fun end() {
                root.addAction(Actions.sequence(
                    Actions.run {
                        soundManager.playPokemonCry(
                            PokemonUIUtils.getShowdownId(evolvedPokemon.pokedexNum),
                            false,
                            false
                        )
                    },
                    Actions.delay(2f),
                    Actions.run {
                        fadeOut()
                    },
                    Actions.run {
                        // A sequence moves to its next action on the following frame, so this
                        // callback runs right after fadeOut() is called and does not wait for the
                        // fade's own duration.
                        onDialogFadeOutComplete()
                    }
                ))
            }
        }
    }

    companion object {
        /**
         * These services are resolved once, when the companion is first used, and all
         * EvolvingDialog instances share them.
         */
        private val networkService: NetworkService = ClientModule.getNetworkService()
        private val messageFactory: MessageFactory = ClientModule.getMessageFactory()
        /**
         * Both the prompt and the outcome messages are looked up in this locale bundle.
         */
        private val localeService = LocaleService.of("player_manager_bundle")
        private val soundManager: SoundManager = ClientModule.getSoundManager()

        private fun getRegion(fileName: String): TextureRegionDrawable {
            return UIUtils.getTextureRegion(fileName)
        }
    }
}
