/*
 * Builds a set of four loading hints with localized texts: two animated hints made from numbered
 * atlas frames and two static image hints.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.widget.AnimatedImage

/**
 * Each call creates new widgets and reads the localized strings and atlas again.
 */
fun getHalloweenWidgets2023(): Set<LoadingHintWidget> {
    val loadingAtlas = LoadingHintWidget.atlasRegion
    return setOf(
        createHaunterWidget(loadingAtlas),
        createChestWidget(loadingAtlas),
        JustImageAndTextWidget(LocaleService.COMMON.get("halloween_soul_shard"), "soul_shard"),
        JustImageAndTextWidget(LocaleService.COMMON.get("halloween_chamunda"), "chamunda"),
    )
}

/**
 * Frame names count from 1, so the six frames are haunter1 through haunter6.
 */
private fun createHaunterWidget(loadingAtlas: TextureAtlas) = AnimatedImageAndTextWidget(
    LocaleService.COMMON.get("halloween_haunter"),
    AnimatedImage(Array<TextureRegion>(6) { loadingAtlas.findRegion("haunter${it + 1}") }, 0.1f)
)

/**
 * Four frames, halloween_chest_1 through halloween_chest_4, with 0.2f passed for timing.
 */
private fun createChestWidget(loadingAtlas: TextureAtlas) = AnimatedImageAndTextWidget(
    LocaleService.COMMON.get("halloween_chest"),
    AnimatedImage(Array<TextureRegion>(4) { loadingAtlas.findRegion("halloween_chest_${it + 1}") }, 0.2f)
)
