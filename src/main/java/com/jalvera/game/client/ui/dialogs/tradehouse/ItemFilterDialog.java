/*
 * Shows a modal trade-house filter window where the player picks an item category, an owner name,
 * and one sort field with a direction. The widgets are pre-filled from the search parameters and
 * sorters given to the constructor. The constructor builds the content table first and then adds
 * the title and sizes the window. The select boxes and text field are stored in fields so the
 * button listeners can read them later. Apply turns the widget state into a fresh
 * ItemSearchParameter plus a list of at most one sorter and passes both to the callback. Cancel
 * runs the cancel runnable, Clear only resets the widgets, and both Apply and Cancel fade the
 * window out.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemFilterDialog extends PBOWindow {

    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    private static final String ALL_CATEGORY = LOCALE_SERVICE.get("all_categories");
    private static final Map<ItemType, TranslatedItemType> ITEM_TYPE_MAP = new LinkedHashMap<>();
    private static final Map<NetworkProtocol.NetworkMessage.TradeHouseSortOrder, TranslatedOrderBy> ORDER_BY_MAP = new LinkedHashMap<>();

    static {
        // The null key stands for "all categories". LinkedHashMap keeps insertion order, so this
        // entry is listed first in the category box, followed by every ItemType in declaration
        // order. The text shown comes from TranslatedItemType.toString, not from the stored key.
        ITEM_TYPE_MAP.put(null, new TranslatedItemType(null, "all"));
        for (ItemType type : ItemType.values()) {
            ITEM_TYPE_MAP.put(type, new TranslatedItemType(type, type.getType().toLowerCase()));
        }

        // Keyed by sort order so that setCurrentSortingSelection can map a sorter's order back to
        // the exact instance held by the order box. Insertion order puts ascending first in the
        // list.
        ORDER_BY_MAP.put(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.ASC, new TranslatedOrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.ASC, "asc_text"));
        ORDER_BY_MAP.put(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.DESC, new TranslatedOrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.DESC, "desc_text"));
    }

    private static final float SECTION_PADDING = 12f;
    private static final float ELEMENT_SPACING = 8f;
    private static final float MIN_TOUCH_SIZE = 48f;
    private static final float BUTTON_WIDTH = 100f;
    private static final float BUTTON_HEIGHT = MIN_TOUCH_SIZE;
    private static final float SELECT_BOX_WIDTH = 180f;

    /**
     * Either callback may be null; each listener checks before calling it.
     */
    private final FilterApplyCallback onApply;
    private final Runnable onCancel;

    private VisTextField ownerField;
    private SelectBox<TranslatedItemType> categorySelectBox;
    private SelectBox<String> sortCategorySelectBox;
    private SelectBox<TranslatedOrderBy> orderBySelectBox;

    /**
     * Must be non-null: buildContent calls hasCategory and hasOwnerFilter on it while the
     * constructor is still running.
     */
    private final NetworkProtocol.NetworkMessage.ItemSearchParameter currentSearchParameters;
    /**
     * A copy of the caller's list, so later changes to that list do not alter the preselection.
     * Only the first element is ever read.
     */
    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> currentSorters;

    public ItemFilterDialog(NetworkProtocol.NetworkMessage.ItemSearchParameter currentParameters,
                            List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> currentSorters,
                            FilterApplyCallback onApply,
                            Runnable onCancel) {
        this.currentSearchParameters = currentParameters;
        this.currentSorters = new ArrayList<>(currentSorters);
        this.onApply = onApply;
        this.onCancel = onCancel;

        setBackground(V2UI.getBackgroundForDialogsWithTint());
        setModal(true);
        setMovable(true);

        // This has to come after the field assignments, because buildContent and its helpers read
        // currentSearchParameters and currentSorters.
        VisTable contentTable = buildContent();

        add(contentTable).pad(SECTION_PADDING);
        padTop(16f);

        VisLabel titleLabel = UIUtils.getLabel(LOCALE_SERVICE.get("item_filter_title"),
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 16),
            V2UI.INSTANCE.getCOLOR_HEADER());

        Table titleTable = addCenteredTitleWithCloseButtonCommon(titleLabel, -8, 20);
        updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
        DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this);

        closeDialogWhenClickedOutside();
        pack();

        // pack gives preferred sizes, and then the width is clamped to 400–460. For example, a
        // title width of 300 gives max(300, 400) = 400, and 520 gives min(520, 460) = 460. Height
        // is the content plus the title plus 30 for the title area.
        float computedWidth = Math.max(Math.min(titleTable.getPrefWidth(), 460f), 400f);
        float computedHeight = contentTable.getPrefHeight() + titleTable.getPrefHeight() + 30f;
        setSize(computedWidth, computedHeight);
        centerWindow();
    }

    private VisTable buildContent() {
        VisTable content = new VisTable();

        content.add(createSectionLabel(LOCALE_SERVICE.get("category_text"))).left().padBottom(ELEMENT_SPACING).row();
        VisTable categoryTable = new VisTable();
        categorySelectBox = createItemTypeSelectBox();
        setCurrentCategorySelection();
        categoryTable.add(categorySelectBox).width(SELECT_BOX_WIDTH * 1.2f).height(30f);
        content.add(categoryTable).left().padBottom(SECTION_PADDING).row();

        if (currentSearchParameters.hasCategory()) {
            // The stored category is an ordinal index into ItemType.values(), so it must lie
            // between 0 and the number of types minus 1. This repeats the selection already made
            // by setCurrentCategorySelection.
            categorySelectBox.setSelected(ITEM_TYPE_MAP.get(ItemType.values()[currentSearchParameters.getCategory()]));
        }

        content.add(createSectionLabel(LOCALE_SERVICE.get("owner_text"))).left().padBottom(ELEMENT_SPACING).row();
        ownerField = new VisTextField("", V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE());
        ownerField.setMessageText(LOCALE_SERVICE.get("owner_placeholder"));
        content.add(ownerField).width(SELECT_BOX_WIDTH * 1.2f).height(30f).left().padBottom(SECTION_PADDING).row();

        // With no owner filter, the field stays empty and shows the placeholder text.
        if (currentSearchParameters.hasOwnerFilter()) {
            ownerField.setText(currentSearchParameters.getOwnerFilter());
        }

        content.add().height(10f).row();

        content.add(createSectionLabel(LOCALE_SERVICE.get("sort_by_text"))).left().padBottom(ELEMENT_SPACING).row();
        VisTable sortTable = createSortingTable();
        content.add(sortTable).left().padBottom(SECTION_PADDING).row();

        content.add().height(15f).row();

        VisTable buttonTable = createButtonTable();
        content.add(buttonTable).center().row();

        return content;
    }

    private VisTable createSortingTable() {
        VisTable sortTable = new VisTable();

        // These fixed English labels act as both display text and keys. applyFilters and
        // setCurrentSortingSelection compare against the same literals, so a rename must be made
        // in all three places.
        sortCategorySelectBox = new V2UI.SelectBoxBuilder<String>().build();
        Array<String> sortCategories = new Array<>();
        sortCategories.add("None");
        sortCategories.add("Name");
        sortCategories.add("Price");
        sortCategories.add("Date");
        sortCategorySelectBox.setItems(sortCategories);

        orderBySelectBox = new V2UI.SelectBoxBuilder<TranslatedOrderBy>().build();
        List<TranslatedOrderBy> orderByList = new ArrayList<>(ORDER_BY_MAP.values());
        orderBySelectBox.setItems(orderByList.toArray(new TranslatedOrderBy[0]));

        // Called once both boxes have their items, so setSelected can find the entries. The change
        // listener is attached only afterwards, so the initial disabled state of the order box is
        // set explicitly inside that method.
        setCurrentSortingSelection();

        sortCategorySelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Direction has no meaning without a sort field, so the order box is disabled
                // whenever "None" is chosen.
                orderBySelectBox.setDisabled(sortCategorySelectBox.getSelected().equalsIgnoreCase("None"));
            }
        });

        sortTable.add(sortCategorySelectBox).width(120f).height(30f).padRight(ELEMENT_SPACING);
        sortTable.add(orderBySelectBox).width(100f).height(30f);

        return sortTable;
    }

    private VisTable createButtonTable() {
        VisTable buttonTable = new VisTable();

        TextButton clearButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("clear"),
            DialogColors.INSTANCE.getWARNING(),
            14,
            "assets/ui/font/Tauri-Regular.ttf");
        clearButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Clearing only resets the widgets. Nothing is sent and the window stays open
                // until Apply or Cancel is pressed.
                clearAllFilters();
            }
        });

        TextButton cancelButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("cancel_text"),
            DialogColors.INSTANCE.getTEXT_SECONDARY(),
            14,
            "assets/ui/font/Tauri-Regular.ttf");
        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Cancel discards the widget state entirely; onApply is not called.
                if (onCancel != null) {
                    onCancel.run();
                }
                fadeOut();
            }
        });

        TextButton applyButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("apply_text"),
            DialogColors.INSTANCE.getSUCCESS(),
            14,
            "assets/ui/font/Tauri-Regular.ttf");
        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                applyFilters();
            }
        });

        buttonTable.add(clearButton).size(BUTTON_WIDTH, BUTTON_HEIGHT).padRight(ELEMENT_SPACING);
        buttonTable.add(cancelButton).size(BUTTON_WIDTH, BUTTON_HEIGHT).padRight(ELEMENT_SPACING);
        buttonTable.add(applyButton).size(BUTTON_WIDTH, BUTTON_HEIGHT);

        return buttonTable;
    }

    private void clearAllFilters() {
        // The null-keyed entry is the "all categories" choice, which applyFilters sends as no
        // category at all.
        categorySelectBox.setSelected(ITEM_TYPE_MAP.get(null));
        ownerField.setText("");
        sortCategorySelectBox.setSelected("None");
        // Disabled directly, giving the same state the sort listener sets for "None".
        orderBySelectBox.setDisabled(true);
    }

    private void applyFilters() {
        // A fresh builder, so only category and owner are carried into the result. Any other field
        // of currentSearchParameters is not copied over.
        NetworkProtocol.NetworkMessage.ItemSearchParameter.Builder builder = NetworkProtocol.NetworkMessage.ItemSearchParameter.newBuilder();
        TranslatedItemType itemType = categorySelectBox.getSelected();
        // The "all" entry leaves category unset, so hasCategory is false the next time the dialog
        // opens. A real type is sent as its ordinal, which is the form buildContent reads back.
        if (itemType.itemType != null) {
            builder.setCategory(itemType.itemType.ordinal());
        }

        // An empty owner text leaves the filter unset rather than sending an empty string.
        if (ownerField.getText() != null && !ownerField.getText().isEmpty()) {
            builder.setOwnerFilter(ownerField.getText());
        }

        List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters = new ArrayList<>();
        String sortCategory = sortCategorySelectBox.getSelected();

        // Translates the label into a protocol sort type. For example, "Price" becomes COST
        // together with the direction shown in the order box. Choosing "None" yields an empty
        // sorter list.
        if (!sortCategory.equalsIgnoreCase("None")) {
            NetworkProtocol.NetworkMessage.TradeHouseSortingType sortType = null;

            if (sortCategory.equalsIgnoreCase("Price")) {
                sortType = NetworkProtocol.NetworkMessage.TradeHouseSortingType.COST;
            } else if (sortCategory.equalsIgnoreCase("Name")) {
                sortType = NetworkProtocol.NetworkMessage.TradeHouseSortingType.NAME;
            } else if (sortCategory.equalsIgnoreCase("Date")) {
                sortType = NetworkProtocol.NetworkMessage.TradeHouseSortingType.DATE;
            }

            if (sortType != null) {
                // The order box is enabled whenever a sort field is chosen. If the user never
                // changed it, it still holds the direction that was preselected or first listed.
                NetworkProtocol.NetworkMessage.TradeHouseSortOrder order = orderBySelectBox.getSelected().sortOrder;
                sorters.add(NetworkProtocol.NetworkMessage.TradeHouseEntitySorter.newBuilder()
                    .setType(sortType)
                    .setTradeHouseSortOrder(order)
                    .build());
            }
        }

        if (onApply != null) {
            // The callback receives a new list holding at most one sorter, independent of
            // currentSorters.
            onApply.onApply(builder.build(), sorters);
        }

        // Runs even when onApply is null, so Apply always closes the window.
        fadeOut();
    }

    /**
     * Preselects the entry matching the stored ordinal, or the "all" entry when no category is
     * set.
     */
    private void setCurrentCategorySelection() {
        if (currentSearchParameters.hasCategory()) {
            ItemType type = ItemType.values()[currentSearchParameters.getCategory()];
            categorySelectBox.setSelected(ITEM_TYPE_MAP.get(type));
        } else {
            categorySelectBox.setSelected(ITEM_TYPE_MAP.get(null));
        }
    }

    private void setCurrentSortingSelection() {
        // With no sorters, the box shows "None" and the direction box is disabled.
        if (currentSorters.isEmpty()) {
            sortCategorySelectBox.setSelected("None");
            orderBySelectBox.setDisabled(true);
        } else {
            // Only the first sorter is mapped back into the widgets; any others in the list are
            // ignored.
            NetworkProtocol.NetworkMessage.TradeHouseEntitySorter sorter = currentSorters.get(0);

            switch (sorter.getType()) {
                case COST:
                    sortCategorySelectBox.setSelected("Price");
                    break;
                case NAME:
                    sortCategorySelectBox.setSelected("Name");
                    break;
                case DATE:
                    sortCategorySelectBox.setSelected("Date");
                    break;
                default:
                    sortCategorySelectBox.setSelected("None");
                    break;
            }

            // Picks the map instance for the stored order so the box selects an item it actually
            // contains, then enables the box.
            if (!sortCategorySelectBox.getSelected().equals("None")) {
                orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                orderBySelectBox.setDisabled(false);
            }
        }
    }

    private SelectBox<TranslatedItemType> createItemTypeSelectBox() {
        SelectBox<TranslatedItemType> selectBox = new V2UI.SelectBoxBuilder<TranslatedItemType>().build();

        // Reuses the map's instances as items, so setSelected(ITEM_TYPE_MAP.get(...)) selects the
        // same objects that the box holds.
        List<TranslatedItemType> types = new ArrayList<>(ITEM_TYPE_MAP.values());
        selectBox.setItems(types.toArray(new TranslatedItemType[0]));

        return selectBox;
    }

    /**
     * Appends a colon to the localized text and applies the shared section font and primary text
     * colour.
     */
    private VisLabel createSectionLabel(String text) {
        return UIUtils.getLabel(text + ":",
            FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14),
            DialogColors.INSTANCE.getTEXT_PRIMARY());
    }

    /**
     * Receives the newly built search parameters and the sorter list when Apply is pressed.
     */
    public interface FilterApplyCallback {
        void onApply(NetworkProtocol.NetworkMessage.ItemSearchParameter searchParameters,
                     List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters);
    }

    /**
     * Category entry for the select box. The box shows its toString, which is the shared localized
     * "all" text for a null type and the type's own name otherwise.
     */
    private static class TranslatedItemType {
        final ItemType itemType;
        final String key;

        TranslatedItemType(ItemType itemType, String key) {
            this.itemType = itemType;
            this.key = key;
        }

        @Override
        public String toString() {
            if (this.itemType == null) {
                return ALL_CATEGORY;
            }
            return this.itemType.getType();
        }
    }

    /**
     * Direction entry for the select box. Its label is looked up from the locale service each time
     * toString is called.
     */
    private static class TranslatedOrderBy {
        final NetworkProtocol.NetworkMessage.TradeHouseSortOrder sortOrder;
        final String key;

        TranslatedOrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder sortOrder, String key) {
            this.sortOrder = sortOrder;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE.get(key);
        }
    }
}
