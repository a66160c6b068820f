/*
 * Helpers for the map and NPC editor dialogs that read and change NPC XML files and Tiled TMX maps
 * on disk. The NPC lookups parse the whole file with libGDX XmlReader on every call and match
 * entries by tile coordinates or id; the id helpers derive the next free id from the largest
 * existing one. Saving goes through a shared path: whitespace-only text nodes are removed, then a
 * JAXP Transformer re-indents the DOM. Trigger tiles are added to a TMX map by editing its XML
 * directly, keeping the file's nextobjectid in step with the id given to the new object. File
 * locations come from system properties read once when the class is initialised.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.game.client.util.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mapeditor.core.Map;
import org.mapeditor.core.MapLayer;
import org.mapeditor.core.MapObject;
import org.mapeditor.core.ObjectGroup;
import org.mapeditor.core.Properties;
import org.mapeditor.io.TMXMapReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EditorUtils {
    public static final String CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT_KEY = "CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT_KEY";
    public static final String CLIENT_NPC_FILE_LOCATION_PATH_FORMAT_KEY = "CLIENT_NPC_FILE_LOCATION_FORMAT_KEY";
    public static final String CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT_KEY = "CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT_KEY";
    public static final String IS_TEST_CLIENT = "IS_TEST_CLIENT";
    public static final String SERVER_MAPS_FILE_LOCATION_PATH_FORMAT_KEY = "SERVER_MAPS_FILE_LOCATION_PATH_FORMAT_KEY";
    public static final String SERVER_NPC_FILE_LOCATION_PATH_FORMAT_KEY = "SERVER_NPC_FILE_LOCATION_PATH_FORMAT_KEY";
    private static final Logger LOGGER = LoggerFactory.getLogger(EditorUtils.class);
    /**
     * These format strings are read from system properties once, at class initialisation, and are
     * null when the property is not set; changing the property afterwards has no effect.
     */
    static final String CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT = System.getProperty(CLIENT_NPC_FILE_LOCATION_PATH_FORMAT_KEY);
    public static final String SERVER_NPC_FILE_LOCATION_PATH_FORMAT = System.getProperty(SERVER_NPC_FILE_LOCATION_PATH_FORMAT_KEY);
    public static final String SERVER_MAPS_FILE_LOCATION_PATH_FORMAT = System.getProperty(SERVER_MAPS_FILE_LOCATION_PATH_FORMAT_KEY);
    static final String CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT = System.getProperty(CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT_KEY);
    static final String CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT = System.getProperty(CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT_KEY);
    /**
     * Lazily filled cache for isTestClient; null means the property has not been read yet.
     */
    private static Boolean TEST_CLIENT = null;

    /**
     * Private so the class is used only through its static methods.
     */
    private EditorUtils() {

    }

    /**
     * Returns false as soon as a non-box npc sits on the cell, so boxes never block a placement; a
     * missing file or an empty list gives true. The type test ignores case, and cell coordinates
     * are truncated to int, e.g. cell (3.7, 5.2) matches x="3" y="5".
     */
    static boolean hasNoServerNpcOnPositions(Path npcFilePath, Vector2 cell) throws FileNotFoundException {
        File npcFile = npcFilePath.toFile();
        if (npcFile.exists()) {
            XmlReader reader = new XmlReader();
            final Array<XmlReader.Element> npcList = reader.parse(new FileReader(npcFile)).getChildrenByName("npc");
            for (final XmlReader.Element element : npcList) {
                if (!element.getAttribute("type").equalsIgnoreCase("box")
                        && (Integer.parseInt(element.getAttribute("x")) == (int) cell.x
                        && Integer.parseInt(element.getAttribute("y")) == (int) cell.y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans the top-level conversation elements for a matching numeric id and returns the first
     * one; both a missing file and an absent id end in IllegalStateException rather than null.
     */
    static XmlReader.Element getClientNpcConversationForId(Path npcFilePath, int conversationId) throws FileNotFoundException {
        File npcFile = npcFilePath.toFile();
        if (npcFile.exists()) {
            XmlReader reader = new XmlReader();
            final Array<XmlReader.Element> conversations = reader.parse(new FileReader(npcFile)).getChildrenByName("conversation");
            for (final XmlReader.Element element : conversations) {
                if (Integer.parseInt(element.getAttribute("id")) == conversationId) {
                    return element;
                }
            }
        }
        throw new IllegalStateException("No conversation found for id " + conversationId);
    }

    /**
     * Unlike hasNoServerNpcOnPositions, box npcs are not skipped here, so the type of the first
     * npc on the cell is returned, whatever it is.
     */
    static String getServerNpcTypeOnPosition(Path npcFilePath, Vector2 cell) throws FileNotFoundException {
        File npcFile = npcFilePath.toFile();
        if (npcFile.exists()) {
            XmlReader reader = new XmlReader();
            final Array<XmlReader.Element> npcList = reader.parse(new FileReader(npcFile)).getChildrenByName("npc");
            for (final XmlReader.Element element : npcList) {
                if ((Integer.parseInt(element.getAttribute("x")) == (int) cell.x
                        && Integer.parseInt(element.getAttribute("y")) == (int) cell.y)) {
                    return element.getAttribute("type");
                }
            }
        }
        throw new IllegalStateException("No npc type found for the cell");
    }

    /**
     * Same search as getServerNpcTypeOnPosition but returns the whole element, so callers can read
     * its other attributes; throws when the file is missing or no npc is on the cell.
     */
    static XmlReader.Element getServerNpcDataOnPosition(Path npcFilePath, Vector2 cell) throws FileNotFoundException {
        File npcFile = npcFilePath.toFile();
        if (npcFile.exists()) {
            XmlReader reader = new XmlReader();
            final Array<XmlReader.Element> npcList = reader.parse(new FileReader(npcFile)).getChildrenByName("npc");
            for (final XmlReader.Element element : npcList) {
                if ((Integer.parseInt(element.getAttribute("x")) == (int) cell.x
                        && Integer.parseInt(element.getAttribute("y")) == (int) cell.y)) {
                    return element;
                }
            }
        }
        throw new IllegalStateException("No npc type found for the cell");
    }

    /**
     * Client files keep static npc and movingNpc entries in one id space, so the maximum is taken
     * over both lists before adding one. Example: npc ids 2 and 7 plus a movingNpc id 4 give max 7
     * and a result of 8. A missing file or a file with no entries gives 1.
     */
    static int getNextAvailableClientNpcId(Path npcFilePath) throws FileNotFoundException {
        File npcFile = npcFilePath.toFile();
        if (npcFile.exists()) {
            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(new FileReader(npcFile));
            final Array<XmlReader.Element> staticNpcList = root.getChildrenByName("npc");
            int maxNpcId = getMaxIfGreaterThanCurrentMax(0, staticNpcList);
            final Array<XmlReader.Element> movingNpcList = root.getChildrenByName("movingNpc");
            return getMaxIfGreaterThanCurrentMax(maxNpcId, movingNpcList) + 1;
        }
        return 1;
    }

    /**
     * Folds the id attributes into the running maximum passed in; it serves both npc and movingNpc
     * lists despite the parameter name. Ids at or below the current maximum leave it unchanged.
     */
    private static int getMaxIfGreaterThanCurrentMax(int maxNpcId, Array<XmlReader.Element> movingNpcList) {
        for (final XmlReader.Element element : movingNpcList) {
            final int npcId = Integer.parseInt(element.getAttribute("id"));
            if (maxNpcId < npcId) {
                maxNpcId = npcId;
            }
        }
        return maxNpcId;
    }

    /**
     * Server files only count npc elements; with ids 1, 3 and 2 the result is 4, and a missing or
     * empty file gives 1.
     */
    static int getNextAvailableServerNpcId(Path npcFilePath) throws FileNotFoundException {
        File npcFile = npcFilePath.toFile();
        if (npcFile.exists()) {
            XmlReader reader = new XmlReader();
            final Array<XmlReader.Element> npcList = reader.parse(new FileReader(npcFile)).getChildrenByName("npc");
            int maxNpcId = getMaxIfGreaterThanCurrentMax(0, npcList);
            return maxNpcId + 1;
        }
        return 1;
    }

    static String getFormattedXML(Document npcDocument) throws TransformerException, XPathExpressionException {
        return getFormattedXML(npcDocument, 4);
    }

    /**
     * Mutates the given document by stripping blank text nodes before serialising it to a string,
     * so the caller's DOM is changed as a side effect.
     */
    static String getFormattedXML(Document npcDocument, int indents) throws TransformerException, XPathExpressionException {
        Transformer transformer = createTransformer(indents);
        normaliseDocument(npcDocument);
        DOMSource source = new DOMSource(npcDocument);
        StringWriter stringWriter = new StringWriter();
        StreamResult stringResult = new StreamResult(stringWriter);
        transformer.transform(source, stringResult);
        return stringWriter.toString();
    }

    /**
     * Removes every whitespace-only text node so the transformer's indentation is not stacked on
     * the whitespace already in the parsed file, which would otherwise add blank lines on each
     * save. The node list is a snapshot, so removing nodes while iterating does not skip entries.
     */
    static void normaliseDocument(Document npcDocument) throws XPathExpressionException {
        XPath xp = XPathFactory.newInstance().newXPath();
        NodeList nl = (NodeList) xp.evaluate("//text()[normalize-space(.)='']", npcDocument, XPathConstants.NODESET);

        for (int i = 0; i < nl.getLength(); ++i) {
            Node node = nl.item(i);
            node.getParentNode().removeChild(node);
        }
    }

    /**
     * Output has no XML declaration and is indented; the indent-amount key is the Apache xslt
     * extension property that sets how many spaces each nesting level gets.
     */
    static Transformer createTransformer(int indents) throws TransformerConfigurationException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indents));
        return transformer;
    }

    static Transformer createTransformer() throws TransformerConfigurationException {
        return createTransformer(4);
    }

    /**
     * Files.createFile fails if the path already exists, so this never overwrites a file; that
     * failure and any serialisation error surface as GdxRuntimeException. The written file holds
     * only an empty npcs root element.
     */
    static void createFileWithEmptyNpc(Path path) {
        try {
            LOGGER.info("Creating npc file.");
            Path savedFilePath = Files.createFile(path);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element npcs = document.createElement("npcs");
            document.appendChild(npcs);
            saveDocumentToFile(document, savedFilePath);
        } catch (ParserConfigurationException | XPathExpressionException | TransformerException | IOException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Same normalise-then-transform steps as getFormattedXML, but streams to the file with the
     * default 4-space indentation.
     */
    private static void saveDocumentToFile(Document document, Path destination) throws TransformerException, XPathExpressionException {
        Transformer transformer = createTransformer();
        normaliseDocument(document);
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(destination.toFile());
        transformer.transform(domSource, streamResult);
    }

    /**
     * Reads the whole map on each call; any exception, including a ClassCastException when the
     * layer named TriggerLayer is not an object group, is rethrown as GdxRuntimeException. A map
     * without that layer yields false.
     */
    public static boolean hasTriggerOnLocation(Path tmxFilePath, Vector2 cell) {
        try {
            TMXMapReader reader = new TMXMapReader();
            Map map = reader.readMap(tmxFilePath.toString());
            final Optional<MapLayer> triggerLayer = getTriggerLayer(map);
            if (triggerLayer.isPresent()) {
                final ObjectGroup mapLayer = (ObjectGroup) triggerLayer.get();
                return hasTriggerOnLocation(cell, mapLayer);
            } else {
                return false;
            }
        } catch (Exception e) {
            throw new GdxRuntimeException(e);
        }
    }

    private static boolean hasTriggerOnLocation(Vector2 cell, ObjectGroup mapLayer) {
        for (MapObject mapObject : mapLayer) {
            // Objects are stored in pixels while cells are tile indices, so the cell is scaled by
            // the 32-pixel tile size and both sides are truncated to int; cell (3, 5) matches an
            // object at x=96, y=160.
            if ((int) mapObject.getX() == (int) (cell.x * 32) && (int) mapObject.getY() == (int) (cell.y * 32)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first layer whose name equals TriggerLayer ignoring case; later layers with the
     * same name are not examined.
     */
    private static Optional<MapLayer> getTriggerLayer(Map map) {
        for (final MapLayer x : map.getLayers()) {
            if (x.getName().equalsIgnoreCase("TriggerLayer")) {
                return Optional.of(x);
            }
        }
        return Optional.empty();
    }

    /**
     * Reads the IS_TEST_CLIENT property once, defaulting to false, and serves the cached value
     * afterwards; the second null check inside the lock lets only the first caller parse the
     * property.
     */
    public static boolean isTestClient() {
        if (TEST_CLIENT != null) {
            return TEST_CLIENT;
        }
        synchronized (EditorUtils.class) {
            if (TEST_CLIENT == null) {
                TEST_CLIENT = Boolean.parseBoolean(System.getProperty(IS_TEST_CLIENT, "false"));
            }
        }
        return TEST_CLIENT;
    }

    /**
     * Both the in-memory map and the TMX file receive the new id, but only the file gets the
     * object itself; the in-memory map's layers are not changed here.
     */
    public static void addTriggerTile(Path tmxFilePath, int nextAvailableNpcId, Map map, int x, int y) {
        // The trigger is one 32x32 tile at pixel x,y; the id comes from the map's nextobjectid so
        // it does not collide with existing objects, and the map's nextobjectid then advances so
        // a later call with the same map takes the next id.
        MapObject triggerTile = new MapObject(x, y, 32, 32, 0);
        triggerTile.setType("Trigger Object");
        // A fresh Properties object is set first because the npcId property is written into it on
        // the next line.
        triggerTile.setProperties(new Properties());
        triggerTile.getProperties().setProperty("npcId", String.valueOf(nextAvailableNpcId));
        triggerTile.setId(map.getNextobjectid());
        map.setNextobjectid(triggerTile.getId() + 1);
        addTriggerTileAndUpdateNextAttributes(triggerTile, nextAvailableNpcId, tmxFilePath);
    }

    /**
     * Edits the TMX XML directly instead of rewriting it through the map reader, so the rest of
     * the file keeps its content. The object is appended only to the first objectgroup named
     * TriggerLayer, ignoring case, and carries npcId plus autoTrigger set to false; if no such
     * group exists no object is written, but nextobjectid is still updated.
     */
    public static void addTriggerTileAndUpdateNextAttributes(MapObject triggerTile, int npcId, Path tmxFilePath) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            // Do not resolve external entities or DTDs from the map file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document tmxXmlDocument = docBuilder.parse(tmxFilePath.toFile());
            // Merges adjacent text nodes so the later whitespace stripping sees whole nodes.
            tmxXmlDocument.getDocumentElement().normalize();

            // The first child of the document is taken as the map element and cast to Element;
            // nextobjectid is later written on it.
            Node rootNpcNode = tmxXmlDocument.getFirstChild();
            NodeList allObjectGroups = ((Element)rootNpcNode).getElementsByTagName("objectgroup");
            for (int i = 0; i < allObjectGroups.getLength(); i++) {
                Element objectLayer = (Element)allObjectGroups.item(i);
                if (objectLayer.getAttribute("name").equalsIgnoreCase("TriggerLayer")) {
                    Element objectElement = tmxXmlDocument.createElement("object");
                    objectElement.setAttribute("id", String.valueOf(triggerTile.getId()));
                    objectElement.setAttribute("x", String.valueOf(triggerTile.getX()));
                    objectElement.setAttribute("y", String.valueOf(triggerTile.getY()));
                    objectElement.setAttribute("width", String.valueOf(triggerTile.getWidth()));
                    objectElement.setAttribute("height", String.valueOf(triggerTile.getHeight()));

                    Element propertiesElement = tmxXmlDocument.createElement("properties");
                    Element npcProperty = tmxXmlDocument.createElement("property");
                    npcProperty.setAttribute("name", "npcId");
                    npcProperty.setAttribute("value", String.valueOf(npcId));
                    propertiesElement.appendChild(npcProperty);

                    Element autoTriggerProperty = tmxXmlDocument.createElement("property");
                    autoTriggerProperty.setAttribute("name", "autoTrigger");
                    autoTriggerProperty.setAttribute("value", "false");
                    propertiesElement.appendChild(autoTriggerProperty);

                    objectElement.appendChild(propertiesElement);
                    objectLayer.appendChild(objectElement);
                    // Stops after the first matching group so the trigger is never added twice.
                    break;
                }
            }
            ((Element)rootNpcNode).setAttribute("nextobjectid", String.valueOf(triggerTile.getId() + 1));
            // TMX output is indented by two spaces instead of the four used for NPC files.
            String formattedXml = EditorUtils.getFormattedXML(tmxXmlDocument, 2);
            // TRUNCATE_EXISTING without CREATE requires the file to exist, which holds because it
            // was just parsed; the previous content is fully replaced.
            Files.write(tmxFilePath, formattedXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Any failure from the reader, checked or not, is rethrown as GdxRuntimeException so callers
     * need no throws clause.
     */
    public static Map getTMXMap(Path tmxFilePath) {
        TMXMapReader reader = new TMXMapReader();
        try {
            return reader.readMap(tmxFilePath.toString());
        } catch (Exception e) {
            throw new GdxRuntimeException(e);
        }
    }
}
