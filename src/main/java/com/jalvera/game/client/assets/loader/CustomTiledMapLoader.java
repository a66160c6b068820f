/*
 * Gives the plain TmxMapLoader the same .blaze handling as the atlas variant, by swapping in an
 * XmlReader whose parse(FileHandle) routes by file extension.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class CustomTiledMapLoader extends TmxMapLoader {

    public CustomTiledMapLoader() {
        super();

        xml = new XmlReader() {
            @Override
            public Element parse(FileHandle file) {
                try {
                    if (file.file().getName().endsWith(".blaze")) {
                        // Here xml is the loader's field, which holds this reader by the time
                        // parse runs. The String overload is not overridden, so this call does not
                        // recurse back into parse(FileHandle).
                        return xml.parse(
                                PBOEncoderKt.decode(
                                        IOUtils.toString(file.read(), StandardCharsets.UTF_8)));
                    } else {
                        return super.parse(file);
                    }
                } catch (IOException e) {
                    throw new SerializationException("Error parsing file: " + file, e);
                }
            }
        };
    }
}
