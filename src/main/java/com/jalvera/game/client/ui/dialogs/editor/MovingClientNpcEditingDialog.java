/*
 * Builds a window for placing a new moving NPC on a clicked tile, or for changing an existing one,
 * then writes it into every per-language client NPC XML file and reloads the current map so the
 * change shows. The create constructor lays out the form through addContent. The edit constructor
 * does so through editNpc with the stored values filled in. Both share getSpriteRoot for the
 * sprite spinner and preview, createRow for labelled rows and isValid for the path text. Saving
 * goes through saveNpc, or through a deletion by id followed by saveEditedNpc, then converts the
 * English file, rebuilds the map at the player's position and closes. The fields model,
 * spriteTable and type are shared state that listeners read only when they fire, so they see the
 * latest getSpriteRoot call and type choice.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.util.TableUtils;
import com.kotcrab.vis.ui.util.Validators;
import com.kotcrab.vis.ui.widget.BusyBar;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextArea;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.AnimationFactory;
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;
import com.jalvera.game.client.util.NPCMapConversionUtilsKt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class MovingClientNpcEditingDialog extends PBOWindow {

    /**
     * Separator that splits the interact speech into one speech element per line; a Windows line
     * ending would leave a trailing carriage return, which the later trim removes.
     */
    private static final String NEW_LINE = "\n";
    /**
     * Range 1 to 5000, set in getSpriteRoot and replaced on each call; its value at save time
     * becomes the sprite attribute.
     */
    private IntSpinnerModel model;                              //Spinner model

    /**
     * Rebuilt in place by clear followed by addSprite whenever the spinner or the type box
     * changes.
     */
    private SpriteTable spriteTable;                            //Table for NPC Sprite

    /**
     * Holds NPC or POKEMON in upper case; SpriteTable compares it exactly to pick the preview, and
     * it is written lower-cased as the type attribute.
     */
    private String type = "NPC";                                //Default NPC Type

    private final MapManager mapManager;                        //Map Manager for our game map
    private final Stage stage;                                  //Main stage of our game
    private final Stage secondaryStage;                         //Secondary stage

    private final OurPlayer ourPlayer;                          //Our Player Instance
    private final OrthographicCamera gameCamera;                //Main orthographic Camera of game

    /**
     * A do-nothing Runnable in create mode; in edit mode it runs after the language files are
     * rewritten and before the conversion and map reload.
     */
    private final Runnable onEditSuccess;                       //Action that needs to be invoked after successful editing
    /**
     * Result of getNonInvertedTiledCoordinates for the clicked tile; only the create path writes
     * it, cast to int, into the x and y attributes.
     */
    private final Vector2 cell;                                 //Cell for which NPC needs to be created
    /**
     * Read for the next free id in create mode and handed to the conversion step after every save.
     */
    private final Path englishNpcFilePath;                      //Local English version of the Npc file
    private final Path tmxFilePath;                             //Server Map file for the .tmx file

    /**
     * Map {@link MovingClientNpcEditingDialog} constructor which will be used for creation of a new moving Npc
     *
     * @param mapManager Main Map Manager for the game
     * @param tileX X coordinate for which Npc needs to be added
     * @param tileY Y coordinate for which Npc needs to be added
     * @param stage Main stage of the game
     * @param secondaryStage Secondary stage
     * @param ourPlayer Our Player instance
     * @param gameCamera Main orthographic game camera
     */
    MovingClientNpcEditingDialog(MapManager mapManager, int tileX, int tileY, Stage stage, Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera gameCamera) {
        // Create-mode setup: builds the form, then adds the close button, centres, enables Escape
        // and packs. A FileNotFoundException from building the form is rethrown unchecked as
        // GdxRuntimeException.
        super(mapManager);
        this.mapManager = mapManager;
        this.stage = stage;
        this.secondaryStage = secondaryStage;
        this.ourPlayer = ourPlayer;
        this.gameCamera = gameCamera;
        this.onEditSuccess = new Runnable() {
            @Override
            public void run() {

            }
        };
        this.cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        this.englishNpcFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId()));
        this.tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT, mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));
        // Created before addContent runs, because addContent reads this file to pick the next free
        // id and would otherwise have nothing to read.
        if (!Files.exists(englishNpcFilePath)) {
            EditorUtils.createFileWithEmptyNpc(englishNpcFilePath);
        }
        try {
            addContent();
            addCloseButton();
            centerWindow();
            closeOnEscape();
            pack();
        } catch (FileNotFoundException fileNotFoundException) {
            throw new GdxRuntimeException(fileNotFoundException);
        }
    }

    /**
     * Map {@link MovingClientNpcEditingDialog} constructor which will be used for editing an existing moving Npc
     *
     * @param mapManager Main Map Manager for the game
     * @param tileX X coordinate for which Npc needs to be added
     * @param tileY Y coordinate for which Npc needs to be added
     * @param stage Main stage of the game
     * @param secondaryStage Secondary stage
     * @param ourPlayer Our Player instance
     * @param gameCamera Main orthographic game camera
     */
    MovingClientNpcEditingDialog(MapManager mapManager, int tileX, int tileY, Stage stage, Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera gameCamera, int npcId, int sprite, int x, int y, String npcType, String npcName, String direction, String gap, String npcPath, String npcSpeech, String npcCollisionSpeech, boolean npcShouldSleep, Runnable onEditSuccess) {
        // Edit-mode setup: the form is filled with the values passed in, and the stored id, x and
        // y are kept for the rewritten entry. This constructor does not create a missing English
        // file. It wraps FileNotFoundException in a plain RuntimeException.
        this.mapManager = mapManager;
        this.stage = stage;
        this.secondaryStage = secondaryStage;
        this.ourPlayer = ourPlayer;
        this.gameCamera = gameCamera;
        this.onEditSuccess = onEditSuccess;
        this.cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        this.englishNpcFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId()));
        this.tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT, mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));
        // Upper-casing lets a stored value such as npc match the NPC item in the type box and the
        // exact NPC comparison in SpriteTable.addSprite.
        this.type = npcType.toUpperCase(Locale.ENGLISH);
        try {
            editNpc(npcId, sprite, x, y, npcType, npcName, direction, gap, npcPath, npcSpeech, npcCollisionSpeech, npcShouldSleep);
            addCloseButton();
            centerWindow();
            closeOnEscape();
            pack();
        } catch (FileNotFoundException fileNotFoundException) {
            throw new RuntimeException(fileNotFoundException);
        }
    }

    /**
     * Lays out the create form in two columns, with inputs on the left and the sprite spinner and
     * preview on the right, and wires every listener. All listeners close over the local widgets,
     * the command stack and the counters declared here.
     */
    private void addContent() throws FileNotFoundException {
        VisTable inputDataRoot = new VisTable();
        VisTable spriteDataRoot = new VisTable();
        TableUtils.setSpacingDefaults(inputDataRoot);
        TableUtils.setSpacingDefaults(spriteDataRoot);
        inputDataRoot.add(createRow("X : ", new VisLabel(String.valueOf(cell.x)))).expandX().left().row();
        inputDataRoot.add(createRow("Y : ", new VisLabel(String.valueOf(cell.y)))).expandX().left().row();
        // Computed once while the form is built; the save listener captures this value, so the id
        // stays the same however long the dialog stays open.
        int nextAvailableNpcId = EditorUtils.getNextAvailableClientNpcId(englishNpcFilePath);
        inputDataRoot.add(createRow("ID : ", new VisLabel(String.valueOf(nextAvailableNpcId)))).expandX().left().row();
        SelectBox.SelectBoxStyle defaultSelectBoxStyle = UIUtils.getDefaultSelectBoxStyle(new BitmapFont());
        VisSelectBox<String> typeBox = new VisSelectBox<>(defaultSelectBoxStyle);
        typeBox.setItems("NPC", "POKEMON");
        inputDataRoot.add(typeBox).expandX().left().row();
        inputDataRoot.pad(2f);
        typeBox.setSelectedIndex(0);
        // Attached after the initial selection so that selection does not reach it; spriteTable
        // does not exist until getSpriteRoot runs near the end of this method, and the listener
        // reads the field only on a later user change.
        typeBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Redraws the preview for the current spinner value under the new type, since NPC
                // and POKEMON use different animations and only NPC adds a mugshot.
                type = typeBox.getSelected();
                spriteTable.clear();
                spriteTable.addSprite(String.valueOf(model.getValue()));
            }
        });
        VisTextField name = new VisTextField();
        inputDataRoot.add(createRow("Name : ", name)).expandX().left().row();
        inputDataRoot.pad(2f);
        VisValidatableTextField facing = new VisValidatableTextField("DOWN");
        // Accepts only an exact Direction constant name; valueOf is case-sensitive and throws for
        // anything else, and the catch turns that into false, so down fails while DOWN passes.
        facing.addValidator(input -> {
            try {
                NetworkProtocol.NetworkMessage.Direction.valueOf(input);
                return true;
            } catch (Exception exception) {
                return false;
            }
        });
        inputDataRoot.add(createRow("Facing : ", facing)).expandX().left().row();
        inputDataRoot.pad(2f);
        // IntegerValidator requires text that parses as an int; the default of 4 becomes the gap
        // attribute of onCollisionSpeech.
        VisValidatableTextField popupDelay = new VisValidatableTextField(new Validators.IntegerValidator());
        popupDelay.setText("4");
        inputDataRoot.add(createRow("Delay between collision speech appearance: ", popupDelay)).expandX().left().row();
        inputDataRoot.pad(2f);
        VisTextField path = new VisTextField();
        VisTextButton clear = new VisTextButton("Clear");
        // Disabled so the text can change only through the direction buttons and Clear, which
        // keeps it in the UPx2,LEFTx3 form the button listeners parse back.
        path.setDisabled(true);
        VisLabel pathTextLabel = new VisLabel("Path (Direction UP, DOWN, LEFT, RIGHT " + "with xNumber)");
        pathTextLabel.setWrap(true);
        inputDataRoot.add(pathTextLabel).width(300f).row();
        VisTable outerTable = new VisTable();
        VisTable innerTable = new VisTable();
        VisLabel upLabel = new VisLabel("UP"), downLabel = new VisLabel("DOWN"), leftLabel = new VisLabel("LEFT"), rightLabel = new VisLabel("RIGHT");
        VisTextButton upPlusButton = new VisTextButton("+");
        VisTextButton upMinusButton = new VisTextButton("-");
        VisTextButton downPlusButton = new VisTextButton("+");
        VisTextButton downMinusButton = new VisTextButton("-");
        VisTextButton leftPlusButton = new VisTextButton("+");
        VisTextButton leftMinusButton = new VisTextButton("-");
        VisTextButton rightPlusButton = new VisTextButton("+");
        VisTextButton rightMinusButton = new VisTextButton("-");
        innerTable.add(upLabel).colspan(2).expandX().center().width(60f).pad(2f);
        innerTable.add(downLabel).colspan(2).expandX().center().width(60f).pad(2f);
        innerTable.add(leftLabel).colspan(2).expandX().center().width(60f).pad(2f);
        innerTable.add(rightLabel).colspan(2).expandX().center().width(60f).pad(2f).row();
        innerTable.add(upPlusButton).expandX().left();
        innerTable.add(upMinusButton).expandX().left().padRight(2f);
        innerTable.add(downPlusButton).expandX().left();
        innerTable.add(downMinusButton).expandX().left().padRight(2f);
        innerTable.add(leftPlusButton).expandX().center();
        innerTable.add(leftMinusButton).expandX().center().padRight(2f);
        innerTable.add(rightPlusButton).expandX().center();
        innerTable.add(rightMinusButton).expandX().center().pad(2f).row();
        // The stack top is the direction of the last segment in path, because a direction is
        // pushed only when a new segment is appended. count holds the step number last written for
        // UP, DOWN, LEFT and RIGHT at indexes 0 to 3.
        Stack<String> commands = new Stack<>();
        int[] count = {0, 0, 0, 0};
        upPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // If the path already has segments, pressing the last segment's direction raises
                // its number; any other direction appends a new segment at 1. Example: from empty,
                // UP+, UP+, DOWN+ gives UPx1, then UPx2, then UPx2,DOWNx1.
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("UP") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        // Walks back from the end, collecting characters until the last x, so the
                        // digits arrive reversed: for UPx12, num becomes 21 and i stops at the
                        // index of that x.
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        // Reversing restores the digit order, turning 21 back into 12, before
                        // parsing.
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[0] = x;
                        // Keeps the text before the x and writes the new number after it: UPx12
                        // with i at 2 becomes UP followed by x13.
                        path.setText(path.getText().substring(0, i) + "x" + count[0]);
                    } else {
                        // A new UP segment restarts at 1 even if an earlier UP segment reached a
                        // larger number, since each segment counts only its own steps.
                        count[0] = 0;
                        path.appendText(",UP" + "x" + ++count[0]);
                    }
                    // Pushed only on a change of direction, so the stack holds one entry per
                    // segment rather than one per press.
                    if (!commands.peek().equals("UP")) commands.push("UP");
                } else if (path.isEmpty()) {
                    path.setText("UP" + "x" + ++count[0]);
                    commands.push("UP");
                }
            }
        });
        upMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Acts only when the last segment is UP and its count is above 0, so it never
                // changes an earlier segment. It can lower UPx1 to UPx0, after which the count
                // check stops further presses; it never removes the segment or pops the stack.
                if (count[0] > 0 && !commands.isEmpty() && commands.peek().equals("UP") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[0] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[0]);
                }
            }
        });
        // Same segment logic as the UP plus button, using DOWN and count index 1.
        downPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("DOWN") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[1] = x;
                        path.setText(path.getText().substring(0, i) + "x" + count[1]);
                    } else {
                        count[1] = 0;
                        path.appendText(",DOWN" + "x" + ++count[1]);
                    }
                    if (!commands.peek().equals("DOWN")) commands.push("DOWN");
                } else if (path.isEmpty()) {
                    path.setText("DOWN" + "x" + ++count[1]);
                    commands.push("DOWN");
                }
            }
        });
        // Same as the UP minus button, using DOWN and count index 1.
        downMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (count[1] > 0 && !commands.isEmpty() && commands.peek().equals("DOWN") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[1] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[1]);
                }
            }
        });
        // Same segment logic as the UP plus button, using LEFT and count index 2.
        leftPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("LEFT") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[2] = x;
                        path.setText(path.getText().substring(0, i) + "x" + count[2]);
                    } else {
                        count[2] = 0;
                        path.appendText(",LEFT" + "x" + ++count[2]);
                    }
                    if (!commands.peek().equals("LEFT")) commands.push("LEFT");
                } else if (path.isEmpty()) {
                    path.setText("LEFT" + "x" + ++count[2]);
                    commands.push("LEFT");
                }
            }
        });
        // Same as the UP minus button, using LEFT and count index 2.
        leftMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (count[2] > 0 && !commands.isEmpty() && commands.peek().equals("LEFT") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[2] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[2]);
                }
            }
        });
        // Same segment logic as the UP plus button, using RIGHT and count index 3.
        rightPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("RIGHT") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[3] = x;
                        path.setText(path.getText().substring(0, i) + "x" + count[3]);
                    } else {
                        count[3] = 0;
                        path.appendText(",RIGHT" + "x" + ++count[3]);
                    }
                    if (!commands.peek().equals("RIGHT")) commands.push("RIGHT");
                } else if (path.isEmpty()) {
                    path.setText("RIGHT" + "x" + ++count[3]);
                    commands.push("RIGHT");
                }
            }
        });
        // Same as the UP minus button, using RIGHT and count index 3.
        rightMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (count[3] > 0 && !commands.isEmpty() && commands.peek().equals("RIGHT") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[3] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[3]);
                }
            }
        });
        outerTable.add(innerTable);
        clear.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The text, all four counters and the stack are reset together, because the plus
                // and minus listeners rely on the stack top and counters matching the text.
                path.setText("");
                count[0] = 0;
                count[1] = 0;
                count[2] = 0;
                count[3] = 0;
                commands.removeAllElements();
            }
        });
        inputDataRoot.add(outerTable).expandX().left().width(300f).row();
        inputDataRoot.add(path).expandX().left().width(260f);
        inputDataRoot.add(clear).expandX().left().row();
        inputDataRoot.pad(2f);
        VisTextArea speechArea = new VisTextArea();
        inputDataRoot.add("On Interact Speech (Use Enter for multi-line speech)").row();
        inputDataRoot.add(speechArea).expandX().left().width(260f).height(100f).row();
        inputDataRoot.pad(2f);
        VisTextField collisionSpeech = new VisTextField();
        inputDataRoot.add("On Collision Speech (One liner only)").row();
        inputDataRoot.add(collisionSpeech).expandX().left().width(260f).row();
        inputDataRoot.pad(2f);

        VisTextButton saveButton = new VisTextButton("Save Npc");
        // Checked by default; when checked, the saved entry carries a shouldSleep attribute with
        // an empty value.
        VisCheckBox shouldSleep = new VisCheckBox("Should Sleep While Walking?", true);
        inputDataRoot.add(shouldSleep).expandX().left().row();
        inputDataRoot.pad(2f);
        inputDataRoot.pad(2f);
        inputDataRoot.add(saveButton).row();
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Saves only when every check passes; a failed check leaves the dialog open and
                // shows no message.
                if (!name.isEmpty() &&
                        facing.isInputValid() &&
                        !path.isEmpty() &&
                        !popupDelay.getText().isEmpty() &&
                        popupDelay.isInputValid() &&
                        isValid(path)) {
                    // Writes the entry into every language file first, so the English file already
                    // holds the new NPC when it is converted below.
                    saveNpc(nextAvailableNpcId, name.getText(), facing.getText(), path.getText(), shouldSleep.isChecked(), model.getValue(), collisionSpeech.getText(), speechArea.getText(), popupDelay.getText());
                    // A busy bar is added to this window while the conversion and reload run.
                    add(new BusyBar()).grow();
                    // Converts the English NPC file into the client map NPC data under
                    // assets/maps/npc so the reload below picks up the new entry.
                    NPCMapConversionUtilsKt.convertNpcToBlaze(englishNpcFilePath, "english", "assets/maps/npc");
                    // Reloads the current map through a SwitchMapMessage carrying the player's
                    // facing and integer position, so the player stays in place. Weather id 7 and
                    // boost 0 are passed as fixed values.
                    mapManager.setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder()
                            .setDrawNameLabels(true)
                            .setFacing(ourPlayer.getFacing())
                            .setMapBoost(0F)
                            .setMapId(mapManager.getMapId())
                            .setPosX((int) ourPlayer.getPosition().x)
                            .setPosY((int) ourPlayer.getPosition().y)
                            .setMapWeatherId(7)
                            .build(), stage, secondaryStage, gameCamera);
                    // Runs only when the IS_TEST_CLIENT system property equals true in any case;
                    // these steps release the player, clear the loading flag and apply map
                    // lighting, and otherwise the dialog leaves them out.
                    if (System.getProperty("IS_TEST_CLIENT", "false").equalsIgnoreCase("true")) {
                        ourPlayer.canProceed(true);
                        mapManager.setMapLoading(false);
                        TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager);
                    }
                    close();
                }
            }
        });

        // The new NPC's preview starts at sprite 8; this call also sets the model and spriteTable
        // fields that the listeners above read.
        spriteDataRoot.add(getSpriteRoot(8));
        add(inputDataRoot).expandY().top();
        add(spriteDataRoot).expandY().top();
    }

    /**
     * Checks each comma-separated segment: it is trimmed, split on X if it contains an upper-case
     * X and on x otherwise, and must have a Direction name before the separator and an int after
     * it. Example: UPx3, LEFTx2 passes. UPx fails, because split drops the trailing empty piece
     * and leaves one. UPx3x4 passes, as only the first two pieces are checked.
     */
    private boolean isValid(VisTextField pathElement) {
        if (pathElement.isEmpty()) return false;
        String[] paths = pathElement.getText().split(",");
        for (String path : paths) {
            path = path.trim();
            String delimiter = "X";
            if (!path.contains("X")) delimiter = "x";
            String[] pathWithLength = path.split(delimiter);
            if (pathWithLength.length == 1) return false;
            try {
                NetworkProtocol.NetworkMessage.Direction.valueOf(pathWithLength[0]);
                Integer.parseInt(pathWithLength[1]);
            } catch (Exception exception) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the same form as addContent, prefilled from the stored entry and keeping its id; the
     * points that differ are noted where they appear.
     */
    private void editNpc(int npcId, int spriteNum, int x, int y, String npcType, String npcName, String direction, String gap, String npcPath, String npcSpeech, String npcCollisionSpeech, boolean npcShouldSleep) throws FileNotFoundException {
        VisTable inputDataRoot = new VisTable();
        VisTable spriteDataRoot = new VisTable();
        TableUtils.setSpacingDefaults(inputDataRoot);
        TableUtils.setSpacingDefaults(spriteDataRoot);
        inputDataRoot.add(createRow("X : ", new VisLabel(String.valueOf(x)))).expandX().left().row();
        inputDataRoot.add(createRow("Y : ", new VisLabel(String.valueOf(y)))).expandX().left().row();
        // The stored id is reused, so the rewritten entry carries the same id that the deletion
        // step removes before saving.
        int nextAvailableNpcId = npcId;
        inputDataRoot.add(createRow("ID : ", new VisLabel(String.valueOf(nextAvailableNpcId)))).expandX().left().row();
        SelectBox.SelectBoxStyle defaultSelectBoxStyle = UIUtils.getDefaultSelectBoxStyle(new BitmapFont());
        VisSelectBox<String> typeBox = new VisSelectBox<>(defaultSelectBoxStyle);
        typeBox.setItems("NPC", "POKEMON");
        inputDataRoot.add(typeBox).expandX().left().row();
        inputDataRoot.pad(2f);
        // Set before the listener is attached, so this programmatic selection does not redraw the
        // preview.
        typeBox.setSelected(npcType.toUpperCase());
        // Creates model and spriteTable before the listeners below are wired. The call at the end
        // of this method replaces both, and the listeners read the fields when they fire, so they
        // use that second pair.
        getSpriteRoot(spriteNum);
        typeBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                type = typeBox.getSelected();
                spriteTable.clear();
                spriteTable.addSprite(String.valueOf(model.getValue()));
            }
        });
        VisTextField name = new VisTextField(npcName);
        inputDataRoot.add(createRow("Name : ", name)).expandX().left().row();
        inputDataRoot.pad(2f);
        VisValidatableTextField facing = new VisValidatableTextField(direction);
        facing.addValidator(input -> {
            try {
                NetworkProtocol.NetworkMessage.Direction.valueOf(input);
                return true;
            } catch (Exception exception) {
                return false;
            }
        });
        inputDataRoot.add(createRow("Facing : ", facing)).expandX().left().row();
        inputDataRoot.pad(2f);
        VisValidatableTextField popupDelay = new VisValidatableTextField(new Validators.IntegerValidator());
        popupDelay.setText(gap);
        inputDataRoot.add(createRow("Delay between collision speech appearance: ", popupDelay)).expandX().left().row();
        inputDataRoot.pad(2f);
        // The stored path is shown as is, but the command stack and counters below start empty.
        VisTextField path = new VisTextField(npcPath);
        VisTextButton clear = new VisTextButton("Clear");
        path.setDisabled(true);
        VisLabel pathTextLabel = new VisLabel("Path (Direction UP, DOWN, LEFT, RIGHT " + "with xNumber)");
        pathTextLabel.setWrap(true);
        inputDataRoot.add(pathTextLabel).width(300f).row();
        VisTable outerTable = new VisTable();
        VisTable innerTable = new VisTable();
        VisLabel upLabel = new VisLabel("UP"), downLabel = new VisLabel("DOWN"), leftLabel = new VisLabel("LEFT"), rightLabel = new VisLabel("RIGHT");
        VisTextButton upPlusButton = new VisTextButton("+");
        VisTextButton upMinusButton = new VisTextButton("-");
        VisTextButton downPlusButton = new VisTextButton("+");
        VisTextButton downMinusButton = new VisTextButton("-");
        VisTextButton leftPlusButton = new VisTextButton("+");
        VisTextButton leftMinusButton = new VisTextButton("-");
        VisTextButton rightPlusButton = new VisTextButton("+");
        VisTextButton rightMinusButton = new VisTextButton("-");
        innerTable.add(upLabel).colspan(2).expandX().center().width(60f).pad(2f);
        innerTable.add(downLabel).colspan(2).expandX().center().width(60f).pad(2f);
        innerTable.add(leftLabel).colspan(2).expandX().center().width(60f).pad(2f);
        innerTable.add(rightLabel).colspan(2).expandX().center().width(60f).pad(2f).row();
        innerTable.add(upPlusButton).expandX().left();
        innerTable.add(upMinusButton).expandX().left().padRight(2f);
        innerTable.add(downPlusButton).expandX().left();
        innerTable.add(downMinusButton).expandX().left().padRight(2f);
        innerTable.add(leftPlusButton).expandX().center();
        innerTable.add(leftMinusButton).expandX().center().padRight(2f);
        innerTable.add(rightPlusButton).expandX().center();
        innerTable.add(rightMinusButton).expandX().center().pad(2f).row();
        // Starts empty even though path is prefilled, so the plus buttons stay inactive and the
        // minus buttons fail their count check until Clear empties the field. From then on the
        // path is rebuilt exactly as in create mode.
        Stack<String> commands = new Stack<>();
        int[] count = {0, 0, 0, 0};
        // Same segment logic as the UP plus button in addContent.
        upPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("UP") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[0] = x;
                        path.setText(path.getText().substring(0, i) + "x" + count[0]);
                    } else {
                        count[0] = 0;
                        path.appendText(",UP" + "x" + ++count[0]);
                    }
                    if (!commands.peek().equals("UP")) commands.push("UP");
                } else if (path.isEmpty()) {
                    path.setText("UP" + "x" + ++count[0]);
                    commands.push("UP");
                }

            }
        });
        // Same as the UP minus button in addContent.
        upMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (count[0] > 0 && !commands.isEmpty() && commands.peek().equals("UP") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[0] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[0]);
                }
            }
        });
        // Same segment logic as in addContent, using DOWN and count index 1.
        downPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("DOWN") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[1] = x;
                        path.setText(path.getText().substring(0, i) + "x" + count[1]);
                    } else {
                        count[1] = 0;
                        path.appendText(",DOWN" + "x" + ++count[1]);
                    }
                    if (!commands.peek().equals("DOWN")) commands.push("DOWN");
                } else if (path.isEmpty()) {
                    path.setText("DOWN" + "x" + ++count[1]);
                    commands.push("DOWN");
                }
            }
        });
        // Same as the DOWN minus button in addContent.
        downMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (count[1] > 0 && !commands.isEmpty() && commands.peek().equals("DOWN") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[1] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[1]);
                }
            }
        });
        // Same segment logic as in addContent, using LEFT and count index 2.
        leftPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("LEFT") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[2] = x;
                        path.setText(path.getText().substring(0, i) + "x" + count[2]);
                    } else {
                        count[2] = 0;
                        path.appendText(",LEFT" + "x" + ++count[2]);
                    }
                    if (!commands.peek().equals("LEFT")) commands.push("LEFT");
                } else if (path.isEmpty()) {
                    path.setText("LEFT" + "x" + ++count[2]);
                    commands.push("LEFT");
                }
            }
        });
        // Same as the LEFT minus button in addContent.
        leftMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (count[2] > 0 && !commands.isEmpty() && commands.peek().equals("LEFT") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[2] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[2]);
                }
            }
        });
        // Same segment logic as in addContent, using RIGHT and count index 3.
        rightPlusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (!commands.isEmpty()) {
                    if (commands.peek().equals("RIGHT") && path.getText().length() > 1) {
                        int i;
                        String num = "";
                        for (i = path.getText().length() - 1; i >= 0; i--) {
                            char current = path.getText().charAt(i);
                            if (current != 'x') num += path.getText().charAt(i);
                            else break;
                        }
                        StringBuilder reversedStringBuilder = new StringBuilder(num);
                        reversedStringBuilder.reverse();
                        String reversedString = reversedStringBuilder.toString();
                        int x = Integer.parseInt(reversedString);
                        x++;
                        count[3] = x;
                        path.setText(path.getText().substring(0, i) + "x" + count[3]);
                    } else {
                        count[3] = 0;
                        path.appendText(",RIGHT" + "x" + ++count[3]);
                    }
                    if (!commands.peek().equals("RIGHT")) commands.push("RIGHT");
                } else if (path.isEmpty()) {
                    path.setText("RIGHT" + "x" + ++count[3]);
                    commands.push("RIGHT");
                }
            }
        });
        // Same as the RIGHT minus button in addContent.
        rightMinusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (count[3] > 0 && !commands.isEmpty() && commands.peek().equals("RIGHT") && path.getText().length() > 1) {
                    int i;
                    String num = "";
                    for (i = path.getText().length() - 1; i >= 0; i--) {
                        char current = path.getText().charAt(i);
                        if (current != 'x') num += path.getText().charAt(i);
                        else break;
                    }
                    StringBuilder reversedStringBuilder = new StringBuilder(num);
                    reversedStringBuilder.reverse();
                    String reversedString = reversedStringBuilder.toString();
                    int x = Integer.parseInt(reversedString);
                    x--;
                    count[3] = x;
                    path.setText(path.getText().substring(0, i) + "x" + count[3]);
                }
            }
        });
        outerTable.add(innerTable);
        clear.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Resets the text, counters and stack together; this is the only way to start
                // editing a prefilled path with the buttons.
                path.setText("");
                count[0] = 0;
                count[1] = 0;
                count[2] = 0;
                count[3] = 0;
                commands.removeAllElements();
            }
        });
        inputDataRoot.add(outerTable).expandX().left().width(300f).row();
        inputDataRoot.add(path).expandX().left().width(260f);
        inputDataRoot.add(clear).expandX().left().row();
        inputDataRoot.pad(2f);
        VisTextArea speechArea = new VisTextArea(npcSpeech);
        inputDataRoot.add("On Interact Speech (Use Enter for multi-line speech)").row();
        inputDataRoot.add(speechArea).expandX().left().width(260f).height(100f).row();
        inputDataRoot.pad(2f);
        VisTextField collisionSpeech = new VisTextField(npcCollisionSpeech);
        inputDataRoot.add("On Collision Speech (One liner only)").row();
        inputDataRoot.add(collisionSpeech).expandX().left().width(260f).row();
        inputDataRoot.pad(2f);

        VisTextButton saveButton = new VisTextButton("Apply Changes");
        // Disabled when the stored entry has no interact speech, and toggled on each keystroke by
        // the listener below. A disabled button fires no change event, so applying changes needs
        // some speech text.
        if (speechArea.isEmpty()) saveButton.setDisabled(true);
        speechArea.setTextFieldListener((textField, c) -> {
            if (!textField.isEmpty()) {
                saveButton.setDisabled(false);
            } else {
                saveButton.setDisabled(true);
            }
        });
        VisCheckBox shouldSleep = new VisCheckBox("Should Sleep While Walking?", npcShouldSleep);
        inputDataRoot.add(shouldSleep).expandX().left().row();
        inputDataRoot.pad(2f);
        inputDataRoot.pad(2f);
        inputDataRoot.add(saveButton).row();
        saveButton.addListener(new ChangeListener() {


            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if (!name.isEmpty() &&
                        facing.isInputValid() &&
                        !path.isEmpty() &&
                        !popupDelay.getText().isEmpty() &&
                        popupDelay.isInputValid() &&
                        isValid(path)) {
                    // The old entry is removed and the edited one written in its place
                    ClientNpcDeletionService clientNpcDeletionService = new ClientNpcDeletionService();
                    try {
                        // Removes the stored entry by id for this map before the new one is
                        // written. Any of its checked exceptions is rethrown unchecked, which
                        // stops the save before anything is rewritten.
                        clientNpcDeletionService.deleteNpc(npcId, mapManager.getMapId());
                    } catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException |
                             TransformerException exception) {
                        throw new RuntimeException(exception);
                    }
                    // Writes the stored x and y rather than the clicked cell, so an edit never
                    // moves the NPC's start tile.
                    saveEditedNpc(nextAvailableNpcId, x, y, name.getText(), facing.getText(), path.getText(), shouldSleep.isChecked(), model.getValue(), collisionSpeech.getText(), speechArea.getText(), popupDelay.getText());
                    // Runs once the files hold the edited entry, before the conversion, the map
                    // reload and the dialog closing.
                    onEditSuccess.run();
                    add(new BusyBar()).grow();
                    NPCMapConversionUtilsKt.convertNpcToBlaze(englishNpcFilePath, "english", "assets/maps/npc");
                    mapManager.setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder()
                            .setDrawNameLabels(true)
                            .setFacing(ourPlayer.getFacing())
                            .setMapBoost(0F)
                            .setMapId(mapManager.getMapId())
                            .setPosX((int) ourPlayer.getPosition().x)
                            .setPosY((int) ourPlayer.getPosition().y)
                            .setMapWeatherId(7)
                            .build(), stage, secondaryStage, gameCamera);
                    if (System.getProperty("IS_TEST_CLIENT", "false").equalsIgnoreCase("true")) {
                        ourPlayer.canProceed(true);
                        mapManager.setMapLoading(false);
                        TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager);
                    }
                    close();
                }
            }
        });

        // Builds the final spinner and preview, starting at the stored sprite number.
        spriteDataRoot.add(getSpriteRoot(spriteNum));
        add(inputDataRoot).expandY().top();
        add(spriteDataRoot).expandY().top();
    }

    /**
     * Appends one movingNpc element with the same values to each language's file, first creating
     * an empty file where one is missing, and rewrites each file whole. Any failure is rethrown
     * unchecked partway through the loop, so files handled earlier stay written.
     */
    private void saveNpc(int nextAvailableNpcId, String name, String facing, String path, boolean shouldSleep, int spriteNum, String collisionSpeech, String interactSpeech, String popupDelay) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // Only the folder names are used; each forms that language's file path for this map
            // id.
            for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {
                String folderName = langToFolderEntry.getValue();
                Path npcFile = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapManager.getMapId()));
                if (!Files.exists(npcFile)) EditorUtils.createFileWithEmptyNpc(npcFile);
                // The same builder is reused for each file; parse reads the whole current file so
                // existing entries are kept when it is written back.
                Document npcDocument = docBuilder.parse(npcFile.toFile());
                npcDocument.getDocumentElement().normalize();
                Element movingNpc = npcDocument.createElement("movingNpc");
                movingNpc.setAttribute("id", String.valueOf(nextAvailableNpcId));
                movingNpc.setAttribute("name", name);
                movingNpc.setAttribute("sprite", String.valueOf(spriteNum));
                // Cell coordinates are floats and are cast to int here, so a value of 12.0 is
                // written as 12.
                movingNpc.setAttribute("x", String.valueOf((int) cell.x));
                movingNpc.setAttribute("y", String.valueOf((int) cell.y));
                movingNpc.setAttribute("direction", facing);
                // Always 1; the form has no field for speed.
                movingNpc.setAttribute("speed", "1");
                // Written as npc or pokemon.
                movingNpc.setAttribute("type", type.toLowerCase(Locale.ENGLISH));
                // The flag is carried by the attribute's presence alone; it has an empty value and
                // is left out when unchecked.
                if (shouldSleep) movingNpc.setAttribute("shouldSleep", "");
                Element pathElement = npcDocument.createElement("path");
                pathElement.setTextContent(path);
                movingNpc.appendChild(pathElement);
                // Trimmed first; an empty collision speech still produces an onCollisionSpeech
                // element that carries only the gap.
                collisionSpeech = StringUtils.trim(collisionSpeech);
                Element onCollisionSpeechElement = npcDocument.createElement("onCollisionSpeech");
                onCollisionSpeechElement.setAttribute("gap", popupDelay);
                onCollisionSpeechElement.setTextContent(collisionSpeech);
                movingNpc.appendChild(onCollisionSpeechElement);
                if (StringUtils.isNotBlank(interactSpeech)) {
                    // Example: Hi, then a blank line, then a line of Bye with spaces around it
                    // gives two speech elements, Hi and Bye; blank lines produce none.
                    String[] speechArray = interactSpeech.split(NEW_LINE);
                    for (String speech : speechArray) {
                        speech = StringUtils.trim(speech);
                        if (StringUtils.isNotBlank(speech)) {
                            Element speechElement = npcDocument.createElement("speech");
                            speechElement.setTextContent(speech);
                            movingNpc.appendChild(speechElement);
                        }
                    }
                }
                // Added as the last child of the document's first node, after the entries already
                // there.
                npcDocument.getFirstChild().appendChild(movingNpc);
                String formattedXML = EditorUtils.getFormattedXML(npcDocument);
                try {
                    // CREATE with TRUNCATE_EXISTING replaces the file's whole content with the
                    // formatted document, encoded as UTF-8.
                    Files.write(npcFile, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException ioException) {
                    throw new GdxRuntimeException(ioException);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException |
                 TransformerException exception) {
            throw new GdxRuntimeException(exception);
        }
    }


    /**
     * Builds the same element layout as saveNpc, but from the stored x and y. A language file that
     * does not exist is skipped with a notification instead of being created, so an edit never
     * adds new files.
     */
    private void saveEditedNpc(int nextAvailableNpcId, int x, int y, String name, String facing, String path, boolean shouldSleep, int spriteNum, String collisionSpeech, String interactSpeech, String popupDelay) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {
                String folderName = langToFolderEntry.getValue();
                Path npcFile = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapManager.getMapId()));
                if (!npcFile.toFile().exists()) {
                    ClientModule.getClientNotificationService().showNotification("Skipping for language " + folderName);
                    continue;
                }
                Document npcDocument = docBuilder.parse(npcFile.toFile());
                npcDocument.getDocumentElement().normalize();
                Element movingNpc = npcDocument.createElement("movingNpc");
                movingNpc.setAttribute("id", String.valueOf(nextAvailableNpcId));
                movingNpc.setAttribute("name", name);
                movingNpc.setAttribute("sprite", String.valueOf(spriteNum));
                movingNpc.setAttribute("x", String.valueOf(x));
                movingNpc.setAttribute("y", String.valueOf(y));
                movingNpc.setAttribute("direction", facing);
                movingNpc.setAttribute("speed", "1");
                movingNpc.setAttribute("type", type.toLowerCase(Locale.ENGLISH));
                if (shouldSleep) movingNpc.setAttribute("shouldSleep", "");
                Element pathElement = npcDocument.createElement("path");
                pathElement.setTextContent(path);
                movingNpc.appendChild(pathElement);
                collisionSpeech = StringUtils.trim(collisionSpeech);
                Element onCollisionSpeechElement = npcDocument.createElement("onCollisionSpeech");
                onCollisionSpeechElement.setAttribute("gap", popupDelay);
                onCollisionSpeechElement.setTextContent(collisionSpeech);
                movingNpc.appendChild(onCollisionSpeechElement);
                if (StringUtils.isNotBlank(interactSpeech)) {
                    String[] speechArray = interactSpeech.split(NEW_LINE);
                    for (String speech : speechArray) {
                        speech = StringUtils.trim(speech);
                        if (StringUtils.isNotBlank(speech)) {
                            Element speechElement = npcDocument.createElement("speech");
                            speechElement.setTextContent(speech);
                            movingNpc.appendChild(speechElement);
                        }
                    }
                }
                npcDocument.getFirstChild().appendChild(movingNpc);
                String formattedXML = EditorUtils.getFormattedXML(npcDocument);
                try {
                    Files.write(npcFile, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException ioException) {
                    throw new GdxRuntimeException(ioException);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException |
                 TransformerException exception) {
            throw new GdxRuntimeException(exception);
        }
    }

    /**
     * Builds the sprite spinner and its preview and, as a side effect, replaces the model and
     * spriteTable fields; any listener reading them uses the objects from the latest call.
     * IntSpinnerModel takes the start value, a minimum of 1, a maximum of 5000 and a step of 1.
     */
    private Actor getSpriteRoot(int initialValue) {
        VisTable root = new VisTable();
        model = new IntSpinnerModel(initialValue, 1, 5000, 1);
        Spinner spriteSpinner = new Spinner("", model);
        VisTable textRoot = new VisTable();
        textRoot.add("Sprite Number").width(200f);
        textRoot.add().width(20f);
        textRoot.add(spriteSpinner).width(100f);
        spriteTable = new SpriteTable();
        spriteSpinner.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Clears before adding so the previous animation and mugshot are disposed before
                // new ones are loaded.
                spriteTable.clear();
                spriteTable.addSprite(String.valueOf(model.getValue()));
            }
        });
        // A fresh table has nothing to dispose yet; the call keeps the same clear-then-add order
        // used everywhere else.
        spriteTable.clear();
        spriteTable.addSprite(String.valueOf(initialValue));
        root.add(textRoot).row();
        root.add(spriteTable);
        return root;
    }

    /**
     * Builds three cells: the label at 200 wide, an empty 20-wide spacer and the field at 200
     * wide. These match the widths in getSpriteRoot, so the rows line up.
     */
    private VisTable createRow(String label, Actor field) {
        VisTable root = new VisTable();
        root.add(new VisLabel(label)).width(200f);
        root.add().width(20f);
        root.add(field).width(200f);
        return root;
    }

    /**
     * Shows an idle frame and, for NPCs, a mugshot. It owns the animation and texture it creates
     * and frees them in clear, so each addSprite is preceded by clear.
     */
    private class SpriteTable extends VisTable {

        private ClientNpcAnimation animation;
        private Texture mugshot;

        void addSprite(String id) {
            // Reads the outer type field on every call, so a type change takes effect at the next
            // redraw.
            boolean isNpc = type.equals("NPC");
            // The id always comes from an int, either the spinner value or the initial sprite
            // number, so parsing it back cannot fail.
            int parseInt = Integer.parseInt(id);
            NetworkProtocol.NetworkMessage.Direction down = NetworkProtocol.NetworkMessage.Direction.DOWN;
            // Both kinds are shown facing DOWN; POKEMON uses forMovingClientPokemonNpc instead of
            // forClientNpc.
            animation = isNpc ? AnimationFactory.forClientNpc(parseInt, down) : AnimationFactory.forMovingClientPokemonNpc(parseInt, down, 2);
            if (isNpc) {
                // Looks for a file named after the sprite id, such as 12.png for sprite 12, and
                // falls back to 1000.png when that file is missing.
                FileHandle internal = Gdx.files.internal("assets/mugshots/" + id + ".png");
                if (internal.exists()) {
                    mugshot = new Texture(internal);
                } else {
                    mugshot = new Texture("assets/mugshots/1000.png");
                }
            }
            // The idle frame for DOWN is shown as a still image, not an animated one.
            VisImage visImage = new VisImage(animation.getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN));
            add(visImage).row();
            if (isNpc) {
                VisImage mugshotImage = new VisImage(new TextureRegionDrawable(new TextureRegion(mugshot)));
                add(mugshotImage).row();
            }
        }

        @Override
        public void clear() {
            // Removes the child images first, then disposes the current animation and mugshot so
            // their textures are freed before addSprite loads new ones.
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
