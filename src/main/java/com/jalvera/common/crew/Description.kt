/*
 * Indexing returns en for key "en" and pt for every other key.
 */
package com.jalvera.common.crew

data class Description(val en: String, val pt: String) {
    operator fun get(key: String): String {
        return when(key) {
            "en" -> en
            else -> pt
        }
    }
}
