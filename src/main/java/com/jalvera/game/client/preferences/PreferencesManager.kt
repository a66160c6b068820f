/*
 * Opens three named libGDX preference stores lazily and caches them, all through one process-wide
 * instance. Each getter calls Gdx.app.getPreferences on first read and returns the cached object
 * afterwards, so Gdx.app must be initialised before any store is read. The instance itself is
 * created with double-checked locking in getInstance.
 */
package com.jalvera.game.client.preferences

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

class PreferencesManager private constructor() {
    val mainPreferences: Preferences
        get() {
            return mainPrefs ?: Gdx.app.getPreferences("PokemonBlazeOnline").also {
                mainPrefs = it
            }
        }
    /**
     * This backing cache stays null until mainPreferences is first read.
     */
    private var mainPrefs: Preferences? = null


    val accountPreferences: Preferences
        get() {
            return accountPrefs ?: Gdx.app.getPreferences("account").also {
                accountPrefs = it
            }
        }
    private var accountPrefs: Preferences? = null


    val tradeHousePreferences: Preferences
        get() {
            return tradeHousePrefs ?: Gdx.app.getPreferences("PBO_TradeHouse").also {
                tradeHousePrefs = it
            }
        }
    private var tradeHousePrefs: Preferences? = null


    companion object {
        /**
         * Volatile makes a write to instance visible to threads that read it outside the
         * synchronized block.
         */
        @Volatile
        private var instance: PreferencesManager? = null

        fun getInstance(): PreferencesManager {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            return instance ?: synchronized(this) {
                instance ?: PreferencesManager().also { instance = it }
            }
        }
    }
}
