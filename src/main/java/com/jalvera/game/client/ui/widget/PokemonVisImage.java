/*
 * Draws a Pokemon sprite image and swaps in a shared glowing outline shader for alpha Pokemon,
 * restoring the batch's previous shader once the image is drawn.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisImage;
import com.jalvera.game.client.ui.PokemonImageShaderManager;

/**
 * A static Pokemon sprite. An alpha Pokemon is drawn with the glowing outline shader.
 */
public class PokemonVisImage extends VisImage {

    private final boolean alpha;

    public PokemonVisImage(boolean alpha, TextureRegion region) {
        super(region);
        this.alpha = alpha;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Any drawable other than a TextureRegionDrawable has no region to read sizes and UVs
        // from, so it is drawn without the glow.
        if (!alpha || !(getDrawable() instanceof TextureRegionDrawable)) {
            super.draw(batch, parentAlpha);
            return;
        }
        TextureRegion region = ((TextureRegionDrawable) getDrawable()).getRegion();
        PokemonImageShaderManager manager = PokemonImageShaderManager.getMANAGER();
        ShaderProgram previous = batch.getShader();
        batch.setShader(manager.getOutlineShader());
        // These are the full texture's width and height; the UV bounds below narrow the effect to
        // this region.
        manager.applyUniforms(region.getTexture().getWidth(), region.getTexture().getHeight());
        // Keeps the glow search inside this sprite when it sits in a larger texture.
        manager.applyUVBounds(region.getU(), region.getV(), region.getU2(), region.getV2());
        super.draw(batch, parentAlpha);
        // Restored even when the previous shader is null, which is the batch's default.
        batch.setShader(previous);
    }
}
