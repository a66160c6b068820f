/*
 * Builds a map of paper dolls by handing ItemDataLoader a filter and a mapper. Only rows with a
 * non-blank sixth column whose item is a customisation donator-shop item reach the mapper. The
 * mapper resolves the doll type and reads the gender from the ninth column.
 */
package com.jalvera.common.data

import com.jalvera.common.utils.Gender
import java.io.IOException
import java.util.Locale
import javax.inject.Inject
import org.apache.commons.csv.CSVRecord
import org.apache.commons.lang3.StringUtils
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class PaperDollDataLoader @Inject constructor(
  private val itemDataLoader: ItemDataLoader
) : MappedDataLoader<Int, PaperDoll> {

  companion object {
    private val LOGGER: Logger = LogManager.getLogger(PaperDollDataLoader::class.java)
  }

  @Throws(IOException::class)
  override fun get(): Map<Int, PaperDoll> {
    return itemDataLoader.get(
        mapper = ::apply,
        filter = { record, itemData ->
          StringUtils.isNotBlank(record[5])
              && itemData.donatorShopItemType == DonatorShopItemType.CUSTOMISATION
        },
    )
  }

  private fun apply(record: CSVRecord, itemData: ItemData): PaperDoll {
    try {
      // A numeric sixth column is looked up by id. Otherwise the text is trimmed and uppercased,
      // so " x " is matched as X; the English locale keeps the case mapping the same on every
      // system.
      return PaperDoll(itemData.itemId,
          if (record[5].toIntOrNull() == null) {
            PaperDollType.valueOf(record[5].trim().uppercase(Locale.ENGLISH))
          } else {
            PaperDollType.get(record[5].toInt())
          },
          itemData.name, Gender.getOrDefault(StringUtils.trim(record[8])))
    } catch (e: Exception) {
      LOGGER.error("Could not locate paper doll of type {}", record[5], e)
      throw DataLoadingException("Could not load paper doll data.", e)
    }
  }
}
