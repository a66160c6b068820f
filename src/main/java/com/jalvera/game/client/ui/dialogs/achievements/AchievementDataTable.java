/*
 * Builds a scene2d widget for one achievement: a trophy icon beside a localized title and wrapped
 * description, optionally with a reward badge overlaid in the bottom-right corner. The constructor
 * picks one of two layout builders, and both read the name and description through a lookup keyed
 * by the current game locale. When the achievement is locked, the background, icons and text are
 * greyed out.
 */
package com.jalvera.game.client.ui.dialogs.achievements;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.achievements.AchievementData;
import com.jalvera.common.utils.LocaleText;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;

import java.util.Map;

public class AchievementDataTable extends VisTable {

    /**
     * Grey tint for locked achievements, used on the background, icons, description and reward
     * badge. The locked title uses its own grey literal instead.
     */
    private static final Color DISABLED_COLOR = Color.valueOf("6e6e6e");

    private static final String FONT = "assets/ui/font/tc_fonts/tc_default_12.ttf";

    private static final String FONT_REWARD = "assets/ui/font/audiowide_12_outline.fnt";

    /**
     * Read by both layout builders, so it must be set before either runs.
     */
    private final boolean unlocked;

    public AchievementDataTable(AchievementData achievementData, boolean unlocked, boolean withReward) {
        super();
        // Assigned before the builders run, because they branch on it to pick colours.
        this.unlocked = unlocked;
        setBackground(UIUtils.getTextureRegion("achievement_label"));
        if (withReward){
            addContentWithReward(achievementData);
        } else {
            addContentWithoutReward(achievementData);
        }
        // Tinting this table affects only its own background drawable, which is why each icon and
        // label is greyed separately in the builders.
        if (!unlocked){
            this.setColor(DISABLED_COLOR);
        }
    }

    /**
     * Builds the same layout as addContentWithoutReward, then stacks a reward layer on top. If
     * there is no reward, that layer stays an empty table and only the content shows.
     */
    private void addContentWithReward(AchievementData achievementData) {
        VisTable content = new VisTable();
        VisImage trophyIconImage = new VisImage(UIUtils.getAchievementIcon(achievementData.getAchievementIconId()));
        VisTable trophyTable = new VisTable();
        trophyTable.add(trophyIconImage);
        // Fixed 56-pixel column for the trophy, pinned left while the text column takes the rest.
        content.add(trophyTable).expandX().left().width(56f);
        if (!unlocked) {
            trophyIconImage.setColor(DISABLED_COLOR);
        }
        VisTable labelTable = new VisTable();
        VisLabel title = UIUtils.getLabel(getLocalizedText(achievementData.getNames()), FONT, unlocked ? Color.WHITE : Color.valueOf("747474"));
        labelTable.add(title).width(260f).top().row();
        VisLabel description = UIUtils.getLabel(getLocalizedText(achievementData.getDescriptions()), "assets/ui/font/tc_fonts/tc_default_small.ttf", unlocked ? Color.WHITE : DISABLED_COLOR);
        // Wrapping works because the cell below gives the label a fixed width of 260.
        description.setWrap(true);
        // Empty 6-pixel spacer row between title and description.
        labelTable.add().height(6).row();
        labelTable.add(description).width(260f).top();
        content.add(labelTable).expand().width(270f).top().left();
        VisTable finalTable = new VisTable();
        // Fixes the content at 331 by 57 so the overlay has a known area to cover.
        finalTable.add(content).width(331f).height(57f);
        VisTable rewardTable = new VisTable();
        if (achievementData.getReward() != null) {
            rewardTable.add(new RewardLabel(achievementData.getReward().getItemId(), achievementData.getReward().getQuantity(), unlocked));
        }
        // The stack draws its children in order, so the reward layer sits above the content,
        // aligned to its bottom-right corner.
        stack(finalTable, rewardTable.bottom().right());
    }

    /**
     * Returns the "Missing" placeholder instead of null when the map has no entry for the current
     * game locale key. For example, a map holding only another locale's text yields "Missing".
     */
    private String getLocalizedText(Map<String, LocaleText> localeTextMap) {
        LocaleText localeText = localeTextMap.get(LocaleService.getGameLocaleKey());
        if (localeText == null){
            return "Missing";
        }
        return localeText.getValue();
    }

    private void addContentWithoutReward(AchievementData achievementData) {
        VisTable content = new VisTable();
        VisImage trophyIconImage = new VisImage(UIUtils.getAchievementIcon(achievementData.getAchievementIconId()));
        VisTable trophyTable = new VisTable();
        trophyTable.add(trophyIconImage);
        content.add(trophyTable).expandX().left().width(56f);
        if (!unlocked) {
            trophyIconImage.setColor(DISABLED_COLOR);
        }
        VisTable labelTable = new VisTable();
        VisLabel title = UIUtils.getLabel(getLocalizedText(achievementData.getNames()), FONT, unlocked ? Color.WHITE : Color.valueOf("747474"));
        labelTable.add(title).width(260f).top().row();
        VisLabel description = UIUtils.getLabel(getLocalizedText(achievementData.getDescriptions()), "assets/ui/font/tc_fonts/tc_default_small.ttf", unlocked ? Color.WHITE : DISABLED_COLOR);
        description.setWrap(true);
        labelTable.add().height(6).row();
        labelTable.add(description).width(260f).top();
        content.add(labelTable).expand().width(270f).top().left();
        // Without a reward, the content is added directly to this table instead of through a
        // stack.
        add(content).width(331f).height(57f);
    }

    /**
     * Reward badge that layers a background, a centred item icon and a bottom-right quantity,
     * drawn in that order.
     */
    static class RewardLabel extends VisTable {
        RewardLabel(int itemId, int quantity, boolean unlocked) {
            // The tooltip is attached to the whole badge, not just the icon.
            ItemUIUtils.addItemTooltip(itemId, this);
            // A quantity of 5 shows as "x5".
            VisLabel quantityLabel = UIUtils.getLabel("x" + quantity, FONT_REWARD, Color.WHITE);
            VisImage itemIcon = new VisImage(ItemUIUtils.getItemIcon(itemId));
            Container<VisLabel> quantityTable = new Container<>(quantityLabel);
            Container<VisImage> itemTable = new Container<>(itemIcon);
            VisImage rewardBackImage = new VisImage(UIUtils.getTextureRegion("achievement_rewardback"));
            Container<VisImage> background = new Container<>(rewardBackImage);
            if (!unlocked) {
                quantityLabel.setColor(DISABLED_COLOR);
                itemIcon.setColor(DISABLED_COLOR);
                rewardBackImage.setColor(DISABLED_COLOR);
            }
            stack(background, itemTable.center(), quantityTable.bottom().right());
        }
    }

}
