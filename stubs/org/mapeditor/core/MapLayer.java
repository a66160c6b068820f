/*
 * Stands in for org.mapeditor.core.MapLayer of libtiled 1.x (not served by any registry).
 * A view over a layer read by libtiled 0.17 (tiled.core.MapLayer).
 */
package org.mapeditor.core;

public class MapLayer {
    private final tiled.core.MapLayer layer;

    MapLayer(tiled.core.MapLayer layer) {
        this.layer = layer;
    }

    /**
     * Object groups come back as ObjectGroup, every other layer as a plain MapLayer.
     */
    static MapLayer of(tiled.core.MapLayer layer) {
        if (layer instanceof tiled.core.ObjectGroup) {
            return new ObjectGroup((tiled.core.ObjectGroup) layer);
        }
        return new MapLayer(layer);
    }

    public String getName() {
        return layer.getName();
    }
}
