/*
 * Provides the tmx files found anywhere under the sinnoh maps directory.
 */
package com.jalvera.common.maps

import javax.inject.Singleton

@Singleton
class SinnohMapFilesProvider : BaseMapFilesProvider("sinnoh")
