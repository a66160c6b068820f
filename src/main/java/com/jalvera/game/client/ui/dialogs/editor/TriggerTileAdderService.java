/*
 * Lets a map editor place a trigger object on a chosen tile. showDialog records the tile, and the
 * inner dialog then reads the server's TMX map and NPC file and offers the NPCs in a select box.
 * On Save it appends an object element to the map's TriggerLayer and writes the file back. The
 * tile lives in the outer field cell, which the dialog reads while it is built and again when Save
 * is pressed, so cell must be set before the dialog is constructed. The map manager's dialog-shown
 * flag is raised on open and lowered when the dialog closes.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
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
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.mapeditor.core.Map;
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

/**
 * Holds one selected tile at a time, so a second showDialog call replaces cell for any dialog
 * still open.
 */
public class TriggerTileAdderService {

    private final MapManager mapManager;
    /**
     * Tile coordinates, multiplied by 32 to get the pixel position stored in the map; for example,
     * cell (3, 5) becomes x 96, y 160.
     */
    private Vector2 cell;

    public TriggerTileAdderService(final MapManager mapManager) {
        this.mapManager = mapManager;
    }

    /**
     * Raises the flag and stores the tile before adding the dialog, because the dialog's
     * constructor already reads cell to check that the tile is free.
     */
    public void showDialog(final Stage stage, int tileX, int tileY) {
        mapManager.dialogShown(true);
        cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        stage.addActor(new AddTriggerTileDialog());
    }

    private class AddTriggerTileDialog extends VisDialog {

        private final Path tmxFilePath;
        private final Path npcFilePath;

