package com.jalvera.common.pass

/**
 * A level of a game pass, from the "Level" column of the reward files.
 */
typealias PassLevel = Int
