/*
 * Pairs one language key with its text; neither can change after construction.
 */
package com.jalvera.common.utils

/**
 * A text in one language; lang is the locale key such as "en".
 */
class LocaleText(val lang: String, text: String) {
    val value: String = text
}
