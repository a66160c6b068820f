package com.jalvera.game.client.entity

import com.jalvera.common.achievements.Title
import com.jalvera.common.mining.PickaxeType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.Gender
import com.jalvera.game.client.entity.player.manager.AdminLevel
import com.jalvera.game.client.entity.player.manager.PartyLeaderPokemon

/**
 * A network player, has stuff other players than us need
 */
interface NetworkPlayer : BasicPlayer, Bridgeable {

    /**
     * Drops queued movement steps that have not yet been played.
     */
    fun clearMovementQueue()

    /** Get the gender we currently are  */
    var gender: Gender?
    fun setTitle(title: Title?)
    val appliedTitle: Title?

    /** Sets the our title to the passed title  */
    fun updateTitle(title: Title?)

    /** The map we are currently on  */
    var mapId: Int

    /** Are we currently moving  */
    fun isMoving(): Boolean

    /**
     * Set the leader from a prepared object, or build it from dex number, shiny, particle id and
     * alpha.
     */
    fun setupPartyLeader(newPartyLeader: PartyLeaderPokemon?)
    fun setupPartyLeader(pokedexNumber: Int, shiny: Boolean, particleId: Int, alpha: Boolean)
    /**
     * Sprite height, which can be used to place elements drawn above the player.
     */
    fun getSpriteHeight(): Float
    fun updatePartyLeaderPosition()
    fun getAdminLevel(): AdminLevel?
    fun setAdminLevel(adminLevel: AdminLevel?)

    /** Use the passed pickaxe, basically mine something useful  */
    fun usePickaxe(type: PickaxeType?)

    /** Sets whether we are moving  */
    fun setMoving(moving: Boolean)
    /**
     * Tells whether the passed direction differs from the current facing.
     */
    fun isDirectionChange(direction: NetworkProtocol.NetworkMessage.Direction?): Boolean
}
