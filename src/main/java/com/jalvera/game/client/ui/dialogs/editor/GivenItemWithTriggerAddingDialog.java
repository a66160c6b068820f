/*
 * Adds a pokeball item NPC and a ring of four trigger objects around one map cell, doing all of
 * the writing inside the constructor. The cell comes from the map manager, and if the server NPC
 * file already has an NPC there, nothing is written. Otherwise one id taken from the NPC file is
 * shared by both writes: addTrigger reads the TMX map once to get its next object id and writes
 * four trigger objects into the TMX file, then addItem appends the NPC to the NPC XML file. A
 * static counter and a chat notification then report the running total, and the current map is set
 * up again at the player's position.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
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

public class GivenItemWithTriggerAddingDialog extends PBOWindow {

    /**
     * Cell coordinates are used in two ways: cast to int for the NPC's x and y, and multiplied by
     * 32 for the positions of the trigger objects.
     */
    private final Vector2 cell;
    private final Path npcFilePath;
    private final Path tmxFilePath;

    /**
     * Because the counter is static, every instance shares it for the whole client run, and it
     * grows by one only after both writes have returned.
     */
    private static int TOTAL_ADDED = 0;

    public GivenItemWithTriggerAddingDialog(final MapManager mapManager, final int tileX, final int tileY, OurPlayer ourPlayer, final Stage stage, final Stage secondaryStage, OrthographicCamera gameCamera) {
        super(mapManager);

        this.cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        this.npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
        // Locale.ENGLISH keeps the lowercased region name the same whatever the default locale is,
        // since some locales lowercase certain letters differently.
        this.tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT, mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));

        // The occupancy check and id lookup below both read the NPC file, so a missing file is
        // first created with no NPCs.
        if (!Files.exists(npcFilePath)) {
            EditorUtils.createFileWithEmptyNpc(npcFilePath);
        }

        try {
            // A true result means the cell is free; on an occupied cell the window closes and
            // neither file is touched.
            if (!EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)) {
                System.out.println("NPC exist on position.");
                this.close();
            } else {
                // The same id goes into the npcId property of all four triggers and into the NPC's
                // id and questId, which is what links them together.
                int nextAvailableServerNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
                // Triggers are written before the item, so an exception on the TMX side leaves the
                // NPC file unchanged and the counter not incremented.
                addTrigger(nextAvailableServerNpcId);
                addItem(nextAvailableServerNpcId);
                ++TOTAL_ADDED;
                ClientModule.getClientNotificationService().showChatNotification("Added item total times in this client run =" + TOTAL_ADDED);
            }
        } catch (final FileNotFoundException e) {
            // The checked exception from the NPC file lookups is rethrown unchecked, so
            // construction fails instead of showing a window.
            throw new GdxRuntimeException(e);
        }

        // The window gets only a close button and fades out right after packing, because the files
        // were already written above.
        addCloseButton();
        centerWindow();
        pack();
        fadeOut();
        // Builds a switch-map message for the same map id, using the player's facing and position
        // truncated to int with fixed boost and weather values, and passes it to setupNewMap with
        // both stages and the camera.
        mapManager.setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder()
                .setDrawNameLabels(true)
                .setFacing(ourPlayer.getFacing())
                .setMapBoost(0)
                .setMapId(mapManager.getMapId())
                .setPosX((int) ourPlayer.getPosition().x)
                .setPosY((int) ourPlayer.getPosition().y)
                .setMapWeatherId(7)
                .build(), stage, secondaryStage, gameCamera);
    }

    /**
     * Builds a table with the cell, the next free id and a Save button that runs the same two
     * writes; the id is read once here and captured by the listener, so Save uses that value even
     * if the file changes before the click.
     */
    private void addContent() throws FileNotFoundException {

        final VisTable root = new VisTable();

        root.add(new VisLabel("X " + this.cell.x)).row();
        root.add(new VisLabel("Y " + this.cell.y)).row();

        final int nextAvailableNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
        root.add(new VisLabel("ID " + nextAvailableNpcId)).row();

        final VisTextButton saveButton = new VisTextButton("Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                addTrigger(nextAvailableNpcId);
                addItem(nextAvailableNpcId);

                close();
            }
        });
        root.add(saveButton);

        add(root);
    }

    /**
     * Reads the TMX map once so its nextobjectid can advance in memory across the four tiles; any
     * reader failure is rethrown as GdxRuntimeException before anything is written.
     */
    private void addTrigger(final int nextAvailableNpcId) {
        final TMXMapReader reader = new TMXMapReader();
        final Map map;
        try {
            map = reader.readMap(tmxFilePath.toString());
        } catch (final Exception e) {
            throw new GdxRuntimeException(e);
        }

        // For cell (5, 3) the base is (160, 96), which places the four objects at (128, 96), (192,
        // 96), (160, 128) and (160, 64), each offset by 32 along one axis.
        addTriggerTile(nextAvailableNpcId, map, (int)(cell.x * 32) - 32, (int)(cell.y * 32));
        addTriggerTile(nextAvailableNpcId, map, (int)(cell.x * 32) + 32, (int)(cell.y * 32));
        addTriggerTile(nextAvailableNpcId, map, (int)(cell.x * 32), (int)(cell.y * 32) + 32);
        addTriggerTile(nextAvailableNpcId, map, (int)(cell.x * 32), (int)(cell.y * 32) - 32);
    }

    /**
     * Each call takes its id from the map read once in addTrigger and advances that map's
     * nextobjectid, so the four tiles get consecutive ids. nextobjectid is then set to that id + 1
     * each time.
     */
    private void addTriggerTile(final int nextAvailableNpcId, final Map map, final int x, final int y) {
        // Each trigger is 32 by 32, typed "Trigger Object", and has npcId as its only property.
        final MapObject triggerTile = new MapObject(x, y, 32D, 32D, 0);
        triggerTile.setType("Trigger Object");
        triggerTile.setProperties(new Properties());
        triggerTile.getProperties().setProperty("npcId", String.valueOf(nextAvailableNpcId));
        triggerTile.setId(map.getNextobjectid());
        map.setNextobjectid(triggerTile.getId() + 1);

        // The tile is saved to disk straight away, so the four calls mean four full
        // parse-and-rewrite cycles of the TMX file.
        addTriggerTileAndUpdateNextAttributes(triggerTile, nextAvailableNpcId);
    }

    /**
     * Parses the TMX file afresh, appends the trigger as an object element to the layer named
     * TriggerLayer, sets the root's nextobjectid past the trigger's id, and rewrites the whole
     * file formatted; it uses only the tile's fields, not the in-memory map.
     */
    private void addTriggerTileAndUpdateNextAttributes(final MapObject triggerTile, final int npcId) {

        try {
            // xml file managing and parsing begins
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off, so parsing the map file does
            // not pull in outside content.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setIgnoringElementContentWhitespace(true);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document tmxXmlDocument = docBuilder.parse(tmxFilePath.toFile());
            tmxXmlDocument.getDocumentElement().normalize();
            // The root element has to be the document's first child, because it is cast to Element
            // below.
            final Node rootNpcNode = tmxXmlDocument.getFirstChild();

            NodeList allObjectGroups = ((Element) rootNpcNode).getElementsByTagName("objectgroup");

            for (int i = 0; i < allObjectGroups.getLength(); i++) {
                final Element objectLayer = (Element) allObjectGroups.item(i);

                // The layer name is matched ignoring case, and only the first match gets the
                // object because of the break; with no such layer the file is still rewritten with
                // the new nextobjectid.
                if (objectLayer.getAttribute("name").equalsIgnoreCase("TriggerLayer")) {
                    final Element objectElement = tmxXmlDocument.createElement("object");
                    objectElement.setAttribute("id", String.valueOf(triggerTile.getId()));
                    objectElement.setAttribute("x", String.valueOf(triggerTile.getX()));
                    objectElement.setAttribute("y", String.valueOf(triggerTile.getY()));
                    objectElement.setAttribute("width", String.valueOf(triggerTile.getWidth()));
                    objectElement.setAttribute("height", String.valueOf(triggerTile.getHeight()));

                    final Element propertiesElement = tmxXmlDocument.createElement("properties");
                    final Element npcProperty = tmxXmlDocument.createElement("property");
                    npcProperty.setAttribute("name", "npcId");
                    npcProperty.setAttribute("value", String.valueOf(npcId));
                    propertiesElement.appendChild(npcProperty);

                    objectElement.appendChild(propertiesElement);
                    objectLayer.appendChild(objectElement);
                    break;
                }
            }

            ((Element) rootNpcNode).setAttribute("nextobjectid", String.valueOf(triggerTile.getId() + 1));

            final String formattedXml = EditorUtils.getFormattedXML(tmxXmlDocument, 2);

            // TRUNCATE_EXISTING without CREATE relies on the file already existing, which the
            // parse above already required.
            Files.write(tmxFilePath, formattedXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);

        } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Appends one pokeball NPC at the cell to the NPC file with fixed sprite, friend, map,
     * criteria and item values; questId repeats the NPC id.
     */
    private void addItem(final int nextAvailableNpcId) {

        try {
            // xml file managing and parsing begins
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setIgnoringElementContentWhitespace(true);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document npcDocument = docBuilder.parse(npcFilePath.toFile());
            // The first child is taken as the root, and the new NPC is appended after its existing
            // children.
            final Node rootNpcNode = npcDocument.getFirstChild();

            final Element npc = npcDocument.createElement("npc");
            npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
            npc.setAttribute("name", "");
            npc.setAttribute("type", "pokeball");
            npc.setAttribute("spriteNum", "506");
            // Casting truncates the cell coordinates, so 5.7 is stored as 5.
            npc.setAttribute("x", String.valueOf((int) cell.x));
            npc.setAttribute("y", String.valueOf((int) cell.y));
            npc.setAttribute("friendId", String.valueOf(2));
            npc.setAttribute("mapId", String.valueOf(573));
            npc.setAttribute("criteria", "quest");
            npc.setAttribute("itemId", "Ethereal Wisp");
            npc.setAttribute("questId", String.valueOf(nextAvailableNpcId));

            rootNpcNode.appendChild(npc);

            final String formattedXML = EditorUtils.getFormattedXML(npcDocument);

            try {
                Files.write(npcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (final IOException e) {
                throw new GdxRuntimeException(e);
            }

        } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

}
