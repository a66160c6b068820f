/*
 * Compiles and holds one GLSL program that draws a sprite's opaque pixels as they are and paints
 * nearby transparent pixels with a glow that fades with distance from the closest opaque texel.
 * One shared instance is built when the companion object loads, so a GL context must already exist
 * then. Callers set outlineColor and thickness, bind the shader, call applyUniforms with the
 * texture size, then optionally applyUVBounds for an atlas region.
 */
package com.jalvera.game.client.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import kotlin.jvm.JvmStatic

class PokemonImageShaderManager private constructor() {
    companion object {
        private const val VERTEX = """
            attribute vec4 a_position;
            attribute vec2 a_texCoord0;
            uniform mat4 u_projTrans;
            varying vec2 v_texCoords;
            void main() {
                v_texCoords = a_texCoord0;
                gl_Position = u_projTrans * a_position;
            }
        """

        /**
         * A pixel with alpha at most 0.1 steps outward at half-texel intervals up to u_thickness,
         * so thickness 8 gives 16 samples per direction. maxAlpha keeps the alpha of the closest
         * opaque sample, not the largest. With minDistance 2 and thickness 8, falloff is (1 -
         * 0.25)^3 ≈ 0.42, which scales the outline alpha.
         */
        private const val FRAGMENT = """
            #ifdef GL_ES
            precision mediump float;
            #endif

            varying vec2 v_texCoords;
            uniform sampler2D u_texture;
            uniform float u_thickness;
            uniform vec4 u_outlineColor;
            uniform vec2 u_textureSize;
            uniform vec4 u_uvBounds; // x=u, y=v, z=u2, w=v2

            void main() {
                vec4 texColor = texture2D(u_texture, v_texCoords);
                
                // If pixel is opaque, just draw it
                if (texColor.a > 0.1) {
                    gl_FragColor = texColor;
                    return;
                }
                
                vec2 texelSize = 1.0 / u_textureSize;
                float maxAlpha = 0.0;
                float minDistance = u_thickness;
                
                // Sample in 8 directions for smooth glow
                for (float angle = 0.0; angle < 6.283; angle += 0.785) {
                    vec2 direction = vec2(cos(angle), sin(angle));
                    
                    for (float dist = 0.5; dist <= u_thickness; dist += 0.5) {
                        vec2 offset = direction * texelSize * dist;
                        vec2 sampleCoord = v_texCoords + offset;
                        
                        // Only sample if within UV bounds of the current frame
                        if (sampleCoord.x >= u_uvBounds.x && sampleCoord.x <= u_uvBounds.z &&
                            sampleCoord.y >= u_uvBounds.y && sampleCoord.y <= u_uvBounds.w) {
                            float sampleAlpha = texture2D(u_texture, sampleCoord).a;
                            
                            if (sampleAlpha > 0.1 && dist < minDistance) {
                                minDistance = dist;
                                maxAlpha = sampleAlpha;
                            }
                        }
                    }
                }
                
                if (maxAlpha > 0.0) {
                    // Smooth falloff based on distance
                    float falloff = 1.0 - (minDistance / u_thickness);
                    falloff = falloff * falloff * falloff; // Cubic for smoother but visible falloff
                    
                    // Apply glow with better intensity
                    float finalAlpha = u_outlineColor.a * falloff * maxAlpha;
                    
                    // Enhance color brightness for better visibility
                    vec3 glowColor = u_outlineColor.rgb;
                    glowColor = mix(glowColor, glowColor * 1.3, falloff);
                    
                    gl_FragColor = vec4(glowColor, finalAlpha);
                } else {
                    discard;
                }
            }
        """

        /**
         * Construction runs initialize, which creates a ShaderProgram and so must happen on the GL
         * thread.
         */
        @JvmStatic
        val MANAGER = PokemonImageShaderManager()
    }

    lateinit var outlineShader: ShaderProgram
    var outlineColor: Color = Color.RED
        set(value) {
            field = value
        }
    var thickness: Float = 8f
        set(value) {
            field = value
        }

    init {
        initialize()
    }

    fun initialize() {
        // With pedantic off, setting a uniform the program lacks does not throw, so applyUniforms
        // still runs against the fallback default shader.
        ShaderProgram.pedantic = false
        outlineShader = ShaderProgram(VERTEX, FRAGMENT)
        // On failure the log is written and the default SpriteBatch shader is used, so sprites
        // draw without an outline.
        if (!outlineShader.isCompiled) {
            Gdx.app.error("BattleShaderManager", "Shader compile failed: ${outlineShader.log}")
            // Fall back to the default sprite shader so rendering still works
            outlineShader = SpriteBatch.createDefaultShader()
        }
    }

    /**
     * The shader must be bound before these calls. Texture size becomes the texel step in the
     * fragment shader, so a 256-wide texture gives offsets of 1/256 per texel.
     */
    fun applyUniforms(textureWidth: Int, textureHeight: Int) {
        outlineShader.setUniformf("u_textureSize", textureWidth.toFloat(), textureHeight.toFloat())
        outlineShader.setUniformf("u_thickness", thickness)
        outlineShader.setUniformf("u_outlineColor", outlineColor.r, outlineColor.g, outlineColor.b, outlineColor.a)
        // This resets the bounds to the whole texture, so applyUVBounds must follow for an atlas
        // region, or glow may sample neighbouring frames.
        outlineShader.setUniformf("u_uvBounds", 0f, 0f, 1f, 1f)
    }

    fun applyUVBounds(u: Float, v: Float, u2: Float, v2: Float) {
        outlineShader.setUniformf("u_uvBounds", u, v, u2, v2)
    }

    /**
     * The field then still points to the disposed program; initialize must run again before the
     * shader is reused.
     */
    fun dispose() {
        outlineShader.dispose()
    }
}
