/*
 * Holds one language's title and description for a trackable quest.
 */
package com.jalvera.common.quest

data class QuestTrackingDescriptionData(val title: String,
                                        val description: String
)
