/*
 * Stands in for org.mapeditor.core.Map of libtiled 1.x (not served by any registry).
 * A TMX map read by libtiled 0.17 (tiled.core.Map), with the map's nextobjectid, which 0.17
 * does not read.
 */
package org.mapeditor.core;

import java.util.ArrayList;
import java.util.List;

public class Map {
    private final tiled.core.Map map;
    private int nextobjectid;

    public Map(tiled.core.Map map, int nextobjectid) {
        this.map = map;
        this.nextobjectid = nextobjectid;
    }

    /**
     * The layers in file order, bottom first.
     */
    public List<MapLayer> getLayers() {
        // Each call returns a new list of new views, unlike libtiled's Map, which returns its own
        // layer list.
        List<MapLayer> layers = new ArrayList<>(map.getLayerCount());
        for (tiled.core.MapLayer layer : map.getLayers()) {
            layers.add(MapLayer.of(layer));
        }
        return layers;
    }

    public int getNextobjectid() {
        return nextobjectid;
    }

    public void setNextobjectid(int nextobjectid) {
        this.nextobjectid = nextobjectid;
    }
}
