package com.jalvera.common.achievements

/**
 * What a title gives its holder; titles give nothing yet.
 */
class TitleBenefits
