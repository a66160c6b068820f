/*
 * A scene2d button for one move slot in the battle attack panel: it shows a type icon, the move
 * name and current/max PP, and clicking it asks the battle controller to use the move. The label
 * font shrinks as the name gets longer, and the name colour shows how effective the move's type is
 * against the opposing Pokémon. Callers set lock flags through the add/remove/set methods and then
 * call enableIfPossible, which checks the flags in a fixed priority order to decide whether the
 * button is enabled. updatePpAndNameIfPossible and handleLocks can turn slot 0 into Struggle. A
 * second constructor builds a disabled placeholder for an empty slot.
 */
package com.jalvera.game.client.ui.dialogs.battle.sub.attack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonType;
import com.jalvera.game.client.battle.BattleController;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.MoveUIUtils;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.battle.BattleControlTable;
import com.jalvera.game.client.ui.dialogs.battle.V2BattleAtlas;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.Optional;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class AttackButton extends Button {
    // Cache frequently used styles
    private static final Label.LabelStyle ATTACK_PP_LABEL_STYLE = new Label.LabelStyle(
            FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
            DialogColors.INSTANCE.getTEXT_PRIMARY()
    );

    // Style variants for long text
    private static final Label.LabelStyle ATTACK_PP_LABEL_STYLE_SMALL = new Label.LabelStyle(
            FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 10),
            DialogColors.INSTANCE.getTEXT_PRIMARY()
    );

    /**
     * getAppropriateStyleForText returns this 8-point style for names over 16 characters; the
     * 10-point style above covers 13 to 16.
     */
    private static final Label.LabelStyle ATTACK_PP_LABEL_STYLE_TINY = new Label.LabelStyle(
            FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 8),
            DialogColors.INSTANCE.getTEXT_PRIMARY()
    );

    /**
     * Each lock flag is set by its add/set method and cleared by its remove method. Only
     * enableIfPossible reads these flags, so changing one has no visible effect until that method
     * runs; addAssaultLock is the exception.
     */
    private boolean assaultLock;
    private boolean chargeDisableLock;
    private boolean choiceDisableLock;
    /**
     * True while this slot shows Struggle; clickMove then sends -1 instead of slotNum.
     */
    private boolean forceStruggle;
    private boolean gigatonHammerLock;
    /**
     * In enableIfPossible this flag outranks the choice, torment and throat-chop locks but not the
     * taunt, psychic-noise, gigaton-hammer, assault or charge locks.
     */
    private boolean lockedToThisMove;
    private boolean psychicNoiseLock;
    private boolean tauntDisableLock;
    private boolean throatChopDisableLock;
    private boolean tormentDisableLock;
    /**
     * Set to -1 by the placeholder constructor.
     */
    private final int slotNum;

    @SuppressWarnings("LibGDXFieldAllocatedInLoop")
    private PokemonMove pokemonMove;

    @SuppressWarnings("LibGDXFieldAllocatedInLoop")
    private final BattleController battleController;

    @SuppressWarnings("LibGDXFieldAllocatedInLoop")
    private final VisLabel attackDetailLabel;

    @SuppressWarnings("LibGDXFieldAllocatedInLoop")
    private final VisLabel ppLabel;


    /**
     * Passed in by the caller; buttonClicked sets it to false on the first accepted click.
     */
    private final AtomicBoolean canClickOnMoves;

    /**
     * Read at click time and passed on to useMove; the placeholder gets its own unshared flag.
     */
    private final MutableBoolean isMegaEvolutionChecked;

    private final BattleControlTable.CaptchaActionHandler captchaActionHandler;

    // Type icon shown to the left of the labels
    @SuppressWarnings("LibGDXFieldAllocatedInLoop")
    private final VisImage typeIcon;

    /**
     * True only for the placeholder, which has no pokemonMove or battleController; the methods
     * that would use those check this flag first.
     */
    private boolean emptyMove;

    /**
     * hasPpLeft says whether any of the Pokémon's moves still has PP, not just this one.
     */
    AttackButton(final int slotNum, final PokemonMove pokemonMove, final BattleController battleController,
                 final boolean hasPpLeft,
                 final AtomicBoolean canClickOnMoves,
                 final MutableBoolean isMegaEvolutionChecked,
                 final BattleControlTable.CaptchaActionHandler captchaActionHandler) {

        super();
        this.slotNum = slotNum;
        this.pokemonMove = pokemonMove;
        this.battleController = battleController;

        // Create label with appropriate style based on text length
        final String moveName = pokemonMove.getTranslatedName();
        final Label.LabelStyle nameStyle = getAppropriateStyleForText(moveName);
        this.attackDetailLabel = new VisLabel(moveName, nameStyle);

        // The PP text reuses the style chosen from the move name, so a long name also shrinks the
        // PP figures.
        this.ppLabel = new VisLabel(pokemonMove.getCurrPp() + "/" +
                pokemonMove.getMaxPp(), nameStyle);
        this.canClickOnMoves = canClickOnMoves;
        this.isMegaEvolutionChecked = isMegaEvolutionChecked;
        this.captchaActionHandler = captchaActionHandler;

        // Create type icon
        this.typeIcon = createTypeIcon();
        // typeIcon and both labels must exist before the setDisabled calls below, because the
        // override recolours them.
        setStyle(V2BattleAtlas.getAttackPpButtonStyle());

        // Struggle replaces the name only when this is slot 0, its own PP is 0 and no move has PP;
        // in that case the PP label is blanked.
        if (slotNum == 0 && pokemonMove.getCurrPp() == 0 && !hasPpLeft) {
            final String struggleName = MoveUIUtils.getTranslatedMoveName("Struggle");
            this.attackDetailLabel.setText(struggleName);
            this.attackDetailLabel.setStyle(getAppropriateStyleForText(struggleName));
            this.ppLabel.setText("");
        }
        // Effectiveness colours are applied first, so a setDisabled(true) below overwrites them
        // with the disabled colour.
        setMoveLabelColours();

        // Example: every move at 0 PP leaves slot 0 enabled as Struggle and disables slots 1 to 3.
        if (!hasPpLeft) {
            // No PP left on any move: only slot 0 (Struggle) stays usable
            setDisabled(slotNum != 0);
        }

        // Example: a move at 0/15 PP while another move still has PP is greyed out.
        if (hasPpLeft && pokemonMove.getCurrPp() == 0) {
            setDisabled(true);
        }

        // The icon sits in a fixed 48-pixel column; the labels table fills the rest of the width.
        add(new Container<>(typeIcon)).width(48f).left();
        final Table labelsTable = new Table();
        labelsTable.left();

        // Add moveNameLabel to labelsTable
        labelsTable.add(attackDetailLabel).left().row();

        // Spacing between name and PP
        labelsTable.add().height(2f).row();

        // Add ppLabel to labelsTable
        labelsTable.add(ppLabel).left();

        add(labelsTable).expandX().fillX().left();
        // Sizes the button to its content before the listeners and tooltip are attached.
        pack();
        addListeners();

        // The tooltip is looked up by the English name, while the label shows the translated name.
        MoveUIUtils.attachMoveDescriptionToolTip(this, pokemonMove.getEnglishName());
    }

    /**
     * The placeholder shows the given text centred with no PP label and stays disabled. emptyMove
     * is set before setDisabled, so the icon and effectiveness code skip the null move and
     * controller. No click listeners are attached.
     */
    AttackButton(final String text, final AtomicBoolean canClickOnMoves,
                 BattleControlTable.CaptchaActionHandler captchaActionHandler) {

        this.canClickOnMoves = canClickOnMoves;
        this.captchaActionHandler = captchaActionHandler;
        this.typeIcon = createTypeIconForEmptyMove();

        setStyle(V2BattleAtlas.getAttackPpButtonStyle());

        this.attackDetailLabel = new VisLabel("", ATTACK_PP_LABEL_STYLE);
        this.attackDetailLabel.setText(text);
        this.ppLabel = new VisLabel("", ATTACK_PP_LABEL_STYLE);
        this.isMegaEvolutionChecked = new MutableBoolean(false);
        this.slotNum = -1;
        emptyMove = true;
        // Not used for empty moves
        this.battleController = null;

        final Table labelsTable = new Table();
        labelsTable.center();
        labelsTable.add(attackDetailLabel).center().row();

        add(labelsTable).expand().center();

        setDisabled(true);
        setMoveLabelColours();
    }

    /**
     * scene2d fires the ChangeEvent when an enabled button is clicked; the InputListener only
     * tints the type icon.
     */
    private void addListeners() {
        this.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                // Until the captcha action has been taken, a click opens the captcha window and
                // does not send the move, so the player must click again afterwards.
                if (!AttackButton.this.captchaActionHandler.captchaActionTaken()) {
                    AttackButton.this.captchaActionHandler.showCaptchaWindowIfNotShownAlready();
                    return;
                }
                buttonClicked();
            }
        });

        addListener(new InputListener() {
            @Override
            public void enter(final InputEvent event, final float x, final float y, final int pointer,
                              final Actor fromActor) {
                // Each tint is skipped while the button is disabled, so the grey set by
                // setDisabled stays.
                if (!isDisabled()) {
                    updateTypeIcon("hover");
                }
            }

            @Override
            public void exit(final InputEvent event, final float x, final float y, final int pointer,
                             final Actor toActor) {
                if (!isDisabled()) {
                    updateTypeIcon("normal");
                }
            }

            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer,
                                     final int button) {
                if (!isDisabled()) {
                    updateTypeIcon("clicked");
                }
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(final InputEvent event, final float x, final float y, final int pointer,
                                final int button) {
                if (!isDisabled()) {
                    // Check if still over button to decide next state
                    if (isOver()) {
                        updateTypeIcon("hover");
                    } else {
                        updateTypeIcon("normal");
                    }
                }
                super.touchUp(event, x, y, pointer, button);
            }
        });
    }

    /**
     * compareAndSet lets through only the first click while the shared flag is true, so a second
     * click cannot send another move. Other code in this package can also call this method
     * directly, which skips the captcha check.
     */
    void buttonClicked() {
        if (canClickOnMoves.compareAndSet(true, false)) {
            clickMove();
        }
    }

    /**
     * The mega-evolution choice is read at the moment of the click, not when the button was built.
     */
    private void clickMove() {
        if (forceStruggle) {
            battleController.useMove(-1, isMegaEvolutionChecked.booleanValue());
        } else {
            battleController.useMove(getSlotNum(), isMegaEvolutionChecked.booleanValue());
        }
    }

    /**
     * The locks are checked in priority order and the first match decides. Example: if both
     * lockedToThisMove and the choice lock are set, the button is enabled; if both taunt and
     * lockedToThisMove are set, it is disabled. If no branch matches, the enabled state stays as
     * it was.
     */
    void enableIfPossible(final boolean pokemonHasAnyMoveWithPp) {
        // No return here; the final condition below also excludes the placeholder.
        if (emptyMove) {
            setDisabled(true);
        }

        if (tauntDisableLock) {
            setDisabled(true);
            return;
        }

        if (psychicNoiseLock) {
            setDisabled(true);
            return;
        }

        if (gigatonHammerLock) {
            setDisabled(true);
            return;
        }

        if (assaultLock) {
            setDisabled(true);
            return;
        }

        if (chargeDisableLock) {
            setDisabled(true);
            return;
        }

        if (lockedToThisMove) {
            setDisabled(false);
            return;
        }

        if (choiceDisableLock) {
            setDisabled(true);
            return;
        }

        if (tormentDisableLock) {
            setDisabled(true);
            return;
        }

        if (throatChopDisableLock) {
            setDisabled(true);
            return;
        }

        // The Struggle fallback: when no move has PP, slot 0 is enabled even at 0 PP. Because this
        // check comes after the lock checks, a lock on slot 0 still disables it.
        if (!pokemonHasAnyMoveWithPp && getSlotNum() == 0) {
            setDisabled(false);
            return;
        }

        // Every lock is already known to be clear at this point, so in effect this enables only a
        // real move that has PP left.
        if (!emptyMove &&
                !lockedToThisMove &&
                !chargeDisableLock &&
                pokemonMove.getCurrPp() > 0 &&
                !tauntDisableLock &&
                !choiceDisableLock &&
                !tormentDisableLock &&
                !assaultLock &&
                !throatChopDisableLock &&
                !psychicNoiseLock &&
                !gigatonHammerLock) {
            setDisabled(false);
        }

        setMoveLabelColours();
    }

    /**
     * Effectiveness is calculated against the opposing Pokémon's two types. Example: 0 gives red,
     * 2.0 gives green, 0.5 gives grey and exactly 1 gives white. If there is no opponent or its
     * data is missing, the colour is left unchanged.
     */
    private void setMoveLabelColours() {
        if (!emptyMove && battleController.getOppositePokemon() != null) {
            final PokemonType type = pokemonMove.getType();
            if (type != null) {
                Optional<PokemonData> pokemonData;
                pokemonData = PokemonUIUtils.getPokemonDataOrOptional(
                        battleController.getOppositePokemon().getPokedexNum());
                if (pokemonData.isPresent()) {
                    final float effectiveness = PokemonType.getEffectiveness(type,
                            pokemonData.get().getType1(),
                            pokemonData.get().getType2());
                    Color toSet = Color.WHITE;
                    if (effectiveness == 0) {
                        toSet = Color.RED;
                    } else if (effectiveness > 1) {
                        toSet = Color.GREEN;
                    } else if (effectiveness < 1) {
                        toSet = Color.GRAY;
                    }
                    attackDetailLabel.setColor(toSet);
                }
            }
        }

    }

    /**
     * Changes only the text and forceStruggle; whether the button is enabled is decided by
     * enableIfPossible. Slot 0 becomes Struggle only when it has no PP and is not locked to its
     * move.
     */
    void updatePpAndNameIfPossible(final boolean hasPp, final boolean isLockedToMove) {
        if (!emptyMove) {
            if (getSlotNum() == 0 && !hasPp && !isLockedToMove) {
                final String struggleName = MoveUIUtils.getTranslatedMoveName("Struggle");
                this.attackDetailLabel.setText(struggleName);
                this.attackDetailLabel.setStyle(getAppropriateStyleForText(struggleName));
                this.ppLabel.setText("");
                forceStruggle = true;
            } else {
                final String moveName = pokemonMove.getTranslatedName();
                this.attackDetailLabel.setText(moveName);
                this.attackDetailLabel.setStyle(getAppropriateStyleForText(moveName));
                this.ppLabel.setText(pokemonMove.getCurrPp() + "/" + pokemonMove.getMaxPp());
                forceStruggle = false;
            }
        }
    }

    /**
     * When every move is disabled, slot 0 switches to Struggle and is enabled directly. A later
     * enableIfPossible call can disable it again if slot 0 carries a lock. Other slots only clear
     * forceStruggle.
     */
    void handleLocks(final boolean areAllMovesDisabled) {
        if (!emptyMove) {
            if (getSlotNum() == 0 && areAllMovesDisabled) {
                final String struggleName = MoveUIUtils.getTranslatedMoveName("Struggle");
                this.attackDetailLabel.setText(struggleName);
                this.attackDetailLabel.setStyle(getAppropriateStyleForText(struggleName));
                this.ppLabel.setText("");
                forceStruggle = true;
                // Struggle gets to click.
                setDisabled(false);
            } else {
                forceStruggle = false;
            }
        }
    }

    @SuppressWarnings("unused")
    public void addThroatChopLock() {
        this.throatChopDisableLock = true;
    }

    @SuppressWarnings("unused")
    void removeThroatChopLock() {
        this.throatChopDisableLock = false;
    }

    @SuppressWarnings("unused")
    public void addPsychicNoiseLock() {
        this.psychicNoiseLock = true;
    }

    @SuppressWarnings("unused")
    void removePsychicNoiseLock() {
        this.psychicNoiseLock = false;
    }

    /**
     * Sets or clears the same flag that the add and remove methods below use.
     */
    public void setGigatonHammerLock(final boolean gigatonHammerLock) {
        this.gigatonHammerLock = gigatonHammerLock;
    }

    @SuppressWarnings("unused")
    public void addGigatonHammerLock() {
        this.gigatonHammerLock = true;
    }

    @SuppressWarnings("unused")
    void removeGigatonHammerLock() {
        this.gigatonHammerLock = false;
    }

    void addTauntDisableLock() {
        tauntDisableLock = true;
    }

    void removeTauntDisableLock() {
        tauntDisableLock = false;
    }

    void addChargeDisableLock() {
        chargeDisableLock = true;
    }

    void removeChargeDisableLock() {
        chargeDisableLock = false;
    }

    void addChoiceDisableLock() {
        choiceDisableLock = true;
    }

    void removeChoiceDisableLock() {
        choiceDisableLock = false;
    }

    void addTormentDisableLock() {
        tormentDisableLock = true;
    }

    void removeTormentDisableLock() {
        tormentDisableLock = false;
    }

    public int getSlotNum() {
        return slotNum;
    }

    /**
     * Read by enableIfPossible.
     */
    void setLockedToThisMove(final boolean lockedToThisMove) {
        this.lockedToThisMove = lockedToThisMove;
    }

    /**
     * Unlike buttonClicked, this skips both the captcha check and the canClickOnMoves flag.
     */
    void clickForced() {
        clickMove();
    }

    /**
     * Unlike the other add methods, this disables the button at once; no method here clears
     * assaultLock.
     */
    @SuppressWarnings("unused")
    public void addAssaultLock() {
        assaultLock = true;
        setDisabled(true);
    }

    /**
     * Every change of enabled state also recolours the icon and labels, and enabling resets the
     * icon to plain white even if the pointer is over the button.
     */
    @Override
    public void setDisabled(final boolean disabled) {
        super.setDisabled(disabled);
        updateTypeIcon(disabled ? "disabled" : "normal");
        updateLabelColors(disabled);
    }

    /**
     * When enabled, the PP text returns to the primary colour and the name gets its effectiveness
     * colour again.
     */
    private void updateLabelColors(final boolean disabled) {
        if (disabled) {
            attackDetailLabel.setColor(DialogColors.INSTANCE.getDISABLED());
            ppLabel.setColor(DialogColors.INSTANCE.getDISABLED());
        } else {
            ppLabel.setColor(DialogColors.INSTANCE.getTEXT_PRIMARY());
            setMoveLabelColours();
        }
    }

    /**
     * Does nothing for the placeholder. An unknown state string leaves the colour unchanged. cpy()
     * stops mul from changing the shared Color.WHITE constant.
     */
    private void updateTypeIcon(final String state) {
        if (emptyMove) return;

        switch (state) {
            case "normal":
                typeIcon.setColor(Color.WHITE);
                break;
            case "hover":
                typeIcon.setColor(Color.WHITE.cpy().mul(1.2f));
                break;
            case "clicked":
                typeIcon.setColor(Color.WHITE.cpy().mul(0.8f));
                break;
            case "disabled":
                typeIcon.setColor(Color.GRAY);
                break;
        }
    }

    /**
     * The atlas region is named after the type's enum constant; for example, a Normal-type move
     * looks up "Normal".
     */
    private VisImage createTypeIcon() {
        return new VisImage(V2BattleAtlas.getRegion(pokemonMove.getType().name()));
    }

    /**
     * The placeholder uses the same icon as a Normal-type move.
     */
    private VisImage createTypeIconForEmptyMove() {
        return new VisImage(V2BattleAtlas.getRegion(PokemonType.Normal.name()));
    }

    // Helper method to get appropriate style based on text length
    private static Label.LabelStyle getAppropriateStyleForText(final String text) {
        // A null name falls back to the 12-point style.
        if (text == null) return ATTACK_PP_LABEL_STYLE;

        // Example: a 12-character name gets the 12-point style, 13 to 16 characters get 10 point,
        // and 17 or more get 8 point.
        final int length = text.length();
        if (length > 16) {
            return ATTACK_PP_LABEL_STYLE_TINY;
        } else if (length > 12) {
            return ATTACK_PP_LABEL_STYLE_SMALL;
        } else {
            return ATTACK_PP_LABEL_STYLE;
        }
    }
}
