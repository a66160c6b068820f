/*
 * Holds the extension string used for map files in this package.
 */
package com.jalvera.game.client.map;

class MapConstants {

	static final String TMX_EXTENSION = ".blaze";

}
