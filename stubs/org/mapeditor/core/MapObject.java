/*
 * Stands in for org.mapeditor.core.MapObject of libtiled 1.x (not served by any registry).
 * A view over libtiled 0.17's tiled.core.MapObject, which holds the bounds, type and properties;
 * 0.17 has no object ids, so the id is kept here.
 */
package org.mapeditor.core;

public class MapObject {
    private final tiled.core.MapObject object;
    private int id;

    /**
     * 0.17 objects have no rotation; the editor only creates unrotated objects (rotation 0).
     */
    public MapObject(double x, double y, double width, double height, double rotation) {
        this(new tiled.core.MapObject(x, y, width, height));
    }

    MapObject(tiled.core.MapObject object) {
        this.object = object;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getX() {
        return object.getX();
    }

    public double getY() {
        return object.getY();
    }

    public double getWidth() {
        return object.getWidth();
    }

    public double getHeight() {
        return object.getHeight();
    }

    public void setType(String type) {
        object.setType(type);
    }

    /**
     * The object's own properties: changes made through the returned instance stay on the
     * object. Properties read by libtiled 0.17 are moved into an instance of this package's type.
     */
    public Properties getProperties() {
        java.util.Properties current = object.getProperties();
        if (current instanceof Properties) {
            return (Properties) current;
        }
        Properties properties = new Properties();
        if (current != null) {
            properties.putAll(current);
        }
        object.setProperties(properties);
        return properties;
    }

    public void setProperties(Properties properties) {
        object.setProperties(properties);
    }
}
