package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.map.MapManager;

/**
 * Opens moving-NPC editor dialogs; a new NPC only on a tile the map reports as free.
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
     * The edit path has no occupancy check: the NPC being edited already stands on the map and is
     * saved back at its own x and y, so an occupied tile does not stop the dialog.
     */
    public void editMovingNpc(final Stage stage, final int tileX, final int tileY, final Stage secondaryStage, OurPlayer ourPlayer, OrthographicCamera gameCamera, int npcId, int sprite, int x, int y, String npcType, String npcName, String direction, String gap, String npcPath, String npcSpeech, String npcCollisionSpeech, boolean shouldSleep, Runnable onEditSuccess) {
        stage.addActor(new MovingClientNpcEditingDialog(mapManager, tileX, tileY, stage, secondaryStage, ourPlayer, gameCamera, npcId, sprite, x, y, npcType, npcName, direction, gap, npcPath, npcSpeech, npcCollisionSpeech, shouldSleep, onEditSuccess).fadeIn());
    }
}
