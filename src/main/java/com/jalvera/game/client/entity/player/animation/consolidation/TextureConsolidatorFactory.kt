package com.jalvera.game.client.entity.player.animation.consolidation

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.jalvera.game.client.injector.ClientModule

/**
 * Factory for creating and managing texture consolidators.
 * Provides centralized creation and switching between different consolidation methods.
 */
object TextureConsolidatorFactory {
    
    /**
     * Resolved once, when the object is first accessed; that access must happen after Gdx.app and
     * a GL context exist, since the default probes a FrameBuffer.
     */
    private var currentMethod: ConsolidationMethod = getDefaultMethod()
    /**
     * Holds at most one consolidator per method; entries live until disposeAll or a switch with
     * disposeOld.
     */
    private val consolidators = mutableMapOf<ConsolidationMethod, TextureConsolidator>()
    
    init {
        Gdx.app.log("TextureConsolidatorFactory", "Using consolidation method: $currentMethod")
    }
    
    /**
     * Create a consolidator using the current method.
     */
    fun create(): TextureConsolidator {
        // Returns the cached instance, so repeated calls share one consolidator and its metrics.
        return getOrCreateConsolidator(currentMethod)
    }
    
    /**
     * Create a consolidator using a specific method.
     */
    fun create(method: ConsolidationMethod): TextureConsolidator {
        return getOrCreateConsolidator(method)
    }
    
    /**
     * Switch to a different consolidation method.
     */
    fun switchMethod(method: ConsolidationMethod, disposeOld: Boolean = false) {
        // Switching to the method already in use does nothing: no log, no report.
        if (currentMethod == method) return
        
        val oldMethod = currentMethod
        currentMethod = method
        Gdx.app.log("TextureConsolidatorFactory", "Switched consolidation method from $oldMethod to $method")
        
        // Send device capability report to server
        sendDeviceCapabilityReport("Consolidation method switched from $oldMethod to $method")
        
        // Without disposeOld the previous consolidator stays cached, so switching back reuses it
        // with its metrics intact.
        if (disposeOld) {
            // Only dispose on explicit request
            consolidators[oldMethod]?.dispose()
            consolidators.remove(oldMethod)
        }
        
        // Log performance comparison if both consolidators exist
        val oldConsolidator = consolidators[oldMethod]
        // Compares only when both methods have already been created through create().
        val newConsolidator = consolidators[method]
        if (oldConsolidator != null && newConsolidator != null) {
            logPerformanceComparison(oldConsolidator, newConsolidator)
        }
    }
    
    /**
     * Toggle between consolidation methods.
     */
    fun toggleMethod() {
        val newMethod = when (currentMethod) {
            ConsolidationMethod.PIXMAP -> ConsolidationMethod.FBO
            ConsolidationMethod.FBO -> ConsolidationMethod.PIXMAP
        }
        // Keeping the old consolidator lets logPerformanceComparison run on the next toggle.
        switchMethod(newMethod, disposeOld = false)  // Keep the old consolidator
    }
    
    /**
     * Get all available consolidators.
     */
    fun getAllConsolidators(): Map<ConsolidationMethod, TextureConsolidator> {
        // Returns a copy, so callers cannot add or remove cached consolidators.
        return consolidators.toMap()
    }
    
    /**
     * Reset metrics for all consolidators.
     */
    fun resetAllMetrics() {
        consolidators.values.forEach { it.resetMetrics() }
    }
    
    /**
     * Dispose all consolidators.
     */
    fun disposeAll() {
        // Consolidators are disposed before the map is cleared; a later create() builds fresh
        // ones.
        consolidators.values.forEach { it.dispose() }
        consolidators.clear()
    }
    
    /**
     * Get current consolidation method.
     */
    fun getCurrentMethod(): ConsolidationMethod = currentMethod
    
    private fun getOrCreateConsolidator(method: ConsolidationMethod): TextureConsolidator {
        return consolidators.getOrPut(method) {
            when (method) {
                ConsolidationMethod.PIXMAP -> {
                    Gdx.app.log("TextureConsolidatorFactory", "Creating PixmapTextureConsolidator")
                    PixmapTextureConsolidator()
                }
                ConsolidationMethod.FBO -> {
                    Gdx.app.log("TextureConsolidatorFactory", "Creating FBOTextureConsolidator")
                    FBOTextureConsolidator()
                }
            }
        }
    }
    
