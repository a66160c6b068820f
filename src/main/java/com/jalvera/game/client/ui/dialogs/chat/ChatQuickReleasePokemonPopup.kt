/*
 * Builds a small popup for a chat entry about a caught Pokémon, titled with its translated name
 * and offering two buttons. The show button runs the supplied consumer and closes the popup. The
 * release button raises the map manager's dialog flag, closes the popup and opens a CaptchaWindow
 * whose callback sends the release request and then runs the released task. The flag is set back
 * to false both in that callback and in the captcha window's closing action, so it is reset from
 * either route.
 */
package com.jalvera.game.client.ui.dialogs.chat

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.captcha.CaptchaWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow

class ChatQuickReleasePokemonPopup(private val message: NetworkProtocol.NetworkMessage.PokemonCaughtChatDetailsMessage,
                                   private val showBoxPokemonOnChatConsumer: Runnable,
                                   private val onPokemonReleasedTask: Runnable) : PBOWindow() {

    init {
        background = UIUtils.getNinePatch("tooltip_green")
        val contentTable = createContentTable()
        add().height(6f).row()
        add(contentTable)
        pad(12f)
        val title = UIUtils.getLabel(PokemonUIUtils.getTranslatedName(message.chatPokemon.pokedexNum), "assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.GOLD)
        // The title is looked up from the Pokédex number in the message; with ellipsis on, a long
        // translated name is cut short instead of stretching the popup.
        title.setEllipsis(true)
        addTitleInCenter(title, contentTable)
        applyStyleToNinePatchPopupWindow(this)
        // pack runs after the content, title and style are all in place, so the window takes the
        // size of its final layout.
        pack()
        closeDialogWhenClickedOutside()
    }

    private fun createContentTable(): VisTable {
        val root = VisTable()
        val showToOthersButton = UIUtils.getTintedButton(Color.GREEN, false)
        showToOthersButton.add(UIUtils.getLabel(LocaleService.COMMON.get("show_to_others"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        showToOthersButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                showBoxPokemonOnChatConsumer.run()
                this@ChatQuickReleasePokemonPopup.remove()
            }
        })
        val releasePokemonButton = UIUtils.getTintedButton(Color.RED, false)
        releasePokemonButton.add(UIUtils.getLabel(localeService["release_text"], "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        releasePokemonButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                ClientModule.getMapMapManager().dialogShown(true)
                // The stage is read from the button before the popup is removed below, because
                // removing the popup detaches its children and the button would then no longer
                // report a stage.
                val captchaWindow = CaptchaWindow(releasePokemonButton.stage,
                        localeService["release", PokemonUIUtils.getTranslatedName(message.chatPokemon.pokedexNum)],
                        localeService["release", PokemonUIUtils.getTranslatedName(message.chatPokemon.pokedexNum)],
                        {
                            // The request names the Pokémon by the id and box number carried in
                            // the original chat message.
                            networkService.sendTcp(messageFactory.getChatQuickReleasePokemonRequestMessage(message.pokemonId, message.boxNumber))
                            onPokemonReleasedTask.run()
                            ClientModule.getMapMapManager().dialogShown(false)
                        })
                captchaWindow.addClosingAction { ClientModule.getMapMapManager().dialogShown(false) }
                this@ChatQuickReleasePokemonPopup.remove()
            }
        })
        // Spacer rows of 4, 12 and 4 pixels frame the two buttons, which share a fixed width of
        // 84.
        root.add().height(4f).row()
        root.add(showToOthersButton).width(84f).row()
        root.add().height(12f).row()
        root.add(releasePokemonButton).width(84f).row()
        root.add().height(4f).row()
        return root
    }

    companion object {
        /**
         * These services are fetched once, when the companion initialises, and are shared by every
         * popup, so ClientModule must be ready before this class is first used.
         */
        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()
        private val localeService = LocaleService.of("storage")
    }
}
