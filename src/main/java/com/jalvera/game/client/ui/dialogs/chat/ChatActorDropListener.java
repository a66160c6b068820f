/*
 * Merges the party HUD, box Pokemon and item actor drop-listener interfaces into one
 * package-private type that a single class can implement.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.jalvera.game.client.ui.dialogs.bag.ItemActorDropListener;
import com.jalvera.game.client.ui.dialogs.box.BoxPokemonActorDropListener;
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener;

interface ChatActorDropListener extends PartyHudActorDropListener, BoxPokemonActorDropListener, ItemActorDropListener {

}
