/*
 * Factory functions choose which HUD implementation an entity gets, while the name switches read
 * stored boolean preferences, so a changed setting takes effect on the next call. Opponent HUDs
 * are chosen from the name and title flags, and NPC HUDs from whether a crew logo is present.
 */
@file:JvmName("HUDKt")

package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.game.client.entity.player.manager.AdminLevel

/**
 * Returns true when the key was never stored, as the player name switch does; our own name
 * defaults to false.
 */
internal fun shouldDrawNPCNames() =
    Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("draw_npc_name", true)

internal fun shouldDrawPlayerNames() =
    Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("draw_player_name", true)

internal fun shouldDrawOurPlayerNames() =
    Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("draw_our_name", false)

fun createOpponentPlayerHUD(
    username: String,
    secondaryStage: Stage,
    drawName: Boolean,
    drawTitle: Boolean,
    crewLogoId: Int?,
    camera: OrthographicCamera
): EnemyHUD =
    when {
        // Whenever the name is drawn, the same opponent HUD is built whatever the title flag says.
        // With neither flag set, the HUD does nothing, and a title without a name throws
        // IllegalArgumentException.
        drawName && drawTitle -> NameTitleAndClanIconOpponentHUD(
            username,
            crewLogoId,
            secondaryStage = secondaryStage,
            camera = camera
        )

        !drawName && !drawTitle -> NOOPHUD()

        drawName && !drawTitle -> NameTitleAndClanIconOpponentHUD(
            username,
            crewLogoId,
            secondaryStage = secondaryStage,
            camera = camera
        )

        else -> throw IllegalArgumentException("True Draw Title with False Draw Name is not supported")
    }

fun createNpcPlayerHUD(
    username: String,
    secondaryStage: Stage,
    crewLogoId: Int? = null,
    camera: OrthographicCamera
): HideableHUD =
    crewLogoId?.let {
        // A non-null logo gets the crew icon HUD; a null logo falls back to an NPCHUD that wraps a
        // name-only HUD at AdminLevel.NPC.
        NameAndCrewIconNpcHideableHUD(
            username,
            it,
            secondaryStage = secondaryStage,
            camera = camera
        )
    }
        ?: NPCHUD(
            onlyNameHUD = OnlyNameHUD(
                username,
                AdminLevel.NPC,
                secondaryStage = secondaryStage,
                camera = camera
            )
        )

fun createEmojiOnlyHUD(secondaryStage: Stage, camera: OrthographicCamera): HUD =
    MoodOnlyHUD(secondaryStage, camera)

fun createDynamaxHUD(secondaryStage: Stage, currentHp: Int, maxHp: Int, camera: OrthographicCamera): WorldBossHUD =
    PokemonNPCWithHPHUD(
        secondaryStage,
        currentHp = currentHp,
        maxHp = maxHp,
        camera = camera
    )
