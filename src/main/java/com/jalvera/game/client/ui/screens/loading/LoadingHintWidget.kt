/*
 * Contract for loading-screen hints that fill two caller-given tables with a label and an
 * animation, then signal completion; their images come from one shared atlas.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.assets.loader.LoadingScreenAssetsLoader
import com.jalvera.game.client.injector.ClientModule

interface LoadingHintWidget {
    companion object {
        /**
         * Fetched anew from the injected loader on each access, and never cached here.
         */
        val atlasRegion: TextureAtlas
            get() = ClientModule.getInstance(LoadingScreenAssetsLoader::class.java)
                .get("login/atlas/loading.atlas", TextureAtlas::class.java)
    }


    fun addAndAnimate(animationParent: VisTable, hintParent: VisTable, hintLabelStyle: LabelStyle, onFinish: () -> Unit)
}
