/*
 * Removes an NPC by id from a map's client NPC XML files in every language folder listed by
 * LanguageKeys. deleteNpc runs two passes over the same files. The first pass removes the first
 * npc element with that id, and the second parses each file again and removes the first movingNpc
 * element with it. Both passes write files back through saveNpcFile, which uses the EditorUtils
 * transformer and normalisation. Language folders with no file for the map are skipped, and an
 * existing file is rewritten even when nothing matched.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.jalvera.common.utils.LanguageKeys;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ClientNpcDeletionService {

    /**
     * The static pass finishes over all languages before the moving pass starts; if it throws, no
     * movingNpc element is removed, and files already saved stay saved.
     */
    public void deleteNpc(long npcId, int mapId) throws XPathExpressionException, ParserConfigurationException, IOException, TransformerException, SAXException {
        deleteStaticClientNpc(npcId, mapId);
        deleteMovingClientNpc(npcId, mapId);
    }

    private void deleteStaticClientNpc(long npcId, int mapId) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);

        // Only the folder names, the map's values, are used to build paths; the language keys are
        // ignored.
        for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {

            final String folderName = langToFolderEntry.getValue();

            final Path npcDocument = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapId));

            if (Files.exists(npcDocument)) {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document npcFile = builder.parse(new File(npcDocument.toUri()));
                // Searches only under the first npcs element; a file with no npcs element gives a
                // null item and the cast call fails.
                NodeList nodeList = ((Element) npcFile.getElementsByTagName("npcs").item(0)).getElementsByTagName("npc");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node instanceof Element) {
                        Element element = (Element) node;
                        // Ids are parsed with Integer.parseInt, so a non-numeric id attribute
                        // throws NumberFormatException; the int is widened to long for the
                        // comparison.
                        if (element.hasAttribute("id") && Integer.parseInt(element.getAttribute("id")) == npcId) {
                            // Removing a node shifts the live NodeList, so the break that follows
                            // keeps the loop from reading the shifted indices.
                            node.getParentNode().removeChild(node);
                            // assuming only one npc exists with the given id
                            break;
                        }
                    }
                }
                // The parser recorded the source file's URI as the document URI, so the result is
                // written back over the same file.
                String destinationFilePath = npcFile.getDocumentURI();
                saveNpcFile(npcFile, destinationFilePath);
            }

        }
    }

    private void deleteMovingClientNpc(long npcId, int mapId) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);

        for (Map.Entry<String, String> langToFolderEntry : LanguageKeys.INSTANCE.getNPC_LANGUAGE_FOLDER_NAME().entrySet()) {

            final String folderName = langToFolderEntry.getValue();

            final Path npcDocument = Paths.get(String.format(EditorUtils.CLIENT_NPC_LANGUAGE_FILE_LOCATION_FORMAT, folderName, mapId));

            if (Files.exists(npcDocument)) {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document npcFile = builder.parse(new File(npcDocument.toUri()));
                // Same scan as the static pass, but over movingNpc elements under the first npcs
                // element.
                NodeList movingNodeList = ((Element) npcFile.getElementsByTagName("npcs").item(0)).getElementsByTagName("movingNpc");
                for (int i = 0; i < movingNodeList.getLength(); i++) {
                    Node node = movingNodeList.item(i);
                    if (node instanceof Element) {
                        Element element = (Element) node;
                        if (element.hasAttribute("id") && Integer.parseInt(element.getAttribute("id")) == npcId) {
                            node.getParentNode().removeChild(node);
                            // assuming only one npc exists with the given id
                            break;
                        }
                    }
                }
                String destinationFilePath = npcFile.getDocumentURI();
                saveNpcFile(npcFile, destinationFilePath);
            }

        }
    }

    private void saveNpcFile(Document npcFile, String destination) throws TransformerException, XPathExpressionException {
        Transformer transformer = EditorUtils.createTransformer();
        // Normalising before the transform controls the whitespace layout the transformer writes
        // out.
        EditorUtils.normaliseDocument(npcFile);
        DOMSource domSource = new DOMSource(npcFile);
        StreamResult streamResult = new StreamResult(destination);
        transformer.transform(domSource, streamResult);
    }
}
