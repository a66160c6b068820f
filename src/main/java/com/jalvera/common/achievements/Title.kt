/*
 * Contract for a title: its id, name, benefits and a description lookup by key.
 */
package com.jalvera.common.achievements

interface Title {
    val benefits: TitleBenefits
    fun getDescription(key: String): String

    val id: Int

    val name: String

    companion object {
        /**
         * A single shared placeholder with id 0, which empty() returns on every call.
         */
        private val EMPTY = PBOTitle(0, "None", emptyList(), TitleBenefits())
        fun empty(): PBOTitle {
            return EMPTY
        }
    }
}
