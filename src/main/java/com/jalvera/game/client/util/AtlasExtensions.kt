/*
 * Wraps TextureAtlas lookups as scene2d drawables, adding top-level @JvmName variants that Java
 * callers can use as static functions.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable

/**
 * The missing-region check only logs; the drawable is built from a second lookup of the same name
 * either way.
 */
fun TextureAtlas.getRegion(regionName: String): TextureRegionDrawable {
    if (findRegion(regionName) == null) {
        println("Could not find region $regionName")
    }
    return TextureRegionDrawable(findRegion(regionName) as TextureRegion?)
}

@JvmName("getRegionOf")
fun getRegion(atlas: TextureAtlas, regionName: String) = atlas.getRegion(regionName)

fun TextureAtlas.getNinePatchRegion(regionName: String): NinePatchDrawable {
    return NinePatchDrawable(createPatch(regionName))
}

@JvmName("getNinePatchRegionOf")
fun getNinePatchRegion(atlas: TextureAtlas, regionName: String) = atlas.getNinePatchRegion(regionName)

fun TextureAtlas.hasRegion(regionName: String): Boolean {
    return findRegion(regionName) != null
}