        public AddTriggerTileDialog() {
            super("Add Trigger Tile");
            // The region name is lower-cased with Locale.ENGLISH so the path does not depend on
            // the default locale's case rules.
            this.tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT,
                    mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));
            this.npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
            addContent();
        }

        /**
         * Reads the map with the Tiled reader only to inspect it. If a layer named TriggerLayer
         * exists and the tile is free, the NPC form is shown; otherwise a message is shown. With
         * no such layer, the dialog holds only its close button. Any failure is rethrown unchecked
         * as GdxRuntimeException from the constructor.
         */
        private void addContent() {
            try {
                TMXMapReader reader = new TMXMapReader();
                Map map = reader.readMap(this.tmxFilePath.toString());
                final Optional<MapLayer> triggerLayer = getTriggerLayer(map);
                if (triggerLayer.isPresent()) {
                    // The cast assumes TriggerLayer is an object layer; any other layer type
                    // throws ClassCastException, which the catch below wraps.
                    ObjectGroup mapLayer = (ObjectGroup) triggerLayer.get();
                    if (canAddObject(mapLayer)) {
                        showAddTriggerTilePopup(map);
                    } else {
                        add(new VisLabel("An object already present on the location."));
                    }
                }
                // Window setup runs whichever branch was taken, and pack sizes the window to its
                // content last.
                closeOnEscape();
                addCloseButton();
                centerWindow();
                pack();
            } catch (Exception e) {
                throw new GdxRuntimeException(e);
            }
        }

        /**
         * Lowers the flag raised in showDialog, whether the dialog is closed by Save, escape or
         * the close button.
         */
        @Override
        protected void close() {
            super.close();
            mapManager.dialogShown(false);
        }

        /**
         * Builds the form: an NPC select box, an Auto Trigger check box ticked by default, and a
         * Save button. The select box shows items by their toString text, highest npc id first.
         */
        private void showAddTriggerTilePopup(Map map) throws FileNotFoundException {

            Array<NPCIdData> npcIdDataList = getAllNpcIdData();

            final VisTable root = new VisTable();

            final VisSelectBox<NPCIdData> selectBox = new VisSelectBox<>();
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
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // A 32 by 32 pixel object at the tile's pixel origin, the same position
                    // canAddObject checks.
                    MapObject triggerTile = new MapObject((int) (cell.x * 32), (int) (cell.y * 32), 32, 32, 0);
                    NPCIdData selected = selectBox.getSelected();
                    // With an empty NPC list nothing is selected, so Save does nothing and the
                    // dialog stays open.
                    if (selected == null) {
                        return;
                    }
                    triggerTile.setType("Trigger Object");
                    triggerTile.setProperties(new Properties());
                    triggerTile.getProperties().setProperty("npcId", String.valueOf(selected.npcId));
                    // The id comes from the map read when the dialog opened; for example,
                    // nextobjectid 12 gives the object id 12, and the file's nextobjectid becomes
                    // 13.
                    triggerTile.setId(map.getNextobjectid());
                    // The file is written before closing, so a write failure throws from the
                    // listener and skips both close and the notification.
                    addTriggerTileAndUpdateNextAttributes(map, triggerTile, selected.npcId, autoTrigger.isChecked());
                    close();
                    ClientModule.getClientNotificationService().showNotification("Saved Trigger Object");
                }
            });
            add(root);
        }

        /**
         * Edits the TMX file as a DOM rather than through the Tiled model, so only a new object
         * element and the nextobjectid attribute change. Only the id, position, size and the
         * properties built here are written for the object.
         */
        private void addTriggerTileAndUpdateNextAttributes(Map map, MapObject triggerTile,
                                                           int npcId, boolean isAutoTrigger) {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                docFactory.setIgnoringElementContentWhitespace(true);
                // Do not resolve external entities or DTDs from the map file
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document tmxXmlDocument = docBuilder.parse(tmxFilePath.toFile());
                tmxXmlDocument.getDocumentElement().normalize();
                // The first child of the document is taken as the map element, which holds the
                // objectgroup elements and the nextobjectid attribute.
                Node rootNpcNode = tmxXmlDocument.getFirstChild();
                NodeList allObjectGroups = ((Element) rootNpcNode).getElementsByTagName("objectgroup");


                for (int i = 0; i < allObjectGroups.getLength(); i++) {
                    Element objectLayer = (Element) allObjectGroups.item(i);
                    // Names match ignoring case, as in getTriggerLayer; only the first matching
                    // layer gets the object, hence the break.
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
                        // autoTrigger is written only when the box is unchecked, with value false;
                        // a checked box leaves the property out.
                        if (!isAutoTrigger) {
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

                ((Element) rootNpcNode).setAttribute("nextobjectid",
                        String.valueOf(triggerTile.getId() + 1));

                // Written over the existing file as UTF-8; since CREATE is not among the options,
                // the file must already exist.
                String formattedXml = EditorUtils.getFormattedXML(tmxXmlDocument, 2);
                Files.write(tmxFilePath, formattedXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException | TransformerException | ParserConfigurationException | SAXException
                    | XPathExpressionException e) {
                throw new GdxRuntimeException(e);
            }
        }

        /**
         * The tile counts as taken when any object's pixel position, truncated to int, equals the
         * tile's; for example, cell (3, 5) clashes with an object at (96.4, 160). Object size is
         * not compared.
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
         * Returns the first layer named TriggerLayer ignoring case, or an empty Optional.
         */
        private Optional<MapLayer> getTriggerLayer(Map map) {
            for (MapLayer x : map.getLayers()) {
                if (x.getName().equalsIgnoreCase("TriggerLayer")) {
                    return Optional.of(x);
                }
            }
            return Optional.empty();
        }

        /**
         * Reads each npc child of the NPC file's root into NPCIdData, and a missing file gives an
         * empty list. The name falls back to type when the name attribute is absent, and id must
         * parse as an int or the whole read throws.
         */
        private Array<NPCIdData> getAllNpcIdData() throws FileNotFoundException {

            File npcFile = npcFilePath.toFile();
            Array<NPCIdData> toReturn = new Array<>();
            List<NPCIdData> temp = new ArrayList<>();

            if (npcFile.exists()) {
                XmlReader reader = new XmlReader();
                Array<XmlReader.Element> npcList = reader.parse(new FileReader(npcFile))
                        .getChildrenByName("npc");
                for (XmlReader.Element element : npcList) {
                    String type = element.getAttribute("type");
                    temp.add(new NPCIdData(
                            element.hasAttribute("name") ? element.getAttribute("name") : type,
                            Integer.parseInt(element.getAttribute("id")),
                            type));
                }
            }

            // Highest npc id first
            List<NPCIdData> toSort = new ArrayList<>(temp);
            // The comparator subtracts ids, so ids 3, 10 and 7 come out as 10, 7, 3.
            Collections.sort(toSort, new Comparator<NPCIdData>() {
                @Override
                public int compare(NPCIdData o1, NPCIdData o2) {
                    return o2.npcId - o1.npcId;
                }
            });

            // Copied into a libGDX Array, the type showAddTriggerTilePopup passes to setItems.
            for (NPCIdData npcIdData : toSort) {
                toReturn.add(npcIdData);
            }

            return toReturn;
        }

        /**
         * One select box entry: toString supplies its display text, and npcId is the value Save
         * writes into the map.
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
