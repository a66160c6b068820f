/*
 * Editor window that lists every map of the map manager's current region, sorted by name, and
 * moves the player to the chosen one. The Warp button builds a switch-map message locally and
 * passes it to the map manager's setupNewMap. It then reapplies the time-of-day lighting, lets the
 * player proceed, clears the loading flag and closes the window.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;

import java.util.Comparator;

public class WarpToAnyMapDialog extends PBOWindow {

    private final MapManager mapManager;
    private final OrthographicCamera gameCamera;
    private final Stage mainStage;
    private final Stage secondaryStage;
    private final OurPlayer ourPlayer;

    /**
     * Shows a dialog for warping to any map of the current region.
     */
    public WarpToAnyMapDialog(MapManager mapManager, OrthographicCamera gameCamera, Stage mainStage, Stage secondaryStage, OurPlayer ourPlayer) {
        super(mapManager);
        this.mapManager = mapManager;
        this.gameCamera = gameCamera;
        this.mainStage = mainStage;
        this.secondaryStage = secondaryStage;
        this.ourPlayer = ourPlayer;

        // Content is added before pack, so the window is sized to fit the select box and the
        // button.
        addContent();
        addCloseButton();
        closeOnEscape();
        centerWindow();
        pack();
    }

    private void addContent() {
        VisSelectBox<MapsMetadataLoader.MapMetaData> metaDataVisSelectBox = new VisSelectBox<>();
        MapMetadataProvider mapMetadataProvider = ClientModule.getInstance(MapMetadataProvider.class);
        PBORegion region = mapManager.getRegion();
        Array<MapsMetadataLoader.MapMetaData> allMaps = mapMetadataProvider.getAllMapsOfRegion(region);
        // String.compareTo orders names case-sensitively, so names starting with an uppercase
        // letter come before those starting with a lowercase one.
        allMaps.sort(new Comparator<MapsMetadataLoader.MapMetaData>() {
            @Override
            public int compare(MapsMetadataLoader.MapMetaData o1, MapsMetadataLoader.MapMetaData o2) {
                return o1.name.compareTo(o2.name);
            }
        });
        metaDataVisSelectBox.setItems(allMaps);
        add(metaDataVisSelectBox).row();
        // Preselects the first name in the sorted order.
        metaDataVisSelectBox.setSelectedIndex(0);
        VisTextButton warp = new VisTextButton("Warp");
        add(warp);
        warp.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                MapsMetadataLoader.MapMetaData selected = metaDataVisSelectBox.getSelected();

                // Apart from the selected map id and the player's current facing, every field of
                // the message is a fixed value.
                mapManager.setupNewMap(NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder()
                                .setDrawNameLabels(true)
                                .setFacing(ourPlayer.getFacing())
                                .setMapBoost(0.0f)
                                .setMapId(selected.mapId)
                                .setPosX(544)
                                .setPosY(544)
                                .setMapWeatherId(7).build(), mainStage, secondaryStage, gameCamera);
                // Runs only after setupNewMap returns. The player and the loading flag are
                // released afterwards, and the window closes last.
                TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager);
                ourPlayer.canProceed(true);
                mapManager.setMapLoading(false);

                close();
            }
        });
    }

}
