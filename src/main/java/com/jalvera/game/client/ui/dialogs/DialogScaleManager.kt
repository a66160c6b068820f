package com.jalvera.game.client.ui.dialogs

import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO

/**
 * Centralized logic for managing custom dialog scaling preferences.
 */
object DialogScaleManager {

    /**
     * Dialog types with independent custom scaling.
     */
    enum class DialogType {
        BATTLE,
        PARTY_POKEMON
    }

    /**
     * Checks if custom dialog scaling is enabled.
     */
    @JvmStatic
    fun isCustomScalingEnabled(): Boolean {
        // Each call reloads the settings from JSON and keeps no cache, so changes show up on the
        // next call.
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        return settings.useCustomDialogScale
    }

    /**
     * Gets custom battle dialog scale if enabled, null otherwise.
     */
    @JvmStatic
    fun getBattleDialogScale(): Float? {
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        // Null means custom scaling is off, and the caller should fall back to auto-scale. A
        // stored scale is ignored while the flag is false.
        return if (settings.useCustomDialogScale) settings.battleDialogScale else null
    }

    /**
     * Gets custom party Pokemon dialog scale if enabled, null otherwise.
     */
    @JvmStatic
    fun getPartyDialogScale(): Float? {
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        return if (settings.useCustomDialogScale) settings.partyDialogScale else null
    }

    /**
     * Gets custom scale for specific dialog type if enabled, null otherwise.
     *
     * @param dialogType The type of dialog (BATTLE or PARTY_POKEMON)
     * @return Scale value if custom scaling enabled, null to use default auto-scale
     */
    @JvmStatic
    fun getDialogScale(dialogType: DialogType): Float? {
        // The when is exhaustive over DialogType, so a new enum constant will not compile until it
        // is mapped here.
        return when (dialogType) {
            DialogType.BATTLE -> getBattleDialogScale()
            DialogType.PARTY_POKEMON -> getPartyDialogScale()
        }
    }
}
