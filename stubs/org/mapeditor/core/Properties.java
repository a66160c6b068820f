/*
 * Stands in for org.mapeditor.core.Properties of libtiled 1.x (not served by any registry).
 * The name/value pairs of a map object; a java.util.Properties, so libtiled 0.17 (tiled.core),
 * which keeps object properties as java.util.Properties, holds it as is.
 */
package org.mapeditor.core;

public class Properties extends java.util.Properties {
}
