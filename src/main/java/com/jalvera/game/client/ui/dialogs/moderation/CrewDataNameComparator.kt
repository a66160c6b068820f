/*
 * Orders crew entries by comparing their names, for sorting lists of crews.
 */
package com.jalvera.game.client.ui.dialogs.moderation

import java.util.Comparator

/**
 * Comparator for sorting crews by their name
 *
 */
internal class CrewDataNameComparator : Comparator<ModeratorCommandsUIService.CrewData> {
    override fun compare(a: ModeratorCommandsUIService.CrewData, b: ModeratorCommandsUIService.CrewData): Int {
        // A null name sorts before any non-null name.
        return compareValues(a.name, b.name)
    }
}
