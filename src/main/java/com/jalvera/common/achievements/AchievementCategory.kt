/*
 * Categories that an achievement can belong to: collection or story.
 */
package com.jalvera.common.achievements

enum class AchievementCategory {
    COLLECTION,
    STORY
}
