/*
 * Adds an aroma lady NPC at the chosen tile to the server's NPC file for the current map, plus
 * four trigger objects around it in the map's TMX file. The constructor resolves both paths and
 * makes sure the NPC file exists. It builds the form only when no NPC already occupies the cell.
 * Save writes the NPC with the next free id, then adds the triggers carrying that id. Each trigger
 * is a separate parse and rewrite of the TMX file that advances its nextobjectid.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.utils.RandomUtils;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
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

public class AromaLadyNPCEditingDialog extends PBOWindow {
    /**
     * Chooses the type attribute written for the NPC: the membership or the non-membership
     * variant.
     */
    private final boolean membership;
    /**
     * Cell coordinates used both for the NPC's x and y attributes and for the trigger positions.
     */
    private final Vector2 cell;
    private final Path npcFilePath;
    private final Path tmxFilePath;

    public AromaLadyNPCEditingDialog(MapManager mapManager, int tileX, int tileY, boolean membership) {
        super(mapManager);
        this.membership = membership;
        cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        // Both paths come from format strings filled with the map id; the TMX path also takes the
        // region name lowercased with the English locale, so it does not depend on the default
        // locale.
        npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
        tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT, mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));
        // A missing NPC file is created first, so the occupancy check and id lookup below have a
        // file to read.
        if (!Files.exists(npcFilePath)) {
            EditorUtils.createFileWithEmptyNpc(npcFilePath);
        }
        try {
            // If the cell is already taken, the window closes and no form is built; the close
            // button and layout calls still run afterwards.
            if (!EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)) {
                System.out.println("NPC exist on position.");
                close();
            } else {
                addContent(mapManager);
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
        // The id is read once when the form is built and shown, and the same value is used for the
        // NPC and all four triggers at save time.
        int nextAvailableNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
        root.add(new VisLabel("ID " + nextAvailableNpcId)).row();
        final VisSelectBox<PBORegion> region = new VisSelectBox<>();
        region.setItems(PBORegion.values());
        root.add(region).row();
        // Defaults to the region of the map being edited.
        region.setSelected(mapManager.getRegion());
        VisTextButton saveButton = new VisTextButton("Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                PBORegion selectedHm = region.getSelected();
                // The NPC is written before the triggers that reference its id; either step throws
                // GdxRuntimeException on failure, and a throw from the first skips the second and
                // leaves the window open.
                addTeleportNpc(selectedHm, nextAvailableNpcId);
                addTrigger(nextAvailableNpcId);
                close();
            }
        });
        root.add(saveButton);
        add(root);
    }

    private void addTeleportNpc(PBORegion region, int nextAvailableNpcId) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // The parser is set not to load external entities or DTDs; the first child of the
            // parsed document is taken as the root the new npc is appended under.
            Document npcDocument = docBuilder.parse(npcFilePath.toFile());
            Node rootNpcNode = npcDocument.getFirstChild();//npc element

            Element npc = npcDocument.createElement("npc");
            // Picks one of the two listed sprite numbers using the index the random helper returns
            // for a bound of 2.
            int randomSprite = Arrays.asList(117, 27).get(new RandomUtils().getRandomIntExcludingUpperBoundIncludingZero(2));
            npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
            npc.setAttribute("name", "Aroma Lady");
            npc.setAttribute("crewId", "182");
            npc.setAttribute("type", membership ? "membershipAromaLady" : "nonMembershipAromaLady");
            npc.setAttribute("spriteNum", String.valueOf(randomSprite));
            npc.setAttribute("changeHealMap", "false");
            npc.setAttribute("cost", "0");
            // Coordinates are written as whole numbers, dropping any fraction of the cell vector.
            npc.setAttribute("x", String.valueOf((int) cell.x));
            npc.setAttribute("y", String.valueOf((int) cell.y));


            rootNpcNode.appendChild(npc);
            String formattedXML = EditorUtils.getFormattedXML(npcDocument);
            try {
                // The whole document is reformatted and written back, replacing the old contents.
                Files.write(npcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException |
                 XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Reads the TMX map once to get its next object id, then places four 32-pixel trigger squares
     * around the NPC's cell.
     */
    private void addTrigger(int nextAvailableNpcId) {
        TMXMapReader reader = new TMXMapReader();
        Map map;
        try {
            map = reader.readMap(tmxFilePath.toString());
        } catch (Exception e) {
            throw new GdxRuntimeException(e);
        }
        // One trigger tile on each side of the NPC
        addTriggerTile(nextAvailableNpcId, map, (int) (cell.x * 32.0F) - 32, (int) (cell.y * 32.0F));
        addTriggerTile(nextAvailableNpcId, map, (int) (cell.x * 32.0F) + 32, (int) (cell.y * 32.0F));
        addTriggerTile(nextAvailableNpcId, map, (int) (cell.x * 32.0F), (int) (cell.y * 32.0F) + 32);
        addTriggerTile(nextAvailableNpcId, map, (int) (cell.x * 32.0F), (int) (cell.y * 32.0F) - 32);
    }

    private void addTriggerTile(int nextAvailableNpcId, Map map, int x, int y) {
        // Each trigger is a 32 by 32 object at the given pixel position, with a property tying it
        // to the NPC id.
        MapObject triggerTile = new MapObject(x, y, 32.0, 32.0, 0);
        triggerTile.setType("Trigger Object");
        triggerTile.setProperties(new Properties());
        triggerTile.getProperties().setProperty("npcId", String.valueOf(nextAvailableNpcId));
        // Each call takes nextobjectid from the shared map and advances it, so the four triggers get
        // consecutive object ids.
        triggerTile.setId(map.getNextobjectid());
        map.setNextobjectid(map.getNextobjectid() + 1);
        // The trigger is written to the TMX file right away, so there is one file rewrite per
        // tile.
        addTriggerTileAndUpdateNextAttributes(triggerTile, nextAvailableNpcId);
    }

    /**
     * Re-parses the TMX file and appends the trigger as an object under the first object group
     * named TriggerLayer, in any case. It then sets the root's nextobjectid past the trigger's id
     * and writes the file back.
     */
    private void addTriggerTileAndUpdateNextAttributes(MapObject triggerTile, int npcId) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document tmxXmlDocument = docBuilder.parse(tmxFilePath.toFile());

            // Normalizing merges adjacent text nodes before the tree is edited.
            tmxXmlDocument.getDocumentElement().normalize();

            Node rootNpcNode = tmxXmlDocument.getFirstChild();//map element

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

                    // Each object gets an npcId property with the NPC's id and an autoTrigger
                    // property set to false.
                    Element propertiesElement = tmxXmlDocument.createElement("properties");
                    Element npcIdProperty = tmxXmlDocument.createElement("property");
                    npcIdProperty.setAttribute("name", "npcId");
                    npcIdProperty.setAttribute("value", String.valueOf(npcId));

                    Element autoTriggerProperty = tmxXmlDocument.createElement("property");
                    autoTriggerProperty.setAttribute("name", "autoTrigger");
                    autoTriggerProperty.setAttribute("value", String.valueOf(false));

                    propertiesElement.appendChild(npcIdProperty);
                    propertiesElement.appendChild(autoTriggerProperty);

                    objectElement.appendChild(propertiesElement);


                    objectLayer.appendChild(objectElement);
                    // Only the first matching group gets the object; if no group matches, nothing
                    // is appended but nextobjectid is still updated below.
                    break;
                }
            }
            ((Element) rootNpcNode).setAttribute("nextobjectid", String.valueOf(triggerTile.getId() + 1));
            String formattedXml = EditorUtils.getFormattedXML(tmxXmlDocument, 2);
            // Without CREATE, writing fails if the TMX file has gone missing, and the IOException
            // is rethrown as GdxRuntimeException.
            Files.write(tmxFilePath, formattedXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException |
                 XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

}
