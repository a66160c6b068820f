/*
 * Editor dialog for placing a new map NPC or changing an existing one, with its name, sprite,
 * facing, random rotation and English and Portuguese speech. The constructor builds the window and
 * a sprite preview, then takes one of two paths. In create mode the Create button writes the NPC
 * record and its speech. In edit mode the Apply button updates the existing NPC. Both paths then
 * rebuild the NPC data files for the map, reload the current map around the player and close the
 * window. A second pop-up can fill the speech fields with generated text built from a theme
 * prompt.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextArea;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.AnimationFactory;
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;
import com.jalvera.game.client.util.NPCMapConversionUtilsKt;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one dialog: npcDialog fills the shared tables and window once, so an
 * instance is not reused for a second NPC.
 */
public class StaticClientNpcDialog {

    /**
     * Used both to split the text areas into lines and to end each kept line in the saved speech.
     */
    public static final String NEW_LINE = "\n";
    private VisTextArea npcEnglishScriptField;
    private VisTextArea npcPortugueseScriptField;
    private final VisTable npcInfoTable = new VisTable();
    private final VisTable npcSpeechTable = new VisTable();
    /**
     * Always false here; it is passed as the hidden flag when a new NPC is written.
     */
    private final boolean npcIsHidden = false;
    /**
     * Starts checked, but the constructor sets it from randomRotationEnabled before the dialog is
     * shown.
     */
    private final VisCheckBox randomRotationCheckBox = new VisCheckBox("Rotate Randomly", true);
    /**
     * The same list goes to every generation request made from this dialog.
     */
    private List<Object> gptResponseList = new LinkedList<>();
    private final PBOWindow npcWindow;
    private final MapManager mapManager;
    private final StaticClientNpcService clientSpeechManager;
    private final OurPlayer ourPlayer;
    private final Stage secondaryStage;
    private final OrthographicCamera gameCamera;
    private final Runnable onEditSuccess;
    private final VisTextButton applyButton;
    private final VisTextButton createButton;
    /**
     * Not final because edit mode replaces it with a text area prefilled with the existing name.
     */
    private VisTextField npcNameField;
    private final VisTextField npcDirectionField;
    private final Spinner npcSpriteSpinner;

