/*
 * Anything in a chest, identified by a name that validateItems resolves to item data.
 */
package com.jalvera.common.chest

interface Item {

    val itemName: String
}
