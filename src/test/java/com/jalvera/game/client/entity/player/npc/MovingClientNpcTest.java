/*
 * Builds a MovingClientNpc with a mocked player and one queued LEFT move, and interacts with it so
 * that it stays on its tile. It then measures the y values passed to a batch for the sprite and
 * the shadow, before and after a jump followed by three move calls. Both must rise by exactly 3,
 * one per move. drawnY renders into a new mocked Batch and captures the third argument of the
 * TextureRegion draw, which is the sprite, and of the Texture draw, which is the shadow.
 */
package com.jalvera.game.client.entity.player.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Queue;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.network.StandInTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * A moving client NPC on the map, drawn through a recording batch.
 */
class MovingClientNpcTest {

    @BeforeAll
    static void headless() throws Exception {
        // Setup and asset loading run once for the class, because render draws textures from the
        // loaded assets.
        StandInTestSupport.setUp();
        StandInTestSupport.loadAssets();
    }

    @Test
    void spriteAndShadowRiseWithTheJump() {
        OurPlayer player = mock(OurPlayer.class);
        when(player.getPosition()).thenReturn(new Vector2(320, 192));
        Queue<Direction> moves = new Queue<>();
        moves.addLast(Direction.LEFT);
        MovingClientNpc npc = new MovingClientNpc(1002, "Walker", new Vector2(320, 224), Direction.DOWN, 8,
                mock(Stage.class), player, moves, 2, new OrthographicCamera(), new Array<>(), "", 2f, false);
        // Talking to it holds it on its tile, as when its speech makes it jump.
        npc.npcInteracted(player);

        float[] before = drawnY(npc);
        npc.jump();
        for (int frame = 0; frame < 3; frame++) {
            npc.move();
        }
        float[] after = drawnY(npc);

        // Three move calls after the jump give a rise of 3, one unit per frame, and the shadow
        // must rise by the same amount as the sprite.
        assertEquals(before[0] + 3, after[0]);
        assertEquals(before[1] + 3, after[1]);
    }

    /** The y at which the sprite and the shadow are drawn. */
    private static float[] drawnY(MovingClientNpc npc) {
        // A new mock is used on each call so captures from the earlier render don't mix with the
        // later ones.
        Batch batch = mock(Batch.class);
        npc.render(batch);
        npc.renderShadow(batch);
        ArgumentCaptor<Float> sprite = ArgumentCaptor.forClass(Float.class);
        ArgumentCaptor<Float> shadow = ArgumentCaptor.forClass(Float.class);
        verify(batch, atLeastOnce()).draw(any(TextureRegion.class), anyFloat(), sprite.capture());
        verify(batch, atLeastOnce()).draw(any(Texture.class), anyFloat(), shadow.capture());
        // getValue returns the last captured value, so when several draws happen, the last one is
        // the y that counts.
        return new float[]{sprite.getValue(), shadow.getValue()};
    }
}
