package com.jalvera.common.maps

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors
import javax.inject.Provider

abstract class BaseMapFilesProvider(private val region: String) :
    Provider<Set<File>> {
    override fun get(): Set<File> {
        // The system property wins over the working-directory fallback when set.
        val modulePath = System.getProperty("common.module.path")
        val mapsDirectory = if (modulePath != null) {
            // Use the configured common module path.
            Paths.get(modulePath, "maps", region)
        } else {
            // Fall back to the working directory.
            Paths.get("").toAbsolutePath().resolve("common/maps/$region")
        }

        // Check to ensure that the maps dir exists.
        if (!Files.exists(mapsDirectory)) {
            // Fails loudly rather than returning an empty set, so a misconfigured path is not
            // mistaken for no maps.
            throw IOException("Could not locate common module's maps directory: $mapsDirectory")
        }

        // Walks subdirectories recursively; the suffix check matches any path ending in "tmx", not
        // only ".tmx".
        return Files.walk(mapsDirectory)
            .filter(Files::isRegularFile) // Only include files.
            .map(Path::toFile)
            .filter { file ->
                file.absolutePath.endsWith("tmx") // Only include tmx files.
            }
            .collect(Collectors.toSet())
    }
}
