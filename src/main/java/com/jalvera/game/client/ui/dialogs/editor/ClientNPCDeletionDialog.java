/*
 * Editor dialog for a map cell that works on the English client NPC file of the current map. If
 * that file is absent, the constructor shows a chat notification and closes before building
 * anything. Otherwise it builds a content table, reads the file through PBOEncoderKt.decode and
 * looks up its movingNpc children, then adds the close button, centres the window and packs it. A
 * private helper can append an npc element of type atm at the selected cell to the same file.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Dialog for deleting client NPCs of a map.
 */
public class ClientNPCDeletionDialog extends PBOWindow {

    /**
     * Selected cell in non-inverted tile coordinates, later written as the npc's x/y.
     */
    private final Vector2 cell;
    private final Path npcFilePathEnglish;

    public ClientNPCDeletionDialog(MapManager mapManager, int tileX, int tileY) {
        super(mapManager);
        cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        // The English-language client NPC file for this map id; every read and write in the dialog
        // uses this one file.
        npcFilePathEnglish = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId()));

        if (!Files.exists(npcFilePathEnglish)) {
            ClientModule.getClientNotificationService().showChatNotification("No NPC file present for the map.");
            close();
            // Returning here skips addContent, the close button, centring and packing.
            return;
        }

        try {
            addContent();
        } catch (FileNotFoundException ex) {
            throw new GdxRuntimeException(ex);
        }
        addCloseButton();
        centerWindow();
        pack();
    }

    /**
     * Reads the moving npcs of the English npc file and adds the content table.
     *
     * @throws FileNotFoundException if source file is not present
     */
    private void addContent() throws FileNotFoundException {

        VisTable root = new VisTable();

        new RectangularGridGroup(100, 50, 4);

        XmlReader reader = new XmlReader();
        try {
            // The file text is read as UTF-8 and passed through PBOEncoderKt.decode before
            // libGDX's XmlReader parses it, so the text on disk is what decode expects rather than
            // plain XML.
            reader.parse(PBOEncoderKt.decode(IOUtils.toString(npcFilePathEnglish.toUri(), StandardCharsets.UTF_8)))
                .getChildrenByName("movingNpc");
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so the constructor does not need to catch
            // them.
            throw new RuntimeException(e);
        }

        add(root);
    }

    /**
     * Adds an ATM npc at the selected cell.
     *
     * @param requiesMembership True if the npc is for a member.
     * @param nextAvailableNpcId ID associated to the npc
     */
    private void addTeleportNpc(boolean requiesMembership, int nextAvailableNpcId) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document npcDocument = docBuilder.parse(npcFilePathEnglish.toFile());

            // Relies on the first child node of the parsed file being the container element that
            // new npc entries are appended to.
            Node rootNpcNode = npcDocument.getFirstChild();

            Element npc = npcDocument.createElement("npc");

            npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
            npc.setAttribute("name", "");
            npc.setAttribute("type", "atm");
            npc.setAttribute("spriteNum", String.valueOf(164));
            // The flag is stored as the text "true" or "false".
            npc.setAttribute("requiresMembership", String.valueOf(requiesMembership));
            npc.setAttribute("x", String.valueOf((int) cell.x));
            npc.setAttribute("y", String.valueOf((int) cell.y));

            rootNpcNode.appendChild(npc);

            String formattedXML = EditorUtils.getFormattedXML(npcDocument);

            try {
                // CREATE with TRUNCATE_EXISTING replaces the whole file with the reformatted
                // document, including elements that were already present.
                Files.write(npcFilePathEnglish, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

}
