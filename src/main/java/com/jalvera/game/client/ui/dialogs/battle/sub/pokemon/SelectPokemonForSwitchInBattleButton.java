/*
 * One slot of the in-battle switch panel. The full constructor shows the battler's icon with a
 * hover tooltip and wires the click to run onPokemonSelectTask and then ask the controller to
 * switch to this slot. It also rebuilds the content whenever the battler changes form. The short
 * constructor makes a disabled empty slot with no battler. The active, fainted and empty flags
 * decide whether setEnableIfPossible may re-enable the button; the trySet methods update them for
 * a battler with the same database id.
 */
package com.jalvera.game.client.ui.dialogs.battle.sub.pokemon;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.Tooltip;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.battle.BattleController;
import com.jalvera.game.client.battle.FormChangingUIBattler;
import com.jalvera.game.client.battle.PlayerUIBattler;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.battle.OurPokemonHoverDialog;
import com.jalvera.game.client.ui.widget.PBOTooltip;

class SelectPokemonForSwitchInBattleButton extends VisImageButton {
    private boolean active;
    private boolean fainted;
    private OurPokemonHoverDialog hoverDialog;
    private VisImage pokeImage;
    /**
     * Starts as an empty table so the first addContents can remove and clear it without a null
     * check.
     */
    private VisTable contentRoot = new VisTable();
    private final Runnable onPokemonSelectTask;
    private int slot;
    private FormChangingUIBattler pokemon;
    private final BattleController battleController;
    private boolean empty;

    SelectPokemonForSwitchInBattleButton(VisImageButtonStyle style, int slot, FormChangingUIBattler pokemon, BattleController battleController, Runnable onPokemonSelectTask) {
        super(style);

        this.onPokemonSelectTask = onPokemonSelectTask;

        this.slot = slot;
        this.pokemon = pokemon;
        this.battleController = battleController;

        addContents();
        addListeners();

        pokemon.registerFormChangeListener(this::changeForm);
    }

    /**
     * Leaves pokemon null and adds no click listener or content of its own, so the slot never acts
     * and areSamePokemon always answers false for it.
     */
    SelectPokemonForSwitchInBattleButton(VisImageButtonStyle style, BattleController battleController, Runnable onPokemonSelectTask) {
        super(style);

        this.onPokemonSelectTask = onPokemonSelectTask;

        setDisabled(true);
        this.battleController = battleController;
        empty = true;
    }

    private void addListeners() {
        addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                onPokemonSelectTask.run();
                battleController.trySwitchPokemon(slot);
            }
        });
    }

    private void addContents() {
        // Detaching the old table before adding a new one keeps a form change from stacking icons;
        // the previous tooltip is likewise removed before a new one is attached.
        contentRoot.remove();
        contentRoot.clear();
        contentRoot = new VisTable();

        TextureRegionDrawable pokemonIcon = PokemonUIUtils.getPokemonIcon(pokemon.getPokedexNum(), pokemon.isShiny(), pokemon.isAlpha());
        pokeImage = new VisImage(pokemonIcon);
        contentRoot.add(new Container<>(pokeImage)).size(40);
        add(contentRoot).expandX();

        // A fainted battler gets a black icon and a disabled button; fainted is never cleared
        // afterwards.
        if (pokemon.isFainted()) {
            fainted = true;
            pokeImage.setColor(Color.BLACK);
            setDisabled(true);
        }

        Tooltip.removeTooltip(this);
        hoverDialog = new OurPokemonHoverDialog(pokemon);
        PBOTooltip tooltip = UIUtils.createTooltipAndAttachToActor(hoverDialog, this);
        tooltip.setMouseMoveFadeOut(true);
    }

    private void changeForm() {
        addContents();
    }

    void setActive() {
        active = true;
    }

    void setEnableIfPossible() {
        // Active, empty or fainted slots keep their disabled state. The hover dialog refreshes
        // either way, except on empty slots, where it is null.
        if (!active && !empty && !fainted) {
            setDisabled(false);
        }
        if (hoverDialog != null)
            hoverDialog.updateData();
    }

    /**
     * Blackens the icon but leaves the disabled state alone; the fainted flag instead stops later
     * setEnableIfPossible calls from re-enabling the button.
     */
    void trySetPokemonFaint(PlayerUIBattler ourPokemon) {
        if (areSamePokemon(ourPokemon)) {
            fainted = true;
            if (pokeImage != null) {
                pokeImage.setColor(Color.BLACK);
            }
        }
    }

    void trySetPokemonActive(PlayerUIBattler ourPokemon) {
        if (areSamePokemon(ourPokemon)) {
            active = true;
        }
    }

    void trySetPokemonInactive(PlayerUIBattler oldPokemon) {
        if (areSamePokemon(oldPokemon)) {
            active = false;
        }
    }

    private boolean areSamePokemon(PlayerUIBattler pokemon) {
        if (this.pokemon == null)
            return false;
        return pokemon.getDatabaseId() == this.pokemon.getDatabaseId();
    }

}
