/*
 * Lets an editor attach NPC trigger objects to map tiles and writes them straight into the current
 * map's TMX file. showDialog records the clicked tile as the start cell and opens the dialog. The
 * dialog loads the TMX file and finds its trigger layer, and if the start cell is free there it
 * offers an NPC list read from the map's NPC file. Left clicks handled by the dialog's listener
 * queue more tiles that share a row or column with the start cell. Save writes the start cell and
 * then each queued tile to the file, each with its own object id, and closes the dialog.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.mapeditor.core.MapLayer;
import org.mapeditor.core.MapObject;
import org.mapeditor.core.ObjectGroup;
import org.mapeditor.core.Properties;
import org.mapeditor.io.TMXMapReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TriggerTileAdderServiceV2 {
    private final MapManager mapManager;
    private final OrthographicCamera gameCamera;
    private final Stage mainStage;
    private final Stage secondaryStage;
    /**
     * Start tile in non-inverted tiled coordinates. It is set by showDialog before the dialog is
     * built, because the constructor's canAddObject check, the click handler and Save all read it.
     */
    private Vector2 cell;

    public TriggerTileAdderServiceV2(MapManager mapManager, OrthographicCamera gameCamera,
            Stage mainStage, Stage secondaryStage) {
        this.mapManager = mapManager;
        this.gameCamera = gameCamera;
        this.mainStage = mainStage;
        this.secondaryStage = secondaryStage;
    }

    /**
     * Places the dialog centered horizontally at the top edge of the stage: with an 800 by 600
     * stage and a 300 by 200 dialog it lands at (250, 400). The start tile is marked before the
     * dialog exists, so the mark shows even when the dialog only reports an error.
     */
    public void showDialog(Stage stage, int tileX, int tileY) {
        this.cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        mapManager.addTemporaryTriggerMark(tileX, tileY, gameCamera, mainStage, secondaryStage);
        AddTriggerTileDialog actor = new AddTriggerTileDialog();

        stage.addActor(actor);
        // The dialog's size is already known here because its constructor ends with pack.
        actor.setPosition((stage.getWidth() - actor.getWidth()) / 2, stage.getHeight() - actor.getHeight());
    }

    /**
     * Holds the queued tiles for one session. triggerLayer stays null when the map has no trigger
     * layer, and that also turns tile clicks off.
     */
    private class AddTriggerTileDialog extends VisDialog {
        private ObjectGroup triggerLayer;

        /**
         * Removes the temporary trigger marks through the map manager as the dialog fades out.
         */
        @Override
        public void fadeOut() {
            super.fadeOut();
            mapManager.removeTemporaryTriggers();
        }

        /**
         * Queued tiles keyed by tile x and then tile y, so a tile can be queued at most once. The
         * start cell is not stored here; the click handler checks it separately.
         */
        private final Map<Integer, Map<Integer, MapObject>> objects = new HashMap<>();
        /**
         * Field initializers run right after the super constructor and before the constructor
         * body, so both paths are set by the time addContent reads them. The TMX path uses the
         * lower-cased region name and the map id.
         */
        private final Path tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT,
                mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));
        private final Path npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));

        /**
         * Shows the add trigger tile dialog.
         */
        public AddTriggerTileDialog() {
            super("Add Trigger Tile");

            // Content is built before the listener is added, so triggerLayer is either set or
            // known to be null before any click can arrive.
            addContent();
            addTileListener();
        }

        private void addTileListener() {
            addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Returns false, leaving the event unhandled, for any button other than left
                    // and for every click when the map had no trigger layer.
                    if (button != Input.Buttons.LEFT || triggerLayer == null) {
                        return false;
                    }

                    // Uses the current pointer position unprojected through the game camera rather
                    // than the event's dialog-local x and y. It then divides world pixels by the
                    // 32-pixel tile size, so world point (70, 40) gives tile (2, 1).
                    Vector3 mousePos = new Vector3();
                    mousePos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
                    gameCamera.unproject(mousePos);
                    int tileX = (int) mousePos.x / 32;
                    int tileY = (int) (mousePos.y / 32);
                    Vector2 nonInvertedTiledCoordinates = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
                    if (nonInvertedTiledCoordinates.x == cell.x && nonInvertedTiledCoordinates.y == cell.y) {
                        ClientModule.getClientNotificationService().showNotification("You already added trigger in the current session on this tile.");
                        return true;
                    }
                    // A tile is accepted only when it shares its x or its y with the start cell,
                    // and one matching axis is enough. With start (4, 7), tile (9, 7) or (4, 2) is
                    // accepted and (9, 2) is rejected.
                    if (nonInvertedTiledCoordinates.x != cell.x && nonInvertedTiledCoordinates.y != cell.y) {
                        ClientModule.getClientNotificationService().showNotification("X or Y axis need to match with the tile you started adding from.");
                    } else {
                        // Tiles that already hold an object in the layer, as loaded at open time,
                        // are skipped. The check compares pixel positions, which are tile times
                        // 32.
                        if (canAddObject(triggerLayer, (int) nonInvertedTiledCoordinates.x, (int) nonInvertedTiledCoordinates.y)) {
                            // Built at tile times 32 pixels with a 32 by 32 size. Its type, npcId
                            // property and id are only set when Save runs.
                            MapObject triggerTile = new MapObject((int) (nonInvertedTiledCoordinates.x * 32), (int) (nonInvertedTiledCoordinates.y * 32), 32, 32, 0.0);
                            if (objects.containsKey((int) nonInvertedTiledCoordinates.x)) {
                                Map<Integer, MapObject> integerMapObjectMap = objects.get((int) nonInvertedTiledCoordinates.x);
                                if (integerMapObjectMap.containsKey((int) nonInvertedTiledCoordinates.y)) {
                                    ClientModule.getClientNotificationService().showNotification("You already added trigger in the current session on this tile.");
                                } else {
                                    integerMapObjectMap.put((int) nonInvertedTiledCoordinates.y, triggerTile);
                                    // The mark takes the raw tile values, while the queue keys use
                                    // the converted coordinates.
                                    mapManager.addTemporaryTriggerMark(tileX, tileY, gameCamera, mainStage, secondaryStage);
                                }
                            } else {
                                Map<Integer, MapObject> forXMap = new HashMap<>();
                                objects.put((int) nonInvertedTiledCoordinates.x, forXMap);
                                forXMap.put((int) nonInvertedTiledCoordinates.y, triggerTile);
                                mapManager.addTemporaryTriggerMark(tileX, tileY, gameCamera, mainStage, secondaryStage);
                            }
                        } else {
                            ClientModule.getClientNotificationService().showNotification("Skipping the tile as it already has a trigger.");
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Reads the map through TMXMapReader only to find the trigger layer and its existing
         * objects; later writes use a separate DOM parse of the same file. Any failure, including
         * a missing file, is rethrown from the constructor as GdxRuntimeException.
         */
        private void addContent() {
            try {
                TMXMapReader reader = new TMXMapReader();
                org.mapeditor.core.Map map = reader.readMap(tmxFilePath.toString());

                Optional<MapLayer> triggerLayer = getTriggerLayer(map);
                if (triggerLayer.isPresent()) {
                    this.triggerLayer = (ObjectGroup) triggerLayer.get();
                    // The Save controls appear only when no object in the trigger layer sits on
                    // the start cell.
                    if (canAddObject(this.triggerLayer)) {
                        showAddTriggerTilePopup(map);
                    } else {
                        add(new VisLabel("An object already present on the location."));
                    }
                } else {
                    add(new VisLabel("No trigger layer on map, firstly add the trigger layer on the map then try again."));
                }

                // Close controls are added on every path, so a dialog that only shows an error
                // label can still be dismissed.
                closeOnEscape();
                addCloseButton();
                pack();
            } catch (Exception e) {
                throw new GdxRuntimeException(e);
            }
        }

        /**
         * Tells the map manager that no dialog is shown any more. Save also closes the dialog
         * through this method.
         */
        @Override
        protected void close() {
            super.close();
            mapManager.dialogShown(false);
        }

        /**
         * Builds an NPC select box, an Auto Trigger check box that starts checked, and a Save
         * button, with 20-pixel spacer rows between them.
         */
        private void showAddTriggerTilePopup(org.mapeditor.core.Map map) throws FileNotFoundException {
            Array<NPCIdData> npcIdDataList = getAllNpcIdData();
            VisTable root = new VisTable();
            VisSelectBox<NPCIdData> selectBox = new VisSelectBox<>();
            selectBox.setItems(npcIdDataList);
            root.add(selectBox).row();

            root.add().height(20);

            CheckBox autoTrigger = new CheckBox("Auto Trigger", UIUtils.getCheckBoxStyle());
            autoTrigger.setChecked(true);

            root.add(autoTrigger).row();
            root.add().height(20);
            VisTextButton save = new VisTextButton("Save");
            root.add(save);
            save.addListener(new ChangeListener() {
                // Shared by changed and addObject, so ids keep counting across the start cell and
                // every queued tile of one press.
                private int nextObjectId;

                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    MapObject triggerTile = new MapObject((int) (cell.x * 32), (int) (cell.y * 32), 32, 32, 0.0);
                    NPCIdData selected = selectBox.getSelected();
                    // With no NPC selected, nothing is written and the dialog stays open.
                    if (selected == null) {
                        ClientModule.getClientNotificationService().showNotification("No NPC available to select.");
                        return;
                    }
                    triggerTile.setType("Trigger Object");
                    triggerTile.setProperties(new Properties());
                    triggerTile.getProperties().setProperty("npcId", String.valueOf(selected.npcId));
                    // Ids start from the next object id read at open time and advance by one for
                    // each object saved in this press.
                    nextObjectId = map.getNextobjectid();
                    triggerTile.setId(nextObjectId++);
                    // The start cell is written first, so it takes the lowest id.
                    addTriggerTileAndUpdateNextAttributes(map, triggerTile, selected.npcId, autoTrigger.isChecked());
                    // Queued tiles are written afterwards in HashMap iteration order, so which
                    // queued tile gets which id is not fixed. With a next object id of 40 and two
                    // queued tiles, the ids used are 40, 41 and 42.
                    for (Map.Entry<Integer, Map<Integer, MapObject>> x : objects.entrySet()) {
                        Map<Integer, MapObject> value = x.getValue();
                        for (Map.Entry<Integer, MapObject> integerMapObjectEntry : value.entrySet()) {
                            addObject(integerMapObjectEntry);
                        }
                    }
                    close();
                    ClientModule.getClientNotificationService().showNotification("Saved Trigger Object");
                }

                // Gives a queued tile the same type, npcId property and Auto Trigger choice as the
                // start cell, reading the NPC selection again at save time.
                private void addObject(Map.Entry<Integer, MapObject> entry) {
                    MapObject triggerTile = entry.getValue();

                    NPCIdData selected = selectBox.getSelected();
                    triggerTile.setType("Trigger Object");
                    triggerTile.setProperties(new Properties());
                    triggerTile.getProperties().setProperty("npcId", String.valueOf(selected.npcId));
                    // Gets the next id after the previously saved object.
                    triggerTile.setId(nextObjectId++);
                    addTriggerTileAndUpdateNextAttributes(map, triggerTile, selected.npcId, autoTrigger.isChecked());
                }
            });

            add(root);
        }

        /**
         * Reparses the TMX file from disk on each call, so objects appended by earlier calls in
         * the same press are kept. The object goes into the first objectgroup whose name matches
         * TriggerLayer, ignoring case. An autoTrigger property, set to false, is written only when
         * the box is unchecked.
         */
        private void addTriggerTileAndUpdateNextAttributes(org.mapeditor.core.Map map, MapObject triggerTile, int npcId, boolean autoTrigger) {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                docFactory.setIgnoringElementContentWhitespace(true);
                // Do not resolve external entities from the map file
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document tmxXmlDocument = docBuilder.parse(tmxFilePath.toFile());
                tmxXmlDocument.getDocumentElement().normalize();
                // The first child of the document is taken as the map root element; it is searched
                // for object groups and gets the nextobjectid attribute.
                Node rootNpcNode = tmxXmlDocument.getFirstChild();

                NodeList allObjectGroups = ((Element) rootNpcNode).getElementsByTagName("objectgroup");
                for (int i = 0; i < allObjectGroups.getLength(); i++) {
                    Element objectLayer = (Element) allObjectGroups.item(i);
                    if (objectLayer.getAttribute("name").equalsIgnoreCase("TriggerLayer")) {
                        Element objectElement = tmxXmlDocument.createElement("object");

                        objectElement.setAttribute("id", String.valueOf(triggerTile.getId()));
                        objectElement.setAttribute("x", String.valueOf(triggerTile.getX()));
                        objectElement.setAttribute("y", String.valueOf(triggerTile.getY()));
                        objectElement.setAttribute("width", String.valueOf(triggerTile.getWidth()));
                        objectElement.setAttribute("height", String.valueOf(triggerTile.getHeight()));
                        Element propertiesElement = tmxXmlDocument.createElement("properties");
                        Element npcProperty = tmxXmlDocument.createElement("property");
                        npcProperty.setAttribute("name", "npcId");
                        npcProperty.setAttribute("value", String.valueOf(npcId));
                        propertiesElement.appendChild(npcProperty);

                        if (!autoTrigger) {
                            Element autoTriggerProperty = tmxXmlDocument.createElement("property");
                            autoTriggerProperty.setAttribute("name", "autoTrigger");
                            autoTriggerProperty.setAttribute("value", "false");
                            propertiesElement.appendChild(autoTriggerProperty);
                        }

                        objectElement.appendChild(propertiesElement);

                        objectLayer.appendChild(objectElement);

                        break;
                    }
                }
                ((Element) rootNpcNode).setAttribute("nextobjectid", String.valueOf(triggerTile.getId() + 1));
                final String content = EditorUtils.getFormattedXML(tmxXmlDocument, 2);
                // TRUNCATE_EXISTING makes the write replace the whole file with the reformatted
                // document.
                java.nio.file.Files.write(tmxFilePath,
                        content.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
                throw new GdxRuntimeException(e);
            }
        }

        /**
         * Checks the start cell and returns false when any object in the layer sits exactly at the
         * cell's pixel position; for example, an object at (128, 224) blocks cell (4, 7).
         * Positions are truncated to int before comparing, and object size is not taken into
         * account.
         */
        private boolean canAddObject(ObjectGroup mapLayer) {
            for (MapObject mapObject : mapLayer) {
                if ((int) mapObject.getX() == (int) (cell.x * 32) && (int) mapObject.getY() == (int) (cell.y * 32)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same position check for any given tile, used by the click handler for the tiles it
         * queues.
         */
        private boolean canAddObject(ObjectGroup mapLayer, int newTileX, int newTileY) {
            for (MapObject mapObject : mapLayer) {
                if ((int) mapObject.getX() == newTileX * 32 && (int) mapObject.getY() == newTileY * 32) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns the first layer named TriggerLayer, ignoring case, which is the same name the
         * DOM write looks for.
         */
        private Optional<MapLayer> getTriggerLayer(org.mapeditor.core.Map map) {
            for (MapLayer x : map.getLayers()) {
                if (x.getName().equalsIgnoreCase("TriggerLayer")) {
                    return Optional.of(x);
                }
            }
            return Optional.empty();
        }

        /**
         * A missing NPC file gives an empty list, so the select box has no choice and Save then
         * only shows a notification.
         */
        private Array<NPCIdData> getAllNpcIdData() throws FileNotFoundException {
            File npcFile = npcFilePath.toFile();
            Array<NPCIdData> toReturn = new Array<>();
            List<NPCIdData> temp = new ArrayList<>();
            if (npcFile.exists()) {
                XmlReader reader = new XmlReader();
                com.badlogic.gdx.utils.XmlReader.Element zone = reader.parse(new FileReader(npcFile));
                Array<XmlReader.Element> npcList = zone.getChildrenByName("npc");
                for (XmlReader.Element element : npcList) {
                    String type = element.getAttribute("type");
                    temp.add(new NPCIdData(element.hasAttribute("name") ? element.getAttribute("name") : type, Integer.parseInt(element.getAttribute("id")), type));
                }
            }
            List<NPCIdData> toSort = new ArrayList<>(temp);
            // Sorts by npc id in descending order, so ids 3, 10 and 7 are listed as 10, 7, 3, and
            // the highest id becomes the first entry in the select box.
            Collections.sort(toSort, new Comparator<NPCIdData>() {
                @Override
                public int compare(NPCIdData o1, NPCIdData o2) {
                    return o2.npcId - o1.npcId;
                }
            });
            for (NPCIdData npcIdData : toSort) {
                toReturn.add(npcIdData);
            }
            return toReturn;
        }

        /**
         * Its toString output is the text the select box shows for each entry.
         */
        private class NPCIdData {
            private final String name;
            private final int npcId;
            private final String type;

            private NPCIdData(String name, int npcId, String type) {
                this.name = name;
                this.npcId = npcId;
                this.type = type;
            }

            @Override
            public String toString() {
                return "NPCIdData{" +
                        "name='" + name + '\'' +
                        ", npcId=" + npcId +
                        ", type='" + type + '\'' +
                        '}';
            }
        }
    }
}
