/*
 * Extends VisTable with an updateMetrics method whose body is empty, so calling it changes
 * nothing.
 */
package com.jalvera.game.client.util

import com.kotcrab.vis.ui.widget.VisTable

class ConsolidationMetricsTable : VisTable() {
    fun updateMetrics() {
    }
}
