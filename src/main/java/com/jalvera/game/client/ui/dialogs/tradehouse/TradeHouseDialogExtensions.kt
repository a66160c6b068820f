/*
 * Builds the popup for putting something up for sale in the trade house.
 * createImprovedRegisterWindow makes a green nine-patch window and fills it with either the
 * dialog's own register table or, outside Pokemon mode, the content from
 * createItemRegistrationContent. That content pairs an EnhancedItemSelector carrying a price field
 * with a grey tax warning. When the selector reports a choice with a valid price, a register
 * request goes out over TCP, the window fades out and the dialog's register view refreshes. Both
 * methods share the locale, network, message and chat services.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.components.EnhancedItemSelector
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow
import com.jalvera.game.client.util.toPBOLabel

/**
 * Helpers that build the item registration UI of TradeHouseDialog
 */
object TradeHouseDialogExtensions {

    /**
     * These are resolved from ClientModule once, when this object is first accessed, so the module
     * must already be set up by then.
     */
    private val localeService = LocaleService.of("tradehouse")
    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    private val chatDialog = ClientModule.getInstance(ChatDialog::class.java)

    /**
     * Create improved register item window content using EnhancedItemSelector
     */
    @JvmStatic
    fun createItemRegistrationContent(
        window: PBOWindow,
        ourPlayer: OurPlayer,
        taxPercent: Int,
        tradeHouseDialog: TradeHouseDialog
    ): VisTable {
        val container = VisTable()

        // Create additional fields for price input
        val priceField = EnhancedItemSelector.AdditionalField(
            key = "price",
            label = localeService.get("price_text"),
            type = EnhancedItemSelector.FieldType.INTEGER,
            defaultValue = "100",
            fieldWidth = 200f,
            Color.WHITE,
            validator = { value ->
                val intValue = value.toIntOrNull() ?: 0
                intValue > 0 && intValue <= 999999999
            }
        )

        // Get the custom category service
        val customCategoryService = ClientModule.getCustomCategoryService()

        // The price comes back under the "price" key given to priceField. A missing or non-Int
        // value, or one at or below zero, sends the chat error instead of a request. In the
        // validator, text that does not parse counts as 0 and fails, as does anything above
        // 999999999.
        val enhancedItemSelector = EnhancedItemSelector(
            ourPlayer = ourPlayer,
            onItemSelected = { item, quantity, additionalValues ->
                // Register the selected item at the entered price
                val price = additionalValues["price"] as? Int

                if (price != null && price > 0) {
                    // The loading modal is shown before the request is sent. The window fade and
                    // the register view refresh follow directly after the send, in that order.
                    tradeHouseDialog.loadingModal()
                    networkService.sendTcp(
                        messageFactory.getTradeHouseItemRegisterRequestMessage(
                            item.id, price, quantity
                        )
                    )
                    window.fadeOut()
                    tradeHouseDialog.refreshRegisterView()
                } else {
                    chatDialog.addSystemMessage(localeService.get("register_price_invalid"))
                }
            },
            customCategoryService = customCategoryService,
            additionalFields = listOf(priceField)
        )

        // Add the tax warning below the selector
        val warningLabel = localeService.get("place_warning", taxPercent)
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, Color.GRAY)
        // Wrapping breaks lines against the 380 width set on this label's cell below.
        warningLabel.wrap = true
        warningLabel.setAlignment(Align.center)

        container.add(enhancedItemSelector).row()
        // An empty 4-pixel cell spaces the selector from the warning.
        container.add().height(4f).row()
        container.add(warningLabel).width(380f).padBottom(4f).row()

        return container
    }

    /**
     * Create a complete enhanced register item window
     */
    @JvmStatic
    fun createImprovedRegisterWindow(
        tradeHouseDialog: TradeHouseDialog,
        ourPlayer: OurPlayer,
        taxPercent: Int,
        isPokemonMode: Boolean
    ): PBOWindow {
        val window = PBOWindow()
        window.background = UIUtils.getNinePatch("tooltip_green")

        // In Pokemon mode the dialog supplies its own register table, and taxPercent and ourPlayer
        // go unused.
        val content = if (isPokemonMode) {
            tradeHouseDialog.getRegisterTable(
                window
            )
        } else {
            createItemRegistrationContent(window, ourPlayer, taxPercent, tradeHouseDialog)
        }

        window.add(content).width(360f).height(450f)
        window.applyStyleToNinePatchPopupWindow()
        // pack sizes the window around the 360 by 450 content before centerWindow places it, so
        // the centring uses the final size.
        window.pack()
        window.centerWindow()

        return window
    }
}
