/*
 * Draws a Pokemon icon region, switching the batch to a shared outline shader for alpha icons.
 * Both draw overloads take the same path: a non-alpha icon draws as a plain TextureRegionDrawable,
 * and an alpha one sets the shader and its uniforms, draws, then restores whatever shader the
 * batch had before.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.jalvera.game.client.ui.PokemonIconShaderManager;

/**
 * A Pokemon icon. The icon of an alpha Pokemon is drawn with the outline shader.
 */
public class PokemonIconTextureRegionDrawable extends TextureRegionDrawable {

    /**
     * Fixed at construction; picks between the plain draw and the outlined draw for the icon's
     * whole life.
     */
    private final boolean alpha;

    public PokemonIconTextureRegionDrawable(boolean alpha, TextureRegion region) {
        super(region);
        this.alpha = alpha;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        if (!alpha) {
            super.draw(batch, x, y, width, height);
            return;
        }
        ShaderProgram previous = applyOutlineShader(batch);
        super.draw(batch, x, y, width, height);
        // The previous shader, possibly null for the batch's default, is put back so that the
        // outline never spreads to whatever is drawn after the icon.
        batch.setShader(previous);
    }

    @Override
    public void draw(Batch batch, float x, float y, float originX, float originY, float width, float height,
                     float scaleX, float scaleY, float rotation) {
        if (!alpha) {
            super.draw(batch, x, y, originX, originY, width, height, scaleX, scaleY, rotation);
            return;
        }
        ShaderProgram previous = applyOutlineShader(batch);
        super.draw(batch, x, y, originX, originY, width, height, scaleX, scaleY, rotation);
        batch.setShader(previous);
    }

    private ShaderProgram applyOutlineShader(Batch batch) {
        ShaderProgram previous = batch.getShader();
        PokemonIconShaderManager manager = PokemonIconShaderManager.getMANAGER();
        batch.setShader(manager.getOutlineShader());
        // Called after setShader, so the uniforms go to the outline shader once it is bound: the
        // whole texture's size, a white colour and the manager's thickness.
        manager.applyUniforms(getRegion().getTexture().getWidth(), getRegion().getTexture().getHeight(),
                Color.WHITE, manager.getThickness());
        return previous;
    }
}
