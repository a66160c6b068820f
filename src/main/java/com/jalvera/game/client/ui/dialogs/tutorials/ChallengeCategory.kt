/*
 * Lists the kinds of challenge that a tutorial challenge entry can be grouped under.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

enum class ChallengeCategory {
    DAILY_CHALLENGES,
    VS_SEEKERS,
    BATTLE_TOWER,
    BATTLE_FRONTIER,
    LAKE_TRIO_CAVES,
    CHAMPIONS,
    MONKS,
    REGIS_CAVES,
    HEX_MANIACS,
    GYM_REBATTLES,
    WORLD_BOSS,
    OTHER_NPCS
}
