/*
 * Shows a window listing the static and moving NPCs read from the current map's English NPC XML
 * file, one row per entry, each with Delete and Edit buttons. The constructor builds the header
 * and the scrollable content table and fills it from getNpcData; closing the window calls
 * mapManager.dialogShown(false). Delete removes the NPC through the deletion service, regenerates
 * each language's NPC data, reloads the map at the player's position, then rebuilds the rows. Edit
 * passes the element's attributes to the static or moving editor service, with a callback that
 * rebuilds the rows once editing is done. contentTable is shared by every rebuild, so addContent
 * must run before reloadContent or addNPCs.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;
import com.jalvera.game.client.util.NPCMapConversionUtilsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Allows a user to see, edit and delete the NPCs defined for the current map
 */
public class ShowNpcsOnMap extends PBOWindow{

    /**
     * Created in addContent and then cleared and refilled by reloadContent, so it cannot be final.
     */
    private VisTable contentTable;
    private final MapManager mapManager;
    private final Stage mainStage;
    private final Stage secondaryStage;
    private final OrthographicCamera gameCamera;
    private final OurPlayer ourPlayer;
    private final StaticClientNpcService staticClientNpcService;
    private final MovingClientNpcEditorService movingClientNpcEditorService;
    private final ClientNpcDeletionService clientNpcDeletionService;


