/*
 * Entry points that open the different server-NPC editor dialogs on a stage for a clicked tile.
 * Every method except showFightNpcDialog first asks the MapManager whether an NPC already occupies
 * the tile, and returns without opening anything if so. Otherwise it builds the dialog with the
 * shared MapManager and the tile coordinates and adds it to the stage with its fade-in. Only the
 * ATM method also clears the map manager's dialog-shown flag on that early return.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.map.MapManager;

public class ServerNpcEditorService {

    /**
     * Passed to every dialog built here, and queried for the occupied-tile checks.
     */
    private final MapManager mapManager;

    public ServerNpcEditorService(MapManager mapManager) {
        this.mapManager = mapManager;
    }

    /**
     * Opens with no occupied-tile check, passing the player, camera and secondary stage through to
     * the dialog.
     */
    public void showFightNpcDialog(Stage stage, int tileX, int tileY, OurPlayer ourPlayer, OrthographicCamera gameCamera, Stage secondaryStage) {
        stage.addActor(new FightNPCEditingDialog(stage, mapManager, tileX, tileY, ourPlayer,gameCamera, secondaryStage).fadeIn());
    }

    public void showHmNpc(Stage stage, int tileX, int tileY) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            return;
        }
        HMEditingDialog hmEditingDialog = new HMEditingDialog(mapManager, tileX, tileY);
        stage.addActor(hmEditingDialog.fadeIn());
    }

    /**
     * PokeballEditingDialog also checks the server NPC file for this tile itself, so both checks
     * must pass before its form is built.
     */
    public void pokeballItemNpc(Stage stage, int tileX, int tileY) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            return;
        }
        PokeballEditingDialog pokeballEditingDialog = new PokeballEditingDialog(mapManager,tileX,tileY);
        stage.addActor(pokeballEditingDialog.fadeIn());

    }
    public void showTeleportNpcEditingDialog(Stage stage, int tileX, int tileY) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            return;
        }
        TeleportNPCEditingDialog hmEditingDialog = new TeleportNPCEditingDialog(mapManager, tileX, tileY);
        stage.addActor(hmEditingDialog.fadeIn());
    }
    public void showATMNpcEditingDialog(Stage stage, int tileX, int tileY) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            // No dialog opens, so the flag the editor menu set goes back down
            mapManager.dialogShown(false);
            return;
        }
        ATMNPCEditingDialog hmEditingDialog = new ATMNPCEditingDialog(mapManager, tileX, tileY);
        stage.addActor(hmEditingDialog.fadeIn());
    }

    public void showMiningNpc(Stage stage, int tileX, int tileY) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            return;
        }
        stage.addActor(new MiningRockWithTriggerAddingDialog(mapManager, tileX, tileY).fadeIn());
    }
    public void showAddItemWithTriggerDialog(Stage stage, int tileX, int tileY, OurPlayer ourPlayer, final OrthographicCamera gameCamera, Stage secondaryStage) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            return;
        }
        stage.addActor(new GivenItemWithTriggerAddingDialog(mapManager, tileX, tileY, ourPlayer,stage, secondaryStage, gameCamera).fadeIn());
    }
    /**
     * The membership flag is passed to the dialog unchanged.
     */
    public void showAddAromaLadyDialog(Stage stage, int tileX, int tileY,boolean membership) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            return;
        }

        stage.addActor(new AromaLadyNPCEditingDialog(mapManager, tileX, tileY,membership).fadeIn());
    }
    public void showCWTeleportDialog(Stage stage, int tileX, int tileY, final OurPlayer ourPlayer, final OrthographicCamera gameCamera, Stage secondaryStage) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            return;
        }

        stage.addActor(new CWIslandNPCEditingDialog(mapManager, tileX, tileY).fadeIn());

    }
}
