/*
 * Lets the editor place a mining rock NPC on one map cell with four trigger objects around it.
 * Construction resolves the cell, the NPC file and the TMX file, creates the NPC file if it is
 * missing, and builds the form only when the cell is free. Save first writes the triggers through
 * EditorUtils.addTriggerTile, all sharing one map read once from the TMX file. It then appends an
 * ore NPC with the same id to the NPC file and closes the window.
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
import org.mapeditor.io.TMXMapReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MiningRockWithTriggerAddingDialog extends PBOWindow {

    private final Vector2 cell;
    private final Path npcFilePath;
    private final Path tmxFilePath;

    public MiningRockWithTriggerAddingDialog(final MapManager mapManager, final int tileX, final int tileY) {
        super(mapManager);

        this.cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
        this.npcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
        // Lowercasing with Locale.ENGLISH keeps the region part of the path the same whatever the
        // default locale is.
        this.tmxFilePath = Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT, mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()));

        // The file is created here because the occupancy check and id lookup below need to read
        // it.
        if (!Files.exists(npcFilePath)) {
            EditorUtils.createFileWithEmptyNpc(npcFilePath);
        }

        try {
            // A true result means the cell is free; otherwise the window closes without building a
            // form.
            if (!EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)) {
                System.out.println("NPC exist on position.");
                this.close();
            } else {
                addContent();
            }
        } catch (final FileNotFoundException e) {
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

        // The id is read once here and captured by the Save listener, so the triggers and the rock
        // both get this value.
        final int nextAvailableNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
        root.add(new VisLabel("ID " + nextAvailableNpcId)).row();

        final VisTextButton saveButton = new VisTextButton("Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                // Triggers go first, so an exception while writing them skips both the rock and
                // the close.
                addTrigger(nextAvailableNpcId);
                addRock(nextAvailableNpcId);

                close();
            }
        });
        root.add(saveButton);

        add(root);
    }

    /**
     * Reads the TMX map once, wrapping any failure unchecked, and passes that same instance to all
     * four calls along with the file path and the shared NPC id.
     */
    private void addTrigger(final int nextAvailableNpcId) {
        final TMXMapReader reader = new TMXMapReader();
        final Map map;
        try {
            map = reader.readMap(tmxFilePath.toString());
        } catch (final Exception e) {
            throw new GdxRuntimeException(e);
        }

        // For cell (2, 7) the base is (64, 224), which gives the four positions (32, 224), (96,
        // 224), (64, 256) and (64, 192).
        EditorUtils.addTriggerTile(tmxFilePath, nextAvailableNpcId, map, (int) (cell.x * 32) - 32, (int) (cell.y * 32));
        EditorUtils.addTriggerTile(tmxFilePath, nextAvailableNpcId, map, (int) (cell.x * 32) + 32, (int) (cell.y * 32));
        EditorUtils.addTriggerTile(tmxFilePath, nextAvailableNpcId, map, (int) (cell.x * 32), (int) (cell.y * 32) + 32);
        EditorUtils.addTriggerTile(tmxFilePath, nextAvailableNpcId, map, (int) (cell.x * 32), (int) (cell.y * 32) - 32);
    }

    /**
     * Appends an npc element of type ore with a fixed sprite at the truncated cell coordinates and
     * rewrites the NPC file; parse, transform and write failures become GdxRuntimeException.
     */
    private void addRock(final int nextAvailableNpcId) {

        try {
            // xml file managing and parsing begins
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setIgnoringElementContentWhitespace(true);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document npcDocument = docBuilder.parse(npcFilePath.toFile());
            // The first child is taken as the root, so the new rock is appended after the NPCs
            // already there.
            final Node rootNpcNode = npcDocument.getFirstChild();

            final Element npc = npcDocument.createElement("npc");
            npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
            npc.setAttribute("name", "");
            npc.setAttribute("type", "ore");
            npc.setAttribute("spriteNum", "204");
            npc.setAttribute("x", String.valueOf((int) cell.x));
            npc.setAttribute("y", String.valueOf((int) cell.y));

            rootNpcNode.appendChild(npc);

            final String formattedXML = EditorUtils.getFormattedXML(npcDocument);
            try {
                // CREATE together with TRUNCATE_EXISTING replaces the whole file with the
                // reformatted document.
                Files.write(npcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (final IOException e) {
                throw new GdxRuntimeException(e);
            }

        } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

}
