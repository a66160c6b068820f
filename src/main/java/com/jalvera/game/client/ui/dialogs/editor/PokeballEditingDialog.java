/*
 * Builds an editor window that places a pokeball-type NPC on one map tile and writes it to the
 * server's files. The constructor resolves the tile and the map's NPC XML and TMX paths, then
 * builds the form only when no server NPC already sits on that tile. On Save, the form's state
 * flows into savePokeballNpc, which appends an npc element to the XML file. Then addTrigger writes
 * trigger tiles around the cell into the TMX file, and finally a RELOAD_MAP server command is
 * sent. The chosen criteria and sprite id live in fields shared by the button listeners and the
 * save path.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Pools;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.spinner.ArraySpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.util.Optional;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.mapeditor.core.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class PokeballEditingDialog extends PBOWindow {
    /**
     * Item table loaded once for the class from the main asset loader; its names fill the item
     * spinner.
     */
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader()
            .get("assets/data/items.csv", ItemDataWrapper.class);
    /**
     * Starts as NoneCriteria and is replaced whenever the criteria dialog reports a choice; at
     * save time it decides the criteria attribute and any extra attributes.
     */
    private ServerCriteria serverCriteria;
    /**
     * Written by the icon buttons and saved as the spriteNum attribute; it stays at 1000 until a
     * button changes it.
     */
    private int spriteId;

    /**
     * Tile coordinates of the edited cell; saved truncated to ints for x and y, and scaled by 32
     * to place the trigger tiles.
     */
    private final Vector2 cell;
    private final Path npcFilePath;
    private final Path tmxFilePath;


    PokeballEditingDialog(MapManager mapManager, int tileX, int tileY) {
        super(mapManager);
        this.serverCriteria = new NoneCriteria();
        this.spriteId = 1000;
        this.cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);

        // Both paths come from the current map id. The TMX path also uses the region name
        // lowercased with Locale.ENGLISH, so the folder name does not change with the default
        // locale.
        npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
        tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT,
                mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));

        try {
            // The form is built only when the server NPC file shows no NPC on this cell; otherwise
            // the window is closed without content.
            if (!EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)) {
                System.out.println("NPC exist on position.");
                close();
            } else {
                addContent();
            }
        } catch (FileNotFoundException e) {
            throw new GdxRuntimeException(e);
        }

        addCloseButton();
        closeOnEscape();
        centerWindow();
        pack();
    }

    /**
     * Builds the whole form. The listeners capture its local widgets, so the Save handler reads
     * their state at click time rather than when the form is built.
     */
    private void addContent() throws FileNotFoundException {
        VisCheckBox hiddenCheckBox = new VisCheckBox("isHidden?", false);
        VisCheckBox isRecurring = new VisCheckBox("isRespawnable?", false);
        VisTable npcTable = new VisTable();
        // Kept as a local so the criteria callback can refresh its text after a new choice.
        VisLabel criteriaLabel = new VisLabel("Criteria: " + serverCriteria.getType().toString());

        VisTextButton pokeballButton = new VisTextButton("Pokeball Icon");
        pokeballButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                spriteId = 1000;
            }
        });
        VisTextButton greatBall = new VisTextButton("Greatball Icon");
        greatBall.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                spriteId = 1000;
            }
        });
        VisTextButton ultraBallButton = new VisTextButton("Ultraball Icon");
        ultraBallButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                spriteId = 1005;
            }
        });
        VisTextButton masterBallButton = new VisTextButton("Masterball Icon");
        masterBallButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                spriteId = 1002;
            }
        });

        // The group lets only one icon button be checked at a time, and the Greatball button is
        // disabled so it cannot be picked.
        greatBall.setDisabled(true);
        ButtonGroup<VisTextButton> group = new ButtonGroup<>();
        group.add(pokeballButton, greatBall, ultraBallButton, masterBallButton);
        group.setMaxCheckCount(1);
        // Firing a change event runs the Pokeball listener once, so spriteId holds that button's
        // value before any click.
        pokeballButton.fire(Pools.obtain(ChangeListener.ChangeEvent.class));

        VisTextField durationField = new VisTextField();
        durationField.setMessageText("Duration of Respawn");


        // Each item name in the loaded table becomes a spinner entry, in the table's iteration
        // order.
        List<String> list = new ArrayList<>();
        for (ItemData itemData :ITEM_DATA_WRAPPER.getData().values()) {
            String name = itemData.getName();
            list.add(name);
        }
        String[] itemNames = list.toArray(new String[0]);
        Array<String>  itemNamesArray   = new Array<>(itemNames);
        // The id is taken once, when the form is built, and reused for the npc id, its questId and
        // every trigger tile, so all three stay linked.
        int unUsedNpcID = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
        int defaultSpriteNum = 1000;
        IntSpinnerModel spriteModel = new IntSpinnerModel(defaultSpriteNum, 2, 10000);
        new Spinner("", spriteModel);
        ArraySpinnerModel<String> itemModel = new ArraySpinnerModel<>(itemNamesArray);
        final Spinner itemSpinner = new Spinner("", itemModel);
        final VisTextButton criteriaButton = new VisTextButton("Add Criteria");
        final VisTextButton saveButton = new VisTextButton("Save");



        //EVENTS

        criteriaButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The lambda parameter shadows the field, hence the explicit
                // PokeballEditingDialog.this to store the new criteria before the label is
                // refreshed.
                PokeballEditingDialog.this.getStage().addActor(new CriteriaDialog(serverCriteria -> {
                    PokeballEditingDialog.this.serverCriteria = serverCriteria;
                    criteriaLabel.setText("Criteria: " + serverCriteria.getType().toString());
                }));
            }
        });

        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {

                // Only recurring pokeballs need a duration. It must parse as an ISO-8601
                // java.time.Duration such as PT30M; a failure shows a notification and returns
                // before any file is touched.
                if(isRecurring.isChecked()){
                    try {
                        Duration.parse(durationField.getText());
                    }catch (Exception e) {
                        ClientModule.getClientNotificationService().showNotification("Duration format is invalid...");
                        return;
                    }
                }
                // Order matters here. The npc entry is written first, then triggers with the same
                // id go into the TMX file, and only after both is the server told to reload the
                // map.
                PokeballEditingDialog.this.savePokeballNpc(serverCriteria,itemModel,criteriaButton,unUsedNpcID,hiddenCheckBox,isRecurring.isChecked(),durationField.getText());

                PokeballEditingDialog.this.fadeOut();
                PokeballEditingDialog.this.addTrigger(unUsedNpcID);

                // Sends the RELOAD_MAP command id with the /rmap text, tagged with the global chat
                // channel id, over TCP.
                ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory()
                        .getServerCommandMessage(
                                ServerCommand.RELOAD_MAP.getId(), "/rmap",
                                ClientModule.getChatDialog().getGlobalChannelId()));
            }
        });


        npcTable.add(new VisLabel("Position X: " + cell.x));
        npcTable.add(new VisLabel("Position Y: " + cell.y)).row();
        npcTable.add(hiddenCheckBox).right().row();
        npcTable.add(isRecurring).right().row();
        npcTable.add(new VisLabel("Select Item :"));
        npcTable.add(itemSpinner).width(170).row();
        npcTable.add(durationField).width(170).row();
        npcTable.add(new VisLabel("Add Criteria :")); npcTable.add(criteriaButton).row();
        npcTable.add(criteriaLabel).padLeft(10).center().row();
        // Shows the duration field only while the respawn box is checked; the line below hides it
        // at the start.
        isRecurring.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                durationField.setVisible(isRecurring.isChecked());
            }
        });
        durationField.setVisible(false);
        // The four icon buttons share one row, placed below the criteria label.
        npcTable.add(pokeballButton);npcTable.add(greatBall);npcTable.add(ultraBallButton);npcTable.add(masterBallButton).row();
        npcTable.add(saveButton);

        add(npcTable);

    }

    /**
     * Adds a trigger tile, tagged with the new NPC id, on each of the four cells orthogonally next
     * to the pokeball, with cell coordinates scaled by 32 into pixels. For cell (5, 7) the tiles
     * go at (128, 224), (192, 224), (160, 256) and (160, 192). The map is loaded once and passed
     * to all four calls.
     */
    private void addTrigger(int nextAvailableNpcId) {

        Map map = EditorUtils.getTMXMap(tmxFilePath);
        EditorUtils.addTriggerTile(tmxFilePath,nextAvailableNpcId,map,(int)(cell.x * 32) - 32,(int)(cell.y * 32));
        EditorUtils.addTriggerTile(tmxFilePath,nextAvailableNpcId,map,(int)(cell.x * 32) + 32,(int)(cell.y * 32));
        EditorUtils.addTriggerTile(tmxFilePath,nextAvailableNpcId,map,(int)(cell.x * 32),(int)(cell.y * 32) + 32);
        EditorUtils.addTriggerTile(tmxFilePath,nextAvailableNpcId,map,(int)(cell.x * 32),(int)(cell.y * 32) - 32);

    }

    /**
     * Appends one npc element for the pokeball to the map's NPC XML file and rewrites the whole
     * file. The criteria type decides which extra attributes are written. Each listed parser, IO
     * and transform exception is rethrown as a GdxRuntimeException, so a failed save surfaces as
     * an unchecked exception.
     */
    private void savePokeballNpc(ServerCriteria serverCriteria, ArraySpinnerModel<String> itemModel, VisTextButton criteriaButton, int unUsedNpcID, VisCheckBox hiddenCheckBox, boolean isRecurring, String duration) {
        try {
            // A missing file is first created through createFileWithEmptyNpc so the parse below
            // has a document to read.
            if (!npcFilePath.toFile().exists()) {
                EditorUtils.createFileWithEmptyNpc(npcFilePath);
            }
            Optional<Integer> optionalItemId = ItemUIUtils.getItemId(itemModel.getCurrent());
            if (optionalItemId.isPresent()) {
                criteriaButton.setDisabled(false);
            } else {
                criteriaButton.setDisabled(true);
            }


            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            // Do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // Parses the existing file, so the new npc entry is added next to those already saved
            // rather than replacing them.
            Document npcDocument = docBuilder.parse(npcFilePath.toFile());

            // The document's first child is the container that receives the new npc element.
            Node npcsNode = npcDocument.getFirstChild();

            Element npcElement = npcDocument.createElement("npc");
            npcElement.setAttribute("id", String.valueOf(unUsedNpcID));
            // questId reuses the npc id.
            npcElement.setAttribute("questId", String.valueOf(unUsedNpcID));
            npcElement.setAttribute("name", "");
            // Recurring pokeballs get their own type value and, further down, a duration attribute
            // holding the text the Save handler already validated.
            npcElement.setAttribute("type", isRecurring ? "recurringPokeball" : "pokeball");
            npcElement.setAttribute("criteria", serverCriteria.getType().toString());
            npcElement.setAttribute("x", String.valueOf((int) cell.x));
            npcElement.setAttribute("y", String.valueOf((int) cell.y));
            npcElement.setAttribute("itemId",itemModel.getCurrent());
            npcElement.setAttribute("spriteNum", String.valueOf(spriteId));
            npcElement.setAttribute("hidden", String.valueOf(hiddenCheckBox.isChecked()));
            if (isRecurring) {
                npcElement.setAttribute("duration", duration);
            }

            // QUEST adds friendId and mapId, and BADGE adds badge, each read after casting to the
            // matching criteria class; any other type adds nothing more.
            if (serverCriteria.getType() == Criteria.QUEST) {
                npcElement.setAttribute("friendId", String.valueOf(((QuestCriteria) serverCriteria).getFriendId()));
                npcElement.setAttribute("mapId", String.valueOf(((QuestCriteria) serverCriteria).getMapId()));
            } else if (serverCriteria.getType() == Criteria.BADGE) {
                npcElement.setAttribute("badge", String.valueOf(((BadgeCriteria) serverCriteria).getBadge()));
            }

            npcsNode.appendChild(npcElement);
            String formattedXML = EditorUtils.getFormattedXML(npcDocument);
            try {
                // CREATE with TRUNCATE_EXISTING replaces the file's content with the full
                // reformatted document.
                Files.write(npcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        } catch (ParserConfigurationException | IOException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }


}
