/*
 * Converts NPC dialogue files and map files into Base64 text via encode. The result is written
 * only when the destination is missing or differs, and the caller is told whether a write
 * happened. Directory scans walk a tree top-down and keep regular files by name suffix, and the
 * bulk NPC conversion counts how many files it wrote for each language. Other helpers copy NPC
 * files whose map metadata puts them in the JVALOH region, and total the text length of speech
 * elements across a language's NPC files. Most failures are rethrown as GdxRuntimeException.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.XmlReader
import com.jalvera.common.data.MapsMetadataLoader
import com.jalvera.common.region.PBORegion
import org.apache.commons.io.FileUtils
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicInteger
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.io.walkTopDown

/**
 * Single-file variant that returns nothing, so the caller cannot tell whether the file was
 * written.
 */
fun convertNpcToBlaze(filePath: Path, language: String, destDir: String) {
    convertAndSaveNpc(language, destDir, filePath)
}

fun createJvalohNpcFolder() {
    val mapMetadataProvider = MapsMetadataLoader()
    try {
        // Scans the fixed client/npc/english tree relative to the working directory.
        val allNpcFiles = File(Paths.get("client/npc/english").toUri()).walkTopDown().filter {
            Files.isRegularFile(it.toPath()) && it.absolutePath.endsWith(".npc")

        }

        allNpcFiles.forEach {
            try {
                // File names must be the map number, e.g. "12.npc" gives 12; a non-numeric name
                // throws NumberFormatException, which the catch below reports before moving on to
                // the next file.
                val originalMapNumber: Int = Integer.parseInt(it.name.removeSuffix(".npc"))
                // Metadata is fetched again for each file, and a map number with no entry makes !!
                // throw, which is reported the same way.
                val metaData = mapMetadataProvider.get()[originalMapNumber]!!
                if (metaData.region == PBORegion.JVALOH) {
                    // The third argument keeps the source file's modification date on the copy.
                    FileUtils.copyFileToDirectory(it, File("chinese_dialogues_to_translate"), true)
                }
            } catch (ex: Exception) {
                System.err.println("Error when loading file ${it.name}, ${ex.message}")
            }



        }
    } catch (ex: IOException) {
        throw GdxRuntimeException(ex)
    }
}

fun convertNpcToBlaze(baseDir: String, language: String, destDir: String) {
    try {
        val counter = AtomicInteger()
        // Source files are read from baseDir/language, and each result lands under
        // destDir/language with the same file name.
        val allNpcFiles = File(Paths.get(baseDir + "/" + language).toUri()).walkTopDown().filter {
            Files.isRegularFile(it.toPath()) && it.absolutePath.endsWith(".npc")
        }

        allNpcFiles.forEach {
            // A file counts only if convertAndSaveNpc actually wrote it, not if it was already up
            // to date.
            val wasFileUpdated: Boolean = convertAndSaveNpc(language, destDir, it.toPath())
            if (wasFileUpdated) {
                counter.incrementAndGet()
            }
        }
        println("Total $counter files updated for language $language.")
    } catch (ex: IOException) {
        throw GdxRuntimeException(ex)
    }

}

fun getAllNpcFiles(baseDir: String, language: String): Set<File> {
    try {
        return File(Paths.get(baseDir + "/" + language).toUri()).walkTopDown().filter {
            Files.isRegularFile(it.toPath()) && it.absolutePath.endsWith(".npc")
        }.toSet()

    } catch (ex: IOException) {
        throw GdxRuntimeException(ex)
    }
}

/**
 * Matches names ending in "_language.extension" anywhere under baseDir, e.g. language "en" and
 * extension "properties" match "menu_en.properties".
 */
fun getAllLocaleFiles(baseDir: String, language: String, extension: String): Set<File> {
    try {
        return File(Paths.get(baseDir).toUri()).walkTopDown().filter {
            Files.isRegularFile(it.toPath()) && it.absolutePath.endsWith("_$language.$extension")
        }.toSet()

    } catch (ex: IOException) {
        throw GdxRuntimeException(ex)
    }
}

