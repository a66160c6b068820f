/*
 * Editor dialog that places a cwIslandTeleport NPC on a chosen map cell by changing two
 * server-side files. The constructor works out the cell and the server NPC XML and TMX map paths
 * from the map manager. It creates an NPC file when none exists, and it adds the Save content only
 * when no server NPC already sits on that cell. Save appends an npc element with the next free id
 * to the NPC file. It then adds a 32 by 32 trigger object carrying the same id to the map's
 * TriggerLayer and raises the map's nextobjectid. Each write parses its file fresh from disk, but
 * the NPC id is fixed when the dialog is built.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.mapeditor.core.Map;
import org.mapeditor.core.MapObject;
import org.mapeditor.core.Properties;
import org.mapeditor.io.TMXMapReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CWIslandNPCEditingDialog extends PBOWindow {

    /**
     * Cell in non-inverted tile coordinates; it is written as the NPC's x/y and scaled by 32 to
     * place the trigger in pixels.
     */
    private final Vector2 cell;
    private final Path npcFilePath;
    private final Path tmxFilePath;

    public CWIslandNPCEditingDialog(MapManager mapManager, int tileX, int tileY) {
        super(mapManager);
        cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);

        npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
        // The region name is lowercased with Locale.ENGLISH so the folder part of the path does
        // not change with the platform's default locale.
        tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT, mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));

        // Creating the file first gives the occupancy check and the id lookup below a file to
        // read.
        if (!Files.exists(npcFilePath)){
            EditorUtils.createFileWithEmptyNpc(npcFilePath);
        }

        try {
            if (EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)){
                addContent(mapManager);
            } else {
                System.out.println("NPC exist on position.");
                // On an occupied cell no Save content is added, so nothing can be written from
                // this dialog.
                this.close();
            }
        } catch (FileNotFoundException e) {
            throw new GdxRuntimeException(e);
        }

        addCloseButton();
        centerWindow();
        pack();
    }

    private void addContent(MapManager mapManager) throws FileNotFoundException {

        VisTable root = new VisTable();

        root.add(new VisLabel("X " + cell.x)).row();
        root.add(new VisLabel("Y " + cell.y)).row();

        // Computed once and captured by the Save listener, so the npc element and the trigger's
        // npcId property carry the same id and link the two files.
        final int nextAvailableNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
        root.add(new VisLabel("ID " + nextAvailableNpcId)).row();

        final VisTextButton saveButton = new VisTextButton("Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The NPC file is written before the map is touched, so if reading or writing the
                // TMX fails, the new npc element is already saved.
                addTeleportNpc(nextAvailableNpcId);
                addTrigger(nextAvailableNpcId);
                close();
            }
        });

        root.add(saveButton);

        add(root);

    }

    private void addTeleportNpc(int nextAvailableNpcId) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document npcDocument = docBuilder.parse(npcFilePath.toFile());

            // Relies on the document's first child node being the NPC container element that new
            // npc entries are appended to.
            Node rootNpcNode = npcDocument.getFirstChild();

            Element npc = npcDocument.createElement("npc");

            npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
            npc.setAttribute("name", "");
            npc.setAttribute("type", "cwIslandTeleport");
            npc.setAttribute("spriteNum", String.valueOf(11));
            // The float cell coordinates are truncated to whole tiles for the attributes.
            npc.setAttribute("x", String.valueOf((int) cell.x));
            npc.setAttribute("y", String.valueOf((int) cell.y));

            rootNpcNode.appendChild(npc);

            String formattedXML = EditorUtils.getFormattedXML(npcDocument);

            try {
                // CREATE with TRUNCATE_EXISTING replaces the whole file with the reformatted
                // document.
                Files.write(npcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    private void addTrigger(int nextAvailableNpcId) {

        // The TMX library read is used only to get the map's next object id; the actual edit goes
        // through the DOM in addTriggerTileAndUpdateNextAttributes.
        TMXMapReader reader = new TMXMapReader();
        Map map;
        try {
            map = reader.readMap(tmxFilePath.toString());
        } catch (Exception e) {
            throw new GdxRuntimeException(e);
        }

        // Converts the tile to pixels and moves it up one 32-pixel tile, e.g. cell (5, 10) gives x
        // = 160 and y = 320 - 32 = 288.
        addTriggerTile(nextAvailableNpcId, map, (int) (cell.x * 32f), (int) (cell.y * 32f) - 32);
    }

    private void addTriggerTile(int nextAvailableNpcId, Map map, int x, int y) {
        MapObject triggerTile = new MapObject(x, y, 32f, 32f, 0f);
        triggerTile.setType("Trigger Object");
        triggerTile.setProperties(new Properties());
        triggerTile.getProperties().setProperty("npcId", String.valueOf(nextAvailableNpcId));
        // Takes the id the map reports as next free, which the later step also uses to advance
        // nextobjectid.
        triggerTile.setId(map.getNextobjectid());

        addTriggerTileAndUpdateNextAttributes(triggerTile, nextAvailableNpcId);
    }

    /**
     * Parses the TMX again as a DOM and appends the object only to the first objectgroup whose
     * name matches TriggerLayer ignoring case; if no such layer exists, no object is added but
     * nextobjectid is still advanced.
     */
    private void addTriggerTileAndUpdateNextAttributes(MapObject triggerTile, int npcId) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document tmxXmlDocument = docBuilder.parse(tmxFilePath.toFile());
            tmxXmlDocument.getDocumentElement().normalize();

            Node rootNpcNode = tmxXmlDocument.getFirstChild();

            final NodeList allObjectGroups = ((Element) rootNpcNode).getElementsByTagName("objectgroup");
            for (int i = 0; i < allObjectGroups.getLength(); i++) {
                final Element objectLayer = (Element) allObjectGroups.item(i);
                if (objectLayer.getAttribute("name").equalsIgnoreCase("TriggerLayer")) {

                    // triggerlayer object
                    Element objectElement = tmxXmlDocument.createElement("object");
                    objectElement.setAttribute("id", String.valueOf(triggerTile.getId()));
                    objectElement.setAttribute("x", String.valueOf(triggerTile.getX()));
                    objectElement.setAttribute("y", String.valueOf(triggerTile.getY()));
                    objectElement.setAttribute("width", String.valueOf(triggerTile.getWidth()));
                    objectElement.setAttribute("height", String.valueOf(triggerTile.getHeight()));

                    // trigger properties
                    Element propertiesElement = tmxXmlDocument.createElement("properties");

                    // npc id property
                    Element npcIdProperty = tmxXmlDocument.createElement("property");
                    npcIdProperty.setAttribute("name", "npcId");
                    npcIdProperty.setAttribute("value", String.valueOf(npcId));

                    // autotrigger property
                    Element autoTriggerProperty = tmxXmlDocument.createElement("property");
                    autoTriggerProperty.setAttribute("name", "autoTrigger");
                    // The trigger is written with autoTrigger false next to the npcId link.
                    autoTriggerProperty.setAttribute("value", String.valueOf(false));

                    // adding properties to properties element
                    propertiesElement.appendChild(npcIdProperty);
                    propertiesElement.appendChild(autoTriggerProperty);

                    // adding properties element to objectElement
                    objectElement.appendChild(propertiesElement);

                    // adding object element to the corresponding object layer
                    objectLayer.appendChild(objectElement);
                    // Stops after the first matching layer so the trigger is added once.
                    break;
                }
            }

            // update next object id
            ((Element) rootNpcNode).setAttribute("nextobjectid", String.valueOf(triggerTile.getId() + 1));

            // update xml with format 2 spaces
            String formattedXml = EditorUtils.getFormattedXML(tmxXmlDocument, 2);
            // The map was already parsed from this path; without CREATE, a missing file would make
            // the write throw instead of creating it.
            Files.write(tmxFilePath, formattedXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }
}
