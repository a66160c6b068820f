/*
 * Builds and shows a modal, movable window holding one row of icon buttons, one button for each
 * Pokémon database id the caller passes, with each icon looked up among the player's own Pokémon.
 * Pressing a button either hands that id straight to the selection consumer or first opens a
 * yes/no confirmation on the same stage, and each of these button paths ends by fading the window
 * out. Each constructor does all the work, including adding the faded-in window to the stage. The
 * second constructor differs only in running a cancel callback when the confirmation is declined.
 * After construction, addClosingAction and getCloseButton give access to the window.
 */
package com.jalvera.game.client.ui.dialogs.select;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.building.OneRowTableBuilder;
import com.kotcrab.vis.ui.building.TableBuilder;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.util.Consumer;

import java.util.List;

public class PokemonSelectDialog {
    /**
     * The window that holds the buttons; the button listeners close it with fadeOut, and the two
     * public methods forward to it.
     */
    private final PBOWindow container;
    
    /**
     * Shows the dialog right away. Declining the confirmation just closes the window without
     * telling the caller. An empty id list gives a window with an empty row.
     */
    public PokemonSelectDialog(final String title, final List<Long> possiblePokemonIdsList, final Stage stage, final OurPlayer ourPlayer,
                               final boolean askForConfirmation, final Consumer<Long> onPokemonSelectConsumer) {
        container = new PBOWindow(title);
        container.addCloseButton();
        container.getTitleTable().padLeft(10f);
        
        Array<Button> buttons = new Array<>();
        TableBuilder builder = new OneRowTableBuilder();
        // One style object is shared by every button, so they all use the same box texture, with a
        // hover variant.
        VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
        style.up = UIUtils.getTextureRegion("party_box");
        style.down = UIUtils.getTextureRegion("party_box");
        style.over = UIUtils.getTextureRegion("party_box_hover");
        
        // Each id must belong to ourPlayer. That Pokémon's dex number and its shiny and alpha
        // flags pick the icon, and its translated name fills the confirmation text.
        for (long id : possiblePokemonIdsList) {
            VisTable imageTable = new VisTable();
            OurPokemon pokemonByDatabaseId = ourPlayer.getPokemonByDatabaseId(id);
            imageTable.add(new VisImage(PokemonUIUtils.getPokemonIcon(pokemonByDatabaseId.getPokedexNum(),
                    pokemonByDatabaseId.isShiny(),
                    pokemonByDatabaseId.isAlpha())));
            VisImageButton imageButton = new VisImageButton(style);
            imageButton.add(imageTable).center();
            imageButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // With confirmation on, the selection window stays open behind the yes/no
                    // dialog until the player answers.
                    if (askForConfirmation) {
                        PBOYesNoDialog pboYesNoDialog = new PBOYesNoDialog(LocaleService.COMMON.get("confirm_select_pokemon_title"),
                                LocaleService.COMMON.get("confirm_select_pokemon_text", pokemonByDatabaseId.getTranslatedName()),
                                new PBOYesNoDialog.OnlyYesNoListener() {
                                    @Override
                                    public void yes() {
                                        // The consumer gets the id before the window starts
                                        // fading, so it runs while the dialog is still on the
                                        // stage.
                                        onPokemonSelectConsumer.accept(id);
                                        container.fadeOut();
                                    }
                                    
                                    @Override
                                    public void no() {
                                        container.fadeOut();
                                    }
                                });
                        stage.addActor(pboYesNoDialog);
                    } else {
                        onPokemonSelectConsumer.accept(id);
                        container.fadeOut();
                    }
                }
            });
            
            builder.append(imageButton);
            buttons.add(imageButton);
        }
        
        // Layout runs only after every button is appended, and pack sizes the window to the built
        // row, so the window grows wider with each id.
        container.centerWindow();
        container.setModal(true);
        container.setMovable(true);
        container.padTop(30);
        container.setBackground(UIUtils.getTextureRegion("pokemon_select_box"));
        container.add(builder.build()).row();
        container.pack();
        
        // Because the fadeIn result is added here, the window appears as soon as the constructor
        // returns.
        stage.addActor(container.fadeIn());
    }
    
    /**
     * Same layout and selection flow as the other constructor, plus onCancelListener for a
     * declined confirmation.
     */
    public PokemonSelectDialog(final String title, final List<Long> possiblePokemonIdsList, final Stage stage, final OurPlayer ourPlayer,
                               final boolean askForConfirmation, final Consumer<Long> onPokemonSelectConsumer,
                               final Runnable onCancelListener) {
        container = new PBOWindow(title);
        container.addCloseButton();
        container.getTitleTable().padLeft(10f);
        
        Array<Button> buttons = new Array<>();
        TableBuilder builder = new OneRowTableBuilder();
        VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
        style.up = UIUtils.getTextureRegion("party_box");
        style.down = UIUtils.getTextureRegion("party_box");
        style.over = UIUtils.getTextureRegion("party_box_hover");
        
        for (long id : possiblePokemonIdsList) {
            VisTable imageTable = new VisTable();
            OurPokemon pokemonByDatabaseId = ourPlayer.getPokemonByDatabaseId(id);
            imageTable.add(new VisImage(PokemonUIUtils.getPokemonIcon(pokemonByDatabaseId.getPokedexNum(),
                    pokemonByDatabaseId.isShiny(),
                    pokemonByDatabaseId.isAlpha())));
            VisImageButton imageButton = new VisImageButton(style);
            imageButton.add(imageTable).center();
            imageButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    if (askForConfirmation) {
                        PBOYesNoDialog pboYesNoDialog = new PBOYesNoDialog(LocaleService.COMMON.get("confirm_select_pokemon_title"),
                                LocaleService.COMMON.get("confirm_select_pokemon_text", pokemonByDatabaseId.getTranslatedName()),
                                new PBOYesNoDialog.OnlyYesNoListener() {
                                    @Override
                                    public void yes() {
                                        onPokemonSelectConsumer.accept(id);
                                        container.fadeOut();
                                    }
                                    
                                    @Override
                                    public void no() {
                                        // onCancelListener is referenced only here. Closing the
                                        // window another way, or picking a button while
                                        // confirmation is off, never calls it.
                                        onCancelListener.run();
                                        container.fadeOut();
                                    }
                                });
                        stage.addActor(pboYesNoDialog);
                    } else {
                        onPokemonSelectConsumer.accept(id);
                        container.fadeOut();
                    }
                }
            });
            
            builder.append(imageButton);
            buttons.add(imageButton);
        }
        
        container.centerWindow();
        container.setModal(true);
        container.setMovable(true);
        container.padTop(30);
        container.setBackground(UIUtils.getTextureRegion("pokemon_select_box"));
        container.add(builder.build()).row();
        container.pack();
        
        stage.addActor(container.fadeIn());
    }
    
    /**
     * Registers the action on the underlying window.
     */
    public void addClosingAction(final Runnable closingAction) {
        container.addClosingAction(closingAction);
    }
    
    public Button getCloseButton() {
        return container.getCancelButton();
    }
}
