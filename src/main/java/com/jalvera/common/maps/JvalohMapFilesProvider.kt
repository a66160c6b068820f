/*
 * Provides the tmx files found anywhere under the jvaloh maps directory.
 */
package com.jalvera.common.maps

import javax.inject.Singleton

@Singleton
class JvalohMapFilesProvider : BaseMapFilesProvider("jvaloh")