    /**
     * Get default method from system property, otherwise FBO if it works on this device, else PIXMAP.
     * Can override with -Dpbo.consolidation.method=FBO or PIXMAP
     */
    private fun getDefaultMethod(): ConsolidationMethod {
        // Check system property first
        val systemProp = System.getProperty("pbo.consolidation.method")
        // The property wins even over a failed FBO probe; an unknown value falls back to PIXMAP,
        // not to the probe. For example, "fbo" is accepted because it is uppercased first.
        if (systemProp != null) {
            return try {
                ConsolidationMethod.valueOf(systemProp.uppercase())
            } catch (e: IllegalArgumentException) {
                Gdx.app.error("TextureConsolidatorFactory", "Invalid consolidation method: $systemProp, using default PIXMAP")
                ConsolidationMethod.PIXMAP
            }
        }
        
        // First check if OpenGL 2.0 is available
        if (Gdx.gl20 == null) {
            Gdx.app.error("TextureConsolidatorFactory", "OpenGL 2.0 not available, using PIXMAP method")
            sendDeviceCapabilityReport("OpenGL 2.0 not available - defaulting to PIXMAP method")
            return ConsolidationMethod.PIXMAP
        }
        
        // Test if FBO is actually working on this device
        var fboSupported = false
        // A 16x16 RGBA8888 buffer without depth is the cheapest way to find out whether
        // FrameBuffer creation throws on this device.
        try {
            val testFBO = FrameBuffer(
                Pixmap.Format.RGBA8888,
                16,
                16,
                false
            )
            // Disposed at once; the probe only checks that construction succeeds.
            testFBO.dispose()
            Gdx.app.log("TextureConsolidatorFactory", "FBO test successful - FrameBuffer creation works")
            fboSupported = true
        } catch (e: Exception) {
            val errorMsg = "FBO creation test failed: ${e.javaClass.simpleName}: ${e.message}"
            Gdx.app.error("TextureConsolidatorFactory", errorMsg, e)
            sendDeviceCapabilityReport(errorMsg)
        }
        
        if (!fboSupported) {
            Gdx.app.error("TextureConsolidatorFactory", "FBO not working on this device, using PIXMAP method")
            return ConsolidationMethod.PIXMAP
        }
        
        // Default to FBO unless PIXMAP is forced
        // Can switch with F9 for comparison
        val usePixmap = System.getProperty("pbo.consolidation.forcePixmap", "false").toBoolean()
        // Read only after the probe passed, so it never hides an FBO failure.
        if (usePixmap) {
            sendDeviceCapabilityReport("Forcing PIXMAP method despite FBO support (debug mode)")
            return ConsolidationMethod.PIXMAP
        }
        
        Gdx.app.log("TextureConsolidatorFactory", "FBO supported. Starting with FBO, press F9 to switch to PIXMAP for comparison")
        return ConsolidationMethod.FBO
    }
    
    /**
     * Send device capability report to server via TCP
     */
    private fun sendDeviceCapabilityReport(message: String) {
        // Failures to report are logged and swallowed, so default-method selection never fails on
        // networking.
        try {
            // Check if we have a connection available
            val messageFactory = ClientModule.getMessageFactory()
            val networkService = ClientModule.getNetworkService()
            
            // During startup there may be no connection yet; the report is then dropped silently.
            if (messageFactory != null && networkService != null) {
                val reportMessage = messageFactory.getDeviceCapabilityReportMessage(message)
                networkService.sendTcp(reportMessage)
                Gdx.app.log("TextureConsolidatorFactory", "Sent device capability report: $message")
            }
        } catch (e: Exception) {
            Gdx.app.error("TextureConsolidatorFactory", "Failed to send device capability report", e)
        }
    }
    
    private fun logPerformanceComparison(
        oldConsolidator: TextureConsolidator,
        newConsolidator: TextureConsolidator
    ) {
        // Both counts must be positive so neither average is an empty sample.
        if (oldConsolidator.consolidationCount > 0 && newConsolidator.consolidationCount > 0) {
            val oldAvg = oldConsolidator.averageConsolidationTime
            val newAvg = newConsolidator.averageConsolidationTime
            // A value above 1 means the new method is faster; for example old 4.0ms and new 2.0ms
            // gives 2.00x.
            val speedup = oldAvg / newAvg
            
            Gdx.app.log("TextureConsolidatorFactory", """
                Performance comparison:
                  ${oldConsolidator.getMethod()}: Avg=${oldAvg}ms, Count=${oldConsolidator.consolidationCount}
                  ${newConsolidator.getMethod()}: Avg=${newAvg}ms, Count=${newConsolidator.consolidationCount}
                  Speedup: ${String.format("%.2fx", speedup)}
            """.trimIndent())
        }
    }
}
