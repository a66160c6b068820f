/*
 * Lets the editor place an HM obstacle NPC on one map cell. The constructor resolves the cell and
 * the NPC file, creates the file if it is missing, and builds the form only when no NPC already
 * stands on the cell. The form shows the cell, the next free id and a select box of the HM
 * constants. Save appends an NPC element whose sprite, type string and hidden flag come from the
 * chosen constant, then closes the window.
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
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class HMEditingDialog extends PBOWindow {

    private final Vector2 cell;
    private final Path npcFilePath;

    public HMEditingDialog(final MapManager mapManager, final int tileX, final int tileY) {
        super(mapManager);

        this.cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        this.npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));

        if (!Files.exists(npcFilePath)) {
            // The occupancy check and id lookup below read this file, so it must exist first.
            EditorUtils.createFileWithEmptyNpc(npcFilePath);
        }

        try {
            // A true result means the cell is free; otherwise the window closes and no form is
            // built.
            if (!EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)) {
                System.out.println("NPC exist on position.");
                this.close();
            } else {
                addContent();
            }
        } catch (final FileNotFoundException e) {
            // The checked exception is rethrown unchecked, so construction fails instead of
            // showing a window.
            throw new GdxRuntimeException(e);
        }

        addCloseButton();
        centerWindow();
        pack();
    }

    private void addContent() throws FileNotFoundException {

        final VisTable root = new VisTable();

        root.add(new VisLabel("X " + this.cell.x)).row();
        root.add(new VisLabel("Y " + this.cell.y)).row();

        // The id is read once when the form is built and captured by the listener, so Save writes
        // this id even if the file changes before the click.
        final int nextAvailableNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
        root.add(new VisLabel("ID " + nextAvailableNpcId)).row();

        final VisSelectBox<HM> hms = new VisSelectBox<>();
        // Lists every constant in declaration order; the box shows each constant's toString, which
        // is the enum name rather than the lowercase type string.
        hms.setItems(HM.values());
        root.add(hms).row();

        final VisTextButton saveButton = new VisTextButton("Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                HM selectedHm = hms.getSelected();
                // The file is written before the window closes, so an exception thrown by the
                // write skips the close.
                addSelectHMNPC(selectedHm, nextAvailableNpcId);
                close();
            }
        });
        root.add(saveButton);

        add(root);
    }

    /**
     * Parses the NPC file, appends an npc element of type hm at the truncated cell coordinates,
     * and rewrites the file with CREATE and TRUNCATE_EXISTING; every failure is rethrown as
     * GdxRuntimeException.
     */
    private void addSelectHMNPC(final HM hm, final int nextAvailableNpcId) {
        try {
            // xml file managing and parsing begins
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External entities are disabled so that parsing the NPC file does not pull in outside
            // content.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setIgnoringElementContentWhitespace(true);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document npcDocument = docBuilder.parse(npcFilePath.toFile());
            final Node rootNpcNode = npcDocument.getFirstChild();

            final Element npc = npcDocument.createElement("npc");
            npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
            npc.setAttribute("name", "");
            npc.setAttribute("type", "hm");
            npc.setAttribute("spriteNum", String.valueOf(hm.getSpriteNumber()));
            // The lowercase string such as "rock_smash" is written here, not the value of
            // Enum.name().
            npc.setAttribute("hmType", hm.getHmTypeString());
            npc.setAttribute("x", String.valueOf((int) cell.x));
            npc.setAttribute("y", String.valueOf((int) cell.y));
            // Writes "true" or "false" from the constant's flag.
            npc.setAttribute("hidden", String.valueOf(hm.isHidden));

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

    /**
     * Each constant carries the string written as hmType, a sprite number, and whether the NPC is
     * saved as hidden; WATERFALL and ROCK_CLIMB share a sprite and are the only hidden ones.
     */
    enum HM {
        ROCK_SMASH("rock_smash", 188, false),
        CUT("cut", 192, false),
        STRENGTH("strength", 204, false),
        WATERFALL("waterfall", 162, true),
        ROCK_CLIMB("rock_climb", 162, true);

        /**
         * This is the lowercase type string returned by getHmTypeString; Enum.name() still returns
         * the constant's own upper-case name.
         */
        private final String name;
        private final int spriteNum;
        private final boolean isHidden;

        HM(final String name, final int spriteNum, final boolean isHidden) {
            this.name = name;
            this.spriteNum = spriteNum;
            this.isHidden = isHidden;
        }

        public int getSpriteNumber() {
            return spriteNum;
        }

        public String getHmTypeString() {
            return name;
        }
    }
}
