/*
 * Lists map id sets for each seasonal event and for named encounters, then merges them into
 * per-event and all-event sets. The merged sets are built with set union, so an id listed in two
 * sources appears once.
 */
package com.jalvera.common.events

val SUMMER_MAPS = setOf<Int>(
    627,
    628,
    629,
    630,
    631,
    632,
    633,
    634,
    635,
    636,
    637,
    638,
    639,
    640,
    641,
    642,
    643,
    644,
    645,
    646,
    647,
    648,
    649,
    650
)

val SUMMER_INTERIORS = setOf<Int>(
    6340001,
    6340002,
    6340003,
    6340004,
    6340005,
    6340006,
    6340007,
    6340008,
    6340009,
    6400001,
    6400002,
    6400003,
    6400004,
    6400005
)

/**
 * Holds the same nine ids as KARTANA_MAPS and RESHIRAM_MAPS, all within the 627 to 650 range of
 * SUMMER_MAPS.
 */
val OGERPON_MAPS = setOf<Int>(
    627,
    628,
    638,
    629,
    641,
    632,
    645,
    644,
    642
)

val KARTANA_MAPS = setOf<Int>(
    627,
    628,
    638,
    629,
    641,
    632,
    645,
    644,
    642
)

val RESHIRAM_MAPS = setOf<Int>(
    627,
    628,
    638,
    629,
    641,
    632,
    645,
    644,
    642
)

val CERULEAN_CAVES = setOf<Int>(
    2100012,
    2100013,
    2100014,
)

val ALL_HALLOWEEN_MAPS = setOf<Int>(
    100000,
    100001,
    100002,
    100003,
    100004,
    100005,
    100006,
    100007,
    100008,
    100009,
    100010,
    200000,
    200002,
    200003,
    200004,
    200005,
    200006,
    300007,
    300008,
    300009,
    400001,
    4000012,
    4000014,
    4000015,
    4000016,
    4000017,
    4000018,
    4000019,
    53800011
)

/**
 * Every id here also appears in ALL_HALLOWEEN_MAPS.
 */
val HALLOWEEN_MAPS_FOR_ROAMING_AND_SWARMS = setOf(
    400001,
    4000012,
    4000014,
    4000015,
    4000016,
    100007,
    100006,
    100005,
    100004,
    100003,
    100002,
    100001
)

val CHRISTMAS_MAPS = setOf<Int>(
    619,
    620,
    621,
    622,
    623,
    624,
    625,
    626
)

val CHRISTMAS_INTERIORS = setOf<Int>(
    6200001,
    6200002,
    6200003,
    6200004,
    6210001,
    6230001,
)


val EASTER_MAPS = setOf<Int>(
    1000001,
    1000002,
    1000003,
    1000004,
)

val EASTER_SHOPS = setOf<Int>(
    1000001,
    1000002,
    1000003,
    1000004,
    1000005,
    1000006,
    1000007,
    1000008,
    1000009,
    1000010
)

/**
 * This set and the two below hold only ids that ALL_HALLOWEEN_MAPS also lists.
 */
val  YVELTAL_H_MAPS = setOf(300007, 300008, 300009)
val  SPECTRIER_MAPS = setOf(200005, 200004, 200003, 200002, 200000, 100009, 100008)
val  COBALION_H_MAPS = setOf(4000017, 4000018, 4000019)

/**
 * Top-level vals initialize in declaration order, so these unions must stay below their parts.
 * EASTER_MAPS repeats four EASTER_SHOPS ids, leaving ten entries here.
 */
val ALL_EASTER_MAPS = EASTER_MAPS + EASTER_SHOPS

val ALL_CHRISTMAS_MAPS = CHRISTMAS_MAPS + CHRISTMAS_INTERIORS

val ALL_SUMMER_MAPS = SUMMER_MAPS + SUMMER_INTERIORS

/**
 * CW_ISLAND_MAPS is kept out of this union.
 */
val ALL_EVENT_MAPS = ALL_HALLOWEEN_MAPS + ALL_EASTER_MAPS + ALL_SUMMER_MAPS + ALL_CHRISTMAS_MAPS

/**
 * None of these ids appears in any event set above.
 */
val CW_ISLAND_MAPS = setOf<Int>(
    651,
    652,
    653,
    6530001,
    6530002,
    6530005,
    6530006,
    6530007,
    6530008,
    654,
    655,
    656,
    657,
    658,
    659,
    660,
    661,
    662,
    663,
    664,
    665,
    666,
    667,
    668,
    669,
    670,
    671,
)
