package com.jalvera.common.achievements

import com.jalvera.common.utils.LocaleText

/**
 * A title as read from title/titles.json, with one description per language.
 */
data class PBOTitle(
    override val id: Int,
    override val name: String,
    val descriptions: List<LocaleText>,
    override val benefits: TitleBenefits
) : Title {

    /**
     * The description in the language of the given locale key, or "" when there is none.
     */
    override fun getDescription(key: String): String = descriptions.firstOrNull { it.lang == key }?.value ?: ""
}
