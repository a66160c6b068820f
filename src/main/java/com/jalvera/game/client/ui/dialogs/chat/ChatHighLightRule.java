/*
 * Picks the display colour for a chat line from its leading tag. getColor defers to the player's
 * ChatColorSettings when the loaded config has custom rules enabled, and otherwise falls back to
 * getDefaultColor, which matches the start of the line against the TagColorMapper tags. A line
 * with no known tag gets ALL_COLOR.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.graphics.Color;
import com.jalvera.game.client.injector.ClientModule;

import org.apache.commons.lang3.StringUtils;

public class ChatHighLightRule {
    public static final Color ALL_COLOR = Color.valueOf("#008aff");

    /**
     * Resolved once, when the class is first used, so ClientModule has to be able to supply the
     * service by then.
     */
    private static final ChatConfigService CHAT_CONFIG_SERVICE = ClientModule.getInstance(ChatConfigService.class);

    /**
     * playerUserName is passed only to the custom rules; normalize affects only the default tag
     * colours.
     */
    public static Color getColor(String text, boolean normalize, String playerUserName) {
        ChatConfigService.ChatConfig config = CHAT_CONFIG_SERVICE.getChatConfig();
        if (config != null) {
            ChatColorSettings colorSettings = config.getChatColorSettings();
            if (colorSettings != null && colorSettings.isCustomRulesEnabled()) {
                return colorSettings.getColorForText(text, playerUserName);
            }
        }
        return getDefaultColor(text, normalize);
    }

    public static Color getDefaultColor(String text, boolean normalize) {
        // The prefix match ignores case. Every tag ends with "]" and no two tags are equal, so no
        // tag is a prefix of another and at most one can match, whatever the declaration order.
        for (TagColorMapper tagColorMapper : TagColorMapper.values()) {
            if (StringUtils.startsWithIgnoreCase(text, tagColorMapper.tag)) {
                // With normalize set, the paid titles share one colour: "[patron] ann: hi" gives
                // DONATOR's #e1bfff instead of PATRON's #FFA07A.
                if (normalize && tagColorMapper.donatorTitleColor) {
                    return TagColorMapper.DONATOR.color;
                }
                return tagColorMapper.color;
            }
        }
        return ALL_COLOR;
    }

    public enum TagColorMapper {
        ALPHA_TESTER("[Alpha Tester]", Color.WHITE),
        LEVEL_DESIGNER("[L.D.]", Color.valueOf("#fd9037")),
        ADMIN("[Admin]", Color.valueOf("#FC5B5B")),
        DEV_TEAM("[Dev Team]", Color.valueOf("#FC5B5B")),
        DEVELOPER("[Developer]", Color.valueOf("#cf3054")),
        MAP("[MAP]", Color.valueOf("#F5DADF")),
        PRIVATE_TO("[To]", Color.valueOf("#FF6BFF")),
        PRIVATE_FROM("[From]", Color.valueOf("#FF6BFF")),
        SYS("[SYS]", Color.valueOf("#e2ff7a")),
        TRADE("[Trade]", Color.valueOf("#ffd89b")),
        GM("[G.M.]", Color.valueOf("#cc6699")),
        USER("[User]", Color.WHITE),
        CREW("[Crew]", Color.valueOf("#69FD69")),
        OTHER("[Other]", Color.valueOf("#FFFFFF")),
        MODERATOR("[Moderator]", Color.valueOf("#00BFFF")),
        DONATOR("[Donator]", Color.valueOf("#e1bfff")),
        MAPPER("[Mapper]", Color.valueOf("#bbeeee")),
        HELPER("[Helper]", Color.valueOf("#4B0082")),
        SCRIPTER("[Scripter]", Color.valueOf("#00FA9A")),
        SENIOR_MAPPER("[Sen. Mapper]", Color.valueOf("#008000")),
        COMMUNITY_MANAGER("[C.M.]", Color.valueOf("#9D72FF")),
        GUIDE("[Guide]", Color.valueOf("#9D72FF")),
        CHAT_MODERATOR("[Chat Mod]", Color.valueOf("#00a8ad")),
        SPAWN_MANAGER("[Spawn Manager]", Color.TAN),
        /**
         * BENEFACTOR, PATRON and TYCOON are the only tags with the flag set, so only they are
         * recoloured when normalize is true.
         */
        BENEFACTOR("[Benefactor]", Color.valueOf("#D891EF"), true),
        PATRON("[Patron]", Color.valueOf("#FFA07A"), true),
        TYCOON("[Tycoon]", Color.valueOf("#FF6B53"), true),
        PVE_SPECIALIST("[PvE Specialist]", Color.valueOf("#00FA9A")),
        HELP("[Help]", Color.TAN),
        CONTENT_CREATOR("[Content Creator]", Color.valueOf("#008000")),

        ;

        public final Color color;
        private final String tag;
        private final boolean donatorTitleColor;

        /**
         * Tags built with this constructor keep their own colour even when normalize is set.
         */
        TagColorMapper(String tag, Color color) {
            this(tag, color, false);
        }

        TagColorMapper(String tag, Color color, boolean donatorTitleColor) {
            this.color = color;
            this.tag = tag;
            this.donatorTitleColor = donatorTitleColor;
        }
    }


}
