/*
 * Reads the game's data files and texture atlases from paths relative to the working directory,
 * and checks that every picture they lead the client to exists. It also checks that paired button
 * states match in size. The two CSV-driven tests pick columns by fixed index and read every line
 * as a data row. The atlas checks parse the pack files without loading any textures, and they
 * share two helpers: a lookup by region name and a size comparison.
 */
package com.jalvera.game.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData.Region;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.shop.DonatorShop;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The pictures the client loads by name from assets/ exist: each species' front and back sprite
 * (else the "?" fallback shows), each mount's sheets and the empty mount the donator shop falls
 * back to (else its mounts tab throws), the rider and bike sheets a ridden mount item loads (else
 * riding it ends the game), the pie menu's slices, and the toggles whose states must
 * share one size so the control stays under the pointer.
 */
class PlaceholderArtTest {

    @Test
    void everySpeciesHasAFrontAndBackSprite() throws IOException {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        String json = Files.readString(Path.of("src/main/resources/pokedex/pokemondata.json"));
        for (JsonElement species : JsonParser.parseString(json).getAsJsonArray()) {
            String showdownId = species.getAsJsonObject().get("showdownId").getAsString();
            // The showdownId is filled into the format strings the UI uses, so the checked file
            // names match what the client will load.
            assertTrue(new File(String.format(PokemonUIUtils.FRONT_PACK, showdownId)).isFile(), showdownId);
            assertTrue(new File(String.format(PokemonUIUtils.BACK_PACK, showdownId)).isFile(), showdownId);
        }
    }

    @Test
    void everyMountHasItsSheetsAndTheEmptyMountExists() throws IOException {
        // Sprite id 0 is the empty mount, and it is checked once on its own, outside the CSV rows.
        assertTrue(new File(DonatorShop.MOUNTS_FOLDER + "mount_front/0.png").isFile());
        List<String> rows = Files.readAllLines(Path.of("src/main/resources/item/mounts.csv"));
        for (String row : rows) {
            // Column 4 of each mounts row holds the sprite id, and every row, including the first,
            // needs both a front and a back sheet.
            String mountSpriteId = row.split(",")[4];
            assertTrue(new File(DonatorShop.MOUNTS_FOLDER + "mount_front/" + mountSpriteId + ".png").isFile(), row);
            assertTrue(new File(DonatorShop.MOUNTS_FOLDER + "mount_back/" + mountSpriteId + ".png").isFile(), row);
        }
    }

    @Test
    void everyMountItemHasItsRowAndTheSheetsItsRideLoads() throws IOException {
        Map<String, String> typeByName = new HashMap<>();
        for (String row : Files.readAllLines(Path.of("src/main/resources/item/mounts.csv"))) {
            // Mount names in column 0 are mapped to their type in column 1. A repeated name keeps
            // the last row's type.
            typeByName.put(row.split(",")[0], row.split(",")[1]);
        }
        for (String row : Files.readAllLines(Path.of("src/main/resources/item/items.csv"))) {
            String[] item = row.split(",");
            // Only items rows whose column 4 reads exactly Mount are checked.
            if (!item[4].equals("Mount")) {
                continue;
            }
            // The item's name in column 0 must match a mount name exactly, or the type lookup is
            // null and the test fails.
            String type = typeByName.get(item[0]);
            assertNotNull(type, row);
            // BIKE mounts need base/1.png and 1.png. SHOES need no sheet. Every other type needs
            // base/2.png.
            if (type.equals("BIKE")) {
                assertTrue(new File(DonatorShop.MOUNTS_FOLDER + "base/1.png").isFile(), row);
                assertTrue(new File(DonatorShop.MOUNTS_FOLDER + "1.png").isFile(), row);
            } else if (!type.equals("SHOES")) {
                assertTrue(new File(DonatorShop.MOUNTS_FOLDER + "base/2.png").isFile(), row);
            }
        }
    }

    @Test
    void pieSlicesExistAndToggleStatesShareOneSize() {
        // Only the pack file's text is parsed here, so no graphics context is needed.
        TextureAtlasData ui = atlas("assets/ui/ui.atlas");
        for (String name : List.of("pie_button", "pie_menu_challenge_icon", "pie_menu_trainer_card_icon",
                "pie_menu_trade_button", "pie_menu_random_battle_icon", "pie_menu_whisper_icon",
                "add_friend_quick_access", "pie_menu_mood")) {
            assertNotNull(region(ui, name), name);
        }
        assertSameSize(ui, "pie_menu_mute", "pie_menu_unmute");
        // The empty state compares the plain mute button with the plain unmute button. The other
        // states compare the plain mute button with each unmute variant.
        for (String state : List.of("", "_hover", "_clicked", "_checked")) {
            assertSameSize(ui, "channel_player_mute_button", "channel_player_unmute_button" + state);
        }
        TextureAtlasData common = atlas("assets/ui/modules/commonv2.atlas");
        for (String state : List.of("off", "offdisabled", "on", "ondisabled", "onover", "over")) {
            // Every checkbox state is compared against the off state's size.
            assertSameSize(common, "squaredcheckboxoff", "squaredcheckbox" + state);
        }
    }

    private static TextureAtlasData atlas(String path) {
        FileHandle file = new FileHandle(new File(path));
        // Page images are looked up beside the pack file, and regions are not flipped.
        return new TextureAtlasData(file, file.parent(), false);
    }

    private static Region region(TextureAtlasData atlas, String name) {
        for (Region region : atlas.getRegions()) {
            if (region.name.equals(name)) {
                return region;
            }
        }
        // A missing name yields null, which the pie check reports by name.
        return null;
    }

    private static void assertSameSize(TextureAtlasData atlas, String first, String second) {
        Region a = region(atlas, first);
        Region b = region(atlas, second);
        // Width and height are joined as "WxH", so a mismatch message shows both sizes of both
        // regions at once.
        assertEquals(a.width + "x" + a.height, b.width + "x" + b.height, first + " / " + second);
    }
}
