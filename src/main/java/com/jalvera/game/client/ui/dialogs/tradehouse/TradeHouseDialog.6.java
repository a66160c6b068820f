package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.V2UI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client-side trade house search dialog state: the active Pokémon filter and the list of sorters;
 * the filter window built below edits both in place.
 */
public class TradeHouseDialog {
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");

    /**
     * Maps each wire sort order to the entry shown in the order select box; a LinkedHashMap keeps
     * the box in insertion order, and the select box is filled from it, so an order missing here
     * cannot be chosen or preselected.
     */
    private static final Map<NetworkProtocol.NetworkMessage.TradeHouseSortOrder, OrderBy> ORDER_BY_MAP = new LinkedHashMap<>();

    private NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter;

    private VisTextField.VisTextFieldStyle searchFieldStyle;

    /**
     * Only the first sorter is read back into the UI, and apply always leaves this list with zero
     * or one entry.
     */
    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters;

    // Sort order entry shown in the select box with its localized label
    private static class OrderBy {
        final NetworkProtocol.NetworkMessage.TradeHouseSortOrder type;
        final String key;

        private OrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public String toString() {
            // The select box shows items through toString, so the label comes from the locale
            // table rather than from the raw key.
            return LOCALE_SERVICE.get(key);
        }
    }

