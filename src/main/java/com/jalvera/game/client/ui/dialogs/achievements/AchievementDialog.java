/*
 * Builds a modal window with two tabs: one lists every achievement in the loaded achievement data
 * with unlocked ones first, and one shows a leaderboard for a chosen statistic and time range.
 * Opening the leaderboard tab, or changing either dropdown, sends a leaderboard request over TCP.
 * The reply arrives later through updateLeaderBoardView, which applies it through the updater
 * closure that showLeaderBoardView stores, and only while that tab is current. Dropdown options
 * and label styles are built once in the static initializer and shared by every instance.
 */
package com.jalvera.game.client.ui.dialogs.achievements;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.Tooltip;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.achievements.AchievementData;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.statistics.PlayerStatDescriptionData;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.common.statistics.StatRange;
import com.jalvera.game.client.assets.data.PlayerStatisticsAndAchievementsDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.widget.PBOTooltip;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created by AchievementService, which also forwards leaderboard replies to it; each tab switch
 * clears contentTable and rebuilds that tab's widgets from scratch.
 */
class AchievementDialog extends PBOWindow {

    private static final Logger LOGGER = LoggerFactory.getLogger(AchievementDialog.class);

    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * Read once when the class initializes, so every dialog instance shares the same statistic and
     * achievement definitions.
     */
    private static final PlayerStatisticsAndAchievementsDataWrapper PLAYER_STAT_TYPE_AND_ACHIEVEMENTS_DATA_WRAPPER
            = ASSET_LOADER.get("assets/achievement/achievement_data", PlayerStatisticsAndAchievementsDataWrapper.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("skills");
    private static final Label.LabelStyle LABEL_STYLE = new Label.LabelStyle();
    private static final Label.LabelStyle LEADERBOARD_LABEL_STYLE;
    /**
     * Filled once in the static block below and then handed to each new select box as its item
     * list.
     */
    private static final SelectableAchievementType[] SELECTABLE_ACHIEVEMENT_TYPES;
    private static final SelectableDateRange[] SELECTABLE_DATE_RANGE;

    static {
        LABEL_STYLE.font = ASSET_LOADER.get("assets/ui/font/Dosis-Bold.ttf", BitmapFont.class);
        LABEL_STYLE.fontColor = Color.WHITE;

        LEADERBOARD_LABEL_STYLE = new Label.LabelStyle();
        LEADERBOARD_LABEL_STYLE.font = ASSET_LOADER.get("assets/ui/font/tc_fonts/tc_default_medium.ttf", BitmapFont.class);
        LEADERBOARD_LABEL_STYLE.fontColor = Color.WHITE;

        final List<SelectableAchievementType> list = new ArrayList<>();

        // Only statistic types flagged for leaderboards become dropdown options, kept in the
        // iteration order of the description map's values.
        for (final PlayerStatDescriptionData playerStatDescriptionData : PLAYER_STAT_TYPE_AND_ACHIEVEMENTS_DATA_WRAPPER.getPlayerStatDescriptionDataMap().values()) {
            if (playerStatDescriptionData.getPlayerStatType().getShouldShowInLeaderboards()) {
                final SelectableAchievementType selectableAchievementType = new SelectableAchievementType(playerStatDescriptionData);
                list.add(selectableAchievementType);
            }
        }

        SELECTABLE_ACHIEVEMENT_TYPES = list.toArray(new SelectableAchievementType[0]);

        final List<SelectableDateRange> selectableDateRangeList = new ArrayList<>();

        // One range option per StatRange constant, in declaration order, so the first constant is
        // the range selected by default.
        for (final StatRange statRange : StatRange.values()) {
            selectableDateRangeList.add(new SelectableDateRange(statRange));
        }

        SELECTABLE_DATE_RANGE = selectableDateRangeList.toArray(new SelectableDateRange[0]);
    }

    /**
     * The left-hand cell whose children are replaced each time a tab is checked.
     */
    private final VisTable contentTable;
    private final Stage stage;

    /**
     * The readableName of the selected view becomes the window title text when its tab is checked.
     */
    enum View {
        LEADER_BOARD("Leaderboards"),
        TITLE("Titles"),
        ACHIEVEMENT("Achievements");

        private final String readableName;

        View(final String readableName) {
            this.readableName = readableName;
        }

    }

    private final VisLabel titleLabel = UIUtils.getLabel(LOCALE_SERVICE.get("achievemnts"), FontManager.getFont("assets/ui/font/toxigenesis.ttf", 16), DialogColors.INSTANCE.getHEADER());
    /**
     * Stays null until a tab is first checked; updateLeaderBoardView compares against it, so
     * replies are dropped unless the leaderboard tab is showing.
     */
    private View currentView;
    private VisSelectBox<SelectableAchievementType> achievementSelectBox;
    private VisSelectBox<SelectableDateRange> rangeSelectBox;
    private final String ourUsername;
    /**
     * Replaced on every leaderboard rebuild, so a reply always writes into the tables and labels
     * of the most recent build rather than into discarded widgets.
     */
    private Consumer<NetworkProtocol.NetworkMessage.LeaderBoardRequestResponseMessage> leaderBoardViewUpdater;

    /**
     * styleWindow runs before addContent so the background, title bar and close handling exist
     * before the tab and content cells are added.
     */
    AchievementDialog(final Stage stage, final BitSet unlockedAchievements, final String ourUsername) {
        this.ourUsername = ourUsername;
        this.contentTable = new VisTable();
        this.stage = stage;
        styleWindow();
        addContent(unlockedAchievements);
    }

    /**
     * Content takes the expanding left cell; the tab column sits to its right at a fixed width of
     * 48.
     */
    private void addContent(final BitSet unlockedAchievements) {
        final VisTable tabsTable = buildTabsTableAndAddContentListener(unlockedAchievements);
        padTop(30f);
        getTitleTable().padTop(20f).padRight(8f);
        add(contentTable).expand().top().left().padTop(12f);
        add(tabsTable).expandY().top().width(48f);
    }

    /**
     * Listeners are attached before the buttons join the group: with libGDX's default minimum of
     * one checked button, adding the first button checks it, which fires its change listener and
     * opens the achievements view at construction. The key listener is given a predicate that
     * matches the Tab key, so Tab moves between the grouped buttons.
     */
    private VisTable buildTabsTableAndAddContentListener(final BitSet unlockedAchievements) {
        final VisTable tabsTable = new VisTable();
        final VisTable root = new VisTable();
        final ButtonGroup<VisImageButton> tabButtonGroup = new ButtonGroup<>();
        final VisImageButton achievementsButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
        achievementsButton.add(new VisImage(UIUtils.getTextureRegion("ach_icon")));
        final VisImageButton leaderBoardButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
        leaderBoardButton.add(new VisImage(UIUtils.getTextureRegion("leaderboards_icon")));
        UIUtils.applyKeyPressListenerOnButtonBar(this, () -> true, keycode -> Input.Keys.TAB == keycode.intValue(), tabButtonGroup);
        addViewListener(achievementsButton, () -> {
            currentView = View.ACHIEVEMENT;
            showMainView(unlockedAchievements);
            titleLabel.setText(currentView.readableName);
        });
        addViewListener(leaderBoardButton, () -> {
            currentView = View.LEADER_BOARD;
            showLeaderBoardView();
            titleLabel.setText(currentView.readableName);
        });
        tabButtonGroup.add(achievementsButton);
        tabButtonGroup.add(leaderBoardButton);
        root.add().height(7f).row();
        root.add(achievementsButton).row();
        root.add().height(4f).row();
        root.add(leaderBoardButton).row();
        tabsTable.add().width(14f);
        tabsTable.add(root).expand().left().padTop(14f);
        return tabsTable;
    }

    /**
     * A ChangeListener fires on both checking and unchecking; the isChecked guard runs the task
     * only for the button that became checked, so the tab being unchecked does nothing.
     */
    private void addViewListener(final VisImageButton button, final Runnable task) {
        button.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                if (button.isChecked()) {
                    task.run();
                }
            }
        });
    }

    /**
     * Clears the content cell, builds the two dropdowns, an empty data table and a hover tooltip,
     * then sends the first request with the current selections. Rows and tooltip values appear
     * only when the reply reaches updateLeaderBoardView.
     */
    private void showLeaderBoardView() {
        contentTable.clear();
        final VisTable root = new VisTable();
        final VisTable leaderBoardDataTable = new VisTable();
        // Hovering this icon shows the player's own rank and counter; the tooltip is set to appear
        // with no delay.
        final VisImage yourRankHoverTable = new VisImage(UIUtils.getTextureRegion("tc_tc_icon"));
        final Tooltip.TooltipStyle tooltipStyle = new Tooltip.TooltipStyle();
        tooltipStyle.background = new TextureRegionDrawable(UIUtils.getTextureRegion("boosts_tooltip"));
        final PBOTooltip tooltip = new PBOTooltip(tooltipStyle);
        tooltip.setAppearDelayTime(0f);
        tooltip.setTarget(yourRankHoverTable);
        final VisTable tooltipTable = new VisTable();
        final VisTable dataTable = new VisTable();
        final VisTable rankTable = new VisTable();
        final VisTable counterTable = new VisTable();
        final VisLabel rankHeader = new VisLabel(LOCALE_SERVICE.get("rank"), LEADERBOARD_LABEL_STYLE);
        // The same 0.9 scale is applied to each header and value label inside the tooltip.
        final float tooltipFontScale = .9f;
        final VisLabel rankLabel = getLabelData(rankTable, rankHeader, tooltipFontScale);
        final VisLabel counterHeader = new VisLabel(LOCALE_SERVICE.get("counter"), LEADERBOARD_LABEL_STYLE);
        final VisLabel counterLabel = getLabelData(counterTable, counterHeader, tooltipFontScale);
        dataTable.add(rankTable).expandX().fill().row();
        dataTable.add().height(4f).row();
        dataTable.add(counterTable).expandX().fill();
        final VisLabel statisticsLabel = new VisLabel(LOCALE_SERVICE.get("statistics"), LEADERBOARD_LABEL_STYLE);
        final VisTable statisticsTable = new VisTable();
        statisticsTable.add(statisticsLabel).expandX().center();
        tooltipTable.add(statisticsTable).expand().top().center();
        tooltipTable.add().height(4f).row();
        tooltipTable.add(dataTable).expand().fill().bottom().row();
        tooltip.add(tooltipTable).expand().fill();


        // The closure binds this build's data table and tooltip labels; the inner consumer
        // receives the player's own leaderboard entry and writes its counter and rank.
        leaderBoardViewUpdater = (message) -> updateLeaderBoardViewTable(message, leaderBoardDataTable, (leaderBoardData) -> {
            counterLabel.setText(String.valueOf(leaderBoardData.getCurrentCounter()));
            rankLabel.setText(String.valueOf(leaderBoardData.getRank()));
        });

        // Kept in fields because each dropdown's listener reads the other dropdown's current
        // selection when it builds a request.
        achievementSelectBox = getDropDownContainer();
        rangeSelectBox = getRangeDropdown();
        final VisTable selectBoxTable = new VisTable();
        selectBoxTable.add(achievementSelectBox).expandX().left().padLeft(20f);
        selectBoxTable.add(rangeSelectBox).expandX().left().padLeft(20f);
        selectBoxTable.add(yourRankHoverTable).expandX().right().padRight(20f);

        root.add(selectBoxTable).width(344f).center().row();
        root.add().height(8f).row();
        root.add(leaderBoardDataTable).width(344f).center().expand().top();
        // Uses the first item of each dropdown, which the select boxes hold as selected after
        // setItems.
        requestChangeView(achievementSelectBox.getSelected().playerStatDescriptionData.getPlayerStatType(), rangeSelectBox.getSelected().statRange);
        contentTable.add(root).expand().width(344f).top().padTop(6f).padLeft(32f);
    }

    /**
     * When the range changes, the request pairs the statistic currently shown in
     * achievementSelectBox with the newly chosen range. At most 10 entries are listed before the
     * popup scrolls.
     */
    private VisSelectBox<SelectableDateRange> getRangeDropdown() {
        final SelectBox.SelectBoxStyle dropdownStyle = UIUtils.getDefaultSelectBoxStyle(UIUtils.getFont("assets/ui/font/dosis_trade_house.ttf"));
        final VisSelectBox<SelectableDateRange> selectBox = new VisSelectBox<>(dropdownStyle);
        selectBox.setItems(SELECTABLE_DATE_RANGE);
        selectBox.setMaxListCount(10);
        selectBox.getScrollPane().setScrollingDisabled(false, false);
        selectBox.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                requestChangeView(achievementSelectBox.getSelected().playerStatDescriptionData.getPlayerStatType(), selectBox.getSelected().statRange);
            }
        });
        return selectBox;
    }

    /**
     * Adds the header on the left and an empty gold value label on the right of the given table,
     * and returns the value label so the updater can set its text later.
     */
    private VisLabel getLabelData(final VisTable root, final VisLabel header, final float tooltipFontScale) {
        header.setFontScale(tooltipFontScale);
        root.add(header).expandX().left();
        final VisLabel dataLabel = new VisLabel("", LEADERBOARD_LABEL_STYLE);
        dataLabel.setFontScale(tooltipFontScale);
        dataLabel.setColor(Color.GOLD);
        root.add(dataLabel).expandX().right().padRight(12f);
        return dataLabel;
    }

    /**
     * Rebuilds the rows from the reply. The player's own entry is the reply's user data when
     * present; otherwise the first row whose username equals ourUsername ignoring case is used and
     * its name is tinted pink. Example: rows alice, bob, carol with ourUsername "BOB" and no user
     * data: bob is tinted and his counter and rank go to the tooltip. If neither source yields an
     * entry, the method logs and returns before attaching the rows, so the table stays empty.
     */
    private void updateLeaderBoardViewTable(
            final NetworkProtocol.NetworkMessage.LeaderBoardRequestResponseMessage message,
            final VisTable leaderBoardDataTable,
            final Consumer<NetworkProtocol.NetworkMessage.LeaderBoardData> ourPlayerDataConsumer
    ) {
        leaderBoardDataTable.clear();
        final List<NetworkProtocol.NetworkMessage.LeaderBoardData> leaderBoardDataList = message.getLeaderBoardDataList();
        final VisTable root = new VisTable();
        // Counts position in the reply's list from 1; it only picks the row background, so the
        // medal colours follow list order, not the rank field of each entry.
        int currentRank = 1;
        NetworkProtocol.NetworkMessage.LeaderBoardData ourPlayerData;

        if (message.hasUserData()) {
            ourPlayerData = message.getUserData();
        } else {
            ourPlayerData = null;
        }

        for (final NetworkProtocol.NetworkMessage.LeaderBoardData leaderBoardData : leaderBoardDataList) {
            final TextureRegionDrawable backgroundForCurrent = getBackgroundForLeaderBoardRow(currentRank);
            final VisTable row = new VisTable();
            row.setBackground(backgroundForCurrent);
            final VisLabel name = new VisLabel(leaderBoardData.getUsername(), LEADERBOARD_LABEL_STYLE);
            name.setAlignment(Align.center);
            row.add(name).width(220f).expand().center();
            final VisLabel counter = new VisLabel(String.valueOf(leaderBoardData.getCurrentCounter()));
            counter.setAlignment(Align.center);
            row.add(counter).width(70f).expand().right();
            counter.setColor(Color.GOLD);
            root.add(row).row();
            root.add().height(4f).row();

            // The null check stops the search after the first match, and a reply that carries user
            // data never tints any row.
            if (ourPlayerData == null && leaderBoardData.getUsername().equalsIgnoreCase(ourUsername)) {
                ourPlayerData = leaderBoardData;
                name.setColor(Color.PINK);
            }

            currentRank++;
        }

        if (ourPlayerData == null) {
            LOGGER.error("User data is null. Should never happen. Message : {}", message);
            return;
        }

        ourPlayerDataConsumer.accept(ourPlayerData);
        leaderBoardDataTable.add(root);
    }

    /**
     * Position 1 maps to the gold texture, 2 to silver, 3 to bronze, and every later position to
     * the plain base texture.
     */
    private TextureRegionDrawable getBackgroundForLeaderBoardRow(final int currentRank) {
        final String baseName = "ach_leaderboard_label";

        switch (currentRank) {
            case 1:
                return UIUtils.getTextureRegion(baseName + "_gold");

            case 2:
                return UIUtils.getTextureRegion(baseName + "_silver");

            case 3:
                return UIUtils.getTextureRegion(baseName + "_bronze");

            default:
                return UIUtils.getTextureRegion(baseName);
        }
    }

    private VisSelectBox<SelectableAchievementType> getDropDownContainer() {
        final SelectBox.SelectBoxStyle dropdownStyle = UIUtils.getDefaultSelectBoxStyle(UIUtils.getFont("assets/ui/font/dosis_trade_house.ttf"));
        final VisSelectBox<SelectableAchievementType> selectBox = new VisSelectBox<>(dropdownStyle);
        selectBox.setItems(SELECTABLE_ACHIEVEMENT_TYPES);
        selectBox.setMaxListCount(10);
        selectBox.getScrollPane().setScrollingDisabled(false, false);
        // When the statistic changes, the request pairs the new statistic with the range currently
        // selected in rangeSelectBox.
        selectBox.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                requestChangeView(selectBox.getSelected().playerStatDescriptionData.getPlayerStatType(), rangeSelectBox.getSelected().statRange);
            }
        });
        return selectBox;
    }

    /**
     * Sorts a copy of the achievement definitions and lays them out one per row inside a
     * fixed-size scroll pane.
     */
    private void showMainView(final BitSet unlockedAchievements) {
        contentTable.clear();
        final VisTable root = new VisTable();
        final VisTable gridGroup = new VisTable();
        final List<AchievementData> achievementDataList = new ArrayList<>(PLAYER_STAT_TYPE_AND_ACHIEVEMENTS_DATA_WRAPPER.getAchievementData().values());
        // Boolean.compare with the arguments swapped puts unlocked before locked: for an unlocked
        // id 5 and a locked id 3, the comparison returns a negative value, so 5 comes first.
        // Collections.sort is stable, so each group keeps the map's iteration order.
        Collections.sort(achievementDataList, new Comparator<AchievementData>() {
            @Override
            public int compare(final AchievementData o1, final AchievementData o2) {
                final boolean o1Achieved = unlockedAchievements.get(o1.getId());
                final boolean o2Achieved = unlockedAchievements.get(o2.getId());

                return Boolean.compare(o2Achieved, o1Achieved);
            }
        });

        for (final AchievementData achievementData : achievementDataList) {
            final AchievementDataTable achievementDataTable = new AchievementDataTable(achievementData, unlockedAchievements.get(achievementData.getId()), true);
            achievementDataTable.padBottom(2f);
            gridGroup.add(achievementDataTable).row();
            gridGroup.add().height(4f).row();
        }

        final VisScrollPane scrollPane = UIUtils.getBasicScrollPane(gridGroup);
        root.add().height(6f).row();
        root.add(scrollPane).height(320f).width(344f);
        // Giving the pane scroll focus lets the mouse wheel scroll the list without the pointer
        // first entering it.
        stage.setScrollFocus(scrollPane);
        contentTable.add(root).padTop(2f).padLeft(32f);
    }

    /**
     * The window is modal and closes on Escape, on a click outside it, or on its close button.
     */
    private void styleWindow() {
        setUpBasicStyle(UIUtils.getTextureRegion("achievement_back"));
        pack();
        closeOnEscape();
        addCenteredTitleWithCloseButtonCommon(titleLabel, 0, 8);
        updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
        setModal(true);
        closeDialogWhenClickedOutside();
    }

    /**
     * The select box displays items through toString, so this wrapper shows the statistic's name
     * while carrying its description data for requests.
     */
    private static class SelectableAchievementType {
        private final PlayerStatDescriptionData playerStatDescriptionData;

        private SelectableAchievementType(final PlayerStatDescriptionData playerStatDescriptionData) {
            this.playerStatDescriptionData = playerStatDescriptionData;
        }

        @Override
        public String toString() {
            return playerStatDescriptionData.getName();
        }
    }

    /**
     * Shows the localized name of the range through toString while keeping the StatRange for
     * requests.
     */
    private static class SelectableDateRange {
        private final StatRange statRange;

        private SelectableDateRange(final StatRange statRange) {
            this.statRange = statRange;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE.get(statRange.getLocaleKey());
        }
    }

    /**
     * Replies that arrive while the achievements tab is showing are ignored; by the time the view
     * is LEADER_BOARD, showLeaderBoardView has already set the updater.
     */
    void updateLeaderBoardView(final NetworkProtocol.NetworkMessage.LeaderBoardRequestResponseMessage message) {
        if (currentView == View.LEADER_BOARD) {
            leaderBoardViewUpdater.accept(message);
        }
    }

    /**
     * Only sends the request; the display changes when the matching reply is passed to
     * updateLeaderBoardView.
     */
    void requestChangeView(final PlayerStatType statType, final StatRange range) {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getLeaderBoardDataRequestMessage(statType, range));
    }
}
