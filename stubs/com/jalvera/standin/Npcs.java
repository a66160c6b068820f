/*
 * Stand-in for the game server's NPC placement (the server is not part of this project): which
 * server NPC of a map stands on which tile, read from the server npc file that the offline test
 * client also shows and its editors write (editor/server/npc/<map>.xml, or where the
 * SERVER_NPC_FILE_LOCATION_PATH_FORMAT_KEY property points), and the ids of the NPCs that play a
 * part in the stand-in.
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.game.client.ui.dialogs.editor.EditorUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Npcs {
    static final long MART = 2;
    static final long SELLER = 3;
    static final long CURRENCY_SHOP = 4;
    static final long PC = 5;
    static final long BANK = 6;
    static final long CASINO = 7;
    static final long TRAINER = 8;

    /** The healer (BattleArea); MiningArea finds the ores by their type. */
    static final long HEALER = 9;
    // The NPCs that ask or offer something (NpcTalkArea), on map 1.
    static final long HM_GIVER = 13;
    static final long WEATHER = 14;
    static final long QUIZ = 15;
    static final long TRADER = 16;
    static final long TUTOR = 17;
    static final long TELEPORTER = 18;
    static final long PROFESSOR = 19;

    private static final Map<Integer, Map<Long, XmlReader.Element>> BY_MAP = new HashMap<>();

    private Npcs() {
    }

    /**
     * The NPCs of a map by id, as the server npc file gives them: x and y in tiles, y counted from
     * the top (none for a map without a file).
     */
    static synchronized Map<Long, XmlReader.Element> of(int mapId) {
        return BY_MAP.computeIfAbsent(mapId, id -> {
            Map<Long, XmlReader.Element> npcs = new LinkedHashMap<>();
            Path file = Path.of(String.format(System.getProperty(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT_KEY,
                    "editor/server/npc/%d.xml"), id));
            if (Files.exists(file)) {
                try {
                    XmlReader.Element root = new XmlReader().parse(Files.readString(file, StandardCharsets.UTF_8));
                    for (XmlReader.Element npc : root.getChildrenByName("npc")) {
                        npcs.put(Long.parseLong(npc.getAttribute("id")), npc);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return npcs;
        });
    }

    /** The id of the NPC on that tile (y counted from the top), or 0. */
    static long at(int mapId, int tileX, int tileY) {
        for (Map.Entry<Long, XmlReader.Element> npc : of(mapId).entrySet()) {
            if (npc.getValue().getIntAttribute("x") == tileX && npc.getValue().getIntAttribute("y") == tileY) {
                return npc.getKey();
            }
        }
        return 0;
    }
}
