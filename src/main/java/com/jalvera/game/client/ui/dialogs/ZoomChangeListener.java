/*
 * Single-method callback that hands an OrthographicCamera to implementers through zoomChanged.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.graphics.OrthographicCamera;

public interface ZoomChangeListener {
    void zoomChanged(OrthographicCamera camera);
}
