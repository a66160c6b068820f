/*
 * Loads English bundles from assets/i18n with missing-key exceptions switched off, so a missing
 * key shows up as text starting with "???" instead of an exception. It then checks that given keys
 * resolve, that some messages place their argument, and that one ladder message puts its colour
 * into a colour tag.
 */
package com.jalvera.game.client.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;
import com.jalvera.common.mining.PlayerMiningTier;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The help dialog's rows, the evolution dialog's stop messages and the mining tiers read their
 * text from their bundles (none reads ???key???); the fishing dialog's counts replace a {0} in
 * theirs, and the ranked reward ladder's reset colour goes into a colour tag, not into the text.
 */
class DialogLocaleKeysTest {

    private static I18NBundle bundle(String name) {
        // This switch is static in I18NBundle, so it holds for every bundle the test creates after
        // this call.
        I18NBundle.setExceptionOnMissingKey(false);
        return I18NBundle.createBundle(new FileHandle(new File("assets/i18n/" + name)), Locale.ENGLISH, "UTF-8");
    }

    @Test
    void helpEvolutionAndMiningKeysHaveText() {
        I18NBundle common = bundle("common");
        for (String key : List.of("find_items", "find_items_desc", "performance", "performance_desc",
                "stuck_story_jvaloh_desc", "main_guide_desc", "anything_else", "anything_else_desc",
                "suggestion_desc", "stuck_story_sinnoh_desc", "stuck_sync", "stuck_sync_help")) {
            // A missing key comes back as ???key???, so the "???" prefix is the sign that the key
            // is absent.
            assertFalse(common.get(key).startsWith("???"), key);
        }
        for (PlayerMiningTier tier : PlayerMiningTier.values()) {
            assertFalse(common.get(tier.getLocaleKey()).startsWith("???"), tier.getLocaleKey());
        }
        I18NBundle playerManager = bundle("player_manager_bundle");
        // The formatted text must contain the argument, which proves the message uses {0}.
        assertTrue(playerManager.format("forgotten_evolution", "Species 1").contains("Species 1"));
        assertTrue(playerManager.format("evolution_failure", "Species 1").contains("Species 1"));
    }

    @Test
    void countsAndResetColourGoWhereTheCodePutsThem() {
        I18NBundle shared = bundle("shared_messages");
        for (String key : List.of("bait_uses_left", "bait_uses_count", "levels_to_go", "module_uses_count", "unlocks_at_lv")) {
            // These messages are checked raw, before formatting, because the code fills in the
            // count itself.
            assertTrue(shared.get(key).contains("{0}"), key);
        }
        // The first argument is the colour name and the second the text, so "GREEN" and "17 days"
        // must give exactly this markup.
        assertEquals("Reward ladder resets in: [GREEN]17 days[]",
                bundle("ranked").format("reward_ladder_resets_in", "GREEN", "17 days"));
    }
}