    // ================================== FILTER ==================================
    private VisTable getPokemonFilterTableOld(PBOWindow window) {
        VisTable table = new VisTable();
        table.pad(6);

        // Each select box starts with an "All" entry that means "no filter"; apply checks for this
        // literal to leave the matching field unset.
        Array<String> selectBoxPokemonType1Items = new Array<>();
        selectBoxPokemonType1Items.add("All");
        Array<String> selectBoxPokemonType2Items = new Array<>();
        selectBoxPokemonType2Items.add("All");

        for (PokemonType pokemonType : PokemonType.values()) {
            String type = pokemonType.toString();

            // Turns the enum name into capitalized form, e.g. "FIRE" becomes "Fire"; the locale is
            // fixed to English so case conversion does not change with the device language.
            String convertedType = type.substring(0, 1).toUpperCase(Locale.ENGLISH) + type.substring(1).toLowerCase(Locale.ENGLISH);

            selectBoxPokemonType1Items.add(convertedType);
            selectBoxPokemonType2Items.add(convertedType);
        }

        VisSelectBox<String> pokemonType1Category = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        pokemonType1Category.setItems(selectBoxPokemonType1Items);

        VisSelectBox<String> pokemonType2Category = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        pokemonType2Category.setItems(selectBoxPokemonType2Items);

        CheckBox shinyBox = new CheckBox("", UIUtils.getCheckBoxStyle());
        shinyBox.setChecked(currentPokemonSearchParameter.hasShiny() && currentPokemonSearchParameter.getShiny());

        CheckBox alphaBox = new CheckBox("", UIUtils.getCheckBoxStyle());
        alphaBox.setChecked(currentPokemonSearchParameter.hasAlpha() && currentPokemonSearchParameter.getAlpha());

        Array<String> selectBoxNatureItems = new Array<>();
        selectBoxNatureItems.add("All");

        // Copied into a new list so sorting does not touch whatever collection the nature service
        // returns.
        List<String> result = new ArrayList<>(NatureService.getNatures());

        Collections.sort(result);

        selectBoxNatureItems.addAll(result.toArray(new String[0]));

        Array<String> rarityItems = new Array<>();
        rarityItems.add("All");

        Array<String> regionItems = new Array<>();
        regionItems.add("All");

        for (PBORegion value : PBORegion.values()) {
            regionItems.add(value.getName());
        }

        for (Rarity value : Rarity.values()) {
            rarityItems.add(value.toString());
        }

        VisSelectBox<String> natureCategory = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        natureCategory.setItems(selectBoxNatureItems);

        VisSelectBox<String> rarityCategory = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        rarityCategory.setItems(rarityItems);

        VisSelectBox<String> regionCategory = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        regionCategory.setItems(regionItems);

        VisSelectBox<String> sortCategorySelectBox = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        VisSelectBox<OrderBy> orderBySelectBox = new VisSelectBox<>(UIUtils.getDefaultMiniSelectBoxStyle());

        List<OrderBy> list = new ArrayList<>(ORDER_BY_MAP.values());

        // These literals must match the strings compared in the preselect switch and in the apply
        // handler; renaming one here without the others makes that category unselectable or fall
        // through to the IV sort.
        sortCategorySelectBox.setItems("None", "Name", "Price", "Level", "Rarity", "Total IVs", "Date");

        OrderBy[] newItems = list.toArray(new OrderBy[0]);

        orderBySelectBox.setItems(newItems);

        if (currentPokemonSearchParameter.hasType1()) {
            // The stored type is an ordinal into PokemonType.values(), the same index apply
            // writes, so reordering the enum changes the meaning of saved filters. The preselected
            // value is the raw enum name, not the capitalized label in the list.
            PokemonType pokemonType = PokemonType.values()[currentPokemonSearchParameter.getType1()];

            pokemonType1Category.setSelected(pokemonType.toString());
        } else {
            pokemonType1Category.setSelected("All");
        }

        if (currentPokemonSearchParameter.hasType2()) {
            PokemonType pokemonType = PokemonType.values()[currentPokemonSearchParameter.getType2()];

            pokemonType2Category.setSelected(pokemonType.toString());
        } else {
            pokemonType2Category.setSelected("All");
        }

        if (currentPokemonSearchParameter.hasNature()) {
            natureCategory.setSelected(currentPokemonSearchParameter.getNature());
        } else {
            natureCategory.setSelected("All");
        }

        if (currentPokemonSearchParameter.hasRarityId()) {
            // Rarity and region are stored by id and turned back into their display strings here,
            // so those strings must match the ones used to fill the boxes.
            rarityCategory.setSelected(Rarity.fromId(currentPokemonSearchParameter.getRarityId()).toString());
        } else {
            rarityCategory.setSelected("All");
        }

        if (currentPokemonSearchParameter.hasCaughtRegionId()) {
            regionCategory.setSelected(PBORegion.fromId(currentPokemonSearchParameter.getCaughtRegionId()).getName());
        } else {
            regionCategory.setSelected("All");
        }

        // With no sorter the order box is disabled; the change listener below keeps it disabled
        // whenever "None" is chosen.
        if (sorters.isEmpty()) {
            sortCategorySelectBox.setSelected("None");
            orderBySelectBox.setDisabled(true);
        } else {
            NetworkProtocol.NetworkMessage.TradeHouseEntitySorter sorter = sorters.get(0);

            // Each case selects the matching category label and the stored order; a sorter type
            // not listed leaves the default selections in place.
            switch (sorter.getType()) {
                case COST:
                    sortCategorySelectBox.setSelected("Price");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case LEVEL:
                    sortCategorySelectBox.setSelected("Level");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case NAME:
                    sortCategorySelectBox.setSelected("Name");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case RARITY:
                    sortCategorySelectBox.setSelected("Rarity");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case IV:
                    sortCategorySelectBox.setSelected("Total IVs");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case DATE:
                    sortCategorySelectBox.setSelected("Date");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                default:
                    break;
            }
        }

        // Only the enabled state follows the category; the order box keeps its last selection,
        // which apply reads even for "None".
        sortCategorySelectBox.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                orderBySelectBox.setDisabled(sortCategorySelectBox.getSelected().equalsIgnoreCase("None"));
            }
        });

        VisLabel searchByText = UIUtils.getLabel(LOCALE_SERVICE.get("ability_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);

        VisTextField word = new VisTextField();
        word.setStyle(searchFieldStyle);
        // An absent ability shows as an empty field; apply turns an empty or blank field back into
        // an unset ability.
        word.setText(currentPokemonSearchParameter.hasAbility() ? currentPokemonSearchParameter.getAbility() : "");
        word.setMessageText(LOCALE_SERVICE.get("enter_ability_text"));

        VisTable categoryTable = new VisTable();
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("type_1_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(pokemonType1Category)
                .expandX()
                .left()
                .padLeft(4)
                .padRight(5);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("type_2_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(pokemonType2Category)
                .expandX()
                .left()
                .padLeft(4)
                .padRight(5)
                .row();
        categoryTable.add().height(8).row();
        categoryTable.add().height(10).row();
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("nature_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(natureCategory)
                .expandX()
                .left()
                .padLeft(4);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("rarity_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(rarityCategory)
                .expandX()
                .left()
                .padLeft(4)
                .row();
        categoryTable.add().height(10).row();
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("region_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(regionCategory)
                .expandX()
                .left()
                .padLeft(4)
                .row();
        categoryTable.add().height(10).row();
        categoryTable.add(searchByText);
        categoryTable.add().width(8);
        categoryTable.add(word)
                .padLeft(3)
                .width(88)
                .height(17)
                .padRight(5);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("only_shiny_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(shinyBox)
                .center();
        categoryTable.add().width(10);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("only_alpha_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(alphaBox)
                .center();

        // IV spinners are limited to 0..31; each starts from the value already stored for that
        // stat in the current filter.
        IntSpinnerModel attackSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.ATK), 0, 31);
        IntSpinnerModel defenceSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.DEF), 0, 31);
        IntSpinnerModel specialAttackSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_ATK), 0, 31);
        IntSpinnerModel specialDefenceSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_DEF), 0, 31);
        IntSpinnerModel hpSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.BASE_HP), 0, 31);
        IntSpinnerModel speedSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.SPEED), 0, 31);

        Spinner hpSpinner = new Spinner("", hpSpinnerModel);
        Spinner attackSpinner = new Spinner("", attackSpinnerModel);
        Spinner defenceSpinner = new Spinner("", defenceSpinnerModel);
        Spinner specialAttackSpinner = new Spinner("", specialAttackSpinnerModel);
        Spinner specialDefenceSpinner = new Spinner("", specialDefenceSpinnerModel);
        Spinner speedSpinner = new Spinner("", speedSpinnerModel);

        VisTable ivsTable = new VisTable();
        VisImage hpLabel = new VisImage(getRegion("party_ivs_base_hp_label"));
        VisImage attackLabel = new VisImage(getRegion("party_ivs_atk_label"));
        VisImage defenceLabel = new VisImage(getRegion("party_ivs_def_label"));
        VisImage specialAttackLabel = new VisImage(getRegion("party_ivs_sp_atk_label"));
        VisImage specialDefenceLabel = new VisImage(getRegion("party_ivs_sp_def_label"));
        VisImage speedLabel = new VisImage(getRegion("party_ivs_speed_label"));

        VisTable titleTable = new VisTable();

        // Adds the label and the IV icon together as one row heading the spinner grid.
        titleTable.add(
                UIUtils.getLabel(LOCALE_SERVICE.get("search_by") + " ", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE),
                new VisImage(getRegion("party_ivs_icon_default"))
        ).row();

        ivsTable.add().height(10).row();
        ivsTable.add(
                hpLabel,
                hpSpinner.padRight(5),
                attackLabel,
                attackSpinner.padRight(5),
                defenceLabel,
                defenceSpinner.padRight(5)
        ).row();

        ivsTable.add().height(10).row();
        ivsTable.add(
                specialAttackLabel,
                specialAttackSpinner.padRight(5),
                specialDefenceLabel,
                specialDefenceSpinner.padRight(5),
                speedLabel,
                speedSpinner.padRight(5)
        );


        VisTable sortingTable = new VisTable();

        sortingTable.add(sortCategorySelectBox).width(80);
        sortingTable.add().width(8);
        sortingTable.add(orderBySelectBox);

        VisTable buttonTable = new VisTable();

        // Only the apply button is placed in the button table; the close listener is still
        // attached below.
        TextButton applyButton = V2UI.createV2UITextButton(
                LOCALE_SERVICE.get("apply_text"),
                DialogColors.INSTANCE.getSUCCESS(),
                14,
                "assets/ui/font/Tauri-Regular.ttf"
        );

        TextButton cancelButton = V2UI.createV2UITextButton(
                LOCALE_SERVICE.get("close_text"),
                DialogColors.INSTANCE.getTEXT_SECONDARY(),
                14,
                "assets/ui/font/Tauri-Regular.ttf"
        );

        buttonTable.add(applyButton).expandX().right();

        cancelButton.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                window.fadeOut();
            }
        });

        applyButton.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                // Sorters are rebuilt from scratch, so at most one sorter exists after apply.
                sorters.clear();

                String sortCategory = sortCategorySelectBox.getSelected();
                // The order is read before the category check, so the order box must always have a
                // selection even when sorting is "None".
                NetworkProtocol.NetworkMessage.TradeHouseSortOrder order = orderBySelectBox.getSelected().type;

                if (!sortCategory.equalsIgnoreCase("None")) {
                    NetworkProtocol.NetworkMessage.TradeHouseSortingType type;

                    if (sortCategory.equalsIgnoreCase("Price")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.COST;
                    } else if (sortCategory.equalsIgnoreCase("Name")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.NAME;
                    } else if (sortCategory.equalsIgnoreCase("Date")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.DATE;
                    } else if (sortCategory.equalsIgnoreCase("Level")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.LEVEL;
                    } else if (sortCategory.equalsIgnoreCase("Rarity")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.RARITY;
                    } else {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.IV;
                    }

                    sorters.add(NetworkProtocol.NetworkMessage.TradeHouseEntitySorter.newBuilder()
                            .setType(type)
                            .setTradeHouseSortOrder(order)
                            .build());
                }

                // A fresh builder is used, so every field not set below is absent from the new
                // filter rather than carried over from the old one.
                NetworkProtocol.NetworkMessage.PokemonSearchParameters.Builder pokemonSearchParameters = NetworkProtocol.NetworkMessage.PokemonSearchParameters.newBuilder();

                String promisedType1 = pokemonType1Category.getSelected().trim();

                if (!promisedType1.trim().equalsIgnoreCase("All".trim())) {
                    // Stores the enum ordinal, the same index the preselect code reads back
                    // through PokemonType.values().
                    pokemonSearchParameters.setType1(PokemonType.getValueFromString(promisedType1).ordinal());
                }

                String promisedType2 = pokemonType2Category.getSelected().trim();

                if (!promisedType2.trim().equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setType2(PokemonType.getValueFromString(promisedType2).ordinal());
                }

                String promisedNature = natureCategory.getSelected().trim();

                if (!promisedNature.trim().equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setNature(promisedNature);
                }

                String promisedRarity = rarityCategory.getSelected().trim();

                // Rarity and region clear their field explicitly on "All"; on a fresh builder this
                // matches leaving them unset.
                if (!promisedRarity.equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setRarityId(Rarity.fromName(promisedRarity).getId());
                } else {
                    pokemonSearchParameters.clearRarityId();
                }

                String promisedRegion = regionCategory.getSelected().trim();

                if (!promisedRegion.equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setCaughtRegionId(PBORegion.fromName(promisedRegion).getId());
                } else {
                    pokemonSearchParameters.clearCaughtRegionId();
                }

                String promisedAbility = word.getText().trim();

                // A blank ability after trimming is left unset, so it does not filter.
                if (!promisedAbility.isEmpty()) {
                    pokemonSearchParameters.setAbility(promisedAbility);
                }

                // Each IV spinner is written to the filter for its stat; the order of these calls
                // is free because each touches its own stat.
                setIvFilerValues(pokemonSearchParameters, attackSpinnerModel, StatType.ATK);
                setIvFilerValues(pokemonSearchParameters, defenceSpinnerModel, StatType.DEF);
                setIvFilerValues(pokemonSearchParameters, specialAttackSpinnerModel, StatType.SP_ATK);
                setIvFilerValues(pokemonSearchParameters, specialDefenceSpinnerModel, StatType.SP_DEF);
                setIvFilerValues(pokemonSearchParameters, speedSpinnerModel, StatType.SPEED);
                setIvFilerValues(pokemonSearchParameters, hpSpinnerModel, StatType.BASE_HP);

                // Shiny and alpha are always set, so an unchecked box is sent as false rather than
                // absent; the preselect code treats false and absent the same.
                pokemonSearchParameters.setShiny(shinyBox.isChecked());
                pokemonSearchParameters.setAlpha(alphaBox.isChecked());

                // The new filter replaces the old one only here, after every field has been read,
                // so closing the window leaves the previous search unchanged.
                currentPokemonSearchParameter = pokemonSearchParameters.build();

                window.fadeOut();

                // The window fades out first, then the buy view is refreshed with the new filter
                // and sorters.
                refreshBuyView();
            }
        });

        table.add(categoryTable).row();
        table.add().height(30).row();
        table.add(titleTable).expandX().center().row();
        table.add(ivsTable).row();
        table.add().height(10).row();
        table.add(UIUtils.getLabel(LOCALE_SERVICE.get("sort_by_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).row();
        table.add().height(10).row();
        table.add(sortingTable).expandY().top().row();
        table.add().height(20).row();
        table.add(buttonTable).expandY().bottom();
        // Sets the outer padding to 10, replacing the 6 given when the table was created.
        table.pad(10);

        return table;
    }
}
