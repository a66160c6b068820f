package com.jalvera.common.utils

import com.jalvera.common.data.getResourceAsStream
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVRecord
import java.io.IOException

/**
 * The path is a resource path; the first row supplies column names, so records can be read by
 * header and that row never reaches the callback.
 */
fun loadCSVWithHeaders(path: String, recordFunction: (CSVRecord) -> Unit) {
    getResourceAsStream(path).reader().use { reader ->
        CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader).use { parser ->
            parser.forEach { recordFunction(it) }
        }
    }
}

/**
 * The first row is delivered as an ordinary record; both readers are closed even when the callback
 * throws.
 */
@Throws(IOException::class)
fun String.loadCSVWithoutHeaders(recordFunction: (CSVRecord) -> Unit) {
    getResourceAsStream(this).reader().use { reader ->
        CSVFormat.EXCEL.parse(reader).use { parser ->
            parser.forEach { recordFunction(it) }
        }
    }
}
