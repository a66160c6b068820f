package com.jalvera.game.client.ui.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.jalvera.game.client.map.DefaultMapManager;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;

/**
 * SpriteBatch that switches between the map shader, the player shader and the default shader, and
 * passes the accessibility mode to the first two.
 */
public class ShaderBatch extends SpriteBatch {
  private final ShaderProgram mapShader;
  private final ShaderProgram playerShader;
  private final ShaderProgram defaultShader;
  private AccessibilityShaderManager.AccessibilityMode currentAccessibilityMode = AccessibilityShaderManager.AccessibilityMode.NORMAL;

  public final boolean isCompiled;
  public final String log;

  public ShaderBatch(int size) {
    super(size);
    // Pedantic mode is turned off so that shader uniforms the GLSL code does not use can still be
    // set without errors.
    ShaderProgram.pedantic = false;

    // Create map shader
    String vertexShader = Gdx.files.internal("assets/shaders/shaderBatch.vert").readString();
    String mapFragmentShader = Gdx.files.internal("assets/shaders/shaderBatch.frag").readString();

    mapShader = new ShaderProgram(vertexShader, mapFragmentShader);

    // Create player shader
    String playerFragmentShader = Gdx.files.internal("assets/shaders/player.frag").readString();
    playerShader = new ShaderProgram(vertexShader, playerFragmentShader);

    // Default shader, used as fallback and for unshaded drawing
    defaultShader = SpriteBatch.createDefaultShader();

    // Check compilation status
    boolean mapCompiled = mapShader.isCompiled();
    boolean playerCompiled = playerShader.isCompiled();
    // This is true only if both custom shaders compiled. Callers can read log for the details.
    this.isCompiled = mapCompiled && playerCompiled;

    String mapLog = mapShader.getLog();
    String playerLog = playerShader.getLog();
    this.log = "Map shader: " + mapLog + "\nPlayer shader: " + playerLog;

    if (!mapCompiled) {
      Gdx.app.error("ShaderBatch", "Map shader compilation failed: " + mapLog);
    }
    if (!playerCompiled) {
      Gdx.app.error("ShaderBatch", "Player shader compilation failed: " + playerLog);
    }

    // Set initial shader (map shader by default)
    if (mapCompiled) {
      // If the map shader fails, drawing falls back to the default shader. setSexyColors also
      // uses the default shader in that case.
      setShader(mapShader);
    } else {
      setShader(defaultShader);
    }
  }

  public void setSexyColors(DefaultMapManager.DayNightCycleType timeOfDay) {
    // The day/night colour below is read only by the map shader; the default shader would take it
    // as a tint.
    if (!mapShader.isCompiled()) {
      setNoShader();
      return;
    }
    setShader(mapShader);
    // Tint depends on the accessibility mode
    if (currentAccessibilityMode == AccessibilityShaderManager.AccessibilityMode.NORMAL) {
      // In normal mode the colour carries the day/night gamma in the green channel rather than
      // acting as a plain tint.
      setColor(0.5f, timeOfDay.getGamma(), 0.35f, 0.5f);
    } else {
      // Other accessibility modes: white with zero alpha
      setColor(1f, 1f, 1f, 0f);
    }
  }

  public void setShaderForPlayer() {
    setShader(playerShader.isCompiled() ? playerShader : defaultShader);
    setColor(Color.WHITE);
  }

  public void setNoShader() {
    setShader(defaultShader);
    setColor(Color.WHITE);
  }

  public void setAccessibilityMode(AccessibilityShaderManager.AccessibilityMode mode) {
    this.currentAccessibilityMode = mode;
  }

  @Override
  protected void setupMatrices() {
    super.setupMatrices();

    // Set accessibility mode uniform for current shader
    ShaderProgram currentShader = getShader();
    // The uniform is set after the matrix setup, which runs when the shader is bound. Shaders that
    // failed to compile are skipped.
    if (currentShader == mapShader && mapShader.isCompiled()) {
      currentShader.setUniformi("u_accessibilityMode", currentAccessibilityMode.getShaderValue());
    } else if (currentShader == playerShader && playerShader.isCompiled()) {
      currentShader.setUniformi("u_accessibilityMode", currentAccessibilityMode.getShaderValue());
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    if (mapShader != null) {
      mapShader.dispose();
    }
    if (playerShader != null) {
      playerShader.dispose();
    }
    if (defaultShader != null) {
      defaultShader.dispose();
    }
  }
}
