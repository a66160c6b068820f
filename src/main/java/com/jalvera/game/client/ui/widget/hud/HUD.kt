/*
 * Joins the widget lifecycle with player HUD data and mood handling in one type.
 */
package com.jalvera.game.client.ui.widget.hud

import com.jalvera.game.client.entity.Emotional

interface HUD : HUDWidget, PlayerHUDData, Emotional
