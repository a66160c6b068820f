/*
 * Drives the real handleHpRecoveredMessageByOpponent on a WildBattleController mock whose fields
 * are set by hand. It checks that the recovered HP goes to the opposing Pokémon and never to ours.
 * CALLS_REAL_METHODS makes the handler's own code run, while the dialog and both battlers stay
 * mocks that record their calls.
 */
package com.jalvera.game.client.battle;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.HpRecoverMessageOpp;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.network.StandInTestSupport;
import com.jalvera.game.client.ui.dialogs.battle.BattleDialogInterface;

import org.junit.jupiter.api.Test;

/**
 * The battle controller's HP changes from the server's battle messages land on the Pokémon they
 * name.
 */
class BattleControllerHpTest {

    @Test
    void ourMoveHealingTheOpponentRaisesTheOpponentsHp() throws Exception {
        StandInTestSupport.setUp();
        StandInTestSupport.loadAssets();
        BattleController controller = mock(WildBattleController.class, CALLS_REAL_METHODS);
        controller.battleDialog = mock(BattleDialogInterface.class);
        controller.currentPokemon = mock(FormChangingUIBattler.class);
        controller.oppositePokemon = mock(UIBattler.class);
        // The message names move 1, so the current Pokémon's slot 1 is stubbed to return a move.
        when(controller.currentPokemon.getMoveBySlotNumber(1)).thenReturn(mock(PokemonMove.class));

        controller.handleHpRecoveredMessageByOpponent(
                HpRecoverMessageOpp.newBuilder().setHpRecovered(25).setMoveId(1).setPp(1).build());

        // The 25 HP goes only to oppositePokemon.
        verify(controller.oppositePokemon).increaseHp(25);
        verify(controller.currentPokemon, never()).increaseHp(anyInt());
    }
}
