/*
 * Lets an editor user pick a map of region `PBORegion.KANTO` from a drop-down, click a spot on a
 * fixed world-map image, and write that spot's coordinates into that map's row of a maps CSV file.
 * `addContent` builds the layout and wires three listeners: hovering updates the coordinate label,
 * clicking moves a marker icon, and the save button turns the marker's position back into map
 * coordinates and calls `updateCSV`. The marker and the select box are shared between these
 * listeners through the closures. Closing the window reports the dialog as hidden to the
 * `MapManager`.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

public class WorldMapCoordinateAdderService extends PBOWindow {

    /**
     * Last hover position in the map image's local coordinates; only `mouseMoved` writes it, and
     * it only feeds the label text.
     */
    private float mouseCordX;
    private float mouseCordY;
    private final VisLabel mouseCoord = new VisLabel("X = 0, Y = 0");
    /**
     * The texture loads when the field is initialised, before the constructor body runs, from a
     * path relative to the working directory.
     */
    private final VisImage kantoWorldMap = new VisImage(new Texture("assets/ui/world-map/kanto_world_map.png"));

    public WorldMapCoordinateAdderService(MapManager mapManager) {
        // Content must exist before `pack()` so the window can size itself to the table.
        addContent();
        getTitleTable().add(new VisLabel("Set Map Coordinates"));
        addCloseButton();
        centerWindow();
        setWidth(200);
        setHeight(200);
        pack();
        // On close, tells the map manager the dialog is no longer shown.
        addClosingAction(() -> {
            mapManager.dialogShown(false);
        });
    }

    public void addContent() {
        VisTable mainTable = new VisTable();

        VisLabel visLabel = new VisLabel("Select Maps from the Dropbox");

        MapMetadataProvider mapMetadataProvider = ClientModule.getInstance(MapMetadataProvider.class);

        Array<MapsMetadataLoader.MapMetaData> allMaps = mapMetadataProvider.getAllMapsOfRegion(PBORegion.KANTO);

        VisSelectBox visSelectBox = new VisSelectBox();

        Array<MapsMetadataLoader.MapMetaData> itemsToSet = new Array<>();

        // Only maps with `showNameOnHover` set are offered; an empty result leaves the select box
        // with no items.
        for (MapsMetadataLoader.MapMetaData mapMetaData : allMaps) {
            if (mapMetaData.showNameOnHover) {
                itemsToSet.add(mapMetaData);
            }
        }

        // The no-argument `Array.sort()` relies on `MapMetaData` being comparable.
        itemsToSet.sort();

        // Each item's `toString` is what the save button later passes as the CSV lookup name, so
        // it must match column 1 of the file.
        visSelectBox.setItems(itemsToSet);

        mainTable.add(mouseCoord).expandX().left().width(200);
        mainTable.add(visLabel).width(200).expandX().left();
        mainTable.add(visSelectBox).expandX().left().row();

        VisImage pointerImage = new VisImage(ItemUIUtils.getItemIcon("Pokeball"));

        kantoWorldMap.addListener(new InputListener() {
            @Override
            public boolean mouseMoved(InputEvent event, float x, float y) {
                mouseCordX = x;
                mouseCordY = y;
                // Values are truncated to int for display only.
                mouseCoord.setText("X = " + (int) mouseCordX + ", Y = " + (int) mouseCordY);
                return true;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                removeActor(pointerImage);
                pointerImage.setPosition(x - 5, 15 + y);
                addActor(pointerImage);
                return true;
            }
        });

        mainTable.add(kantoWorldMap).colspan(3).expand().row();

        VisTextButton visTextButton = new VisTextButton("Save Coordinate");
        visTextButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Undoes the marker offsets and inverts y against 450. For example, a click at
                // (100, 200) puts the marker at (95, 215), so x = 95 + 5 = 100 and y = 450 - (215
                // - 15) = 250.
                updateCSV(String.valueOf(visSelectBox.getSelected()), (int) pointerImage.getX() + 5 , 450 - ((int) pointerImage.getY() - 15));
                removeActor(pointerImage);
            }
        });

        mainTable.add(visTextButton).colspan(3);

        this.add(mainTable).expand().grow();
    }


    /**
     * Reads the whole file, changes columns 4 and 5 of the first row whose column 7 is "KANTO" and
     * column 1 equals `name`, then rewrites every row. If no row matches, the file is rewritten
     * unchanged. Any failure is rethrown as a `RuntimeException`.
     */
    public void updateCSV(String name, int x, int y) {
        // The path is relative to the process working directory.
        String filePath = "../common/src/main/resources/maps/maps.csv"; // Path to the CSV file
        String searchColumn1 = "KANTO";
        String targetColumn2 = name;
        String newValueXX = String.valueOf(x);
        String newValueYY = String.valueOf(y);

        try {
            // Read the CSV file
            CSVReader reader = new CSVReader(new FileReader(filePath));
            List<String[]> data = reader.readAll();
            reader.close();

            for (String[] row : data) {
                if (row[7].equals(searchColumn1) && row[1].equals(targetColumn2)) {
                    row[4] = newValueXX;
                    row[5] = newValueYY;
                    break; // Exit the loop after updating the row
                }
            }

            // Write the updated data back to the CSV file
            CSVWriter writer = new CSVWriter(new FileWriter(filePath), ',', '\0', '\0', "\n");
            writer.writeAll(data);
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
