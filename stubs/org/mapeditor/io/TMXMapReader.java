/*
 * Stands in for org.mapeditor.io.TMXMapReader of libtiled 1.x (not served by any registry).
 * libtiled 0.17's tiled.io.TMXMapReader reads the map; only the map's nextobjectid attribute,
 * which 0.17 skips, is read here.
 */
package org.mapeditor.io;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.mapeditor.core.Map;

public class TMXMapReader {

    public Map readMap(String filename) throws Exception {
        tiled.core.Map map = new tiled.io.TMXMapReader().readMap(filename);
        return new Map(map, readNextObjectId(filename));
    }

    /**
     * The map element's nextobjectid; a map written without it gets one past the highest object
     * id in the file (1 when it has no objects).
     */
    private static int readNextObjectId(String filename) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try (InputStream in = new FileInputStream(filename)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            int highestObjectId = 0;
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                if ("map".equals(reader.getLocalName())) {
                    String nextObjectId = reader.getAttributeValue(null, "nextobjectid");
                    if (nextObjectId != null) {
                        return Integer.parseInt(nextObjectId);
                    }
                } else if ("object".equals(reader.getLocalName())) {
                    String id = reader.getAttributeValue(null, "id");
                    if (id != null) {
                        highestObjectId = Math.max(highestObjectId, Integer.parseInt(id));
                    }
                }
            }
            return highestObjectId + 1;
        }
    }
}
