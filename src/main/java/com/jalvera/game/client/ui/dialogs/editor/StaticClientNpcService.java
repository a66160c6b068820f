/*
 * Reads and edits the per-map XML files that hold static client NPCs, one file per language
 * folder, and opens the editor dialog for an NPC. Reads parse a file into a DOM, find the npc
 * element whose id attribute matches, and collect its child text. Writes parse each existing
 * language file, change the matching npc element or append a new one, and save the whole document
 * back over the file through saveNpcFile. The English and Portuguese speech from the last read are
 * kept in two fields of this singleton, so each getter rereads the files before returning one of
 * them.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.map.MapManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This will handle static npc dialog
 */
@Singleton
public class StaticClientNpcService {
    /**
     * Speech from the last readClientNpcSpeech, one line per non-blank speech element and each
     * line ended by a newline, e.g. "Hi\nBye\n". It stays null until an English file has been
     * read.
     */
    private String npcEnglishSpeech;
    /**
     * Set the same way from the Portuguese file, but only when the English file also exists;
     * otherwise it keeps its earlier value.
     */
    private String npcPortugueseSpeech;

    /**
     * Separator between speech lines in the edit text: readNpcSpeech ends each line with it and
     * the writers split on it.
     */
    private static final String NEW_LINE = "\n";

    @Inject
    public StaticClientNpcService() {

    }

    /**
     * Loads the NPC's current speech in both languages for this map and opens the dialog prefilled
     * with it and the given settings. Each getter rereads both language files, so one call parses
     * up to four files.
     */
    public void showEditStaticClientNpcDialog(MapManager mapManager, long npcId, int spriteNum, String direction, String npcName,
                                              int posX, int posY, Stage mainStage, Stage secondaryStage,
                                              OrthographicCamera gameCamera, OurPlayer ourPlayer, boolean randomRotationEnabled,Runnable onEditSuccess) {
        String clientEnglishNpcSpeech = getNpcEnglishSpeech(mapManager.getMapId(), npcId);
        String clientPortugueseSpeech = getNpcPortugueseSpeech(mapManager.getMapId(), npcId);
        new StaticClientNpcDialog(mapManager, posX, posY, mainStage, npcId, clientEnglishNpcSpeech, clientPortugueseSpeech, true, spriteNum, direction, npcName, this, ourPlayer, secondaryStage, gameCamera, randomRotationEnabled, onEditSuccess);
    }

