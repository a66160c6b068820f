package com.jalvera.game.client.ui.screens.loading

val CAMERA_WIDGET = JustImageAndTextWidget(
    "Capture your PBO memories by capturing screenshots using Ctrl + S keys.",
    "camera"
)

val LURE_WIDGET = JustImageAndTextWidget(
    "Want to catch Ultra Rares? Use Lure to increase their appearance chances.",
    "lure"
)

val QUICK_ASSIGN_WIDGET = JustImageAndTextWidget(
    "In a hurry? Click/Tap yourself to show quick actions.",
    "quick-assign"
)

val FISHING_ROD_WIDGET = JustImageAndTextWidget(
    "Like Fishing? Get your own fishing rod from Jubilife City.",
    "fishing-rod"
)

/**
 * Frame count and per-frame duration: 39 frames at 0.025f seconds each is about 0.975 seconds per
 * loop.
 */
val BUG_COMPETITION_WIDGET = AnimatedImageAndTextWidgetWithAtlas(
    "Are you a Bug-Collector? We hold weekly bug-catching competition.",
    "joltik",
    39,
    0.025f
)

/**
 * Set of hint widgets on the loading screen; since it is a Set, listing a widget twice still keeps
 * a single entry.
 */
val ALL_TEXT_IMAGE_HINTS: Set<LoadingHintWidget> =
    setOf(BUG_COMPETITION_WIDGET, CAMERA_WIDGET, LURE_WIDGET, QUICK_ASSIGN_WIDGET, FISHING_ROD_WIDGET)
