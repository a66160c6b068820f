/*
 * Provides the tmx files found anywhere under the hoenn maps directory.
 */
package com.jalvera.common.maps

import javax.inject.Singleton

@Singleton
class HoennMapFilesProvider : BaseMapFilesProvider("hoenn")
