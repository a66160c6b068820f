/*
 * Collects timings of consolidation runs per method, keeping running totals, a bounded event
 * history and, if enabled at startup, CSV rows. Every record call also drives benchmark mode,
 * which alternates the factory's method once the period has elapsed, so switching happens only
 * when consolidations are actually recorded. Readers get copies of metrics through getMetrics and
 * getAllMetrics, while the comparison report and display string read the live totals. reset clears
 * the totals and history but leaves benchmark state alone.
 */
package com.jalvera.game.client.entity.player.animation.consolidation

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.TimeUtils
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Tracks performance metrics for texture consolidation operations.
 * Provides benchmarking and comparison capabilities for different consolidation methods.
 */
object ConsolidationMetricsTracker {

    /**
     * timestamp defaults to the wall-clock milliseconds at the moment the event is created.
     */
    data class ConsolidationEvent(
        val method: ConsolidationMethod,
        val timeMs: Float,
        val timestamp: Long = TimeUtils.millis()
    )

    data class MethodMetrics(
        var totalTime: Float = 0f,
        var count: Int = 0,
        var minTime: Float = Float.MAX_VALUE,
        var maxTime: Float = 0f,
        var lastTime: Float = 0f
    ) {
        /**
         * Returns 0 with no samples instead of dividing by zero; e.g. totalTime 12.5 over count 5
         * gives 2.5.
         */
        fun getAverageTime(): Float = if (count > 0) totalTime / count else 0f
    }

    // Storage for metrics per method
    private val methodMetrics = mutableMapOf<ConsolidationMethod, MethodMetrics>().apply {
        // Every enum value gets an entry up front, which is what lets the later !! lookups
        // succeed.
        ConsolidationMethod.values().forEach { put(it, MethodMetrics()) }
    }

    // Recent events for detailed analysis
    private val eventHistory = ConcurrentLinkedQueue<ConsolidationEvent>()
    /**
     * After each record call the history holds at most this many events, because one add is
     * followed by at most one removal of the oldest.
     */
    private const val MAX_HISTORY_SIZE = 1000

    // Benchmark mode
    private var benchmarkMode = false
    private var benchmarkStartTime = 0L
    private const val BENCHMARK_DURATION_MS = 30000 // 30 seconds per method
    private var currentBenchmarkMethod = ConsolidationMethod.PIXMAP

    // CSV export buffer
    private val csvBuilder = StringBuilder()
    private var csvExportEnabled = false

    /**
     * The property is read only once, when the object is first initialized, so setting it later
     * does not enable export.
     */
    init {
        // Check system property to enable CSV export
        if (System.getProperty("pbo.consolidation.export.csv") == "true") {
            csvExportEnabled = true
            csvBuilder.append("timestamp,method,time_ms,average_ms,min_ms,max_ms,count\n")
        }
    }

    /**
     * Records a consolidation event with timing.
     */
    fun record(method: ConsolidationMethod, timeMs: Float) {
        val event = ConsolidationEvent(method, timeMs)

        // Add to history
        eventHistory.offer(event)
        // The 1001st event evicts the oldest one.
        if (eventHistory.size > MAX_HISTORY_SIZE) {
            eventHistory.poll()
        }

        // Update method metrics
        val metrics = methodMetrics[method]!!
        metrics.totalTime += timeMs
        metrics.count++
        metrics.lastTime = timeMs
        // minTime starts at Float.MAX_VALUE and maxTime at 0, so the first sample sets both
        // bounds.
        if (timeMs < metrics.minTime) {
            metrics.minTime = timeMs
        }
        if (timeMs > metrics.maxTime) {
            metrics.maxTime = timeMs
        }

        // CSV export
        if (csvExportEnabled) {
            // The row holds the running values after this event, e.g. a third sample of 3.0 after
            // 1.0 and 2.0 writes average 2.0, min 1.0, max 3.0, count 3.
            csvBuilder.append("${event.timestamp},$method,$timeMs,${metrics.getAverageTime()},${metrics.minTime},${metrics.maxTime},${metrics.count}\n")
        }

        // Benchmark mode handling
        if (benchmarkMode) {
            // Benchmark timing is checked only here, so the switch happens on the first record
            // after the period ends, not on a timer.
            handleBenchmarkMode()
        }
    }

    /**
     * Gets metrics for a specific consolidation method.
     */
    fun getMetrics(method: ConsolidationMethod): MethodMetrics {
        // A data-class copy, so callers cannot change the running totals.
        return methodMetrics[method]!!.copy()
    }

    /**
     * Gets all metrics.
     */
    fun getAllMetrics(): Map<ConsolidationMethod, MethodMetrics> {
        return methodMetrics.mapValues { it.value.copy() }
    }

    /**
     * Gets recent consolidation events.
     */
    fun getRecentEvents(count: Int = 100): List<ConsolidationEvent> {
        // Works on a snapshot of the queue; a count larger than the history returns all events.
        return eventHistory.toList().takeLast(count)
    }

