package com.jalvera.common.pass

/**
 * A game pass's metadata key: the item id of the pass.
 */
typealias PassMetadataId = Int