    public ShowNpcsOnMap(MapManager mapManager, Stage mainStage, Stage secondaryStage, OrthographicCamera gameCamera, OurPlayer ourPlayer, StaticClientNpcService staticClientNpcService, MovingClientNpcEditorService movingClientNpcEditorService) {
        this.mapManager = mapManager;
        this.mainStage = mainStage;
        this.secondaryStage = secondaryStage;
        this.gameCamera = gameCamera;
        this.ourPlayer = ourPlayer;
        this.staticClientNpcService = staticClientNpcService;
        this.movingClientNpcEditorService = movingClientNpcEditorService;
        // Unlike the two editor services, the deletion service is created here rather than passed
        // in.
        this.clientNpcDeletionService = new ClientNpcDeletionService();

        // addContent reads the NPC file, so its IOException is wrapped unchecked because the
        // constructor declares none.
        try {
            addContent();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        getTitleTable().add(new VisLabel("Delete NPCs")).padRight(125);
        addCloseButton();
        centerWindow();
        setWidth(200);
        setHeight(200);
        // pack() resizes the window to its content's preferred size, which the 400x400 main table
        // cell sets.
        pack();

        addClosingAction(() -> mapManager.dialogShown(false));

    }

    /**
     * Rows are rebuilt from the file instead of patched, so the list always matches what is stored
     * on disk.
     */
    private void reloadContent() throws IOException {
        contentTable.clear();
        addNPCs();
    }

    /**
     * Each row's listeners capture that row's element, so a button acts on the attribute values
     * read when the row was built.
     */
    private void addNPCs() throws FileNotFoundException {
        for (XmlReader.Element element : getNpcData()) {

            VisTable row = new VisTable();

            VisLabel id = new VisLabel(element.getAttribute("id"));
            row.add(id).width(40);

            row.add().width(10);

            VisLabel name = new VisLabel(element.getAttribute("name"));
            row.add(name).width(200);

            row.add().width(10);

            VisTextButton deleteButton = new VisTextButton("Delete");
            row.add(deleteButton);

            row.add().width(10);

            VisTextButton editButton = new VisTextButton("Edit");
            row.add(editButton);

            contentTable.add(row).row();

            // The map is reloaded before the list is rebuilt, so both reflect the file after the
            // deletion.
            deleteButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    try {
                        // The id is parsed as a long here; a non-numeric id throws
                        // NumberFormatException, which the catch below does not handle.
                        clientNpcDeletionService.deleteNpc(Long.parseLong(element.getAttribute("id")), mapManager.getMapId());
                        reloadMap(mapManager.getMapId(), mainStage);
                        reloadContent();
                        row.remove();
                    } catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException |
                             TransformerException e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            editButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {

                    // getNpcData only returns elements named npc or movingNpc, so these two
                    // branches cover every row.
                    if (element.getName().equals("npc")) {
                        // libGDX getAttribute throws when an attribute is absent, so a static NPC
                        // missing any of these attributes cannot be edited.
                        staticClientNpcService.showEditStaticClientNpcDialog(mapManager, Long.parseLong(element.getAttribute("id")), Integer.parseInt(element.getAttribute("sprite")), element.getAttribute("direction"), element.getAttribute("name"), Integer.parseInt(element.getAttribute("x")), Integer.parseInt(element.getAttribute("y")), mainStage, secondaryStage, gameCamera, ourPlayer, Boolean.parseBoolean(element.getAttribute("randomRotation")), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    reloadContent();
                                } catch (IOException e) {
                                    throw new GdxRuntimeException(e);
                                }
                            }
                        });
                    } else if (element.getName().equals("movingNpc")) {

                        // Moving NPC ids are parsed as int, while the static branch and deletion
                        // parse them as long.
                        int id = Integer.parseInt(element.getAttribute("id"));
                        int sprite = Integer.parseInt(element.getAttribute("sprite"));
                        int x = Integer.parseInt(element.getAttribute("x"));
                        int y = Integer.parseInt(element.getAttribute("y"));
                        boolean shouldSleep = false;

                        // Only the presence of the attribute counts: shouldSleep="false" still
                        // yields true.
                        if (element.hasAttribute("shouldSleep")) {
                            shouldSleep = true;
                        }

                        // Without a type attribute the type defaults to NPC; otherwise it is
                        // upper-cased with the English locale, so "trainer" becomes "TRAINER"
                        // whatever the default locale is.
                        String type = "NPC";
                        if (element.hasAttribute("type")) {
                            type = element.getAttribute("type").toUpperCase(Locale.ENGLISH);
                        }
                        String name = element.getAttribute("name");
                        String direction = element.getAttribute("direction");
                        // getChildByName returns null for a missing child, so onCollisionSpeech
                        // and path are required, while speech falls back to an empty string.
                        String gap = element.getChildByName("onCollisionSpeech").getAttribute("gap");
                        String path = element.getChildByName("path").getText();
                        String speech = element.getChildByName("speech") == null ? "" : element.getChildByName("speech").getText();
                        String onCollisionSpeech = element.getChildByName("onCollisionSpeech").getText();

                        movingClientNpcEditorService.editMovingNpc(mainStage, 0, 0, secondaryStage, ourPlayer, gameCamera, id, sprite, x, y, type, name, direction, gap, path, speech, onCollisionSpeech, shouldSleep, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    reloadContent();
                                } catch (IOException e) {
                                    throw new GdxRuntimeException(e);
                                }
                            }
                        });
                    }

                }
            });

        }
    }

    /**
     * The header's column widths roughly line up with the id and name cells of each row, and the
     * content table sits inside a fixed 380x380 scroll pane.
     */
    private void addContent() throws IOException {

        VisTable mainTable = new VisTable();

        VisTable headerTable = new VisTable();

        VisLabel idHeader = new VisLabel("ID");
        headerTable.add(idHeader).width(100);

        headerTable.add().width(10);

        VisLabel nameHeader = new VisLabel("Name");
        headerTable.add(nameHeader).width(200);

        headerTable.add().width(10).row();

        mainTable.add(headerTable).row();

        contentTable = new VisTable();

        // These defaults apply to every row that addNPCs adds later, so each row gets padding and
        // stretches across the full width.
        contentTable.defaults().pad(10f).expandX().fillX();

        addNPCs();

        VisScrollPane scrollPane = new VisScrollPane(contentTable);
        // The scroll bars stay visible instead of fading out.
        scrollPane.setFadeScrollBars(false);

        mainTable.add(scrollPane).width(380).height(380);

        add(mainTable).height(400).width(400);

    }

    /**
     * Before the map is rebuilt, NPC data is regenerated for each language folder that has a file
     * for this map.
     */
    private void reloadMap(int mapId, Stage stage){

        for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {
            String folderName = langToFolderEntry.getValue();

            // The format string is filled with the folder name and the map id in that order.
            Path npcDocument = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapId));

            // Languages with no file for this map are skipped, not treated as errors.
            if(!npcDocument.toFile().exists()) {
                continue;
            }

            NPCMapConversionUtilsKt.convertNpcToBlaze(npcDocument, folderName, "assets/maps/npc");
        }

        // The switch message is built locally with the current map id and the player's facing and
        // position, cast to int, so the player stays where they are while the map and its NPCs
        // reload.
        mapManager.setupNewMap(
                NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder()
                        .setDrawNameLabels(true)
                        .setFacing(ourPlayer.getFacing())
                        .setMapBoost(0)
                        .setMapId(mapManager.getMapId())
                        .setPosX((int) ourPlayer.getPosition().x)
                        .setPosY((int) ourPlayer.getPosition().y)
                        .setMapWeatherId(7)
                        .build(),
                stage, secondaryStage, gameCamera);

        // Only when the IS_TEST_CLIENT system property is "true", in any case, is the player
        // released, loading cleared and the lighting reapplied here.
        if(System.getProperty("IS_TEST_CLIENT", "false").equalsIgnoreCase("true")) {
            ourPlayer.canProceed(true);
            mapManager.setMapLoading(false);
            TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager);
        }

    }

    /**
     * Only the English file is read. If it does not exist, an empty array is returned and the
     * window shows no rows.
     */
    private Array<XmlReader.Element> getNpcData() throws FileNotFoundException {
        var englishFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId()));

        File npcFile = englishFilePath.toFile();
        Array<XmlReader.Element> npcList = new Array<>();

        if(npcFile.exists()) {
            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(new FileReader(npcFile));
            Array<XmlReader.Element> staticNpcList = root.getChildrenByName("npc");
            Array<XmlReader.Element> movingNpcList = root.getChildrenByName("movingNpc");

            // Static NPCs are added before moving ones, so they appear first in the list whatever
            // order the file uses.
            npcList.addAll(staticNpcList);
            npcList.addAll(movingNpcList);
        }

        return npcList;
    }

}
