/*
 * Ties a box item id to the ids of its plain and shiny mounts.
 */
package com.jalvera.common.mount

data class MountBoxData(val itemId: Int, val nonShinyMountId: Int, val shinyMountId: Int)