    /**
     * Field order matters: the buttons, name and direction fields, checkbox and spinner must all
     * exist before the edit or create method runs, because npcDialog adds them to the layout.
     */
    public StaticClientNpcDialog(MapManager mapManager, int posX, int posY, Stage stage, long npcId, String clientNpcEnglishSpeech, String clientNpcPortugueseSpeech, boolean npcExists, int spriteNum, String direction, String npcName, StaticClientNpcService clientSpeechManager, OurPlayer ourPlayer, Stage secondaryStage, OrthographicCamera gameCamera, boolean randomRotationEnabled, Runnable onEditSuccess) {
        npcWindow = new PBOWindow(mapManager);
        this.mapManager = mapManager;
        this.clientSpeechManager = clientSpeechManager;
        this.ourPlayer = ourPlayer;
        this.secondaryStage = secondaryStage;
        this.gameCamera = gameCamera;
        this.onEditSuccess = onEditSuccess;
        buildContainer();
        // Tells the map manager a dialog is open before any widgets are added.
        this.mapManager.dialogShown(true);
        // The preview starts with the sprite passed in, which is the same value the spinner starts
        // at.
        SpriteTable spriteTable = new SpriteTable();
        spriteTable.addSprite(String.valueOf(spriteNum));
        this.applyButton = new VisTextButton("Apply");
        this.createButton = new VisTextButton("Create");
        // Create stays disabled until text is typed into the English field, so a new NPC can't be
        // saved with no speech.
        this.createButton.setDisabled(true);
        this.npcNameField = new VisTextField();
        this.npcDirectionField = new VisTextField(direction);
        randomRotationCheckBox.setChecked(randomRotationEnabled);
        // The spinner starts at spriteNum and is limited to 2 through 10000. For example, 2 with
        // the step down gives nothing below 2.
        IntSpinnerModel spriteModel = new IntSpinnerModel(spriteNum, 2, 10000);
        this.npcSpriteSpinner = new Spinner("", spriteModel);
        npcSpriteSpinner.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // clear() disposes the previous animation and mugshot texture before the new
                // sprite is loaded, so only one pair is held at a time.
                spriteTable.clear();
                spriteTable.addSprite(String.valueOf(spriteModel.getValue()));
            }
        });
        if (npcExists) {
            int mapId = mapManager.getMapId();
            editNpcDialog(stage, mapId, npcId, clientNpcEnglishSpeech, clientNpcPortugueseSpeech, npcName, spriteTable, spriteModel);
        } else {
            newNpcDialog(posX, posY, stage, mapManager.getMapId(), npcId, clientNpcEnglishSpeech, clientNpcPortugueseSpeech, spriteTable, spriteModel);
        }

    }

    /**
     * Create-mode shortcut: no existing speech or name, sprite 2, facing "DOWN", random rotation
     * on, and an empty edit callback. The int npcId widens to long.
     */
    public StaticClientNpcDialog(MapManager mapManager, int posX, int posY, Stage stage, int npcId, StaticClientNpcService clientNpcService, OurPlayer ourPlayer, Stage secondaryStage, OrthographicCamera gameCamera) {
        this(mapManager, posX, posY, stage, npcId, null, null, false, 2, "DOWN", null, clientNpcService, ourPlayer, secondaryStage, gameCamera, true, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Create path. The listener first writes the NPC record from the current widget values, then
     * its speech, then reloads the map and closes the window. Any failure is rethrown wrapped in a
     * GdxRuntimeException.
     */
    private void newNpcDialog(int posX, int posY, Stage stage, int mapId, long npcId, String clientNpcEnglishSpeech, String clientNpcPortugueseSpeech, SpriteTable spriteTable, IntSpinnerModel spriteModel) {
        npcDialog(stage, npcId, clientNpcEnglishSpeech, clientNpcPortugueseSpeech, spriteTable, createButton);
        createButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                try {
                    // The position and map ID are the values captured when the dialog opened, not
                    // values read at click time.
                    clientSpeechManager.writeClientNpc(posX, posY, mapId, npcId, npcIsHidden, spriteModel.getValue(), randomRotationCheckBox.isChecked(), npcDirectionField.getText(), npcNameField.getText());
                    createNpcAndSpeech(npcId, mapId);
                    reloadMap(mapId, stage);
                    npcWindow.close();
                } catch (Exception e) {
                    throw new GdxRuntimeException(e);
                }
            }
        });
    }

    /**
     * Converts both language NPC files for the map into the format under assets/maps/npc, then
     * asks the map manager to set up the current map again. The player's facing and position are
     * used, with the float position cast to int.
     */
    private void reloadMap(int mapId, Stage stage) {
        Path englishFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapId));
        Path portugueseFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT, mapId));

        // Not guarded, so a failure on the English file stops the reload. A Portuguese failure is
        // only logged, and the map still reloads.
        NPCMapConversionUtilsKt.convertNpcToBlaze(englishFilePath, "english", "assets/maps/npc");

        try {
            NPCMapConversionUtilsKt.convertNpcToBlaze(portugueseFilePath, "portuguese", "assets/maps/npc");
        } catch (Exception e) {
            Gdx.app.log("ERROR", "Failed to convert NPC to Blaze NPC: " + e.getMessage());
        }

        mapManager.setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder()
                .setDrawNameLabels(true)
                .setFacing(ourPlayer.getFacing())
                .setMapBoost(0)
                .setMapId(mapManager.getMapId())
                .setPosX((int) ourPlayer.getPosition().x)
                .setPosY((int) ourPlayer.getPosition().y)
                .setMapWeatherId(7)
                .build(), stage, secondaryStage, gameCamera);

        // Only when the IS_TEST_CLIENT system property is "true", ignoring case, does this method
        // itself let the player proceed, clear the map-loading flag and apply the lighting for the
        // current time of day.
        if (System.getProperty("IS_TEST_CLIENT", "false").equalsIgnoreCase("true")) {
            ourPlayer.canProceed(true);
            mapManager.setMapLoading(false);
            TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager);
        }
    }

    /**
     * Edit path. The Apply listener updates the NPC, reloads the map, runs the caller's
     * onEditSuccess callback and closes the window, in that order.
     */
    private void editNpcDialog(Stage stage, int mapId, long npcId, String clientNpcEnglishSpeech, String clientNpcPortugueseSpeech, String npcName, SpriteTable spriteTable, IntSpinnerModel spriteModel) {
        // Must be replaced before npcDialog runs, because npcDialog adds whatever npcNameField
        // holds at that moment to the info table.
        npcNameField = new VisTextArea(npcName);
        this.npcDialog(stage, npcId, clientNpcEnglishSpeech, clientNpcPortugueseSpeech, spriteTable, applyButton);
        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                updateNpcAndSpeech(npcId, mapId, spriteModel);
                reloadMap(mapId, stage);
                onEditSuccess.run();
                npcWindow.close();

            }
        });
    }

    /**
     * Does nothing unless the English area holds non-blank text. In that case the name, sprite,
     * facing and rotation values are saved only through these speech updates.
     */
    private void updateNpcAndSpeech(long npcId, int mapId, IntSpinnerModel spriteModel) {
        if (!StringUtils.trim(npcEnglishScriptField.getText()).isEmpty()) {

            // Handling NPC English Speech
            String npcEnglishSpeech = npcEnglishScriptField.getText();
            StringBuilder npcFinalEnglishSpeech = new StringBuilder();
            // Each line is trimmed and blank lines are dropped. For example, "Hi\n  \n Bye "
            // becomes "Hi\nBye\n".
            String[] npcEnglishSpeeches = npcEnglishSpeech.split(NEW_LINE);

            for (String npcSpeech : npcEnglishSpeeches) {
                String trimmedSpeech = StringUtils.trim(npcSpeech);
                if (!trimmedSpeech.equals(NEW_LINE) && !trimmedSpeech.isEmpty() && StringUtils.isNotBlank(trimmedSpeech)) {
                    npcFinalEnglishSpeech.append(trimmedSpeech)
                            .append(NEW_LINE);
                }
            }

            // The English update passes false as the fourth argument. Both Portuguese branches
            // below pass true.
            this.clientSpeechManager.updateStaticClientNpc(npcFinalEnglishSpeech.toString(), npcId, mapId, false, spriteModel.getValue(), randomRotationCheckBox.isChecked(), npcDirectionField.getText(), npcNameField.getText());

            // Handling NPC Portuguese Speech
            if (!StringUtils.trim(npcPortugueseScriptField.getText()).isEmpty()) {
                String npcPortugueseSpeech = npcPortugueseScriptField.getText();
                StringBuilder npcFinalPortugueseSpeech = new StringBuilder();
                String[] npcPortugueseSpeeches = npcPortugueseSpeech.split(NEW_LINE);

                for (String npcSpeech : npcPortugueseSpeeches) {
                    String trimmedSpeech = StringUtils.trim(npcSpeech);
                    if (!trimmedSpeech.equals(NEW_LINE) && !trimmedSpeech.isEmpty() && StringUtils.isNotBlank(trimmedSpeech)) {
                        npcFinalPortugueseSpeech.append(trimmedSpeech)
                                .append(NEW_LINE);
                    }
                }

                this.clientSpeechManager.updateStaticClientNpc(npcFinalPortugueseSpeech.toString(), npcId, mapId, true, spriteModel.getValue(), randomRotationCheckBox.isChecked(), npcDirectionField.getText(), npcNameField.getText());
            } else {
                // With an empty Portuguese area, the cleaned English speech is saved for the
                // Portuguese side too, as the area's hint text says.
                this.clientSpeechManager.updateStaticClientNpc(npcFinalEnglishSpeech.toString(), npcId, mapId, true, spriteModel.getValue(), randomRotationCheckBox.isChecked(), npcDirectionField.getText(), npcNameField.getText());
            }

        }
    }

    /**
     * Same cleaning and English-to-Portuguese fallback as updateNpcAndSpeech, but this only writes
     * speech. The NPC record itself is written first by the Create listener.
     */
    private void createNpcAndSpeech(long npcId, int mapId) {
        if (!StringUtils.trim(npcEnglishScriptField.getText()).isEmpty()) {

            // Handling NPC English Speech
            String npcEnglishSpeech = npcEnglishScriptField.getText();
            StringBuilder npcFinalEnglishSpeech = new StringBuilder();
            String[] npcEnglishSpeeches = npcEnglishSpeech.split(NEW_LINE);

            for (String npcSpeech : npcEnglishSpeeches) {
                String trimmedSpeech = StringUtils.trim(npcSpeech);
                if (!trimmedSpeech.equals(NEW_LINE) && !trimmedSpeech.isEmpty() && StringUtils.isNotBlank(trimmedSpeech)) {
                    npcFinalEnglishSpeech.append(trimmedSpeech)
                            .append(NEW_LINE);
                }
            }

            this.clientSpeechManager.writeClientNpcSpeech(npcFinalEnglishSpeech.toString(), npcId, mapId, false);

            // Handling NPC Portuguese Speech
            if (!StringUtils.trim(npcPortugueseScriptField.getText()).isEmpty()) {
                String npcPortugueseSpeech = npcPortugueseScriptField.getText();
                StringBuilder npcFinalPortugueseSpeech = new StringBuilder();
                String[] npcPortugueseSpeeches = npcPortugueseSpeech.split(NEW_LINE);

                for (String npcSpeech : npcPortugueseSpeeches) {
                    String trimmedSpeech = StringUtils.trim(npcSpeech);
                    if (!trimmedSpeech.equals(NEW_LINE) && !trimmedSpeech.isEmpty() && StringUtils.isNotBlank(trimmedSpeech)) {
                        npcFinalPortugueseSpeech.append(trimmedSpeech)
                                .append(NEW_LINE);
                    }
                }
                this.clientSpeechManager.writeClientNpcSpeech(npcFinalPortugueseSpeech.toString(), npcId, mapId, true);
            } else {
                // An empty Portuguese area makes the English lines serve as the Portuguese speech.
                this.clientSpeechManager.writeClientNpcSpeech(npcFinalEnglishSpeech.toString(), npcId, mapId, true);
            }
        }
    }

    /**
     * Lays out the info table, the two speech areas, the sprite preview and the buttons, then
     * shows the window. The applyButton parameter shadows the field and is the Create button in
     * create mode.
     */
    private void npcDialog(Stage stage, long npcId, String clientNpcEnglishSpeech, String clientNpcPortugueseSpeech, SpriteTable spriteTable, VisTextButton applyButton) {
        npcInfoTable.add(new VisLabel("NPC ID: "));
        npcInfoTable.add(new VisLabel(String.valueOf(npcId))).row();
        npcInfoTable.add(new VisLabel("Npc Name: "));
        npcInfoTable.add(npcNameField).row();
        npcInfoTable.add(new VisLabel("Sprite (Please use only the good looking/latest ones): "));
        npcInfoTable.add(npcSpriteSpinner).row();
        npcInfoTable.add(new VisLabel("Npc Facing"));
        npcInfoTable.add(npcDirectionField)
                .row();
        npcInfoTable.add(randomRotationCheckBox).row();

        npcDirectionField.setMessageText("UP/DOWN/LEFT/RIGHT");

        npcEnglishScriptField = new VisTextArea(clientNpcEnglishSpeech);
        npcPortugueseScriptField = new VisTextArea(clientNpcPortugueseSpeech);

        // When editing an NPC with no English speech, Apply starts disabled. Create was already
        // disabled in the constructor.
        if (npcEnglishScriptField.isEmpty()) {
            applyButton.setDisabled(true);
        }

        // Fires on typed keys and toggles both buttons together. Text set through setText, such as
        // generated text, does not pass through here.
        npcEnglishScriptField.setTextFieldListener((textField, c) -> {
            if (!textField.isEmpty()) {
                applyButton.setDisabled(false);
                createButton.setDisabled(false);
            } else {
                applyButton.setDisabled(true);
                createButton.setDisabled(true);
            }
        });

        npcSpeechTable.add(new VisLabel("Npc English Field")).left();
        npcSpeechTable.add(npcEnglishScriptField)
                .width(350)
                .height(200)
                .padTop(3)
                .row();
        npcSpeechTable.add(new VisLabel("Npc Portuguese Field")).left();
        npcSpeechTable.add(npcPortugueseScriptField)
                .width(350)
                .height(200)
                .padTop(3)
                .row();

        npcPortugueseScriptField.setMessageText("You can leave this empty. Tool will use the english speech for PT speech as well.");

        npcWindow.addCloseButton();

        // The info table takes its own row. The speech table and sprite preview share the next
        // row.
        npcWindow.add(npcInfoTable).row();
        npcWindow.add(npcSpeechTable);
        npcWindow.add(spriteTable).row();

        VisTextButton generateChatGptFlavourText = new VisTextButton("Generate Flavour Text");

        npcWindow.add(applyButton, generateChatGptFlavourText).bottom().right();

        generateChatGptFlavourText.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                VisWindow window = new VisWindow("Seelct Prompt");
                VisTable selectablePrompts = new VisTable();
                // Lists preset themes. Text in the custom area below takes precedence over the
                // selected theme.
                SelectBox<String> prompts = new SelectBox<>(UIUtils.getDefaultMiniSelectBoxStyle());
                Array<String> items = new Array<>();
                items.addAll("Pun", "Information regarding a city in Hoenn", "Fun of the trainer who is interacting", "Serious information", "Mysterious", "Confusing");
                prompts.setItems(items);
                selectablePrompts.add(prompts);
                window.add(selectablePrompts).row();
                VisTextArea customInput = new VisTextArea("");
                customInput.setMessageText("Or Add a custom dialogue request here...");
                window.add().height(20).row();
                window.add(customInput).width(300).height(100).row();
                VisTextButton generatePrompt = new VisTextButton("Generate Prompt");
                window.add().height(20).row();
                window.add(generatePrompt);
                generatePrompt.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        window.fadeOut();
                        npcEnglishScriptField.setText("Generating...");
                        // The window fades out and the English area shows "Generating..." until
                        // the callback replaces it.
                        if (!customInput.isEmpty()) {
                            ChatGPTPromptProvider.callChatGPTAPI(gptResponseList, createPrompt(customInput.getText()), t -> {
                                // Generated text fills both language areas with the same string.
                                npcEnglishScriptField.setText(t);
                                npcPortugueseScriptField.setText(t);
                            });
                        } else {
                            ChatGPTPromptProvider.callChatGPTAPI(gptResponseList, createPrompt(prompts.getSelected()), t -> {
                                npcEnglishScriptField.setText(t);
                                npcPortugueseScriptField.setText(t);
                            });
                        }
                    }
                });
                window.addCloseButton();
                window.closeOnEscape();
                window.centerWindow();
                window.pack();
                // Selecting the first theme up front means getSelected() has a value even if the
                // user never opens the list.
                prompts.setSelectedIndex(0);
                stage.addActor(window.fadeIn());
            }
        });

        // pack() sizes the window to the content added above before it fades in on the stage.
        npcWindow.pack();
        stage.addActor(npcWindow.fadeIn());
    }

    /**
     * Wraps the chosen theme or custom text in a fixed instruction asking for one line of NPC
     * dialogue of at most 20 words.
     */
    private static String createPrompt(String selected) {
        return "Generate 1 single Dialogue spoken by a Pokemon NPC. Its the dialogue that gets spoken when player interacts with NPC. Its like how NPC dialogue is.\n" +
                "The single dialogue should not be more than 20 words.\n" +
                "The single dialogue should follow the following theme: " + selected + "\n" +
                "Only respond back with 1 single dialogue not multiple and keep english not too complex.";
    }


    /**
     * Sets the window to resizable, centred, modal and closable with Escape. The constructor calls
     * it before any content is added.
     */
    public void buildContainer() {
        npcWindow.getTitleLabel().setVisible(true);
        npcWindow.setResizable(true);
        npcWindow.centerWindow();
        npcWindow.closeOnEscape();
        npcWindow.setModal(true);
    }

    /**
     * Preview of a sprite ID: the idle frame of the NPC animation facing down, shown above a 200
     * by 200 mugshot.
     */
    static class SpriteTable extends VisTable {

        private ClientNpcAnimation animation;
        private Texture mugshot;

        private void addSprite(String id) {
            // The id always comes from String.valueOf of an int here, so parseInt receives digits.
            animation = AnimationFactory.forClientNpc(Integer.parseInt(id), NetworkProtocol.NetworkMessage.Direction.DOWN);
            FileHandle internal = Gdx.files.internal("assets/mugshots/" + id + ".png");
            // Mugshots are looked up by sprite ID. When that file is missing, the fixed 1000.png
            // image is used instead.
            if (internal.exists()) {
                mugshot = new Texture(internal);
            } else {
                mugshot = new Texture("assets/mugshots/1000.png");
            }
            VisImage mugshotImage = new VisImage(new TextureRegionDrawable(new TextureRegion(mugshot)));
            VisImage animationImage = new VisImage(animation.getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN));

            add(animationImage).row();
            add(mugshotImage)
                    .width(200)
                    .height(200)
                    .row();
        }

        /**
         * Overridden so that replacing the preview also frees the textures. addSprite overwrites
         * both references, so clear() has to come first, as the spinner listener does.
         */
        @Override
        public void clear() {
            super.clear();
            if (animation != null) {
                animation.dispose();
            }
            if (mugshot != null) {
                mugshot.dispose();
            }
        }
    }
}