    /**
     * Opens the dialog for a new NPC at the given position, using the next free id read from the
     * map's English file. A FileNotFoundException from the id lookup is rethrown unchecked.
     */
    public void showCreateNewStaticNpcDialog(MapManager mapManager, int posX, int posY, Stage mainStage, Stage secondaryStage, OrthographicCamera gameCamera, OurPlayer ourPlayer) {
        try {
            int nextAvailableClientNpcId = EditorUtils.getNextAvailableClientNpcId(Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId())));
            new StaticClientNpcDialog(mapManager, posX, posY, mainStage, nextAvailableClientNpcId, this, ourPlayer, secondaryStage, gameCamera);
        } catch (FileNotFoundException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Rewrites the speech in the file of its language, and the name, direction, sprite and rotation
     * attributes of one NPC in every language file that exists for the map. Missing files are skipped and not created.
     * Speech text is split on "\n", so "Hi\nBye" becomes two speech elements.
     */
    public void updateStaticClientNpc(String clientNpcSpeech, long npcId, int mapId, boolean isSpeechNonEnglish, int spriteNum, boolean randomRotationEnabled, String direction, String name) {
        DocumentBuilderFactory npcFactory = DocumentBuilderFactory.newInstance();
        npcFactory.setIgnoringElementContentWhitespace(true);
        // Empty values for these two properties block loading of any external DTD or schema the
        // files refer to.
        npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        try {
            DocumentBuilder npcBuilder = npcFactory.newDocumentBuilder();

            // split drops trailing empty strings, so "Hi\nBye\n" as produced by readNpcSpeech
            // gives ["Hi", "Bye"]; an empty text still gives one empty string and so one empty
            // speech element.
            String[] speechArray = clientNpcSpeech.split(NEW_LINE);

            for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {
                String folderName = langToFolderEntry.getValue();
                // Each folder name is formatted with the map id into that language's file path.
                Path npcDocument = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapId));
                if (Files.exists(npcDocument)) {
                    Document npcLanguageFile = npcBuilder.parse(new File(npcDocument.toUri()));
                    // With isSpeechNonEnglish false only the English file matches; with it true
                    // every file that is not the English one matches, so non-English speech is
                    // written to all the other language files.
                    boolean isSpeechLanguageFile = isEnglishFile(npcDocument, mapId) != isSpeechNonEnglish;
                    // The file of the speech's language is saved twice, once by this call and again by
                    // the next one. The second save keeps the speech written here and adds the attributes.
                    if (isSpeechLanguageFile) {
                        writeClientNpcSpeech(npcId, speechArray, npcLanguageFile, Files.exists(npcDocument), npcDocument);
                    }
                    // Files of other languages get null speech, which leaves their speech elements
                    // alone while the shared attributes are still set.
                    updateStaticClientNpc(npcId, isSpeechLanguageFile ? speechArray : null, npcLanguageFile, Files.exists(npcDocument), npcDocument, spriteNum, randomRotationEnabled, direction, name);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            // A failure stops the loop, so files already saved for earlier languages keep their
            // changes while later ones are left untouched.
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Applies the change to an already parsed document and saves it. With speech given, every
     * child of each npc whose id matches is replaced by one speech element per line; with null,
     * the children stay and only name, direction, sprite and randomRotation are overwritten. The
     * document is saved even when no npc matches.
     */
    private void updateStaticClientNpc(long npcId, String[] speechArray, Document npcFile, boolean npcPortugueseFileExists, Path portugueseFilePath, int spriteNum, boolean randomRotationEnabled, String direction, String npcName) throws TransformerException, XPathExpressionException {
        NodeList nodeList = npcFile.getElementsByTagName("npc");

        for (int npcNodeCount = 0; npcNodeCount < nodeList.getLength(); npcNodeCount++) {
            Node npcNode = nodeList.item(npcNodeCount);
            Element npcElement = (Element) npcNode;
            // A missing or non-integer id attribute makes parseInt throw NumberFormatException,
            // which the public callers do not catch.
            int fileNpcId = Integer.parseInt(npcElement.getAttribute("id"));
            // Compares as decimal strings, e.g. attribute "7" parsed to 7 and npcId 7L both give
            // "7". Every matching element is changed, not only the first.
            if (String.valueOf(fileNpcId).equals(String.valueOf(npcId))) {
                NodeList speechNodeList = npcNode.getChildNodes();

                // When speech is given, all child nodes are removed, including whitespace text nodes. Index 0 is read
                // again each time because the live NodeList shrinks with every removal.
                while (speechArray != null && npcNode.hasChildNodes()) {
                    Node speechNode = speechNodeList.item(0);
                    npcNode.removeChild(speechNode);
                }

                // With null speech the loop runs over an empty array and appends nothing.
                for (String speech : speechArray != null ? speechArray : new String[0]) {
                    Element speechElement = npcFile.createElement("speech");
                    speechElement.appendChild(npcFile.createTextNode(speech));
                    npcElement.appendChild(speechElement);
                }

                npcElement.setAttribute("name", npcName);
                npcElement.setAttribute("direction", direction);
                npcElement.setAttribute("sprite", String.valueOf(spriteNum));
                npcElement.setAttribute("randomRotation", String.valueOf(randomRotationEnabled));
            }
        }

        // The document URI is the file URI of the parsed file, so this save overwrites the file
        // the document was read from.
        String destinationFilePath = npcFile.getDocumentURI();
        saveNpcFile(npcFile, destinationFilePath);
        // The second save to the given path runs only when the caller reports that path as not
        // existing.
        if (!npcPortugueseFileExists) {
            saveNpcFile(npcFile, portugueseFilePath.toString());
        }
    }

    /**
     * Replaces only the speech lines of one NPC in the language file of the speech, if it exists for the map.
     * Attributes are left as they are.
     */
    public void writeClientNpcSpeech(String clientNpcSpeech, long npcId, int mapId, boolean isSpeechNonEnglish) {
        DocumentBuilderFactory npcFactory = DocumentBuilderFactory.newInstance();
        npcFactory.setIgnoringElementContentWhitespace(true);
        npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        try {
            DocumentBuilder npcBuilder = npcFactory.newDocumentBuilder();

            String[] speechArray = clientNpcSpeech.split(NEW_LINE);

            for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {
                String folderName = langToFolderEntry.getValue();
                Path npcDocument = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapId));
                // Same language test as in updateStaticClientNpc: the English file for English
                // speech, every other existing file otherwise.
                if (Files.exists(npcDocument) && isEnglishFile(npcDocument, mapId) != isSpeechNonEnglish) {
                    Document npcLanguageFile = npcBuilder.parse(new File(npcDocument.toUri()));
                    writeClientNpcSpeech(npcId, speechArray, npcLanguageFile, Files.exists(npcDocument), npcDocument);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Replaces every child node of each matching npc, including whitespace text and any non-speech
     * child, with one speech element per line, then saves the document over its source. A text of
     * just "\n" splits to an empty array and leaves the npc with no children.
     */
    private void writeClientNpcSpeech(long npcId, String[] speechArray, Document npcFile, boolean npcPortugueseFileExists, Path portugueseFilePath) throws TransformerException, XPathExpressionException {
        NodeList nodeList = npcFile.getElementsByTagName("npc");

        for (int npcNodeCount = 0; npcNodeCount < nodeList.getLength(); npcNodeCount++) {
            Node npcNode = nodeList.item(npcNodeCount);
            Element npcElement = (Element) npcNode;
            int fileNpcId = Integer.parseInt(npcElement.getAttribute("id"));
            if (String.valueOf(fileNpcId).equals(String.valueOf(npcId))) {
                NodeList speechNodeList = npcNode.getChildNodes();

                while (npcNode.hasChildNodes()) {
                    Node speechNode = speechNodeList.item(0);
                    npcNode.removeChild(speechNode);
                }

                for (String speech : speechArray) {
                    Element speechElement = npcFile.createElement("speech");
                    speechElement.appendChild(npcFile.createTextNode(speech));
                    npcElement.appendChild(speechElement);
                }
            }
        }

        String destinationFilePath = npcFile.getDocumentURI();
        saveNpcFile(npcFile, destinationFilePath);
        if (!npcPortugueseFileExists) {
            saveNpcFile(npcFile, portugueseFilePath.toString());
        }
    }

    /**
     * Normalises the DOM through EditorUtils, then serialises it with a new transformer to
     * destination, a URI or path string used as the system id. The target file is overwritten.
     */
    private void saveNpcFile(Document npcFile, String destination) throws TransformerException, XPathExpressionException {
        Transformer transformer = EditorUtils.createTransformer();
        EditorUtils.normaliseDocument(npcFile);
        DOMSource domSource = new DOMSource(npcFile);
        StreamResult streamResult = new StreamResult(destination);
        transformer.transform(domSource, streamResult);
    }

    /**
     * Reads both speeches for one NPC into the fields. An NPC that is not found in a file yields
     * an empty string, while a file that is absent leaves its field unchanged.
     */
    private void readClientNpcSpeech(int mapId, long npcId) {
        try {
            DocumentBuilderFactory npcFactory = DocumentBuilderFactory.newInstance();
            npcFactory.setIgnoringElementContentWhitespace(true);
            npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            DocumentBuilder npcBuilder = npcFactory.newDocumentBuilder();

            Path englishFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapId));
            Path portugueseFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT, mapId));

            StringBuilder npcEnglishSpeech = new StringBuilder();
            StringBuilder npcPortugueseSpeech = new StringBuilder();

            if (Files.exists(englishFilePath)) {
                Document npcEnglishFile = npcBuilder.parse(new File(englishFilePath.toUri()));
                readNpcSpeech(npcId, npcEnglishSpeech, npcEnglishFile);
                setNpcEnglishSpeech(npcEnglishSpeech);

                if (Files.exists(portugueseFilePath)){
                    Document npcPortugueseFile = npcBuilder.parse(new File(portugueseFilePath.toUri()));
                    readNpcSpeech(npcId, npcPortugueseSpeech, npcPortugueseFile);
                    setNpcPortugueseSpeech(npcPortugueseSpeech);
                }
            }

        } catch (ParserConfigurationException | IOException | SAXException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * For each npc whose id matches, every child's text is trimmed and appended with a trailing
     * newline if it is not blank, e.g. speech elements " Hi " and "Bye" give "Hi\nBye\n".
     * Whitespace text nodes between elements trim to empty and are skipped.
     */
    private void readNpcSpeech(long npcId, StringBuilder npcSpeech, Document npcFile) {
        NodeList nodeList = npcFile.getElementsByTagName("npc");

        for (int nodeCount = 0; nodeCount < nodeList.getLength(); nodeCount++) {
            Node npcNode = nodeList.item(nodeCount);
            int fileNpcId = Integer.parseInt(((Element) npcNode).getAttribute("id"));
            if (String.valueOf(fileNpcId).equals(String.valueOf(npcId))) {
                NodeList speechNodeList = npcNode.getChildNodes();
                for (int speechNodeCount = 0; speechNodeCount < speechNodeList.getLength(); speechNodeCount++) {
                    Node speechNode = speechNodeList.item(speechNodeCount);
                    String trimmedSpeech = StringUtils.trim(speechNode.getTextContent());
                    if (StringUtils.isNotBlank(trimmedSpeech) && StringUtils.isNotEmpty(trimmedSpeech)) {
                        npcSpeech.append(trimmedSpeech).append(NEW_LINE);
                    }
                }
            }
        }
    }

    /**
     * Adds a new npc element with the given position and settings to the map's file in every
     * language folder. A missing file is created first. Each file is parsed and saved on its own,
     * so a failure part way leaves the earlier languages already written.
     */
    public void writeClientNpc(int posX, int posY, int mapId, long npcId, boolean npcIsHidden, int spriteNum, boolean randomRotationEnabled, String direction, String name) {
        for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {
            String folderName = langToFolderEntry.getValue();
            Path npcFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapId));

            if (!Files.exists(npcFilePath)) {
                // The file is parsed right after this, and the private writeClientNpc needs it to
                // contain an npcs element.
                EditorUtils.createFileWithEmptyNpc(npcFilePath);
            }
            try {
                DocumentBuilderFactory npcFactory = DocumentBuilderFactory.newInstance();
                npcFactory.setIgnoringElementContentWhitespace(true);
                npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                npcFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
                DocumentBuilder npcBuilder = npcFactory.newDocumentBuilder();

                // If the file is still missing after the creation attempt, the method stops with
                // an exception naming the path.
                if (!Files.exists(npcFilePath))
                    throw new GdxRuntimeException("File does not exist with name " + npcFilePath.toString());
                new File(String.valueOf(npcFilePath.toFile()));

                Document npcEnglishDocument = npcBuilder.parse(new File(npcFilePath.toUri()));
                writeClientNpc(posX, posY, npcId, npcIsHidden, spriteNum, randomRotationEnabled, direction, npcEnglishDocument, name, Files.exists(npcFilePath), npcFilePath);
            } catch (IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
                throw new GdxRuntimeException(e);
            }
        }

    }

    /**
     * Appends one npc element as the last child of the first npcs element, storing each value as
     * its string form, e.g. hidden false as "false", then saves the document over its source file.
     * If the file has no npcs element, item(0) is null and appendChild throws
     * NullPointerException.
     */
    private void writeClientNpc(int posX, int posY, long npcId, boolean npcIsHidden, int spriteNum, boolean randomRotationEnabled, String direction, Document npcFile, String npcName, boolean npcPortugueseFileExists, Path portugueseFilePath) throws TransformerException, XPathExpressionException {
        Node npcsNode = npcFile.getElementsByTagName("npcs").item(0);

        Element npcElement = npcFile.createElement("npc");
        npcElement.setAttribute("x", String.valueOf(posX));
        npcElement.setAttribute("y", String.valueOf(posY));
        npcElement.setAttribute("id", String.valueOf(npcId));
        npcElement.setAttribute("direction", direction);
        npcElement.setAttribute("hidden", String.valueOf(npcIsHidden));
        npcElement.setAttribute("sprite", String.valueOf(spriteNum));
        npcElement.setAttribute("name", npcName);
        npcElement.setAttribute("randomRotation", String.valueOf(randomRotationEnabled));
        npcsNode.appendChild(npcElement);

        String destinationFilePath = npcFile.getDocumentURI();
        saveNpcFile(npcFile, destinationFilePath);
        if (!npcPortugueseFileExists) {
            saveNpcFile(npcFile, portugueseFilePath.toString());
        }
    }

    private void setNpcPortugueseSpeech(StringBuilder npcPortugueseSpeech) {
        this.npcPortugueseSpeech = npcPortugueseSpeech.toString();
    }

    private void setNpcEnglishSpeech(StringBuilder npcEnglishSpeech) {
        this.npcEnglishSpeech = npcEnglishSpeech.toString();
    }

    /**
     * Rereads both files on every call, so the result matches the files at call time unless the
     * English file is missing.
     */
    String getNpcPortugueseSpeech(int mapId, long npcId) {
        readClientNpcSpeech(mapId, npcId);
        return npcPortugueseSpeech;
    }

    String getNpcEnglishSpeech(int mapId, long npcId) {
        readClientNpcSpeech(mapId, npcId);
        return npcEnglishSpeech;
    }

    /**
     * True only if the map's English file exists and is the same file as npcDocument, so one file
     * reached by different path strings still counts. Files.isSameFile may throw IOException,
     * which the callers wrap.
     */
    private static boolean isEnglishFile(Path npcDocument, int mapId) throws IOException {
        Path englishFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapId));
        return Files.exists(englishFilePath) && Files.isSameFile(npcDocument, englishFilePath);
    }
}
