/*
 * Editor window that adds a regional teleport NPC to the map's server NPC file at one tile. The
 * constructor makes sure the file exists and shows the form only when no server NPC is already on
 * that tile. The form shows the tile and the next free id and offers a region choice. Pressing
 * Save appends the npc element to the parsed file, rewrites the whole file and closes the window.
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
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TeleportNPCEditingDialog extends PBOWindow {
    /**
     * Tile coordinates from the map manager, used both for the occupancy check and as the x and y
     * of the new npc.
     */
    private final Vector2 cell;
    private final Path npcFilePath;

    public TeleportNPCEditingDialog(MapManager mapManager, int tileX, int tileY) {
        super(mapManager);
        cell = mapManager.getNonInvertedTiledCoordinates(tileX,tileY);
        npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
        // A missing server file is created first so the occupancy check and the id lookup have a
        // file to read.
        if(!Files.exists(npcFilePath)){
            EditorUtils.createFileWithEmptyNpc(npcFilePath);
        }
        try {
            // When the tile is taken the window is closed, but the close button, centring and
            // packing below still run.
            if (!EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)) {
                System.out.println("NPC exist on position.");
                close();
            } else {
                addContent(mapManager);
            }
        } catch (FileNotFoundException e){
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

        // The id is fixed when the form is built, and Save uses this value even if the file has
        // changed since.
        int nextAvailableNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
        root.add(new VisLabel("ID " + nextAvailableNpcId)).row();

        final VisSelectBox<PBORegion> region = new VisSelectBox<>();
        region.setItems(PBORegion.values());
        root.add(region).row();
        // Preselects the map's own region among all region values.
        region.setSelected(mapManager.getRegion());

        final VisTextButton saveButton = new VisTextButton("Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final PBORegion selectedHm = region.getSelected();
                addTeleportNpc(selectedHm, nextAvailableNpcId);
                close();
            }
        });
        root.add(saveButton);
        add(root);
    }

    /**
     * Parses the server file, appends a regionalTeleport npc with an empty name, the chosen
     * region's enum name and the tile position, and writes the formatted XML back over the file in
     * UTF-8.
     */
    private void addTeleportNpc(PBORegion region,int nextAvailableNpcId) {
        try {
            DocumentBuilderFactory docFactory =
                    DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document npcDocument = docBuilder.parse(npcFilePath.toFile());

            // The document's first child is taken as the root, so the file must begin with its
            // root element and not with a comment or doctype.
            Node rootNpcNode = npcDocument.getFirstChild();

            Element npc = npcDocument.createElement("npc");
            npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
            npc.setAttribute("name","");
            npc.setAttribute("type","regionalTeleport");
            npc.setAttribute("spriteNum", String.valueOf(222));
            npc.setAttribute("region",String.valueOf(region.name()));
            // The float coordinates are cast to int, which drops any fraction, e.g. 12.0 is
            // written as "12".
            npc.setAttribute("x", String.valueOf((int)cell.x));
            npc.setAttribute("y", String.valueOf((int)cell.y));
            rootNpcNode.appendChild(npc);
            final String formattedXML = EditorUtils.getFormattedXML(npcDocument);
            try {
                // TRUNCATE_EXISTING makes the write replace the whole file; CREATE covers a file
                // removed after it was parsed.
                Files.write(npcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            // Parse, formatting or XPath failures are rethrown unchecked and leave the file as it
            // was, because the write is the last step.
            throw new GdxRuntimeException(e);
        }
    }
}
