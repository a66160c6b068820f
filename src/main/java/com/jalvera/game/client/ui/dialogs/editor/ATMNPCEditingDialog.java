/*
 * Editor window that places an ATM-type NPC on a map tile by appending an npc element to the map's
 * server NPC XML file. The constructor converts the tile to non-inverted coordinates and works out
 * the map's file path. If the file is missing, EditorUtils creates it. The form is built only when
 * no server NPC already occupies that cell. The form shows the coordinates and the next free id.
 * Pressing Save parses the file, appends the element, rewrites the whole file formatted and closes
 * the window.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.widget.VisCheckBox;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ATMNPCEditingDialog extends PBOWindow {

  /**
   * Tile in the map's non-inverted coordinate system; these values become the npc's x and y
   * attributes.
   */
  private final Vector2 cell;
  private final Path npcFilePath;

  public ATMNPCEditingDialog(final MapManager mapManager, final int tileX, final int tileY) {
    super(mapManager);
    cell = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
    // The path format takes the map id, so each map has its own NPC file.
    npcFilePath = Paths
        .get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));

    // The file is created before the occupancy check, so the later read and parse have a file to
    // open.
    if (!Files.exists(npcFilePath)) {
      EditorUtils.createFileWithEmptyNpc(npcFilePath);
    }

    try {
      // When an NPC already sits on this cell, close() runs and no form is added. The close
      // button, centering and pack below still run afterwards.
      if (!EditorUtils.hasNoServerNpcOnPositions(npcFilePath, cell)) {
        System.out.println("NPC exist on position.");
        close();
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
    root.add(new VisLabel("X " + cell.x)).row();
    root.add(new VisLabel("Y " + cell.y)).row();

    // The id is computed once, when the form is built, and is reused unchanged when Save is
    // pressed.
    final int nextAvailableNpcId = EditorUtils.getNextAvailableServerNpcId(npcFilePath);
    root.add(new VisLabel("ID " + nextAvailableNpcId)).row();

    final VisCheckBox membership = new VisCheckBox("Requires membership");
    membership.setChecked(false);
    root.add(membership).row();

    final VisTextButton saveButton = new VisTextButton("Save");
    saveButton.addListener(new ChangeListener() {
      @Override
      public void changed(final ChangeEvent event, final Actor actor) {
        addATMNPC(membership.isChecked(), nextAvailableNpcId);
        close();
      }
    });
    root.add(saveButton);

    add(root);
  }

  private void addATMNPC(final boolean requiesMembership, final int nextAvailableNpcId) {
    try {
      final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      docFactory.setIgnoringElementContentWhitespace(true);
      // Do not resolve external entities from the parsed file
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setExpandEntityReferences(false);
      final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      final Document npcDocument = docBuilder.parse(npcFilePath.toFile());

      // The new element is appended under the document's first child node.
      final Node rootNpcNode = npcDocument.getFirstChild();
      final Element npc = npcDocument.createElement("npc");
      npc.setAttribute("id", String.valueOf(nextAvailableNpcId));
      npc.setAttribute("name", "");
      npc.setAttribute("type", "atm");
      npc.setAttribute("spriteNum", String.valueOf(164));
      npc.setAttribute("requiresMembership", String.valueOf(requiesMembership));
      // Coordinates are cast to int, so a cell of (12.0, 7.0) is written as x="12" and y="7".
      npc.setAttribute("x", String.valueOf((int) cell.x));
      npc.setAttribute("y", String.valueOf((int) cell.y));

      rootNpcNode.appendChild(npc);

      final String formattedXML = EditorUtils.getFormattedXML(npcDocument);

      try {
        // TRUNCATE_EXISTING replaces the old content entirely with the reformatted document.
        // CREATE covers a file that no longer exists when Save is pressed.
        Files.write(npcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      } catch (final IOException e) {
        throw new GdxRuntimeException(e);
      }
    } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
      // Any parse, configuration, formatting or write failure is rethrown unchecked as
      // GdxRuntimeException. The exception leaves the Save listener before its close() call, so
      // the window stays open.
      throw new GdxRuntimeException(e);
    }
  }
}
