/*
 * Builds a modal, movable trade-house window that edits a PokemonSearchParameters message and at
 * most one TradeHouseEntitySorter, then hands new ones to a callback. The constructor stores the
 * caller's values, and buildContent creates every widget and pre-selects it from those values.
 * Static maps, filled once at class load, supply the select-box items, with an "all" sentinel
 * first in each (Typeless, UNKNOWN, "All", null region). Apply reads the widgets back into a fresh
 * builder, skips sentinels, blank text and zero IVs, calls onApply and fades out. Cancel runs
 * onCancel and fades out, and Clear resets the widgets but leaves the window open.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.IVFilters;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSearchParameters;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseEntitySorter;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseSortOrder;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseSortingType;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget fields are assigned only inside buildContent, which the constructor calls. The
 * setCurrent… helpers, clearAllFilters and applyFilters all read those fields, so they only work
 * after that build has run.
 */
public class PokemonFilterDialog extends PBOWindow {
    /**
     * Static initialisers run in textual order. ALL_CATEGORY below calls this service, so this
     * declaration has to stay above it.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    /**
     * Resolved once when the class loads. It is the label shown for the sentinel entry in all four
     * wrapper types, so every "all" entry shows the same localized text.
     */
    private static final String ALL_CATEGORY = LOCALE_SERVICE.get("all_categories");
    
    /**
     * Sizes passed to the table cells. ELEMENT_SPACING and SECTION_PADDING separate widgets within
     * a row and between rows.
     */
    private static final float ELEMENT_SPACING = 8f;
    private static final float SECTION_PADDING = 10f;
    private static final float LABEL_WIDTH = 95f;
    private static final float SELECT_BOX_WIDTH = 160f;
    private static final float SPINNER_WIDTH = 80f;
    private static final float INPUT_FIELD_WIDTH = 160f;
    private static final float BUTTON_WIDTH = 100f;
    private static final float BUTTON_HEIGHT = 48f;
    private static final float MIN_TOUCH_SIZE = 48f;

    /**
     * SelectBox draws each item from its toString(), so this wrapper controls what the type lists
     * show. The key is the lower-cased enum text, and "all" marks the sentinel.
     */
    private static class TranslatedPokemonType {
        final PokemonType pokemonType;
        final String key;
        
        TranslatedPokemonType(PokemonType pokemonType, String key) {
            this.pokemonType = pokemonType;
            this.key = key;
        }
        
