package com.jalvera.game.client.ui.dialogs.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.game.client.map.MapManager;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

/**
 * The moving-NPC editor service: a new NPC needs a free tile, an existing one opens for editing
 * where NPCs stand.
 */
class MovingClientNpcEditorServiceTest {

    @Test
    void editOpensTheDialogOnAnOccupiedTileWhileCreationThereDoesNot() {
        MapManager mapManager = mock(MapManager.class);
        // The NPC list passes tile (0, 0); here the edited NPC stands on it.
        when(mapManager.hasNpcOnTiles(0, 0)).thenReturn(true);
        MovingClientNpcEditorService service = new MovingClientNpcEditorService(mapManager);
        try (MockedConstruction<MovingClientNpcEditingDialog> dialogs = mockConstruction(MovingClientNpcEditingDialog.class)) {
            service.editMovingNpc(mock(Stage.class), 0, 0, mock(Stage.class), null, null, 2, 8, 0, 14, "NPC", "Walker", "DOWN", "4", "LEFTx1", "Hello", "Move", false, () -> { });
            assertEquals(1, dialogs.constructed().size());
            verify(mapManager, never()).dialogShown(false);

            service.createNewMovingNpc(mock(Stage.class), 0, 0, mock(Stage.class), null, null);
            assertEquals(1, dialogs.constructed().size());
            verify(mapManager).dialogShown(false);
        }
    }
}
