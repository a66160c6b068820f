package com.jalvera.game.client.entity

/**
 * Both methods do nothing by default, so implementers only override them if they show moods.
 */
interface Emotional {
    /** Shows mood icon over their head  */
    fun showMood(moodRequest: MoodRequest) {}

    /** Clear mood icon from their head  */
    fun clearMood() {}
}
