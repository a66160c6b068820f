/*
 * Provides the tmx files found anywhere under the kanto maps directory.
 */
package com.jalvera.common.maps

import javax.inject.Singleton

@Singleton
class KantoMapFilesProvider : BaseMapFilesProvider("kanto")
