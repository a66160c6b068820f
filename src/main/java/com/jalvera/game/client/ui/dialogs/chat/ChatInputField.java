/*
 * Builds the chat text entry: a borderless text field placed in a ChatTable that callers fetch
 * with getRoot, wired to a ChatFieldInputListener that handles typed input and sending. The
 * constructor creates the table and the field, then configureField sizes the field, routes Escape
 * to the given runnable, and hands the listener the field and a focus-reset callback. A flag set
 * by focusField lets resetFocus skip one reset, and the font methods rewrite a style object that
 * every instance shares.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.FocusManager;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.util.FontManager;

import java.util.concurrent.atomic.AtomicBoolean;

class ChatInputField extends VisTable {

    /**
     * Static, so every ChatInputField shares this one style object; swapping its font below
     * affects all of them.
     */
    private static final VisTextField.VisTextFieldStyle CHAT_INPUT_STYLE = new VisTextField.VisTextFieldStyle();
    /**
     * Set only by focusField and consumed by resetFocus, so the first reset after an automatic
     * focus leaves the focus in place.
     */
    private final AtomicBoolean currentlyFocused;
    private final ChatWidget.ChatTable root;
    private final VisTextField inputField;
    private final ChatFieldInputListener chatFieldInputListener;
    private final boolean isMobile;

    private final float dialogWidth;
    private final float inputHeight;

    static {
        // A null background means the field draws no box of its own, only text, cursor and
        // selection.
        CHAT_INPUT_STYLE.background = null;
        CHAT_INPUT_STYLE.font = FontManager.getFont("assets/ui/font/Rubik-Bold.ttf", 12);
        CHAT_INPUT_STYLE.fontColor = Color.valueOf("2A4359");
        CHAT_INPUT_STYLE.messageFontColor = Color.valueOf("2A4359");
        // The static block reads the VisUI skin, so VisUI must be loaded before this class is
        // first used.
        CHAT_INPUT_STYLE.cursor = new TextureRegionDrawable(VisUI.getSkin().getAtlas().findRegion("cursor")).tint(Color.BLACK);
        CHAT_INPUT_STYLE.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).selection;
    }

    /**
     * Both root and inputField must exist before configureField runs, since it adds the field to
     * the table and passes it to the listener.
     */
    ChatInputField(ChatFieldInputListener chatFieldInputListener, Runnable escapeKeyFunction,
                   ChatActorDropListener partyButtonAcceptor,
                   boolean isMobile,
                   float dialogWidth,
                   float inputHeight) {
        this.chatFieldInputListener = chatFieldInputListener;
        this.isMobile = isMobile;
        this.dialogWidth = dialogWidth;
        this.inputHeight = inputHeight;
        this.currentlyFocused = new AtomicBoolean();
        this.root = new ChatWidget.ChatTable(partyButtonAcceptor);
        this.inputField = new VisTextField("", CHAT_INPUT_STYLE);
        this.inputField.setMessageText(LocaleService.COMMON.get("click_here_to_chat"));
        this.configureField(chatFieldInputListener, escapeKeyFunction);
    }

    ChatWidget.ChatTable getRoot() {
        return root;
    }

    private void configureField(ChatFieldInputListener chatFieldInputListener, Runnable escapeKeyFunction) {
        this.inputField.setTextFieldListener(chatFieldInputListener);
        // For example, with a dialogWidth of 400 and an inputHeight of 30, the desktop field is
        // 268 by 20 and the mobile field is 244 by 20.
        float inputFieldWidth = dialogWidth - (isMobile ? 156 : 132);
        float fieldHeight = inputHeight - 10;
        if(isMobile) {
            // On mobile an empty row 6 high goes first, so the field sits in the table's second
            // row.
            root.add().height(6).row();
            root.add(inputField).width(inputFieldWidth).height(fieldHeight);
        } else {
            root.add(inputField).width(inputFieldWidth).height(fieldHeight);
        }

        inputField.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE) {
                    escapeKeyFunction.run();
                }
                // Escape runs the callback but still returns the superclass result, false for
                // InputListener, so the event is not marked handled.
                return super.keyDown(event, keycode);
            }
        });
        // The listener holds these two references and decides when to call them.
        chatFieldInputListener.setFocusResetFunction(this::resetFocus);
        chatFieldInputListener.setField(inputField);
    }

    /**
     * Takes focus only when no actor holds keyboard focus, so it never pulls focus away from
     * another widget.
     */
    void focusField(Stage stage) {
        if(stage.getKeyboardFocus() == null) {
            inputField.focusField();
            currentlyFocused.set(true);
        }
    }

    /**
     * After focusField, the first call only clears the flag and keeps the focus; the next call
     * clears the stage focus through FocusManager. For example, focusField, then resetFocus keeps
     * the focus, and a second resetFocus drops it.
     */
    private void resetFocus() {
        if (currentlyFocused.get()) {
            currentlyFocused.set(false);
        } else {
            FocusManager.resetFocus(inputField.getStage());
        }
    }


    void addFocusListener(FocusListener chatInputFocusListener) {
        inputField.addListener(chatInputFocusListener);
    }

    /**
     * Unlike focusField, this focuses unconditionally and leaves the flag unset, so the next
     * resetFocus clears the focus.
     */
    void focusAndMoveAtEnd() {
        inputField.focusField();
        inputField.setCursorAtTextEnd();
    }

    public void languageChanged(String language) {
        // Any language code equal to "zh", ignoring case, picks the first font; every other code
        // picks the second, both at size 12.
        if(language.equalsIgnoreCase("zh")) {
            CHAT_INPUT_STYLE.font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 12);
        } else {
            CHAT_INPUT_STYLE.font = FontManager.getFont("assets/ui/font/Dosis-Bold.ttf", 12);
        }
    }

    public void send() {
        chatFieldInputListener.send();
    }

    /**
     * Chooses the font by the current locale instead of a passed language, then reapplies the
     * shared style so the field uses the new size.
     */
    public void updateFontSize(int fontSize) {
        if(LocaleService.isChinese()) {
            CHAT_INPUT_STYLE.font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", fontSize);
        } else {
            CHAT_INPUT_STYLE.font = FontManager.getFont("assets/ui/font/Rubik-Bold.ttf", fontSize);
        }
        inputField.setStyle(CHAT_INPUT_STYLE);
    }
}
