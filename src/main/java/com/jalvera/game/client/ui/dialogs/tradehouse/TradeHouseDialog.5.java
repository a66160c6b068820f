package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.util.Validators;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.V2UI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Trade house dialog: builds the registration windows and tables for items and Pokemon,
 * and the filter window for buying.
 */
public class TradeHouseDialog {

    private static final ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    private static final Validators.IntegerValidator INTEGER_VALIDATOR = new Validators.IntegerValidator();


    private TradeHouseCategory currentCategory;
    private OurPlayer ourPlayer;

    private VisTextField.VisTextFieldStyle searchFieldStyle;
    private Label.LabelStyle statLabelStyle;
    private VisWindow loadingModal;
    private int taxPercent;
    private final List<Actor> subDialogs;

    /**
     * A party entry for the selector; toString supplies the displayed text, and databaseId is what
     * the register request sends.
     */
    static class PokemonInParty {
        final String name;
        final long databaseId;

        PokemonInParty(String name, long databaseId) {
            this.name = name;
            this.databaseId = databaseId;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Items get a fixed 420 by 560 styled popup with a close button and title; Pokemon get a
     * packed, centered modal tooltip-style window sized to its contents. Both remove themselves
     * from the sub-dialog list when closed.
     */
    private VisWindow getRegisterWindow() {
        if (currentCategory == TradeHouseCategory.ITEM_LIST) {
            PBOWindow window = new PBOWindow();
            VisTable registerTable = getRegisterTable(window);
            window.add(registerTable).height(560).width(420).expand().top();
            DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(window);
            window.addCloseButtonAndTitleOnTintedStyleDialog(V2UI.getLabel(LOCALE_SERVICE
                    .get("register_text"), 16, "assets/ui/font/toxigenesis.ttf",
                    DialogColors.INSTANCE.getTITLE()));
            window.addClosingAction(() -> subDialogs.remove(window));
            return window;
        } else {
            PBOWindow window = new PBOWindow();
            window.getTitleLabel().setVisible(false);
            window.padTop(20);
            window.setBackground(UIUtils.getNinePatch("tooltip_blue"));
            window.pad(10);
            VisTable registerTable = getRegisterTable(window);
            window.add(registerTable).expand().top();
            window.pack();
            window.centerWindow();
            window.setModal(true);
            window.addClosingAction(() -> subDialogs.remove(window));
            return window;
        }
    }

    /**
     * For items the content comes from the extensions helper, and the empty root table created
     * here is discarded.
     */
    public VisTable getRegisterTable(PBOWindow window) {
        VisTable root = new VisTable();
        if (currentCategory == TradeHouseCategory.ITEM_LIST) {
            return TradeHouseDialogExtensions.createItemRegistrationContent(window, ourPlayer, taxPercent, this);
        } else {
            buildRootForPokemonRegistration(window, root);
            return root;
        }
    }


    private void buildRootForPokemonRegistration(PBOWindow window, VisTable root) {
        SelectBox<PokemonInParty> pokemonSelector = new V2UI.SelectBoxBuilder<PokemonInParty>().build();
        List<PokemonInParty> list = new ArrayList<PokemonInParty>();
        for (OurPokemon x : ourPlayer.getParty()) {
            String translatedName = x.getTranslatedName();
            long databaseId1 = x.getDatabaseId();
            PokemonInParty inParty = new PokemonInParty(translatedName, databaseId1);
            list.add(inParty);
        }
        PokemonInParty[] pokemonInParty = list.toArray(new PokemonInParty[0]);
        Array<PokemonInParty> pokemonInPartyArray = new Array<>(pokemonInParty);
        pokemonSelector.setItems(pokemonInPartyArray);

        VisTable selectTable = new VisTable();
        selectTable.add(new VisLabel("Pokemon", statLabelStyle)).width(50);
        selectTable.add().width(20);
        selectTable.add(pokemonSelector).width(100);
        // Selecting index 0 assumes the party is not empty; the register handler separately blocks
        // parties of one or fewer.
        pokemonSelector.setSelectedIndex(0);

        VisLabel warningLabel = new VisLabel(LOCALE_SERVICE.get("place_warning", taxPercent), statLabelStyle);
        warningLabel.setWrap(true);
        warningLabel.setColor(DialogColors.INSTANCE.getWARNING());


        VisTable buttonTable = new VisTable();
        TextButton register = V2UI.createV2UITextButton(LOCALE_SERVICE.get("place_text"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");

        TextButton close = V2UI.createV2UITextButton(LOCALE_SERVICE.get("cancel_text"), DialogColors.INSTANCE.getTEXT_SECONDARY(), 14, "assets/ui/font/Tauri-Regular.ttf");

        VisTable priceTableContainer = new VisTable();
        VisValidatableTextField priceField = new VisValidatableTextField("", searchFieldStyle);
        // Accepts only text the integer validator passes and that parses to a value above zero, so
        // a price of 0 or a negative price leaves the field invalid.
        priceField.addValidator(input -> INTEGER_VALIDATOR.validateInput(input) && Integer.parseInt(input) > 0);
        priceTableContainer.add(new VisLabel(LOCALE_SERVICE.get("price_text"), statLabelStyle)).width(50);
        priceTableContainer.add().width(20);
        priceTableContainer.add(priceField).width(100).height(32).padLeft(4);

        buttonTable.add(register, close);
        root.add(selectTable).expandY().row();
        root.add().height(10).row();
        root.add(priceTableContainer).expandY().row();
        root.add().height(60).row();
        root.add(warningLabel).expandX().left().width(180).row();
        root.add().height(20).row();
        root.add(buttonTable).expandY().bottom().row();

        pokemonSelector.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The warning depends only on the tax percent, so a new selection redraws the same
                // text.
                warningLabel.setText(LOCALE_SERVICE.get("place_warning", taxPercent));
            }
        });

        register.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Listing is refused when the party holds one Pokemon or none, so the last party
                // member can never be placed for sale.
                if (ourPlayer.getParty().size() > 1) {
                    if (priceField.isInputValid()) {
                        PokemonInParty selected = pokemonSelector.getSelected();
                        // The validator has already accepted this text, so parsing here relies on
                        // that check having passed.
                        int price = Integer.parseInt(priceField.getText().trim());
                        // The loading modal is shown before the request is sent, so it is already
                        // up when the server reply arrives.
                        loadingModal();
                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY
                                .getTradeHousePokemonRegisterRequestMessage(selected.databaseId,
                                price));
                    } else {
                        CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("register_price_invalid"));
                    }
                } else {
                    CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("register_1_poke_error"));
                }

                // The window fades out on every outcome, including the two error branches, so an
                // invalid price closes the dialog and the user must reopen it to retry.
                window.fadeOut();
            }
        });

        close.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                window.fadeOut();
            }
        });
    }

    private final AtomicInteger currentPageNumber;

    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters;

    private NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter;

    private NetworkProtocol.NetworkMessage.ItemSearchParameter currentItemSearchParameters;

    private PBOWindow getFilterWindow() {
        // A one-element array holds the window so the closing action below can reference a final
        // value; it stays null when the category is neither item nor Pokemon.
        PBOWindow[] filterWindow = new PBOWindow[]{null};
        if (currentCategory.isItem()) {
            filterWindow[0] = new ItemFilterDialog(currentItemSearchParameters, sorters, new ItemFilterDialog.FilterApplyCallback() {
                @Override
                public void onApply(NetworkProtocol.NetworkMessage.ItemSearchParameter parameters, List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters) {
                    currentItemSearchParameters = parameters;
                    // The callback parameter shadows the field, so the qualified name is needed;
                    // clearing first makes the new list replace the old sorters instead of
                    // appending to them.
                    TradeHouseDialog.this.sorters.clear();
                    TradeHouseDialog.this.sorters.addAll(sorters);
                    // A new filter changes the result set, so paging restarts at the first page
                    // before the buy view is refreshed.
                    currentPageNumber.set(0);
                    refreshBuyView();
                }
            }, null);
        } else if (currentCategory.isPokemon()) {
            filterWindow[0] = new PokemonFilterDialog(currentPokemonSearchParameter, sorters, new PokemonFilterDialog.FilterApplyCallback() {
                @Override
                public void onApply(NetworkProtocol.NetworkMessage.PokemonSearchParameters parameters, List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters) {
                    currentPokemonSearchParameter = parameters;
                    TradeHouseDialog.this.sorters.clear();
                    TradeHouseDialog.this.sorters.addAll(sorters);
                    currentPageNumber.set(0);
                    refreshBuyView();
                }
            }, null);
        }
        // When no category matched, null is returned and no sub-dialog is tracked.
        if (filterWindow[0] != null) {
            PBOWindow finalFilterDialog = filterWindow[0];
            // Every filter window is tracked while open and dropped from the list when it closes.
            subDialogs.add(finalFilterDialog);
            filterWindow[0].addClosingAction(new Runnable() {
                @Override
                public void run() {
                    subDialogs.remove(finalFilterDialog);
                }
            });
        }
        return filterWindow[0];
    }

}
