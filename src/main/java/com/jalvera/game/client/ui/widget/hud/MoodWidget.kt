/*
 * Type that is both a HUD widget and Emotional, with no members of its own.
 */
package com.jalvera.game.client.ui.widget.hud

import com.jalvera.game.client.entity.Emotional

interface MoodWidget : Emotional, HUDWidget
