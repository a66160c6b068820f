/*
 * Loads the localised dialogue from a JSON asset. The file holds one Dialogue per language, and
 * the entry matching the current game locale key is returned.
 */
package com.jalvera.game.client.ui.screens.registration

import com.badlogic.gdx.Gdx
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import java.io.Reader
import org.apache.commons.lang3.mutable.MutableInt

fun loadSpeech(fileName: String): Dialogue {
    // The `!!` throws at once if the injector has no Gson registered.
    val gson = ClientModule.getInstance(Gson::class.java)!!

    val reader = Gdx.files.internal(fileName).reader()

    val dialogueList: List<Dialogue> = gson.fromJson(reader)

    val locale = LocaleService.getGameLocaleKey()

    // `first` throws NoSuchElementException when no entry's language equals the locale key. It
    // never falls back to another language.
    return dialogueList.first { it.language == locale }
}

/**
 * The reified type lets the anonymous TypeToken subclass keep the full generic type, such as
 * List<Dialogue>. Gson then builds Dialogue objects instead of untyped maps.
 */
private inline fun <reified T> Gson.fromJson(reader: Reader): T =
    fromJson(reader, object : TypeToken<T>() {}.type)

private inline fun <E> List<E>.get(index: MutableInt): E = get(index.value)