/**
 * Returns true when the destination was created or overwritten and false when its contents already
 * matched, so unchanged files keep their timestamps.
 */
private fun convertAndSaveNpc(language: String, destDir: String, filePath: Path): Boolean {
    try {
        val parser = XmlReader()
        // Strip the byte order mark before parsing and encoding
        val convertedNpcAsString = encode(
            FileUtils.readFileToString(filePath.toFile(), StandardCharsets.UTF_8).replace("\uFEFF", "")
                .also { parser.parse(it) })
        if (File(destDir + "/" + language + "/" + filePath.toFile().name).exists()) {
            val fileAlreadyConverted = File(destDir + "/" + language + "/" + filePath.toFile().name)
            val existing: String = FileUtils.readFileToString(fileAlreadyConverted, StandardCharsets.UTF_8)
            if (existing != convertedNpcAsString) {
                FileUtils.writeStringToFile(
                    File(destDir + "/" + language + "/" + filePath.toFile().name),
                    convertedNpcAsString,
                    StandardCharsets.UTF_8
                )
                return true
            }
        } else {
            FileUtils.writeStringToFile(
                File(destDir + "/" + language + "/" + filePath.toFile().name),
                convertedNpcAsString,
                StandardCharsets.UTF_8
            )
            return true
        }
        return false
    } catch (ex: Exception) {
        throw GdxRuntimeException("Error converting file " + filePath.toFile(), ex)
    }
}

/**
 * The output name replaces ".tmx" with ".blaze", e.g. "town.tmx" becomes
 * destinationDir/town.blaze; unlike NPC files, the content is encoded with no XML parsing or byte
 * order mark removal.
 */
fun convertMapToBlaze(file: File, destinationDir: String): Boolean {
    try {
        val blazeFormat = encode(FileUtils.readFileToString(file, StandardCharsets.UTF_8))
        if (File(destinationDir + "/" + file.name.replace(".tmx", "") + ".blaze").exists()) {
            val fileAlreadyConverted = File(destinationDir + "/" + file.name.replace(".tmx", "") + ".blaze")
            val readFileToString: String = FileUtils.readFileToString(fileAlreadyConverted, StandardCharsets.UTF_8)
            if (readFileToString != blazeFormat) {
                FileUtils.write(
                    File(destinationDir + "/" + file.name.replace(".tmx", "") + ".blaze"),
                    blazeFormat,
                    StandardCharsets.UTF_8
                )
                return true
            }
        } else {
            FileUtils.write(
                File(destinationDir + "/" + file.name.replace(".tmx", "") + ".blaze"),
                blazeFormat,
                StandardCharsets.UTF_8
            )
            return true
        }
        return false
    } catch (e: IOException) {
        throw GdxRuntimeException(e)
    }
}

@Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
fun countCharactersInSpeechTag(filePath: String): Int {
    val xmlFile = File(filePath)
    val documentBuilderFactory = DocumentBuilderFactory.newInstance()
    // Do not resolve external entities or DTDs
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    documentBuilderFactory.isXIncludeAware = false
    documentBuilderFactory.isExpandEntityReferences = false
    val documentBuilder = documentBuilderFactory.newDocumentBuilder()

    val doc = documentBuilder.parse(xmlFile)
    // Merges adjacent text nodes so text content is read from a normalized tree.
    doc.documentElement.normalize()

    val speechNodes = doc.getElementsByTagName("speech")
    var totalCharacterCount = 0

    for (i in 0 until speechNodes.length) {
        val node = speechNodes.item(i)
        if (node.nodeType == Node.ELEMENT_NODE) {
            val element = node as Element
            // textContent includes the text of nested child elements, and length counts UTF-16
            // code units, so a character outside the Basic Multilingual Plane adds 2.
            totalCharacterCount += element.textContent.length
        }
    }

    return totalCharacterCount
}

@Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
fun countCharactersInNpcFiles(baseDir: String, language: String) {
    var total: Int = 0
    // A parse failure in any one file stops the whole total.
    getAllNpcFiles(baseDir, language).forEach { total += countCharactersInSpeechTag(it.absolutePath) }
    println("Total chars" + total)
}
