/*
 * Applies a colour-accessibility shader to two scene2d stages and passes the chosen mode on to the
 * map's batch and the chat dialog. Callers supply the stages with setStages and call initialize,
 * which compiles the shader from internal files, reads the saved mode from the graphics settings
 * JSON and hands it to setMode. setMode stores the mode, sets or clears the shader on each stage
 * batch, then notifies the map batch and the chat. dispose frees the shader and resets the ready
 * flag, so initialize can run again.
 */
package com.jalvera.game.client.ui.accessibility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Disposable;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsData;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class AccessibilityShaderManager implements Disposable {

  private ShaderProgram accessibilityShader;
  private Stage mainStage;
  private Stage secondaryStage;
  /**
   * Holds the mode last passed to setMode; getCurrentMode reports NORMAL if it is null.
   */
  private AccessibilityMode currentMode = AccessibilityMode.NORMAL;
  /**
   * Becomes true only after a successful compile; if compilation fails it stays false, so a later
   * initialize call retries.
   */
  private boolean initialized = false;

  @Inject
  public AccessibilityShaderManager() {
    // Constructor vacío - la inicialización real se hace en initialize()
  }

  // Método para establecer los stages
  public void setStages(Stage mainStage, Stage secondaryStage) {
    this.mainStage = mainStage;
    this.secondaryStage = secondaryStage;

    // Si ya está inicializado y hay un modo activo, aplicarlo a los nuevos stages
    if (initialized && currentMode != AccessibilityMode.NORMAL) {
      // Lets stages supplied after the mode was loaded receive the shader without calling setMode
      // again.
      applyToStages();
    }
  }

  // Método de inicialización separado
  public void initialize() {
    if (initialized) return;

    String vertexShader = Gdx.files.internal("assets/shaders/accessibility.vert").readString();
    String fragmentShader = Gdx.files.internal("assets/shaders/accessibility.frag").readString();

    accessibilityShader = new ShaderProgram(vertexShader, fragmentShader);
    if (!accessibilityShader.isCompiled()) {
      Gdx.app.error("AccessibilityShader", "Compilation failed: " + accessibilityShader.getLog());
      // With no shader, applyToStage leaves both stages untouched, but the settings below are
      // still loaded, so the map batch and chat still get the mode.
      accessibilityShader = null;
    } else {
      initialized = true;
    }

    // Cargar configuración de accesibilidad al inicializar
    loadAndApplyAccessibilitySettings();
  }

  // Método para cargar configuración desde JSON
  private void loadAndApplyAccessibilitySettings() {
    GraphicsSettingsData graphicsSettings = GraphicsSettingsIO.INSTANCE.loadSettingsFromJson();
    String accessibilityMode = graphicsSettings.getAccessibilityMode();

    // A null, empty or whitespace-only saved value falls back to NORMAL.
    if (StringUtils.isBlank(accessibilityMode)) {
      setMode(AccessibilityMode.NORMAL);
      return;
    }
    // Convertir el nombre del enum a modo
    AccessibilityMode mode;
    // Matches the exact enum names stored in settings; any other spelling, such as lower case,
    // maps to NORMAL.
    switch (accessibilityMode) {
      case "PROTANOPIA":
        mode = AccessibilityMode.PROTANOPIA;
        break;
      case "DEUTERANOPIA":
        mode = AccessibilityMode.DEUTERANOPIA;
        break;
      case "TRITANOPIA":
        mode = AccessibilityMode.TRITANOPIA;
        break;
      case "HIGH_CONTRAST":
        mode = AccessibilityMode.HIGH_CONTRAST;
        break;
      case "LOW_CONTRAST":
        mode = AccessibilityMode.LOW_CONTRAST;
        break;
      default:
        mode = AccessibilityMode.NORMAL;
        break;
    }
    setMode(mode);
  }

  /**
   * shaderValue is the integer sent to the u_mode uniform (for example, HIGH_CONTRAST sends 4),
   * and localeKey looks up the display text that toString returns.
   */
  public enum AccessibilityMode {
    NORMAL(0, "accessibility_normal"),
    DEUTERANOPIA(1, "accessibility_deuteranopia"),
    PROTANOPIA(2, "accessibility_protanopia"),
    TRITANOPIA(3, "accessibility_tritanopia"),
    HIGH_CONTRAST(4, "accessibility_high_contrast"),
    LOW_CONTRAST(5, "accessibility_low_contrast");

    private static final LocaleService LOCALE_SERVICE = LocaleService.of("settings");

    private final int shaderValue;
    private final String localeKey;

    AccessibilityMode(int shaderValue, String localeKey) {
      this.shaderValue = shaderValue;
      this.localeKey = localeKey;
    }

    public int getShaderValue() {
      return shaderValue;
    }

    public String getLocaleKey() {
      return localeKey;
    }

    @Override
    public String toString() {
      return LOCALE_SERVICE.get(localeKey);
    }
  }

  public void setMode(AccessibilityMode mode) {
    currentMode = mode;
    // The stages are updated first, the map batch only when it exists, and the chat dialog last.
    applyToStages();

    MapManager mapManager = ClientModule.getMapMapManager();

    if(mapManager.getBatch() != null) {
      mapManager.getBatch().setAccessibilityMode(mode);
    }

    ClientModule.getChatDialog().accessibilityChanged(mode);
  }

  public AccessibilityMode getCurrentMode() {
    return currentMode == null ? AccessibilityMode.NORMAL : currentMode;
  }

  private void applyToStage(Stage stage) {
    if (stage == null || accessibilityShader == null) return;

    if (currentMode == AccessibilityMode.NORMAL) {
      // Passing null returns the batch to its default shader, so NORMAL costs no extra shader
      // pass.
      stage.getBatch().setShader(null);
    } else {
      stage.getBatch().setShader(accessibilityShader);
      // The program is bound before setUniformi because the uniform is written to the currently
      // bound program.
      accessibilityShader.bind();
      accessibilityShader.setUniformi("u_mode", currentMode.getShaderValue());
    }
  }

  // Método centralizado para aplicar a todos los stages
  private void applyToStages() {
    applyToStage(mainStage);
    applyToStage(secondaryStage);
  }

  @Override
  public void dispose() {
    if (accessibilityShader != null) {
      accessibilityShader.dispose();
      accessibilityShader = null;
    }
    // Clearing the flag lets a later initialize call compile a new shader.
    initialized = false;
  }
}