        @Override
        public String toString() {
            // Only the Typeless sentinel is built with key "all", so only that entry shows the
            // localized "all" label.
            if (key.equals("all")) {
                return ALL_CATEGORY;
            }
            // Capitalize first letter
            return key.substring(0, 1).toUpperCase() + key.substring(1);
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, and that order becomes the order of the select-box
     * items. The Typeless sentinel is put first, then each other type follows in enum declaration
     * order.
     */
    private static final Map<PokemonType, TranslatedPokemonType> POKEMON_TYPE_MAP = new LinkedHashMap<>();
    static {
        // Typeless doubles as the "no type filter" value: applyFilters leaves type1/type2 unset
        // when it is selected.
        POKEMON_TYPE_MAP.put(PokemonType.Typeless, new TranslatedPokemonType(PokemonType.Typeless, "all"));
        for (PokemonType type : PokemonType.values()) {
            // Typeless is skipped because it is already in the map as the sentinel, and None is
            // left out of the list entirely.
            if (type != PokemonType.Typeless && type != PokemonType.None) {
                // Example: a type whose toString() is "FIRE" gets key "fire" and is shown as
                // "Fire" after toString capitalises it.
                String key = type.toString().toLowerCase();
                POKEMON_TYPE_MAP.put(type, new TranslatedPokemonType(type, key));
            }
        }
    }
    
    /**
     * Unlike the type wrapper, the key is only used to detect the sentinel. Every other entry is
     * displayed with the enum's own toString().
     */
    private static class TranslatedRarity {
        final Rarity rarity;
        final String key;
        
        TranslatedRarity(Rarity rarity, String key) {
            this.rarity = rarity;
            this.key = key;
        }
        
        @Override
        public String toString() {
            if (key.equals("all")) {
                return ALL_CATEGORY;
            }
            return rarity.toString();
        }
    }
    
    /**
     * UNKNOWN goes in first as the "all rarities" entry. applyFilters omits rarityId when it is
     * selected, and the other rarities follow in declaration order.
     */
    private static final Map<Rarity, TranslatedRarity> RARITY_MAP = new LinkedHashMap<>();
    static {
        RARITY_MAP.put(Rarity.UNKNOWN, new TranslatedRarity(Rarity.UNKNOWN, "all"));
        for (Rarity rarity : Rarity.values()) {
            if (rarity != Rarity.UNKNOWN) {
                RARITY_MAP.put(rarity, new TranslatedRarity(rarity, rarity.toString().toLowerCase()));
            }
        }
    }
    
    /**
     * Displays the nature string unchanged. The lower-cased key only serves to recognise the "All"
     * sentinel.
     */
    private static class TranslatedNature {
        final String nature;
        final String key;
        
        TranslatedNature(String nature, String key) {
            this.nature = nature;
            this.key = key;
        }
        
        @Override
        public String toString() {
            if (key.equals("all")) {
                return ALL_CATEGORY;
            }
            return nature;
        }
    }
    
    /**
     * Keyed by the nature name exactly as NatureService supplies it, so setCurrentNatureSelection
     * only finds an entry when the stored nature matches that case exactly.
     */
    private static final Map<String, TranslatedNature> NATURE_MAP = new LinkedHashMap<>();
    static {
        // "All" is inserted before the sorted names, so it stays first in the list even though
        // sorting would not place it there.
        NATURE_MAP.put("All", new TranslatedNature("All", "all"));
        // Sort natures alphabetically
        List<String> sortedNatures = new ArrayList<>(NatureService.getNatures());
        // Sorting a new ArrayList leaves the collection returned by NatureService as it was.
        // Duplicate names collapse into one map entry, because put replaces the value but keeps
        // the original position.
        Collections.sort(sortedNatures);
        for (String nature : sortedNatures) {
            NATURE_MAP.put(nature, new TranslatedNature(nature, nature.toLowerCase()));
        }
    }
    
    /**
     * The null region is the sentinel here, so toString tests region rather than key. Real regions
     * show getName().
     */
    private static class TranslatedRegion {
        final PBORegion region;
        final String key;
        
        TranslatedRegion(PBORegion region, String key) {
            this.region = region;
            this.key = key;
        }
        
        @Override
        public String toString() {
            if (region == null) {
                return ALL_CATEGORY;
            }
            return region.getName();
        }
    }
    
    /**
     * LinkedHashMap accepts a null key. That lets REGION_MAP.get(null) return the "all regions"
     * entry, which clearAllFilters and setCurrentRegionSelection use.
     */
    private static final Map<PBORegion, TranslatedRegion> REGION_MAP = new LinkedHashMap<>();
    static {
        REGION_MAP.put(null, new TranslatedRegion(null, "all"));
        for (PBORegion region : PBORegion.values()) {
            REGION_MAP.put(region, new TranslatedRegion(region, region.getName().toLowerCase()));
        }
    }

    /**
     * Both type boxes hold the same wrapper instances taken from POKEMON_TYPE_MAP.
     * setSelected(POKEMON_TYPE_MAP.get(...)) matches an item because it passes one of those very
     * instances.
     */
    private SelectBox<TranslatedPokemonType> type1SelectBox;
    private SelectBox<TranslatedPokemonType> type2SelectBox;
    private SelectBox<TranslatedNature> natureSelectBox;
    private SelectBox<TranslatedRarity> raritySelectBox;
    private SelectBox<TranslatedRegion> regionSelectBox;
    private VisTextField abilityField;
    
    private VisTextField ownerField;
    private CheckBox shinyCheckBox;
    private CheckBox alphaCheckBox;
    private VisTextField originalTrainerField;
    
    /**
     * Each model is bounded 0..31. A value of 0 means "no minimum" and is left out of the IV
     * filters on apply.
     */
    private IntSpinnerModel hpModel, atkModel, defModel, spAtkModel, spDefModel, speedModel;
    /**
     * Holds plain English strings, not enums. createSortingTable, applyFilters and
     * setCurrentSortingSelection all match on the literal texts ("None", "Price", "Total IVs", …),
     * so a renamed entry has to be changed in all three.
     */
    private SelectBox<String> sortCategorySelectBox;
    
    /**
     * The label is looked up in the locale every time toString runs, unlike ALL_CATEGORY, which is
     * resolved once.
     */
    private static class TranslatedOrderBy {
        final TradeHouseSortOrder sortOrder;
        final String key;
        
        TranslatedOrderBy(TradeHouseSortOrder sortOrder, String key) {
            this.sortOrder = sortOrder;
            this.key = key;
        }
        
        @Override
        public String toString() {
            return LOCALE_SERVICE.get(key);
        }
    }

    /**
     * ASC is inserted before DESC, so it is listed first in the order box.
     */
    private static final Map<TradeHouseSortOrder, TranslatedOrderBy> ORDER_BY_MAP = new LinkedHashMap<>();
    static {
        ORDER_BY_MAP.put(TradeHouseSortOrder.ASC, new TranslatedOrderBy(TradeHouseSortOrder.ASC, "asc_text"));
        ORDER_BY_MAP.put(TradeHouseSortOrder.DESC, new TranslatedOrderBy(TradeHouseSortOrder.DESC, "desc_text"));
    }
    private SelectBox<TranslatedOrderBy> orderBySelectBox;
    
    /**
     * Read only while buildContent pre-fills the widgets. applyFilters starts a new builder, so
     * fields on this message that the dialog does not edit are not carried into the result.
     */
    private final PokemonSearchParameters currentSearchParameters;
    /**
     * A new ArrayList copy, so later changes to the caller's list do not change which sorter the
     * dialog shows.
     */
    private final List<TradeHouseEntitySorter> currentSorters;
    /**
     * Either callback may be null. Apply and Cancel check before calling and close the window in
     * both cases.
     */
    private final FilterApplyCallback onApply;
    private final Runnable onCancel;
    
    /**
     * Receives a freshly built parameters message and a sorter list that holds zero or one entry.
     */
    public interface FilterApplyCallback {
        void onApply(PokemonSearchParameters searchParameters, List<TradeHouseEntitySorter> sorters);
    }

    /**
     * Fields are assigned before buildContent because its setCurrent… helpers and
     * getInitialIVValue read currentSearchParameters and currentSorters.
     */
    public PokemonFilterDialog(PokemonSearchParameters currentParameters, List<TradeHouseEntitySorter> currentSorters, FilterApplyCallback onApply, Runnable onCancel) {
        this.currentSearchParameters = currentParameters;
        this.currentSorters = new ArrayList<>(currentSorters);
        this.onApply = onApply;
        this.onCancel = onCancel;
        
        setBackground(V2UI.getBackgroundForDialogsWithTint());
        setModal(true);
        setMovable(true);
        
        VisTable contentTable = buildContent();
        add(contentTable).pad(12f);
        
        padTop(16f);

        VisLabel titleLabel = UIUtils.getLabel(
            LOCALE_SERVICE.get("pokemon_filter_title"),
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 16),
            V2UI.INSTANCE.getCOLOR_HEADER()
        );

        // The returned title row is used below to work out a width.
        Table titleTable = addCenteredTitleWithCloseButtonCommon(titleLabel, -8, 20);
        updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());

        DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this);
        closeDialogWhenClickedOutside();
        pack();
        
        // Taking the min with 610 and then the max with 590 clamps the value to 590..610. For
        // example, a preferred width of 500 becomes 590, and one of 700 becomes 610.
        float contentWidth = Math.min(titleTable.getPrefWidth(), 610f);
        contentWidth = Math.max(contentWidth, 590f); 

        float contentHeight = contentTable.getPrefHeight() + titleTable.getPrefHeight() + 50f;

        // The window is centred first, then sized from the content table, and pack() runs again
        // after that sizing call.
        centerWindow();
        setOptimalSizeAfterPackingBasedOnContent(contentTable);
        pack();
    }
    
    /**
     * Each row is its own nested VisTable, so label and widget columns line up only within a row.
     * Every box is assigned to its field before its setCurrent… call, because that call reads the
     * field.
     */
    private VisTable buildContent() {
        VisTable content = new VisTable();
        content.pad(20f);
        
        // Combined Type 1 and Type 2 section in one row
        VisTable typesTable = new VisTable();
        typesTable.add(createSectionLabel(LOCALE_SERVICE.get("type_1_text"))).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        type1SelectBox = createPokemonTypeSelectBox();
        setCurrentType1Selection();
        typesTable.add(type1SelectBox).width(SELECT_BOX_WIDTH).height(30f);
        typesTable.add().width(24f); // Spacer
        typesTable.add(createSectionLabel(LOCALE_SERVICE.get("type_2_text"))).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        type2SelectBox = createPokemonTypeSelectBox();
        setCurrentType2Selection();
        typesTable.add(type2SelectBox).width(SELECT_BOX_WIDTH).height(30f);
        content.add(typesTable).left().padBottom(SECTION_PADDING).row();

        VisTable natureRarityTable = new VisTable();
        natureRarityTable.add(createSectionLabel(LOCALE_SERVICE.get("nature_text"))).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        natureSelectBox = createNatureSelectBox();
        setCurrentNatureSelection();
        natureRarityTable.add(natureSelectBox).width(SELECT_BOX_WIDTH).height(30f);
        natureRarityTable.add().width(24f); // Spacer
        natureRarityTable.add(createSectionLabel(LOCALE_SERVICE.get("rarity_text"))).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        raritySelectBox = createRaritySelectBox();
        setCurrentRaritySelection();
        natureRarityTable.add(raritySelectBox).width(SELECT_BOX_WIDTH).height(30f);
        content.add(natureRarityTable).left().padBottom(SECTION_PADDING).row();

        VisTable regionAbilityTable = new VisTable();
        regionAbilityTable.add(createSectionLabel(LOCALE_SERVICE.get("region_text"))).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        regionSelectBox = createRegionSelectBox();
        setCurrentRegionSelection();
        regionAbilityTable.add(regionSelectBox).width(SELECT_BOX_WIDTH).height(30f);
        regionAbilityTable.add().width(24f); // Spacer
        regionAbilityTable.add(createSectionLabel(LOCALE_SERVICE.get("ability_text"))).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        abilityField = new VisTextField("", V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE());
        abilityField.setMessageText(LOCALE_SERVICE.get("enter_ability_text"));
        // The text is filled in only when the parameter is present; otherwise the field stays
        // empty and shows its hint text.
        if (currentSearchParameters.hasAbility()) {
            abilityField.setText(currentSearchParameters.getAbility());
        }
        regionAbilityTable.add(abilityField).width(INPUT_FIELD_WIDTH).height(30f);
        content.add(regionAbilityTable).left().padBottom(SECTION_PADDING).row();

        VisTable ownerTable = new VisTable();
        ownerTable.add(createSectionLabel(LOCALE_SERVICE.get("owner_text"))).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        ownerField = new VisTextField("", V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE());
        ownerField.setMessageText(LOCALE_SERVICE.get("owner_placeholder"));
        // The owner and OT fields are 1.5 × 160 = 240 wide, since each sits alone on its row.
        ownerTable.add(ownerField).width(INPUT_FIELD_WIDTH * 1.5f).height(30f);
        content.add(ownerTable).left().padBottom(SECTION_PADDING).row();

        // Pre-fill with current owner filter if exists
        if (currentSearchParameters.hasOwnerFilter()) {
            ownerField.setText(currentSearchParameters.getOwnerFilter());
        }

        VisTable otTable = new VisTable();
        // createSectionLabel appends the colon, so this shows "OT:".
        otTable.add(createSectionLabel("OT")).width(LABEL_WIDTH).padRight(ELEMENT_SPACING);
        originalTrainerField = new VisTextField("", V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE());
        originalTrainerField.setMessageText("Enter original trainer name");
        if (currentSearchParameters.hasOriginalTrainer()) {
            originalTrainerField.setText(currentSearchParameters.getOriginalTrainer());
        }
        otTable.add(originalTrainerField).width(INPUT_FIELD_WIDTH * 1.5f).height(30f);
        content.add(otTable).left().padBottom(SECTION_PADDING).row();

        VisTable checkboxTable = new VisTable();
        shinyCheckBox = new CheckBox(" " + LOCALE_SERVICE.get("only_shiny_text"), V2UI.INSTANCE.checkBoxStyle());
        // Checked only when the field is present and true. applyFilters always sets shiny, so a
        // stored false comes back as unchecked.
        shinyCheckBox.setChecked(currentSearchParameters.hasShiny() && currentSearchParameters.getShiny());
        checkboxTable.add(shinyCheckBox).padRight(24f);
        
        alphaCheckBox = new CheckBox(" " + LOCALE_SERVICE.get("only_alpha_text"), V2UI.INSTANCE.checkBoxStyle());
        alphaCheckBox.setChecked(currentSearchParameters.hasAlpha() && currentSearchParameters.getAlpha());
        checkboxTable.add(alphaCheckBox);
        content.add(checkboxTable).center().padBottom(SECTION_PADDING).row();

        content.add(createSectionLabel(LOCALE_SERVICE.get("iv_filter_title"))).left().padBottom(ELEMENT_SPACING).row();
        // The spinner models are created here, and applyFilters and clearAllFilters use them
        // later.
        VisTable ivTable = createIVFilterTable();
        content.add(ivTable).left().padBottom(SECTION_PADDING).row();

        content.add(createSectionLabel(LOCALE_SERVICE.get("sort_by_text"))).left().padBottom(ELEMENT_SPACING).row();
        VisTable sortingTable = createSortingTable();
        content.add(sortingTable).left().padBottom(SECTION_PADDING).row();

        VisTable buttonTable = createButtonTable();
        content.add(buttonTable).center().row();

        return content;
    }
    
    /**
     * Builds six spinners in two rows of three, with an empty cell ELEMENT_SPACING high between
     * the rows. Each model starts from any IV minimum already stored for that stat.
     */
    private VisTable createIVFilterTable() {
        VisTable ivTable = new VisTable();
        
        // getInitialIVValue returns 0 when no filter exists for the stat, which is also the
        // model's lower bound.
        hpModel = new IntSpinnerModel(getInitialIVValue(StatType.BASE_HP), 0, 31);
        atkModel = new IntSpinnerModel(getInitialIVValue(StatType.ATK), 0, 31);
        defModel = new IntSpinnerModel(getInitialIVValue(StatType.DEF), 0, 31);
        spAtkModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_ATK), 0, 31);
        spDefModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_DEF), 0, 31);
        speedModel = new IntSpinnerModel(getInitialIVValue(StatType.SPEED), 0, 31);
        
        VisTable row1 = new VisTable();
        row1.add(createIVSpinner("HP", hpModel)).padRight(FIFTEEN_F);
        row1.add(createIVSpinner("Atk", atkModel)).padRight(FIFTEEN_F);
        row1.add(createIVSpinner("Def", defModel));
        ivTable.add(row1).row();
        
        ivTable.add().height(ELEMENT_SPACING).row();
        
        VisTable row2 = new VisTable();
        row2.add(createIVSpinner("SpA", spAtkModel)).padRight(FIFTEEN_F);
        row2.add(createIVSpinner("SpD", spDefModel)).padRight(FIFTEEN_F);
        row2.add(createIVSpinner("Spe", speedModel));
        ivTable.add(row2).row();
        
        return ivTable;
    }
    
    /**
     * The spinner is given an empty name because ivLabel supplies the visible text. The passed
     * model is the same object kept in the field, so reading that model later gives the spinner's
     * current value.
     */
    private VisTable createIVSpinner(String label, IntSpinnerModel model) {
        VisTable container = new VisTable();
        
        VisLabel ivLabel = UIUtils.getLabel(
            label,
            FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
            DialogColors.INSTANCE.getTEXT_SECONDARY()
        );
        
        // The spinner edits the given model directly, so no listener is needed to copy its value
        // back.
        Spinner spinner = new Spinner("", model);
        
        container.add(ivLabel).width(35f).padRight(FOUR_F);
        container.add(spinner).width(80f);
        
        return container;
    }
    
    /**
     * Both boxes get their items before setCurrentSortingSelection runs, because that call selects
     * from them.
     */
    private VisTable createSortingTable() {
        VisTable sortingTable = new VisTable();
        
        sortCategorySelectBox = new V2UI.SelectBoxBuilder<String>().build();
        Array<String> categories = new Array<>();
        categories.add("None");
        categories.add("Name");
        categories.add("Price");
        categories.add("Level");
        categories.add("Rarity");
        categories.add("Total IVs");
        categories.add("Date");
        sortCategorySelectBox.setItems(categories);
        
        orderBySelectBox = new V2UI.SelectBoxBuilder<TranslatedOrderBy>().build();
        List<TranslatedOrderBy> orderByList = new ArrayList<>(ORDER_BY_MAP.values());
        orderBySelectBox.setItems(orderByList.toArray(new TranslatedOrderBy[0]));
        
        // This runs before the listener below is attached, so the initial selection sets the order
        // box's disabled state itself.
        setCurrentSortingSelection();
        
        sortCategorySelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Ordering means nothing without a category. Example: choosing "Price" re-enables
                // the box, and choosing "None" disables it again.
                orderBySelectBox.setDisabled(sortCategorySelectBox.getSelected().equalsIgnoreCase("None"));
            }
        });
        
        sortingTable.add(sortCategorySelectBox).width(SELECT_BOX_WIDTH).height(30f).padRight(ELEMENT_SPACING);
        sortingTable.add(orderBySelectBox).width(110f).height(30f);
        
        return sortingTable;
    }
    
    /**
     * Clear, Cancel and Apply sit left to right at 100 × 48 each.
     */
    private VisTable createButtonTable() {
        VisTable buttonTable = new VisTable();
        
        TextButton clearBtn = V2UI.createV2UITextButton(LOCALE_SERVICE.get("clear"), DialogColors.INSTANCE.getWARNING(), 14, "assets/ui/font/Tauri-Regular.ttf");
        clearBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                clearAllFilters();
            }
        });
        
        TextButton cancelBtn = V2UI.createV2UITextButton(LOCALE_SERVICE.get("cancel_text"), DialogColors.INSTANCE.getTEXT_SECONDARY(), 14, "assets/ui/font/Tauri-Regular.ttf");
        cancelBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // onCancel runs before the fade, and the window closes even when no cancel
                // callback was given.
                if (onCancel != null) {
                    onCancel.run();
                }
                fadeOut();
            }
        });
        
        TextButton applyBtn = V2UI.createV2UITextButton(LOCALE_SERVICE.get("apply_text"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
        applyBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                applyFilters();
            }
        });
        
        buttonTable.add(clearBtn).size(BUTTON_WIDTH, BUTTON_HEIGHT).padRight(ELEMENT_SPACING);
        buttonTable.add(cancelBtn).size(BUTTON_WIDTH, BUTTON_HEIGHT).padRight(ELEMENT_SPACING);
        buttonTable.add(applyBtn).size(BUTTON_WIDTH, BUTTON_HEIGHT);
        
        return buttonTable;
    }
    
    /**
     * Selects each sentinel entry and sets every spinner to 0, the values applyFilters treats as
     * "no filter". The window stays open, and nothing is sent until Apply.
     */
    private void clearAllFilters() {
        type1SelectBox.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
        type2SelectBox.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
        natureSelectBox.setSelected(NATURE_MAP.get("All"));
        raritySelectBox.setSelected(RARITY_MAP.get(Rarity.UNKNOWN));
        regionSelectBox.setSelected(REGION_MAP.get(null));
        abilityField.clear();
        ownerField.clear();
        shinyCheckBox.setChecked(false);
        alphaCheckBox.setChecked(false);
        originalTrainerField.clear();
        
        hpModel.setValue(0);
        atkModel.setValue(0);
        defModel.setValue(0);
        spAtkModel.setValue(0);
        spDefModel.setValue(0);
        speedModel.setValue(0);
        
        // The order box is disabled directly here, so it ends up disabled however the change
        // listener reacts to a programmatic selection. The previously chosen order is left as it
        // was.
        sortCategorySelectBox.setSelected("None");
        orderBySelectBox.setDisabled(true);
    }
    
    /**
     * Starts from an empty builder, so only the filters shown in the dialog end up in the result.
     * Each sentinel, blank text field or zero spinner simply leaves its field unset.
     */
    private void applyFilters() {
        PokemonSearchParameters.Builder builder = PokemonSearchParameters.newBuilder();
        
        TranslatedPokemonType selectedType1 = type1SelectBox.getSelected();
        if (selectedType1.pokemonType != PokemonType.Typeless) {
            // Types travel as ordinals, so this encoding depends on the declaration order of
            // PokemonType. Example: Typeless in box 1 and a real type in box 2 sets only type2.
            builder.setType1(selectedType1.pokemonType.ordinal());
        }
        
        TranslatedPokemonType selectedType2 = type2SelectBox.getSelected();
        if (selectedType2.pokemonType != PokemonType.Typeless) {
            builder.setType2(selectedType2.pokemonType.ordinal());
        }
        
        TranslatedNature selectedNature = natureSelectBox.getSelected();
        if (!selectedNature.nature.equals("All")) {
            builder.setNature(selectedNature.nature);
        }
        
        TranslatedRarity selectedRarity = raritySelectBox.getSelected();
        if (selectedRarity.rarity != Rarity.UNKNOWN) {
            // Rarity and region are sent through their getId() values, not ordinals, and
            // setCurrentRaritySelection / setCurrentRegionSelection turn them back with fromId.
            builder.setRarityId(selectedRarity.rarity.getId());
        }
        
        TranslatedRegion selectedRegion = regionSelectBox.getSelected();
        if (selectedRegion.region != null) {
            builder.setCaughtRegionId(selectedRegion.region.getId());
        }
        
        // Trimmed first, so input made only of spaces counts as empty and is not sent.
        String ability = abilityField.getText().trim();
        if (!ability.isEmpty()) {
            builder.setAbility(ability);
        }
        
        String originalTrainer = originalTrainerField.getText().trim();
        if (!originalTrainer.isEmpty()) {
            builder.setOriginalTrainer(originalTrainer);
        }
        
        // Always set, even to false. The receiver therefore sees hasShiny()/hasAlpha() as true
        // every time this dialog applies.
        builder.setShiny(shinyCheckBox.isChecked());
        builder.setAlpha(alphaCheckBox.isChecked());
        
        setIVFilterValues(builder, hpModel, StatType.BASE_HP);
        setIVFilterValues(builder, atkModel, StatType.ATK);
        setIVFilterValues(builder, defModel, StatType.DEF);
        setIVFilterValues(builder, spAtkModel, StatType.SP_ATK);
        setIVFilterValues(builder, spDefModel, StatType.SP_DEF);
        setIVFilterValues(builder, speedModel, StatType.SPEED);
        
        List<TradeHouseEntitySorter> sorters = new ArrayList<>();
        String selectedSortCategory = sortCategorySelectBox.getSelected();
        // Maps the category text to a sorting type. A text that matches no branch leaves sortType
        // null, and no sorter is added.
        if (!selectedSortCategory.equalsIgnoreCase("None")) {
            TradeHouseSortingType sortType = null;
            if (selectedSortCategory.equalsIgnoreCase("Price")) {
                sortType = TradeHouseSortingType.COST;
            } else if (selectedSortCategory.equalsIgnoreCase("Name")) {
                sortType = TradeHouseSortingType.NAME;
            } else if (selectedSortCategory.equalsIgnoreCase("Date")) {
                sortType = TradeHouseSortingType.DATE;
            } else if (selectedSortCategory.equalsIgnoreCase("Level")) {
                sortType = TradeHouseSortingType.LEVEL;
            } else if (selectedSortCategory.equalsIgnoreCase("Rarity")) {
                sortType = TradeHouseSortingType.RARITY;
            } else if (selectedSortCategory.equalsIgnoreCase("Total IVs")) {
                sortType = TradeHouseSortingType.IV;
            }
            
            if (sortType != null) {
                // The order is read from the order box here. Example: "Total IVs" with DESC
                // selected yields a single IV/DESC sorter.
                TradeHouseSortOrder sortOrder = orderBySelectBox.getSelected().sortOrder;
                sorters.add(TradeHouseEntitySorter.newBuilder()
                        .setType(sortType)
                        .setTradeHouseSortOrder(sortOrder)
                        .build());
            }
        }

        // The owner text is sent as typed, with no trim, and only when it is non-empty.
        if (!ownerField.isEmpty() && !ownerField.getText().isEmpty()) {
            builder.setOwnerFilter(ownerField.getText());
        }

        // The callback runs before fadeOut, so it gets the new values while the window is still on
        // stage.
        if (onApply != null) {
            onApply.onApply(builder.build(), sorters);
        }
        
        fadeOut();
    }

    
    /**
     * Adds an IVFilters entry only for values above zero. Example: SpA set to 25 adds {type =
     * SP_ATK.ordinal(), minimumIVs = 25}, while a spinner left at 0 adds nothing.
     */
    private void setIVFilterValues(PokemonSearchParameters.Builder builder, IntSpinnerModel spinnerModel, StatType statType) {
        if (spinnerModel.getValue() > 0) {
            builder.addIvFilters(IVFilters.newBuilder()
                    .setType(statType.ordinal())
                    .setMinimumIVs(spinnerModel.getValue())
                    .build());
        }
    }
    
    /**
     * Matches on the stat's ordinal, the same encoding setIVFilterValues writes. The first
     * matching filter wins, and 0 is returned when none exists.
     */
    private int getInitialIVValue(StatType statType) {
        for (IVFilters ivFilter : currentSearchParameters.getIvFiltersList()) {
            if (ivFilter.getType() == statType.ordinal()) {
                return ivFilter.getMinimumIVs();
            }
        }
        return 0;
    }
    
    /**
     * The stored value is an ordinal, so it indexes PokemonType.values() directly. With no type1
     * the Typeless sentinel is selected.
     */
    private void setCurrentType1Selection() {
        if (currentSearchParameters.hasType1()) {
            PokemonType type = PokemonType.values()[currentSearchParameters.getType1()];
            type1SelectBox.setSelected(POKEMON_TYPE_MAP.get(type));
        } else {
            type1SelectBox.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
        }
    }
    
    private void setCurrentType2Selection() {
        if (currentSearchParameters.hasType2()) {
            PokemonType type = PokemonType.values()[currentSearchParameters.getType2()];
            type2SelectBox.setSelected(POKEMON_TYPE_MAP.get(type));
        } else {
            type2SelectBox.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
        }
    }
    
    /**
     * Looks the name up by its exact text. With no nature set, the "All" entry is selected.
     */
    private void setCurrentNatureSelection() {
        if (currentSearchParameters.hasNature()) {
            natureSelectBox.setSelected(NATURE_MAP.get(currentSearchParameters.getNature()));
        } else {
            natureSelectBox.setSelected(NATURE_MAP.get("All"));
        }
    }
    
    /**
     * Rarity.fromId reverses the getId() encoding used in applyFilters.
     */
    private void setCurrentRaritySelection() {
        if (currentSearchParameters.hasRarityId()) {
            Rarity rarity = Rarity.fromId(currentSearchParameters.getRarityId());
            raritySelectBox.setSelected(RARITY_MAP.get(rarity));
        } else {
            raritySelectBox.setSelected(RARITY_MAP.get(Rarity.UNKNOWN));
        }
    }
    
    /**
     * PBORegion.fromId reverses the getId() encoding. With no region set, the null key picks the
     * "all regions" entry.
     */
    private void setCurrentRegionSelection() {
        if (currentSearchParameters.hasCaughtRegionId()) {
            PBORegion region = PBORegion.fromId(currentSearchParameters.getCaughtRegionId());
            regionSelectBox.setSelected(REGION_MAP.get(region));
        } else {
            regionSelectBox.setSelected(REGION_MAP.get(null));
        }
    }
    
    /**
     * Only the first sorter is shown. applyFilters builds at most one, so any further sorters in
     * the caller's list are not sent back.
     */
    private void setCurrentSortingSelection() {
        if (currentSorters.isEmpty()) {
            sortCategorySelectBox.setSelected("None");
            orderBySelectBox.setDisabled(true);
        } else {
            TradeHouseEntitySorter sorter = currentSorters.get(0);
            switch (sorter.getType()) {
                case COST:
                    sortCategorySelectBox.setSelected("Price");
                    break;
                case LEVEL:
                    sortCategorySelectBox.setSelected("Level");
                    break;
                case NAME:
                    sortCategorySelectBox.setSelected("Name");
                    break;
                case RARITY:
                    sortCategorySelectBox.setSelected("Rarity");
                    break;
                case IV:
                    sortCategorySelectBox.setSelected("Total IVs");
                    break;
                case DATE:
                    sortCategorySelectBox.setSelected("Date");
                    break;
                default:
                    sortCategorySelectBox.setSelected("None");
                    break;
            }
            // The order box is filled and enabled only when a category matched. Example: a
            // DATE/DESC sorter selects "Date" and the DESC entry.
            if (!sortCategorySelectBox.getSelected().equals("None")) {
                orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                orderBySelectBox.setDisabled(false);
            }
        }
    }

    /**
     * Every call builds a new box but fills it with the shared wrapper instances from the map, in
     * map order, so the sentinel comes first.
     */
    private SelectBox<TranslatedPokemonType> createPokemonTypeSelectBox() {
        SelectBox<TranslatedPokemonType> selectBox = new V2UI.SelectBoxBuilder<TranslatedPokemonType>().build();
        List<TranslatedPokemonType> types = new ArrayList<>(POKEMON_TYPE_MAP.values());
        selectBox.setItems(types.toArray(new TranslatedPokemonType[0]));
        return selectBox;
    }

    /**
     * Items come from NATURE_MAP in insertion order: "All", then the natures in alphabetical
     * order.
     */
    private SelectBox<TranslatedNature> createNatureSelectBox() {
        SelectBox<TranslatedNature> selectBox = new V2UI.SelectBoxBuilder<TranslatedNature>().build();
        selectBox.setMaxListCount(10); // Limit visible rows to 10
        List<TranslatedNature> natures = new ArrayList<>(NATURE_MAP.values());
        selectBox.setItems(natures.toArray(new TranslatedNature[0]));
        return selectBox;
    }

    /**
     * Items come from RARITY_MAP in insertion order, with the UNKNOWN "all" entry first.
     */
    private SelectBox<TranslatedRarity> createRaritySelectBox() {
        SelectBox<TranslatedRarity> selectBox = new V2UI.SelectBoxBuilder<TranslatedRarity>().build();
        List<TranslatedRarity> rarities = new ArrayList<>(RARITY_MAP.values());
        selectBox.setItems(rarities.toArray(new TranslatedRarity[0]));
        return selectBox;
    }

    /**
     * Items come from REGION_MAP, with the null-region "all" entry first, then each PBORegion in
     * declaration order.
     */
    private SelectBox<TranslatedRegion> createRegionSelectBox() {
        SelectBox<TranslatedRegion> selectBox = new V2UI.SelectBoxBuilder<TranslatedRegion>().build();
        List<TranslatedRegion> regions = new ArrayList<>(REGION_MAP.values());
        selectBox.setItems(regions.toArray(new TranslatedRegion[0]));
        return selectBox;
    }

    /**
     * Appends a colon to every section label, including the untranslated "OT" one.
     */
    private VisLabel createSectionLabel(String text) {
        return UIUtils.getLabel(
                 text + ":",
                FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 13),
                DialogColors.INSTANCE.getTEXT_PRIMARY()
        );
    }

    // Reusable constants
    private static final float FOUR_F = 4f;
    /**
     * Both are compile-time constants, so they are inlined wherever used, and their position after
     * the methods does not matter. FIFTEEN_F spaces the IV columns, and FOUR_F separates each IV
     * label from its spinner.
     */
    private static final float FIFTEEN_F = 15f;
}
