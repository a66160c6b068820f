/*
 * Static helpers turn item ids and names into icons, translated text, tooltips and detail windows,
 * using shared item, chest and move data. Icon lookup goes through getItemIcon, which tries
 * machine data first, then an exact atlas region, then a hyphenated lowercase name, with
 * getAtlasRegion supplying fallbacks. Tooltips and the detail window are built the same way: a
 * title, then either a chest contents table when the item opens a surprise box, or a wrapped
 * description. Chest contents show each reward's percentage as its chance divided by the box's
 * collective chance. The only state is the four static lookups fetched at class initialization.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.chest.SurpriseBox;
import com.jalvera.common.chest.SurpriseItem;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.Machine;
import com.jalvera.common.data.MachineType;
import com.jalvera.common.data.PokemonType;
import com.jalvera.game.client.assets.data.ChestDataWrapper;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.widget.PBOTooltip;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.V2UI;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ItemUIUtils {

    /**
     * These are fetched once, when the class initializes, so the injector and these assets must be
     * available before any method here is first called; every lookup below reads these shared
     * instances.
     */
    private static final TextureAtlas ATLAS = ClientModule.getInjector().getMainAssetLoader().get("assets/ui/item/item_pack.atlas", TextureAtlas.class);
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = UIUtils.getAsset("assets/data/items.csv", ItemDataWrapper.class);
    private static final ChestDataWrapper CHEST_DATA_WRAPPER = UIUtils.getAsset("chest_data", ChestDataWrapper.class);
    private static final MoveListDataWrapper MOVE_LIST_DATA_WRAPPER = UIUtils.getAsset("assets/data/moves.json", MoveListDataWrapper.class);

    /**
     * Machine items get an image chosen by their move's type. Other names resolve to an exact
     * atlas region, or else to their hyphenated lowercase form through getAtlasRegion's fallbacks.
     */
    public static TextureAtlas.AtlasRegion getItemIcon(String name) {
        if (ITEM_DATA_WRAPPER.getMachineData().containsKey(name)) {
            Machine machine = ITEM_DATA_WRAPPER.getMachineData().get(name);

            String moveName = machine.getMoveName();
            PokemonType moveType = MOVE_LIST_DATA_WRAPPER.getMoveType(moveName);
            // A move with no known type falls back to the same hyphenated-name lookup used for
            // ordinary items.
            if (moveType == null) {
                // Lowercases the name with the English locale and joins its space-separated words
                // with hyphens, so "Poke Ball" becomes "poke-ball"; split drops empty tokens, so
                // repeated spaces collapse.
                String imageName = StringUtils.join(StringUtils.split(name.toLowerCase(Locale.ENGLISH), " "), "-");
                return getAtlasRegion(imageName);
            } else {
                String imageName = getMachineImage(machine, moveType);
                return getAtlasRegion(imageName);
            }

        } else if (ATLAS.findRegion(name) != null) {
            return ATLAS.findRegion(name);
        } else {
            String imageName = StringUtils.join(StringUtils.split(name.toLowerCase(Locale.ENGLISH), " "), "-");
            return getAtlasRegion(imageName);
        }
    }

    /**
     * Returns true for an exact region, for any name containing "game-pass" (which getAtlasRegion
     * maps to a fixed region), or for the hyphenated lowercase name. It does not consult machine
     * data, so a machine item can report false here while getItemIcon still returns a type image.
     */
    public static boolean hasIcon(int itemId) {
        String itemName = getItemName(itemId);
        if (ATLAS.findRegion(itemName) != null) {
            return true;
        }
        if (itemName.contains("game-pass")) {
            return true;
        }

        String nameJoinedLowerCased = StringUtils.join(StringUtils.split(itemName.toLowerCase(Locale.ENGLISH), " "), "-");
        return ATLAS.findRegion(nameJoinedLowerCased) != null;
    }

    /**
     * The prefix depends on the machine type: generation 7, 8 and 9 TMs and generation 8 TRs all
     * use "tr-", and every other machine type uses "hm-". The move type's lowercase name is
     * appended to the prefix.
     */
    private static String getMachineImage(final Machine machine, final PokemonType moveType) {
        String imageName;
        if (machine.getMachineType() == MachineType.GEN_8_TM || machine.getMachineType() == MachineType.GEN_9_TM || machine.getMachineType() == MachineType.GEN_7_TM) {
            imageName = "tr-" + moveType.getLowerCaseTypeName();
        } else if (machine.getMachineType() == MachineType.GEN_8_TR) {
            imageName = "tr-" + moveType.getLowerCaseTypeName();
        } else {
            imageName = "hm-" + moveType.getLowerCaseTypeName();
        }
        return imageName;
    }

    /**
     * Falls back in order: the requested region, then a fixed game-pass region for names
     * containing "game-pass", then the region named "0". findRegion returns null when even that is
     * missing.
     */
    private static TextureAtlas.AtlasRegion getAtlasRegion(final String imageName) {
        if (ATLAS.findRegion(imageName) != null) {
            return ATLAS.findRegion(imageName);
        } else if (imageName.contains("game-pass")) {
            return ATLAS.findRegion("basic-game-pass-(august)");
        } else {
            return ATLAS.findRegion("0");
        }
    }

    public static TextureAtlas.AtlasRegion getItemIcon(int itemId) {
        return getItemIcon(getItemName(itemId));
    }

    public static String getItemName(int itemId) {
        return ITEM_DATA_WRAPPER.getItem(itemId).getName();
    }

    public static ItemData getItemData(int itemId) {
        return ITEM_DATA_WRAPPER.getItem(itemId);
    }

    public static Optional<Integer> getItemId(String itemName) {
        return ITEM_DATA_WRAPPER.getItemId(itemName);
    }

    public static ItemData getItemData(String name) {
        return ITEM_DATA_WRAPPER.getItem(name);
    }

    public static boolean hasDataForItemName(String name) {
        return ITEM_DATA_WRAPPER.hasItemWithName(name);
    }

    public static VisImageButton getItemIconButton(int itemId) {
        return getItemIconButton(getItemName(itemId));
    }

    /**
     * Same tooltip as the variant without a quantity, with one extra row showing the quantity
     * through the "medicine_quantity" locale text.
     */
    public static PBOTooltip addItemTooltip(final int itemId, final int quantity, Actor target) {
        VisTable informationTable = getTooltipBaseTable(itemId);
        informationTable.add(UIUtils.getLabel(LocaleService.COMMON.get("medicine_quantity", quantity), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        return UIUtils.createTooltipAndAttachToActor(informationTable, target);
    }

    public static PBOTooltip addItemTooltip(final int itemId, Actor target) {
        VisTable informationTable = getTooltipBaseTable(itemId);
        return UIUtils.createTooltipAndAttachToActor(informationTable, target);
    }

    /**
     * Builds a modal window that closes when the user clicks outside it. Under the title it shows
     * the chest table if the item opens a surprise box, and the description otherwise. The window
     * is then sized by hand from the content's preferred size.
     */
    public static Actor getItemDetailTableWithCloseButton(int itemId) {
        PBOWindow informationTable = new PBOWindow();
        informationTable.setModal(true);
        informationTable.closeDialogWhenClickedOutside();
        // Add close button first
        informationTable.addCloseButton();
        final ItemData itemData = getItemData(itemId);
        informationTable.padTop(24);
        final VisLabel title = UIUtils.getLabel(itemData.getName(), FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), DialogColors.INSTANCE.getTITLE());
        informationTable.addCloseButtonAndTitleOnTintedStyleDialog(title);

        informationTable.add().height(4f).row();
        SurpriseBox surpriseItemBox = CHEST_DATA_WRAPPER.getSurpriseItemBox(itemId);
        VisTable content;
        // Chest tables get 40 extra pixels of width and plain descriptions get 10, added to the
        // wider of the title and the content.
        int widthToAdd = 10;
        if (surpriseItemBox != null) {
            content = createSurpriseItemContent(surpriseItemBox);
            informationTable.add(content).expandX().fillX().pad(2).row();
            widthToAdd = 40;
        } else {
            content = createBasicDescriptionTable(itemData);
            informationTable.add(content).expandX().fillX().pad(4).row();
            informationTable.add().height(6f).row();
        }
        informationTable.pack();
        informationTable.setOptimalSizeAfterPackingBasedOnContent(content);
        // Sizing is set explicitly after pack. For example, a 100-wide title and 180-wide chest
        // content give a width of 180 + 40 = 220, and the height is the content height plus the
        // title height plus 30.
        informationTable.setSize(Math.max(informationTable.getTitleTable().getPrefWidth(), content.getPrefWidth()) + widthToAdd, content.getPrefHeight() + informationTable.getTitleTable().getPrefHeight() + 30);
        return informationTable;
    }

    /**
     * Shared by both addItemTooltip variants and getTooltipTable. The title wraps within 136
     * pixels, and the description is held to 140, with spacer rows around it.
     */
    private static VisTable getTooltipBaseTable(int itemId) {
        VisTable informationTable = new VisTable();
        final ItemData itemData = getItemData(itemId);
        informationTable.setBackground(UIUtils.getNinePatch("tooltip_blue"));
        final VisLabel title = UIUtils.getLabel(itemData.getName(), FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), DialogColors.INSTANCE.getSECONDARY_HEADER());
        title.setWrap(true);
        title.setAlignment(Align.center);
        informationTable.add(title).width(136).row();
        informationTable.add().height(10).row();
        // A non-null surprise box marks the item as a chest, so its reward list replaces the plain
        // description.
        final SurpriseBox surpriseItemBox = CHEST_DATA_WRAPPER.getSurpriseItemBox(itemId);
        if (surpriseItemBox != null) {
            informationTable.add(createSurpriseItemContent(surpriseItemBox)).row();
        } else {
            informationTable.add(createBasicDescriptionTable(itemData)).width(140).row();
            informationTable.add().height(12).row();
        }
        return informationTable;
    }

    private static VisTable createBasicDescriptionTable(final ItemData itemData) {
        final VisTable descriptionTable = new VisTable();
        final VisLabel label = UIUtils.getLabel(getTranslatedDescription(itemData.getItemId()),
                FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
                DialogColors.INSTANCE.getTEXT_PRIMARY());
        label.setWrap(true);
        label.setAlignment(Align.center);
        descriptionTable.add(label).width(124).row();
        return descriptionTable;
    }

    /**
     * An empty box counts as equal. Otherwise every item's chance is compared with exact equality
     * against the first item's chance.
     */
    private static boolean areAllChancesEqual(final SurpriseBox surpriseItemBox) {
        if (surpriseItemBox.getBoxItems().isEmpty()) {
            return true;
        }

        double firstChance = surpriseItemBox.getBoxItems().get(0).getChances();

        for (SurpriseItem item : surpriseItemBox.getBoxItems()) {
            if (item.getChances() != firstChance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a reward table for a chest: a summary of how many rewards it gives, an optional note
     * about equal chances, then a header row and one row per reward. The chance column appears
     * only when the chances differ.
     */
    private static VisTable createSurpriseItemContent(final SurpriseBox surpriseItemBox) {
        final VisTable root = new VisTable();
        final VisTable descriptionTable = new VisTable();
        final VisLabel label = UIUtils.getLabel(LocaleService.COMMON.get("chest_description_simple", surpriseItemBox.getRewardCount()),
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE);
        label.setWrap(true);
        label.setAlignment(Align.center);
        descriptionTable.add(label).width(220).row();

        root.add(descriptionTable).width(160).row();
        root.add().height(12).row();

        boolean allChancesEqual = areAllChancesEqual(surpriseItemBox);

        // Add information about equal chances if applicable
        if (allChancesEqual && !surpriseItemBox.getBoxItems().isEmpty()) {
            // The shared percentage is the first item's chance over the box's collective chance,
            // times 100, rounded. For example, 1 of 4 gives 25.
            long equalChance = Math.round(surpriseItemBox.getBoxItems().get(0).getChances()
                    / CHEST_DATA_WRAPPER.getCollectiveChanceForSurpriseBox(surpriseItemBox.getBoxId()) * 100);
            final VisLabel equalChancesInfo = UIUtils.getLabel(
                    LocaleService.COMMON.get("equal_chances_info", equalChance),
                    FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 10),
                    DialogColors.INSTANCE.getINFO()
            );
            equalChancesInfo.setWrap(true);
            equalChancesInfo.setAlignment(Align.center);
            root.add(equalChancesInfo).width(220).row();
            root.add().height(8).row();
        }

        final VisTable itemContentTable = new VisTable();

        // Add top separator to the table
        V2UI.INSTANCE.add2PixelSeparator(itemContentTable, false);

        // Header row
        final VisTable headerRow = new VisTable();
        // Use a fixed width for columns to ensure alignment
        float columnWidth = allChancesEqual ? 170 : 120;
        float secondColumnWidth = 50;
        // With equal chances the width is 170 + 50 + 4 = 224; otherwise it is 120 + 50 + 8 + 50 =
        // 228, for the extra chance column.
        float totalWidth = allChancesEqual ? columnWidth + secondColumnWidth + 4 : columnWidth + secondColumnWidth + 8 + secondColumnWidth;

        final VisLabel itemHeader = UIUtils.getLabel(LocaleService.COMMON.get("item"),
                "assets/ui/font/Dosis-Bold.ttf",
                DialogColors.INSTANCE.getSECONDARY_HEADER());
        itemHeader.setAlignment(Align.center);
        headerRow.add(itemHeader).width(columnWidth);
        headerRow.add().width(2);

        // The chance header, and the matching cell in each row, are added only under the same
        // condition, so header and row columns stay aligned.
        if (!allChancesEqual) {
            final VisLabel chanceHeader = UIUtils.getLabel(LocaleService.COMMON.get("chances"),
                    "assets/ui/font/Dosis-Bold.ttf",
                    DialogColors.INSTANCE.getSECONDARY_HEADER());
            chanceHeader.setAlignment(Align.center);
            headerRow.add(chanceHeader).width(secondColumnWidth);
            headerRow.add().width(2);
        }

        final VisLabel quantityHeader = UIUtils.getLabel(LocaleService.COMMON.get("quantity"),
                "assets/ui/font/Dosis-Bold.ttf",
                DialogColors.INSTANCE.getSECONDARY_HEADER());
        quantityHeader.setAlignment(Align.center);
        headerRow.add(quantityHeader).width(secondColumnWidth);

        itemContentTable.add(headerRow).width(totalWidth).row();
        itemContentTable.add().height(2).row();

        // Item rows
        int rowIndex = 0;
        // Each row repeats the header's column widths and 2-pixel spacers so its cells line up
        // under the headers.
        for (final SurpriseItem boxItem : surpriseItemBox.getBoxItems()) {
            final VisTable row = new VisTable();

            // Apply alternating row colors
            if (rowIndex % 2 == 1) {
                // Odd-indexed rows get a 15% black tint over a white pixel, giving alternating
                // stripes.
                row.setBackground(new TextureRegionDrawable(V2UI.INSTANCE.getWHITE_PIXEL()).tint(new Color(0, 0, 0, 0.15f)));
            }

            final VisLabel itemName = UIUtils.getLabel(getTranslatedName(boxItem.getItemName()),
                    FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 10),
                    Color.WHITE);
            itemName.setWrap(true);
            itemName.setAlignment(Align.center);
            row.add(itemName).width(columnWidth).padLeft(4).padRight(4); // Use same columnWidth as header
            row.add().width(2);

            if (!allChancesEqual) {
                // Each percentage is rounded on its own; a chance of 3 out of a collective 8 gives
                // 37.5, which rounds to 38. A collective chance of zero makes the division
                // non-finite, and Math.round then returns 0 for NaN or Long.MAX_VALUE for positive
                // infinity.
                long chanceForThisItem = Math.round(boxItem.getChances()
                        / CHEST_DATA_WRAPPER.getCollectiveChanceForSurpriseBox(surpriseItemBox.getBoxId()) * 100);
                final VisLabel chanceLabel = UIUtils.getLabel(chanceForThisItem + " %",
                        FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 10),
                        DialogColors.INSTANCE.getINFO());
                chanceLabel.setAlignment(Align.center);
                row.add(chanceLabel).width(secondColumnWidth); // Use same secondColumnWidth as header
                row.add().width(2);
            }

            final VisLabel quantityLabel = UIUtils.getLabel(boxItem.getQuantity(),
                    FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 10),
                    DialogColors.INSTANCE.getINFO());
            quantityLabel.setAlignment(Align.center);
            row.add(quantityLabel).width(secondColumnWidth); // Use same secondColumnWidth as header

            itemContentTable.add(row).width(totalWidth).row();
            itemContentTable.add().height(4).row();

            rowIndex++;
        }

        // The reward table is given 10 pixels more than the row width, to leave slack for cell
        // padding.
        root.add(itemContentTable).width(10 + totalWidth).pad(2);
        return root;
    }

    public static VisImageButton getItemIconButton(String itemName) {
        TextureRegionDrawable up = new TextureRegionDrawable(getItemIcon(itemName));
        return UIUtils.getTintedButton(up);
    }

    public static int getMaxItemId() {
        return ITEM_DATA_WRAPPER.getMaxItemId();
    }

    /**
     * Adds to the shared static item data, so the new item is visible to every later lookup in
     * this class.
     */
    public static void addItemData(final ItemData itemData) {
        ITEM_DATA_WRAPPER.addItem(itemData);
    }

    public static String getTranslatedReadableName(final int itemId) {
        return getTranslatedName(ITEM_DATA_WRAPPER.getItem(itemId).getReadableName());
    }

    public static String getTranslatedName(final int itemId) {
        return getTranslatedName(getItemName(itemId));
    }

    /**
     * An "en" locale key, in any letter case, returns the name unchanged; any other locale asks
     * the item data for its translation.
     */
    public static String getTranslatedName(final String itemName) {
        String gameLocaleKey = LocaleService.getGameLocaleKey();
        if (gameLocaleKey.equalsIgnoreCase("en")) {
            return itemName;
        }
        return ITEM_DATA_WRAPPER.getTranslatedName(itemName);
    }

    /**
     * Follows the same locale rule as getTranslatedName: English reads the item's own description,
     * and other locales read the translated one.
     */
    public static String getTranslatedDescription(final int itemId) {
        String gameLocaleKey = LocaleService.getGameLocaleKey();
        if (gameLocaleKey.equalsIgnoreCase("en")) {
            return ITEM_DATA_WRAPPER.getItem(itemId).getDescription();
        }
        return ITEM_DATA_WRAPPER.getTranslatedDescription(itemId);
    }

    public static VisTable getTooltipTable(final int itemId) {
        return getTooltipBaseTable(itemId);
    }

}
