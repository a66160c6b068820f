/*
 * Extends libGDX's atlas-based TMX loader so that .blaze map files can be read alongside plain
 * TMX. The constructor replaces the inherited protected xml reader with one that routes by file
 * name. A .blaze file is read as UTF-8 text, passed through PBOEncoderKt.decode and parsed from
 * the resulting string; any other file goes to the normal XmlReader parse.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.maps.tiled.AtlasTmxMapLoader;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class CustomAtlasTiledMapLoader extends AtlasTmxMapLoader {

    public CustomAtlasTiledMapLoader() {
        super();

        xml =
                new XmlReader() {
                    @Override
                    public Element parse(FileHandle file) {
                        try {
                            // The suffix match is case-sensitive, so a name ending in .BLAZE takes
                            // the plain XML path.
                            if (file.file().getName().endsWith(".blaze")) {
                                return xml.parse(
                                        PBOEncoderKt.decode(
                                                IOUtils.toString(
                                                        file.read(), StandardCharsets.UTF_8)));
                            } else {
                                return super.parse(file);
                            }
                        } catch (IOException e) {
                            // An IOException while reading the stream is rethrown as libGDX's
                            // unchecked SerializationException, naming the file.
                            throw new SerializationException("Error parsing file: " + file, e);
                        }
                    }
                };
    }

}
