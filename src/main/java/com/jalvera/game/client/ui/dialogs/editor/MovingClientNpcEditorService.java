package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.map.MapManager;

/**
 * Opens moving-NPC editor dialogs, but only on tiles the map reports as free.
 */
public class MovingClientNpcEditorService {

    private final MapManager mapManager;

    public MovingClientNpcEditorService(final MapManager mapManager) {
        this.mapManager = mapManager;
    }

    public void createNewMovingNpc(final Stage stage, final int tileX, final int tileY, final Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera gameCamera) {
        // On an occupied tile no dialog opens, and the map manager is told no dialog is showing so
        // input is not left blocked.
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            mapManager.dialogShown(false);
            return;
        }

        stage.addActor(new MovingClientNpcEditingDialog(mapManager, tileX, tileY, stage, secondaryStage, ourPlayer, gameCamera).fadeIn());
    }

    /**
     * The edit path uses the same occupancy check as creation, so an NPC cannot be edited from a
     * tile the map reports as occupied.
     */
    public void editMovingNpc(final Stage stage, final int tileX, final int tileY, final Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera gameCamera, int npcId, int sprite, int x, int y, String npcType, String npcName, String direction, String gap, String npcPath, String npcSpeech, String npcCollisionSpeech, boolean shouldSleep, Runnable onEditSuccess) {
        if (mapManager.hasNpcOnTiles(tileX, tileY)) {
            mapManager.dialogShown(false);
            return;
        }

        stage.addActor(new MovingClientNpcEditingDialog(mapManager, tileX, tileY, stage, secondaryStage, ourPlayer, gameCamera, npcId, sprite, x, y, npcType, npcName, direction, gap, npcPath, npcSpeech, npcCollisionSpeech, shouldSleep, onEditSuccess).fadeIn());
    }
}
