/*
 * Stands in for org.mapeditor.core.ObjectGroup of libtiled 1.x (not served by any registry).
 * An object layer read by libtiled 0.17 (tiled.core.ObjectGroup); iterating it gives views of
 * its objects, in file order.
 */
package org.mapeditor.core;

import java.util.Iterator;

public class ObjectGroup extends MapLayer implements Iterable<MapObject> {
    private final tiled.core.ObjectGroup group;

    ObjectGroup(tiled.core.ObjectGroup group) {
        super(group);
        this.group = group;
    }

    @Override
    public Iterator<MapObject> iterator() {
        final Iterator<tiled.core.MapObject> objects = group.getObjects();
        return new Iterator<MapObject>() {
            @Override
            public boolean hasNext() {
                return objects.hasNext();
            }

            @Override
            public MapObject next() {
                // Each call returns a new view, so an id set earlier is lost, unlike libtiled's
                // stored objects.
                return new MapObject(objects.next());
            }
        };
    }
}
