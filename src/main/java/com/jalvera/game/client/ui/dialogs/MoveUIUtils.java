/*
 * Builds move-information widgets and tooltips from the move list loaded from
 * assets/data/moves.json. attachMoveDescriptionToolTip looks a move up and wraps getMoveDataTable
 * in a delayed tooltip. getMoveDataTable stacks a gold title, a wrapped description, a row of type
 * icons and gold-headed stat rows. The other public methods pass lookups straight to the shared
 * list.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.widget.PBOTooltip;

import java.util.Locale;

public class MoveUIUtils {
    /**
     * Fetched once at class initialisation, so moves.json must already be loaded in the main asset
     * loader before any method here is first used.
     */
    private static final MoveListDataWrapper MOVE_LIST = ClientModule.getInjector().getMainAssetLoader().get("assets/data/moves.json", MoveListDataWrapper.class);

    private MoveUIUtils() {
    }

    public static MoveListDataWrapper.MoveData getMoveData(String moveName) {
        return MOVE_LIST.getMoveData(moveName);
    }

    public static void attachMoveDescriptionToolTip(final Actor actor, final String moveName) {
        final MoveListDataWrapper.MoveData moveData = MOVE_LIST.getMoveData(moveName);
        // An unknown move name gives null data, and the actor silently gets no tooltip.
        if (moveData != null) {
            VisTable root = getMoveDataTable(moveData, 130);
            root.background(UIUtils.getNinePatch("tooltip_blue"));
            final PBOTooltip tooltipAndAttachToActor = UIUtils.createTooltipAndAttachToActor(root, actor);
            // The tooltip shows after 0.3 seconds and appears with no fade.
            tooltipAndAttachToActor.setAppearDelayTime(0.3f);
            tooltipAndAttachToActor.setFadeTime(0);
        }
    }

    public static VisTable getMoveDataTable(final MoveListDataWrapper.MoveData moveData, final int width) {
        final VisTable root = new VisTable();
        final VisTable titleTable = new VisTable();
        titleTable.add(UIUtils.getLabel(moveData.getTranslatedName(), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GOLD)).row();
        root.add(titleTable).expandY().top().row();
        root.add().height(6).row();
        final VisTable descriptionTable = new VisTable();
        final VisLabel descriptionLabel = UIUtils.getLabel(moveData.getDescription(), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
        // Enables color markup on the small font, which the "[GOLD]...[]" tags in the stat headers
        // need in order to render as color instead of literal text.
        UIUtils.getFont("assets/ui/font/tc_fonts/tc_default_small.ttf").getData().markupEnabled = true;
        descriptionLabel.setWrap(true);
        // The wrapped description is pinned to the given width with a fixed height of 20.
        descriptionTable.add(descriptionLabel).width(width).height(20).expandX().center().pad(6).row();
        descriptionTable.add().height(6).row();
        descriptionTable.add(getTypeRow(moveData)).width(width).expandX().center().row();
        descriptionTable.add().height(6).row();
        descriptionTable.add(getLabelRow(LocaleService.COMMON.get("power_header"), moveData.power)).width(width).expandX().center().row();
        descriptionTable.add(getLabelRow(LocaleService.COMMON.get("accuracy_header"), moveData.accuracy)).width(width).expandX().center().row();
        descriptionTable.add(getLabelRow(LocaleService.COMMON.get("pp_header"), moveData.pp)).width(width).expandX().center().row();
        root.add(descriptionTable).expandX().center().row();
        root.add().height(4).row();
        return root;
    }

    private static VisTable getTypeRow(final MoveListDataWrapper.MoveData moveData) {
        final VisTable root = new VisTable();
        // Icon names come from enum constant names: a type named WATER uses region "water_large",
        // and a secondary category named SPECIAL uses "special_move_icon".
        root.add(new VisImage(UIUtils.getTextureRegion(moveData.type.name().toLowerCase(Locale.ENGLISH) + "_large")));
        root.add().width(2);
        root.add(new VisImage(UIUtils.getTextureRegion(moveData.moveTypeSecondary.name().toLowerCase(Locale.ENGLISH) + "_move_icon")));
        return root;
    }

    private static VisTable getLabelRow(final String header, final int value) {
        final VisTable row = new VisTable();
        // Header 60, gap 10 and value 20 sum to 90, which fits within the 130 width used for
        // tooltips.
        final VisLabel headerLabel = UIUtils.getLabel("[GOLD]" + header + "[]", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
        final VisLabel dataLabel = UIUtils.getLabel(String.valueOf(value), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
        row.add(headerLabel).width(60);
        row.add().width(10);
        row.add(dataLabel).width(20);
        return row;
    }

    /**
     * Both overloads delegate to the move list, one by numeric id and one by move name.
     */
    public static String getTranslatedMoveName(final int moveId) {
        return MOVE_LIST.getTranslatedMoveName(moveId);
    }

    public static String getTranslatedMoveName(final String moveName) {
        return MOVE_LIST.getTranslatedMoveName(moveName);
    }

}
