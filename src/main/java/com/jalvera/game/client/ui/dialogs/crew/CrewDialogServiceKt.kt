/*
 * Maps an integer error code to CrewActionFailureType through byId.
 */
@file:JvmName("CrewDialogServiceKt")

package com.jalvera.game.client.ui.dialogs.crew

import com.jalvera.common.crew.CrewActionFailureType

internal fun Int.toCrewActionFailureType() = CrewActionFailureType.byId(this)