    /**
     * Generates a performance comparison report.
     */
    fun getPerformanceComparison(): String {
        val pixmapMetrics = methodMetrics[ConsolidationMethod.PIXMAP]!!
        val fboMetrics = methodMetrics[ConsolidationMethod.FBO]!!

        return if (pixmapMetrics.count > 0 && fboMetrics.count > 0) {
            // A value above 1 means FBO is faster per call, e.g. PIXMAP 4 ms and FBO 2 ms give
            // 2.00x. timeSaved compares totals instead, so it depends on how many runs each method
            // had.
            val speedup = pixmapMetrics.getAverageTime() / fboMetrics.getAverageTime()
            val pixmapTotal = pixmapMetrics.totalTime
            val fboTotal = fboMetrics.totalTime
            val timeSaved = pixmapTotal - fboTotal

            buildString {
                append("=== Performance Comparison ===").append('\n')
                append("PIXMAP: Avg=${"%.2f".format(pixmapMetrics.getAverageTime())}ms, Count=${pixmapMetrics.count}, Total=${"%.1f".format(pixmapTotal)}ms").append('\n')
                append("FBO:    Avg=${"%.2f".format(fboMetrics.getAverageTime())}ms, Count=${fboMetrics.count}, Total=${"%.1f".format(fboTotal)}ms").append('\n')
                append("Speedup: ${"%.2fx".format(speedup)}").append('\n')
                append("Time saved: ${"%.1f".format(timeSaved)}ms").append('\n')
            }
        } else {
            "Insufficient data for comparison"
        }
    }

    /**
     * Starts benchmark mode, switching between methods every 30 seconds.
     */
    fun startBenchmarkMode() {
        benchmarkMode = true
        benchmarkStartTime = TimeUtils.millis()
        // Every start restarts the cycle on PIXMAP with a fresh timer.
        currentBenchmarkMethod = ConsolidationMethod.PIXMAP
        TextureConsolidatorFactory.switchMethod(currentBenchmarkMethod)

        Gdx.app.log("ConsolidationMetricsTracker", "Benchmark mode started. Switching methods every ${BENCHMARK_DURATION_MS}ms")
    }

    /**
     * Stops benchmark mode.
     */
    fun stopBenchmarkMode() {
        // The final report is logged only when benchmark mode was actually running.
        if (benchmarkMode) {
            benchmarkMode = false
            Gdx.app.log("ConsolidationMetricsTracker", "Benchmark mode stopped")

            // Generate final report
            val report = getPerformanceComparison()
            Gdx.app.log("ConsolidationMetricsTracker", report)
        }
    }

    /**
     * Checks if benchmark mode is active.
     */
    fun isBenchmarkModeActive(): Boolean = benchmarkMode

    /**
     * Handles benchmark mode logic - switches methods periodically.
     */
    private fun handleBenchmarkMode() {
        val elapsed = TimeUtils.millis() - benchmarkStartTime

        // E.g. a start at 0 with a record at 29999 does not switch, while a record at 30000
        // switches to FBO. The next period is then measured from that moment.
        if (elapsed >= BENCHMARK_DURATION_MS) {
            // Switch to next method
            currentBenchmarkMethod = when (currentBenchmarkMethod) {
                ConsolidationMethod.PIXMAP -> ConsolidationMethod.FBO
                ConsolidationMethod.FBO -> ConsolidationMethod.PIXMAP
            }

            TextureConsolidatorFactory.switchMethod(currentBenchmarkMethod)
            benchmarkStartTime = TimeUtils.millis()

            Gdx.app.log("ConsolidationMetricsTracker", "Benchmark: Switched to $currentBenchmarkMethod")
        }
    }

    /**
     * Resets all metrics.
     */
    fun reset() {
        // Benchmark mode and its timer keep running across a reset.
        eventHistory.clear()
        methodMetrics.values.forEach { metrics ->
            metrics.totalTime = 0f
            metrics.count = 0
            metrics.minTime = Float.MAX_VALUE
            metrics.maxTime = 0f
            metrics.lastTime = 0f
        }

        if (csvExportEnabled) {
            // The header is written again so a later export still starts with column names.
            csvBuilder.clear()
            csvBuilder.append("timestamp,method,time_ms,average_ms,min_ms,max_ms,count\n")
        }
    }

    /**
     * Exports metrics to CSV file.
     */
    fun exportToCSV(filename: String = "consolidation_metrics_${TimeUtils.millis()}.csv") {
        // While enabled the buffer always holds at least the header, so an export with no events
        // writes a header-only file.
        if (csvExportEnabled && csvBuilder.isNotEmpty()) {
            try {
                val file = Gdx.files.local(filename)
                // false overwrites any existing file of that name in local storage.
                file.writeString(csvBuilder.toString(), false)
                Gdx.app.log("ConsolidationMetricsTracker", "Metrics exported to $filename")
            } catch (e: Exception) {
                Gdx.app.error("ConsolidationMetricsTracker", "Failed to export CSV", e)
            }
        } else {
            Gdx.app.log("ConsolidationMetricsTracker", "No CSV data to export")
        }
    }

    /**
     * Gets a simple display string for UI.
     */
    fun getDisplayString(method: ConsolidationMethod): String {
        val metrics = methodMetrics[method]!!
        // With no samples this prints "No data" instead of showing Float.MAX_VALUE as the minimum.
        return if (metrics.count > 0) {
            "$method: Last=${"%.1f".format(metrics.lastTime)}ms " +
                    "Avg=${"%.1f".format(metrics.getAverageTime())}ms " +
                    "Min=${"%.1f".format(metrics.minTime)}ms " +
                    "Max=${"%.1f".format(metrics.maxTime)}ms " +
                    "Count=${metrics.count}"
        } else {
            "$method: No data"
        }
    }
}
