package com.jalvera.game.client.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsData;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO;

/**
 * Holds UI scale state as mutable statics shared by the whole client, so every getter reflects the
 * last createUIViewPort or recalculateScaleLimits call.
 */
public class ViewportUtils {
  private static float UI_SCALE = 1.0f;
  private static float UI_SCALE_MAX = 1.5f;
  private static float UI_SCALE_MIN = 0.5f;
  private static float DEFAULT_SCALE = 1.0f;

  public static Viewport createUIViewPort() {
    Preferences pboPref = Gdx.app.getPreferences("PokemonBlazeOnline");
    float dpi = (Gdx.graphics.getDensity() * 160f);

    // --- Cálculo de escala para Android / iOS ---
    if (Gdx.app.getType() == Application.ApplicationType.Android ||
        Gdx.app.getType() == Application.ApplicationType.iOS) {
      float density = Gdx.graphics.getDensity(); // Densidad de píxeles
      int screenHeight = Gdx.graphics.getHeight();
      int screenWidth = Gdx.graphics.getWidth();

      // Ajuste automático según densidad
      if (density <= 1f) {  // ldpi/mdpi
        UI_SCALE_MAX = 1.5f;
        DEFAULT_SCALE = 1.0f;
        UI_SCALE_MIN = 0.8f;
      } else if (density <= 1.5f) { // hdpi
        UI_SCALE_MAX = 1.8f;
        DEFAULT_SCALE = 1.0f;
        UI_SCALE_MIN = 0.8f;
      } else if (density <= 2f) {   // xhdpi
        UI_SCALE_MAX = 2.0f;
        DEFAULT_SCALE = 1.0f;
        UI_SCALE_MIN = 0.9f;
      } else {                      // xxhdpi+
        UI_SCALE_MAX = 2.5f;
        DEFAULT_SCALE = 1.2f;
        UI_SCALE_MIN = 1.0f;
      }

      // Ajuste para pantallas más grandes
      float diagonalPixels = (float) Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
      // Converts the pixel diagonal to inches using 160 px per inch per density unit, e.g.
      // 1080x2340 at density 3 gives about 2577 px, or about 5.4 in.
      float diagonalInches = diagonalPixels / (160f * density);

      // Tablets widen the range in both directions, so on xxhdpi the minimum drops from 1.0 to 0.7
      // and the maximum stays 2.5.
      if (diagonalInches >= 7f) {  // Tablets
        UI_SCALE_MAX = Math.max(UI_SCALE_MAX, 2.5f);
        UI_SCALE_MIN = Math.min(UI_SCALE_MIN, 0.7f);
      }

      // The default set here is overwritten by getViewport with the clamped saved scale, so
      // DEFAULT_SCALE only seeds the value.
      UI_SCALE = DEFAULT_SCALE;
      return getViewport(pboPref);
    }

    // --- Lógica para Desktop ---
    if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
      // Uses the monitor's display mode, not the window size, so limits follow the screen even for
      // a small window.
      int screenHeight = Gdx.graphics.getDisplayMode().height;
      int screenWidth = Gdx.graphics.getDisplayMode().width;

      // Rangos según resoluciones comunes
      if (screenHeight <= 720) {  // HD (1280x720 y menor)
        UI_SCALE_MAX = 1.2f;
        DEFAULT_SCALE = 1.0f;
      } else if (screenHeight <= 900) {  // HD+ (1440x900)
        UI_SCALE_MAX = 1.5f;
        DEFAULT_SCALE = 1.0f;
      } else if (screenHeight <= 1080) {  // Full HD (1920x1080)
        UI_SCALE_MAX = 1.8f;
        DEFAULT_SCALE = 1.0f;
      } else if (screenHeight <= 1440) {  // 2K (2560x1440)
        UI_SCALE_MAX = 2.0f;
        DEFAULT_SCALE = 1.0f;
      } else {  // 4K+ (2160p+)
        UI_SCALE_MAX = 2.5f;
        DEFAULT_SCALE = 1.0f;
      }

      // Ajuste adicional por ancho de pantalla
      if (screenWidth < 1280) {
        UI_SCALE_MAX = Math.min(UI_SCALE_MAX, 1.3f);
      }

      // Aplicar valores
      UI_SCALE = DEFAULT_SCALE;
      // The desktop minimum is always reset to 0.5, undoing any mobile minimum left in the
      // statics.
      UI_SCALE_MIN = 0.5f;

      return getViewport(pboPref);
    } else {
      // Other platforms get an unscaled viewport and leave the scale statics untouched.
      return new ScreenViewport();
    }
  }

  private static float getFinalScale(float dpi) {
    return 1.0f;
  }

  /**
   * Limits must already be set for this platform, since the saved scale is clamped against the
   * current statics.
   */
  private static Viewport getViewport(Preferences pboPref) {
    // Cargar desde GraphicsSettingsIO
    GraphicsSettingsData graphicsSettings = GraphicsSettingsIO.INSTANCE.loadSettingsFromJson();
    float loadedScale = graphicsSettings.getUiScale();

    // Clamps the saved scale into the allowed range, e.g. 3.0 with a maximum of 1.8 becomes 1.8.
    UI_SCALE = Math.max(UI_SCALE_MIN, Math.min(UI_SCALE_MAX, loadedScale));

    // Persists only when clamping changed the value, so a valid saved scale never causes a write.
    if (UI_SCALE != loadedScale) {
      graphicsSettings = GraphicsSettingsIO.INSTANCE.loadSettingsFromJson();
      graphicsSettings.setUiScale(UI_SCALE);
      GraphicsSettingsIO.INSTANCE.saveSettings(graphicsSettings);
    }

    ScreenViewport stageViewPort = new ScreenViewport();
    // One world unit covers 1 / scale pixels, so a scale of 2.0 draws the UI twice as large.
    stageViewPort.setUnitsPerPixel(1 / UI_SCALE);
    // Passing true centres the camera so stage coordinates start at the bottom-left corner.
    stageViewPort.apply(true);

    return stageViewPort;
  }

  public static Viewport createLoginScreenViewPort() {
    ScreenViewport stageViewPort = new ScreenViewport();
    int screenHeight = Gdx.graphics.getHeight();

    // Escalado específico para la pantalla de login
    applyLoginScreenScaling(stageViewPort, screenHeight);

    return stageViewPort;
  }

  public static void applyLoginScreenScaling(ScreenViewport viewport, int screenHeight) {
    // Ajustes específicos para la pantalla de login
    if (screenHeight <= 900) {  // Resoluciones bajas
      // Two units per pixel halves the drawn size of the login UI on screens 900 px tall or less.
      viewport.setUnitsPerPixel(2f);    // Más compacto
    } else {  // Resoluciones altas
      viewport.setUnitsPerPixel(1f);    // Normal
    }

    viewport.apply(true);
  }

  public static float getUiScale() {
    return UI_SCALE;
  }

  public static float getUiScaleMax() {
    return UI_SCALE_MAX;
  }

  public static float getUiScaleMin() {
    return UI_SCALE_MIN;
  }

  public static float getDefaultUiScale() {
    return DEFAULT_SCALE;
  }

  /**
   * Only desktop limits are recomputed; the current UI_SCALE is not re-clamped, so callers must
   * clamp it themselves.
   */
  public static void recalculateScaleLimits() {
    if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
      int screenHeight = Gdx.graphics.getDisplayMode().height;
      int screenWidth = Gdx.graphics.getDisplayMode().width;

      // Mismos rangos que en createUIViewPort para consistencia
      if (screenHeight <= 720) {  // HD (1280x720 y menor)
        UI_SCALE_MAX = 1.2f;
        DEFAULT_SCALE = 1.0f;
      } else if (screenHeight <= 900) {  // HD+ (1440x900)
        UI_SCALE_MAX = 1.5f;
        DEFAULT_SCALE = 1.0f;
      } else if (screenHeight <= 1080) {  // Full HD (1920x1080)
        UI_SCALE_MAX = 1.8f;
        DEFAULT_SCALE = 1.0f;
      } else if (screenHeight <= 1440) {  // 2K (2560x1440)
        UI_SCALE_MAX = 2.0f;
        DEFAULT_SCALE = 1.0f;
      } else {  // 4K+ (2160p+)
        UI_SCALE_MAX = 2.5f;
        DEFAULT_SCALE = 1.0f;
      }

      // Ajuste por ancho si es necesario
      if (screenWidth < 1280) {
        UI_SCALE_MAX = Math.min(UI_SCALE_MAX, 1.3f);
      }

      // Aplicar valores
      UI_SCALE_MIN = 0.5f;
    }

    // Nota: Para Android no cambiamos los valores ya que dependen de la densidad
    // que se establece en createUIViewPort().
  }

  public static float getDefaultGameCameraZoom() {
    return 2f;
  }

  // Método para actualizar el valor programáticamente
  public static void setUIScale(float value) {
    UI_SCALE = value;
  }
}
