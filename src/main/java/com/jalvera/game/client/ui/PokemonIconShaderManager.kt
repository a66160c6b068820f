/*
 * Compiles one shared shader that draws icon pixels tinted and paints an outline on transparent
 * pixels next to opaque ones. MANAGER is created eagerly, so the shader compiles as soon as the
 * companion is first touched, and a GL context must already exist then. Callers read outlineShader
 * and call applyUniforms with the texture size before drawing. applyUniforms reads outlineColor
 * and thickness from the shared instance, so changing them affects every later draw.
 */
package com.jalvera.game.client.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShaderProgram

/**
 * Singleton holding the shared outline shader used for Pokemon icons.
 */
class PokemonIconShaderManager private constructor() {

    /**
     * MANAGER is built when the companion object is initialised, which runs init and therefore
     * initialize.
     */
    companion object {
        @JvmStatic
        val MANAGER = PokemonIconShaderManager();

        /**
         * The vertex stage passes colour and texture coordinates through unchanged and projects
         * the position with u_projTrans.
         */
        private const val VERTEX = """
            attribute vec4 a_position;
            attribute vec4 a_color;
            attribute vec2 a_texCoord0;
            uniform mat4 u_projTrans;
            varying vec4 v_color;
            varying vec2 v_texCoords;
            void main() {
                v_color = a_color;
                v_texCoords = a_texCoord0;
                gl_Position = u_projTrans * a_position;
            }
        """

        /**
         * Pixels with alpha above 0.5 are drawn as texture times vertex colour times tint. Any
         * other pixel samples 8 directions, 45 degrees apart, at distances of 0.5, 1.0 and so on
         * up to u_thickness texels. For example, at thickness 1 it takes 16 samples, and a hit at
         * distance 1.0 gets weight 1 - 0.5 × 0.3 = 0.85. smoothstep(0, 0.1, 0.85) is 1, so the
         * outline is fully opaque. If no sample exceeds 0.5 but one exceeds 0.3, the outline alpha
         * is that sample's alpha; otherwise the pixel is discarded.
         */
        private const val FRAGMENT = """
            #ifdef GL_ES
            precision mediump float;
            #endif

            varying vec4 v_color;
            varying vec2 v_texCoords;
            uniform sampler2D u_texture;
            uniform float u_thickness;
            uniform vec4 u_outlineColor;
            uniform vec4 u_tintColor;
            uniform vec2 u_textureSize;

            void main() {
                vec4 texColor = texture2D(u_texture, v_texCoords);
                
                // If pixel is opaque, draw it with tint applied
                if (texColor.a > 0.5) {
                    // Apply both vertex color and tint uniform
                    gl_FragColor = texColor * v_color * u_tintColor;
                    gl_FragColor.a = texColor.a * v_color.a * u_tintColor.a;
                    return;
                }
                
                vec2 texelSize = 1.0 / u_textureSize;
                float maxAlpha = 0.0;
                float edgeStrength = 0.0;
                
                // Use tighter sampling for crisp edges on small images
                float step = 0.5; // Finer steps for smoother edge detection
                float samples = 0.0;
                
                for (float angle = 0.0; angle < 6.28318; angle += 0.785398) { // 8 directions
                    for (float dist = step; dist <= u_thickness; dist += step) {
                        vec2 offset = vec2(cos(angle), sin(angle)) * texelSize * dist;
                        float sampleAlpha = texture2D(u_texture, v_texCoords + offset).a;
                        
                        // Use higher threshold for crisp edges
                        if (sampleAlpha > 0.5) {
                            // Weight closer samples more for sharper edges
                            float weight = 1.0 - (dist - step) / u_thickness * 0.3;
                            edgeStrength = max(edgeStrength, sampleAlpha * weight);
                            samples += 1.0;
                        }
                        
                        maxAlpha = max(maxAlpha, sampleAlpha);
                    }
                }
                
                // Sharp cutoff for crisp edges
                if (edgeStrength > 0.0) {
                    // Use step function for very crisp edges
                    float crispAlpha = smoothstep(0.0, 0.1, edgeStrength);
                    // Apply tint to outline as well
                    vec4 tintedOutline = u_outlineColor * u_tintColor;
                    gl_FragColor = vec4(tintedOutline.rgb, tintedOutline.a * crispAlpha * v_color.a);
                } else if (maxAlpha > 0.3) {
                    // Fallback for anti-aliased edges
                    vec4 tintedOutline = u_outlineColor * u_tintColor;
                    gl_FragColor = vec4(tintedOutline.rgb, tintedOutline.a * maxAlpha * v_color.a);
                } else {
                    discard;
                }
            }
        """
    }

    /**
     * This is assigned in initialize, which runs from init, so it is set before any outside
     * access.
     */
    lateinit var outlineShader: ShaderProgram

    var outlineColor: Color = Color.RED
    var thickness: Float = 1f
    var tintColor: Color = Color.WHITE


    init {
        initialize()
    }

    fun initialize() {
        // This is a global libGDX switch. With it off, setUniformf ignores names the linked
        // program lacks instead of throwing, which matters when the default shader is in use.
        ShaderProgram.pedantic = false
        outlineShader = ShaderProgram(VERTEX, FRAGMENT)
        if (!outlineShader.isCompiled) {
            Gdx.app.error("BattleShaderManager", "Shader compile failed: ${outlineShader.log}")
            // On failure the default SpriteBatch shader is used, so icons still draw but without
            // outline or tint.
            outlineShader = SpriteBatch.createDefaultShader()
        }
    }

    /**
     * thicknessOverride defaults to the thickness field as it is at call time. A 32 by 32 icon
     * gives a texel size of 1/32 in the shader.
     */
    fun applyUniforms(textureWidth: Int, textureHeight: Int, tintColor: Color = Color.WHITE, thicknessOverride: Float = thickness) {
        outlineShader.setUniformf("u_textureSize", textureWidth.toFloat(), textureHeight.toFloat())
        outlineShader.setUniformf("u_thickness", thicknessOverride)
        outlineShader.setUniformf("u_outlineColor", outlineColor.r, outlineColor.g, outlineColor.b, outlineColor.a)
        outlineShader.setUniformf("u_tintColor", tintColor.r, tintColor.g, tintColor.b, tintColor.a)
        // u_uvBounds is not declared in the fragment source shown, so this call depends on
        // pedantic being off.
        outlineShader.setUniformf("u_uvBounds", 0f, 0f, 1f, 1f)
    }

    /**
     * After dispose, initialize must run again before MANAGER's shader is used, because MANAGER
     * stays the same object.
     */
    fun dispose() {
        outlineShader.dispose()
    }
}
