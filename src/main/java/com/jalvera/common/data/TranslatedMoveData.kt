/*
 * Holds a move's translated name and description as two plain strings.
 */
package com.jalvera.common.data

data class TranslatedMoveData(val name: String, val description: String)
