#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform int u_accessibilityMode;

// The batch colour carries day/night values for the map, not a tint, so the map is drawn as it is.
void main() {
    gl_FragColor = texture2D(u_texture, v_texCoords);
}
