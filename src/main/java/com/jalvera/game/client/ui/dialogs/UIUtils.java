package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.Tooltip;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsNew;
import com.jalvera.game.client.ui.dialogs.trainer.InformationLabel;
import com.jalvera.game.client.ui.widget.AutoScrollPane;
import com.jalvera.game.client.ui.widget.PBOTooltip;
import com.jalvera.game.client.ui.widget.SoundImageButton;
import com.jalvera.game.client.util.Function;
import com.jalvera.game.client.util.Predicate;
import com.jalvera.game.client.util.StringExtensionsKt;
import com.jalvera.game.client.util.Supplier;
import com.jalvera.game.client.util.V2UI;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for building scene2d and VisUI widgets and styles, plus a reference-counted cache
 * for textures loaded outside the asset loader. The class has no instances.
 */
public class UIUtils {
	public static final Color PBO_BLUE = Color.valueOf("#009cff");

	/**
	 * This must stay declared above every static field that reads assets. Static initialisers run
	 * in textual order, so TOOLTIP_LABEL_STYLE and the static block below would see a null loader
	 * if this moved down.
	 */
	private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

	/**
	 * The font is fetched once, when the class loads. The loader must already hold it at that
	 * moment.
	 */
	private static final Label.LabelStyle TOOLTIP_LABEL_STYLE = new Label.LabelStyle(
			ASSET_LOADER.get("assets/ui/font/monospace_12.ttf", BitmapFont.class), Color.WHITE);

	private static final ScrollPane.ScrollPaneStyle SCROLL_PANE_STYLE = new ScrollPane.ScrollPaneStyle();

	/**
	 * This copies the skin's tooltip style so that clearing its background below leaves the skin's
	 * own style untouched. The tooltips built here draw their own backdrop instead.
	 */
	public static final Tooltip.TooltipStyle TOOLTIP_STYLE = new Tooltip.TooltipStyle(
			VisUI.getSkin().get(Tooltip.TooltipStyle.class));

	// Static texture cache to track directly loaded textures (single source of truth)
	private static final Map<String, Texture> DIRECTLY_LOADED_TEXTURES = new HashMap<>();
	
	// Reference counter for each texture to track its usage
	private static final Map<String, AtomicInteger> DIRECTLY_LOADED_TEXTURES_REF_COUNT = new HashMap<>();

	static {
		// This is cleared because the tooltip builders supply their own background through a
		// container or an InformationLabel. Keeping both would draw two frames.
		TOOLTIP_STYLE.background = null;

		// This template is never handed out directly. getDefaultScrollPaneStyle returns a copy of
		// it.
		SCROLL_PANE_STYLE.vScrollKnob = getNinePatch("scrollbar");
		SCROLL_PANE_STYLE.hScrollKnob = getNinePatch("scrollbar_horizontal");
	}

	private UIUtils() {
	}

	public static AssetLoader getAssetLoader() {
		return ASSET_LOADER;
	}

	/**
	 * Returns a image button with default button styles - up, hover, click
	 *
	 * This assumes that a separate file is present for image hover press.
	 * Checked resource is buttonName_checked
	 *
	 * @param buttonName button name
	 * @return VisImageButton
	 */
	public static VisImageButton getImageButtonWithStandardChecked(String buttonName,
																   Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		// This starts from the hover-as-checked style and then replaces checked with the dedicated
		// "_checked" region. That region must exist in the atlas.
		VisImageButton imageButton = getImageButton(buttonName, textureRegionDrawableFunction);
		imageButton.getStyle().checked = textureRegionDrawableFunction.apply(buttonName + "_checked");
		return imageButton;
	}

	public static VisImageButton getImageButtonWithStandardChecked(String buttonName) {
		return getImageButtonWithStandardChecked(buttonName, UIUtils::getTextureRegion);
	}

	/**
	 * Returns a image button with default button styles buttonName_hover for hover and buttonName_clicked for click
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return VisImageButton
	 */
	public static VisImageButton getImageButton(String buttonName) {
		return getImageButton(buttonName, UIUtils::getTextureRegion);
	}

	/**
	 * The checked state uses the hover image, the same as getImageButton. The only difference is
	 * that the button is built as a SoundImageButton.
	 */
	public static VisImageButton getSoundImageButton(String buttonName) {
		VisImageButton.VisImageButtonStyle buttonStyle =
				getImageButtonStyleWithCheckedAsHoverButton(buttonName, UIUtils::getTextureRegion);
		return new SoundImageButton(buttonStyle);
	}

	/**
	 * Returns a image button with default button styles buttonName_hover for hover and buttonName_clicked for click
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return VisImageButton
	 */
	public static VisImageButton getImageButton(String buttonName,
												Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		// Every button variant is built from this one style. The variants only override the
		// checked drawable afterwards.
		VisImageButton.VisImageButtonStyle buttonStyle = getImageButtonStyleWithCheckedAsHoverButton(buttonName,
				textureRegionDrawableFunction);
		return new VisImageButton(buttonStyle);
	}

	private static SoundImageButton getSoundImageButton(String buttonName,
														Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		VisImageButton.VisImageButtonStyle buttonStyle =
				getImageButtonStyleWithCheckedAsHoverButton(buttonName, textureRegionDrawableFunction);
		return new SoundImageButton(buttonStyle);
	}

	/**
	 * Returns a image button with no checked resource - prevents hovers resource popping out after button use
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return VisImageButton
	 */
	public static VisImageButton getImageButtonWithoutChecked(String buttonName) {
		return getImageButtonWithoutChecked(buttonName, UIUtils::getTextureRegion);
	}

	/**
	 * Returns a image button with no checked resource - prevents hovers resource popping out after button use
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return VisImageButton
	 */
	public static VisImageButton getImageButtonWithoutChecked(String buttonName,
															  Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		VisImageButton imageButton = getImageButton(buttonName, textureRegionDrawableFunction);
		// Setting checked to null makes a toggled button fall back to its up image, so the hover
		// image does not stay visible after a click.
		imageButton.getStyle().checked = null;
		return imageButton;
	}

	/**
	 * Returns a image button style with no checked resource - prevents hovers resource popping out after button use
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return VisImageButtonStyle
	 */
	public static VisImageButton.VisImageButtonStyle getImageButtonStyleWithoutChecked(String buttonName,
																					   Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		VisImageButton.VisImageButtonStyle style =
				getImageButtonStyleWithCheckedAsHoverButton(buttonName, textureRegionDrawableFunction);
		// This is the same as the button variant, but it returns only the style so callers can
		// build their own button type.
		style.checked = null;
		return style;
	}

	/**
	 * Returns a image button style with no checked resource - prevents hovers resource popping out after button use
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return VisImageButtonStyle
	 */
	public static VisImageButton.VisImageButtonStyle getImageButtonStyleWithoutChecked(String buttonName) {
		return getImageButtonStyleWithoutChecked(buttonName, UIUtils::getTextureRegion);
	}

	/**
	 * Returns a image button with no checked resource - prevents hovers resource popping out after button use
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return SoundImageButton
	 */
	public static SoundImageButton getSoundImageButtonWithoutChecked(String buttonName) {
		return getSoundImageButtonWithoutChecked(buttonName, UIUtils::getTextureRegion);
	}

	/**
	 * Returns a image button with no checked resource - prevents hovers resource popping out after button use
	 *
	 * This assumes that a separate file is present for image hover press
	 * Hover resource is the hover resource by default
	 *
	 * @param buttonName button name
	 * @return SoundImageButton
	 */
	public static SoundImageButton getSoundImageButtonWithoutChecked(String buttonName,
																	 Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		SoundImageButton imageButton = getSoundImageButton(buttonName, textureRegionDrawableFunction);
		// The style belongs to this new button, so nulling checked here does not affect any other
		// button.
		imageButton.getStyle().checked = null;
		return imageButton;
	}

	@Nonnull
	public static TextureRegionDrawable getTextureRegion(String regionName) {
		// getAtlasRegion returns null for a name that is not in ui.atlas. That null is passed
		// straight into the drawable.
		return new TextureRegionDrawable(getAtlasRegion(regionName));
	}

	public static TextureRegionDrawable getAchievementIcon(int iconId) {
		// Achievement regions are named by the decimal icon id. For example, id 12 looks up region
		// "12".
		return new TextureRegionDrawable(ASSET_LOADER.get("assets/ui/achievements/achievements.atlas",
				TextureAtlas.class).findRegion(String.valueOf(iconId)));
	}

	public static TextureAtlas.AtlasRegion getAtlasRegion(String regionName) {
		return ASSET_LOADER.get("assets/ui/ui.atlas",
				TextureAtlas.class).findRegion(regionName);
	}

	public static VisImageButton getTintedButton(Color color, boolean withChecked) {
		VisImageButton.VisImageButtonStyle buttonStyle = getTintedButtonStyle(color, withChecked);
		return new VisImageButton(buttonStyle);
	}

	public static VisImageButton.VisImageButtonStyle getTintedButtonStyle(Color color, boolean withChecked) {
		VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();

		buttonStyle.up = getNinePatch("tinted_button_patch");
		// Only the hover, clicked and checked patches take the caller's colour. The up patch is
		// left untinted, and the disabled patch is always dark grey.
		buttonStyle.over = getNinePatch("tinted_button_patch_hover").tint(color);
		buttonStyle.down = getNinePatch("tinted_button_patch_clicked").tint(color);
		buttonStyle.disabled = getNinePatch("tinted_button_patch").tint(Color.DARK_GRAY);

		if (withChecked) {
			buttonStyle.checked = getNinePatch("tinted_button_patch_checked").tint(color);
		}

		return buttonStyle;
	}

	public static TextureRegionDrawable getItemIcon(String name) {
		TextureAtlas atlas = ASSET_LOADER.get("assets/ui/item/item_pack.atlas", TextureAtlas.class);

		// The name is lower-cased with the English locale and its space-separated words are joined
		// with "-". For example, "Super  Potion" becomes "super-potion". StringUtils.split drops
		// empty tokens, so repeated or edge spaces do not produce doubled dashes.
		String imageName = StringUtils.join(StringUtils.split(name.toLowerCase(Locale.ENGLISH), " "), "-");

		// If there is no matching region, the icon falls back to region "0" in the same atlas.
		if (atlas.findRegion(imageName) != null) {
			return new TextureRegionDrawable(atlas.findRegion(imageName));
		} else {
			return new TextureRegionDrawable(atlas.findRegion("0"));
		}
	}

	public static CheckBox.CheckBoxStyle getCheckBoxStyle() {
		CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();

		// getTextureRegion already returns a drawable. Each one is wrapped again here so that a
		// separate drawable instance backs every state.
		checkBoxStyle.checkboxOff = new TextureRegionDrawable(getTextureRegion("settings_checkbox_off"));
		checkBoxStyle.checkboxOn = new TextureRegionDrawable(getTextureRegion("settings_checkbox_on"));
		checkBoxStyle.checkboxOnOver = new TextureRegionDrawable(getTextureRegion("settings_checkbox_on_hover"));
		checkBoxStyle.checkboxOver = new TextureRegionDrawable(getTextureRegion("settings_checkbox_off_hover"));
		// The disabled states reuse the on and off images, tinted dark grey, because no separate
		// disabled art is loaded.
		checkBoxStyle.checkboxOnDisabled =
				new TextureRegionDrawable(getTextureRegion("settings_checkbox_on")).tint(Color.DARK_GRAY);
		checkBoxStyle.checkboxOffDisabled =
				new TextureRegionDrawable(getTextureRegion("settings_checkbox_off")).tint(Color.DARK_GRAY);

		checkBoxStyle.font = getFont("assets/ui/font/tc_fonts/tc_default_small.ttf");

		checkBoxStyle.fontColor = Color.WHITE;

		return checkBoxStyle;
	}

	public static AutoScrollPane getBasicScrollPane(Actor container) {
		// This passes a copy of the shared scroll style and then applies the common scrolling
		// behaviour.
		AutoScrollPane pane = new AutoScrollPane(container, getDefaultScrollPaneStyle());
		applyScrollPaneStyle(pane);
		return pane;
	}

	private static List.ListStyle getDefaultListStyle(BitmapFont font) {
		return getListStyle(font, "th_dropdown_list", UIUtils::getTextureRegion);
	}

	private static List.ListStyle getListStyle(BitmapFont font, String listTextureName,
											   Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		// The skin's selection drawable is only a placeholder for the constructor. It is
		// overwritten two lines below with the "_hover" region.
		List.ListStyle listStyle = new List.ListStyle(font, Color.WHITE, Color.WHITE,
				VisUI.getSkin().get(List.ListStyle.class).selection);

		listStyle.background = textureRegionDrawableFunction.apply(listTextureName + "_back");
		listStyle.selection = textureRegionDrawableFunction.apply(listTextureName + "_hover");

		return listStyle;
	}

	public static SelectBox.SelectBoxStyle getSelectBoxStyle(BitmapFont font, String selectBoxBackgroundName,
															 String scrollBarKnobName, String listTextureName) {
		return getSelectBoxStyle(font, selectBoxBackgroundName, scrollBarKnobName, listTextureName,
				UIUtils::getTextureRegion);
	}

	public static SelectBox.SelectBoxStyle getSelectBoxStyle(BitmapFont font, String selectBoxBackgroundName,
															 String scrollBarKnobName, String listTextureName,
															 Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		// One function resolves every drawable here: the background, the scroll knob and the list
		// textures. This lets a caller redirect all of them to another atlas.
		return new SelectBox.SelectBoxStyle(font, Color.WHITE, textureRegionDrawableFunction.apply(selectBoxBackgroundName),
				getScrollPaneStyle(scrollBarKnobName, textureRegionDrawableFunction),
				getListStyle(font, listTextureName, textureRegionDrawableFunction));
	}

	public static SelectBox.SelectBoxStyle getDefaultSelectBoxStyle(BitmapFont font) {
		SelectBox.SelectBoxStyle selectBoxStyle = new SelectBox.SelectBoxStyle(font, Color.WHITE,
				getTextureRegion("th_dropdown_back"), getDefaultScrollPaneStyle(), getDefaultListStyle(font));

		// A 4-unit left inset keeps the selected item's text off the left edge of the dropdown
		// background.
		selectBoxStyle.background.setLeftWidth(4f);

		return selectBoxStyle;
	}

	public static VisTextField.VisTextFieldStyle getTextFieldStyleWithoutBackground(String fontName) {
		return getTextFieldStyleWithoutBackground(getFont(fontName));
	}

	public static VisTextField.VisTextFieldStyle getTextFieldStyleWithoutBackground(BitmapFont font) {
		// The cursor and selection drawables are taken from the skin's text field style. Only the
		// background, font and colour differ.
		VisTextField.VisTextFieldStyle style = new VisTextField.VisTextFieldStyle();

		style.background = null;
		style.font = font;
		style.fontColor = Color.WHITE;
		style.cursor = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).cursor;
		style.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).selection;

		return style;
	}

	public static void applyScrollPaneStyle(ScrollPane scrollPane) {
		// After this call, panes scroll vertically only. Horizontal scrolling is disabled, scroll
		// bars stay visible and sit over the content, and the pane does not bounce past its ends.
		scrollPane.setOverscroll(false, false);
		scrollPane.setFlickScroll(true);
		scrollPane.setFadeScrollBars(false);
		scrollPane.setScrollbarsOnTop(true);
		scrollPane.setScrollingDisabled(true, false);
	}

	public static <T> T getAsset(String name, Class<T> clazz) {
		return ASSET_LOADER.get(name, clazz);
	}

	public static void applyKeyPressListenerOnButtonBar(Actor base, Supplier<Boolean> condition, Predicate<Integer> keyPredicate,
														ButtonGroup<?> buttonGroup) {
		// The listener is added to base, so keys reach it only while base or one of its children
		// receives key events.
		base.addListener(new InputListener() {
			@Override
			public boolean keyDown(InputEvent event, int keycode) {
				// The key is tested first, and the condition supplier is consulted only for
				// matching keys.
				if (keyPredicate.test(keycode) && condition.get()) {
					// getCheckedIndex is -1 when no button is checked. In that case the next index
					// is 0 and the first button is selected.
					int currentCheckedIndex = buttonGroup.getCheckedIndex();
					int maxIndex = buttonGroup.getButtons().size - 1;
					int indexToCheck = (currentCheckedIndex + 1);

					// This wraps from the last button back to the first. For example, with 3
					// buttons the checked index 2 moves to 0.
					if (indexToCheck > maxIndex) {
						indexToCheck = 0;
					}

					Button button = buttonGroup.getButtons().get(indexToCheck);

					// Programmatic change events are turned on so that setChecked fires
					// ChangeListeners the same way a click would. The group then unchecks the
					// previous button.
					button.setProgrammaticChangeEvents(true);
					button.setChecked(true);

					// Returning true consumes the key, so listeners further up do not also handle
					// it.
					return true;
				}

				// Keys that do not match, or a false condition, fall through to the default
				// handling, which does not consume the event.
				return super.keyDown(event, keycode);
			}
		});
	}

	/**
	 * Checked resource is the hover by default
	 */
	public static VisImageButton.VisImageButtonStyle getImageButtonStyleWithCheckedAsHoverButton(String buttonName) {
		return getImageButtonStyleWithCheckedAsHoverButton(buttonName, UIUtils::getTextureRegion);
	}

	public static VisImageButton.VisImageButtonStyle getImageButtonStyleWithCheckedAsHoverButton(String buttonName,
																								  Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();
		// The disabled state reuses the up image, and checked reuses the hover image. As a result,
		// only three regions are required: name, name_hover and name_clicked.
		buttonStyle.up = textureRegionDrawableFunction.apply(buttonName);
		buttonStyle.over = textureRegionDrawableFunction.apply(buttonName + "_hover");
		buttonStyle.down = textureRegionDrawableFunction.apply(buttonName + "_clicked");
		buttonStyle.checked = textureRegionDrawableFunction.apply(buttonName + "_hover");
		buttonStyle.disabled = textureRegionDrawableFunction.apply(buttonName);
		return buttonStyle;
	}

	/**
	 * Checked resource is required to exist with the buttonName_checked
	 */
	public static VisImageButton.VisImageButtonStyle getImageButtonStyleWithChecked(String buttonName) {
		return getImageButtonStyleWithChecked(buttonName, UIUtils::getTextureRegion);
	}

	public static VisImageButton.VisImageButtonStyle getImageButtonStyleWithChecked(String buttonName,
																					Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		VisImageButton.VisImageButtonStyle buttonStyle =
				getImageButtonStyleWithCheckedAsHoverButton(buttonName, textureRegionDrawableFunction);
		// The checked drawable here requires a "_checked" region, unlike the base style, which
		// reuses hover.
		buttonStyle.checked = textureRegionDrawableFunction.apply(buttonName + "_checked");
		return buttonStyle;
	}

	public static ScrollPane.ScrollPaneStyle getDefaultScrollPaneStyle() {
		// This returns a fresh copy, so callers may change knobs or backgrounds without altering
		// the shared template or other panes.
		return new ScrollPane.ScrollPaneStyle(SCROLL_PANE_STYLE);
	}

	private static ScrollPane.ScrollPaneStyle getScrollPaneStyle(String scrollKnobTextureName,
																 Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
		ScrollPane.ScrollPaneStyle scrollPaneStyle = new ScrollPane.ScrollPaneStyle();

		// The same region serves as both the vertical and the horizontal knob.
		scrollPaneStyle.vScrollKnob = textureRegionDrawableFunction.apply(scrollKnobTextureName);
		scrollPaneStyle.hScrollKnob = textureRegionDrawableFunction.apply(scrollKnobTextureName);

		return scrollPaneStyle;
	}

	public static PBOTooltip setInformationToolTipWithMaxTextWrap(String message, Actor target) {
		// The wrap width is fixed at 200, and the delay then overrides the zero delay set by the
		// builder.
		PBOTooltip informationToolTip = getInformationToolTipWithMaxTextWrap(message, 200);
		informationToolTip.setTarget(target);
		informationToolTip.setAppearDelayTime(0.25f);
		return informationToolTip;
	}

	public static PBOTooltip getInformationToolTipWithMaxTextWrap(String message, int width) {
		PBOTooltip tooltip = new PBOTooltip(TOOLTIP_STYLE);

		Container<VisLabel> container = new Container<>();

		// The label wraps at the given width. The container is held to that width so the wrapped
		// height is computed against it.
		VisLabel text = new VisLabel(message, TOOLTIP_LABEL_STYLE);
		text.setWrap(true);
		text.setWidth(width);

		container.setBackground(UIUtils.getNinePatch("ng"));
		container.setActor(text);
		container.width(width);

		// The tooltip cell is 10 units wider than the text. For example, width 200 gives a 210
		// cell, which leaves room around the "ng" background.
		tooltip.add(container).width(width + 10);
		// pack sizes the tooltip to its content. It must run after the content is added, or the
		// tooltip keeps a zero size.
		tooltip.pack();

		tooltip.setAppearDelayTime(0f);

		return tooltip;
	}

	public static PBOTooltip setInformationToolTip(String message, Actor target, boolean wrapText) {
		if (wrapText) {
			PBOTooltip tooltip = new PBOTooltip(TOOLTIP_STYLE);
			// The third argument enables wrapping inside InformationLabel. Without wrapping, the
			// method delegates to the two-argument form.
			InformationLabel informationLabel = new InformationLabel(message, TOOLTIP_LABEL_STYLE, true);
			tooltip.add(informationLabel.getContainer());

			tooltip.pack();

			tooltip.setAppearDelayTime(0.000f);
			tooltip.setTarget(target);
			return tooltip;
		} else {
			return setInformationToolTip(message, target);
		}
	}

	public static PBOTooltip setInformationToolTip(String message, Actor target) {
		PBOTooltip informationToolTip = getInformationToolTip(message);
		informationToolTip.setTarget(target);
		return informationToolTip;
	}

	public static PBOTooltip getInformationToolTip(String message) {
		PBOTooltip tooltip = new PBOTooltip(TOOLTIP_STYLE);
		InformationLabel informationLabel = new InformationLabel(message, TOOLTIP_LABEL_STYLE);
		tooltip.add(informationLabel.getContainer());
		tooltip.pack();

		tooltip.setAppearDelayTime(0.000f);

		return tooltip;
	}

	public static Label.LabelStyle getLabelStyle(String fontName, Color color) {
		return new Label.LabelStyle(getFont(fontName), color);
	}

	public static Label.LabelStyle getLabelStyle(BitmapFont font, Color color) {
		return new Label.LabelStyle(font, color);
	}

	public static BitmapFont getFont(String fontName) {
		return ASSET_LOADER.get(fontName, BitmapFont.class);
	}

	public static BitmapFont getFontForCaptcha(String fontName) {
		// This bypasses the language-dependent font selection that getFont goes through.
		return ASSET_LOADER.getFontIgnoringLanguage(fontName);
	}

	public static NinePatchDrawable getNinePatch(String assetName) {
		// This builds a fresh NinePatchDrawable on every call. Callers can tint or resize the
		// result without affecting other users of the same patch.
		return new NinePatchDrawable(ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas.class).createPatch(assetName));
	}

	public static VisLabel getLabel(@Nonnull String text, @Nonnull String fontName, @Nonnull Color color) {
		return new VisLabel(text, getLabelStyle(fontName, color));
	}

	public static VisLabel getLabel(@Nonnull String text, @Nonnull BitmapFont font, @Nonnull Color color) {
		return new VisLabel(text, getLabelStyle(font, color));
	}

	public static VisLabel getDefaultHeadingLabel(@Nonnull String text) {
		return new VisLabel(text, getLabelStyle("assets/ui/font/Dosis-Bold.ttf", Color.GOLD));
	}

	public static VisLabel getLabelWithReducedText(@Nonnull String text, int max, int dotsAt, @Nonnull String fontName,
												   @Nonnull Color color) {
		return new VisLabel(StringExtensionsKt.reduceWithDots(text, max, dotsAt), getLabelStyle(fontName, color));
	}

	public static PBOTooltip createTooltip(Actor actor) {
		// A new style copy is made on every call, with its background cleared, so the actor
		// supplies all visuals.
		Tooltip.TooltipStyle tooltipStyle = new Tooltip.TooltipStyle(VisUI.getSkin().get(Tooltip.TooltipStyle.class));
		tooltipStyle.background = null;

		PBOTooltip tooltip = new PBOTooltip(tooltipStyle);
		tooltip.add(actor);
		tooltip.pack();

		return tooltip;
	}

	public static PBOTooltip createTooltipAndAttachToActor(Actor actor, Actor attachTo) {
		Tooltip.TooltipStyle tooltipStyle = new Tooltip.TooltipStyle(VisUI.getSkin().get(Tooltip.TooltipStyle.class));
		tooltipStyle.background = null;

		PBOTooltip tooltip = new PBOTooltip(tooltipStyle);
		tooltip.add(actor);
		// The target is set before pack. The tooltip is shown when the pointer enters attachTo.
		tooltip.setTarget(attachTo);
		tooltip.pack();

		return tooltip;
	}

	public static CheckBox getCheckBox(String text, String fontName) {
		return getCheckBox(text, getFont(fontName));
	}

	public static CheckBox getCheckBox(String text, BitmapFont font) {
		CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
		checkBoxStyle.checkboxOff = new TextureRegionDrawable(getTextureRegion("login_checkbox_off"));
		checkBoxStyle.checkboxOn = new TextureRegionDrawable(getTextureRegion("login_checkbox_on"));
		checkBoxStyle.checkboxOver = new TextureRegionDrawable(getTextureRegion("login_checkbox_hover"));
		checkBoxStyle.font = font;
		checkBoxStyle.fontColor = Color.WHITE;

		CheckBox checkBox = new CheckBox(text, checkBoxStyle);
		// A 5-unit left pad separates the label text from the checkbox image.
		checkBox.getLabelCell().padLeft(5);

		return checkBox;
	}

	public static boolean overWorldExists(int pokdexNumber, boolean shiny) {
		String number;

		// The number is zero-padded to three digits to match the file names. For example, 7
		// becomes "007", 42 becomes "042", and 151 stays "151". Numbers with four or more digits
		// are used as they are.
		if (pokdexNumber < 10) {
			number = "00" + pokdexNumber;
		} else if (pokdexNumber < 100) {
			number = "0" + pokdexNumber;
		} else {
			number = "" + pokdexNumber;
		}

		// This only checks whether the file exists and never loads it. Shiny and normal sprites
		// live in separate folders.
		return Gdx.files.internal("assets/ui/sprite/overworld/" + (shiny ? "shiny/" : "normal/") + number +
				".png").exists();
	}

	public static boolean isInternalFilePresent(String fileLocation) {
		return Gdx.files.internal(fileLocation).exists();
	}

	public static boolean isExternalFilePresent(String fileLocation) {
		return Gdx.files.external(fileLocation).exists();
	}

	public static boolean isLocalFilePresent(String paperdollAssetLocation) {
		return Gdx.files.local(paperdollAssetLocation).exists();
	}

	public static int getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(OrthographicCamera gameCamera,
																					 Actor table) {
		// The table width is scaled by the effective zoom relative to 0.5. Zoom 0.5 keeps the
		// width, and zoom 1.0 doubles it.
		int width = (int) (table.getWidth() *
				(GraphicsSettingsNew.Companion.getEffectiveCameraZoom() / 0.5));
		int regionWidth = 36;
		// This uses integer arithmetic with a fixed region width of 36. Example: a width of 400 at
		// zoom 1.0 gives 800, and (800 - 36) / 4 - 6 = 191 - 6 = 185.
		return ((width - regionWidth) / 4) - 6;
	}

	public static void dispose() {
		// This disposes every cached direct texture, whatever its reference count.
		for (Texture texture : DIRECTLY_LOADED_TEXTURES.values()) {
			texture.dispose();
		}
	}

	public static TextureRegionDrawable getGenderIcon(Gender gender) {
		// Any value other than MALE gets the female icon.
		return getTextureRegion(gender == Gender.MALE ? "icon_male" :
				"icon_female");
	}

	public static Texture getMugShot(int spriteNumber) {
		// Each call creates a new, uncached Texture, so the caller owns it and must dispose it.
		FileHandle internal = Gdx.files.internal("assets/mugshots/" + spriteNumber + ".png");

		if (internal.exists()) {
			return new Texture(internal);
		}

		// If the numbered mugshot is missing, the texture falls back to 1000.png.
		return new Texture("assets/mugshots/1000.png");
	}

	public static VisImageButton getTintedImageButton(TextureRegionDrawable drawable) {
		return getTintedButton(drawable);
	}

	public static VisImageButton getTintedButton(TextureRegionDrawable drawable) {
		return getTintedButton(drawable, false);
	}

	public static VisImageButton getTintedButton(TextureRegionDrawable drawable, boolean withChecked) {
		VisImageButton.VisImageButtonStyle style = getTintedDrawableStyle(drawable, withChecked);
		return new SoundImageButton(style);
	}

	public static VisImageButton.VisImageButtonStyle
	getTintedDrawableStyle(TextureRegionDrawable drawable, boolean withChecked, Color baseTint) {
		VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();

		// Base tint (up)
		style.imageUp = drawable.tint(baseTint);

		// Create darker base (clicked)
		style.imageDown = drawable.tint(baseTint.cpy().mul(0.8f));

		// Create lighter base (hover)
		style.imageOver = drawable.tint(baseTint.cpy().mul(1.2f));

		// Create darker base (disabled)
		style.imageDisabled = drawable.tint(baseTint.cpy().mul(0.5f));

		if (withChecked) {
			style.imageChecked = drawable.tint(baseTint.cpy().mul(0.7f));
		}

		return style;
	}

	public static VisImageButton.VisImageButtonStyle getTintedDrawableStyle(TextureRegionDrawable drawable) {
		return getTintedDrawableStyle(drawable, false);
	}

	public static VisImageButton.VisImageButtonStyle
	getTintedDrawableStyle(TextureRegionDrawable drawable, boolean withChecked) {
		VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
		// Up is slightly dimmed, while hover shows the untinted drawable, so hovering brightens
		// the icon.
		style.imageUp = drawable.tint(Color.valueOf("d1d1d1"));
		style.imageDown = drawable.tint(Color.GRAY);
		style.imageOver = drawable;
		style.imageDisabled = drawable.tint(Color.BLACK);

		if (withChecked) {
			style.imageChecked = drawable.tint(Color.GRAY);
		}

		return style;
	}

	public static SelectBox.SelectBoxStyle getDefaultMiniSelectBoxStyle() {
		// Every state drawable below is a new instance, so setting the left width on one does not
		// affect the others.
		SelectBox.SelectBoxStyle selectBoxStyle = new SelectBox.SelectBoxStyle();

		selectBoxStyle.background = new TextureRegionDrawable(getTextureRegion("settings_selectbox_background"));
		selectBoxStyle.backgroundOpen =
				new TextureRegionDrawable(getTextureRegion("settings_selectbox_background"));
		selectBoxStyle.listStyle = getSelectBoxListStyle();

		selectBoxStyle.backgroundOver = new TextureRegionDrawable(getTextureRegion("settings_selectbox_background_hover"));
		selectBoxStyle.backgroundDisabled =
				new TextureRegionDrawable(getTextureRegion("settings_selectbox_background_hover")).tint(Color.valueOf(
						"383838"));

		// All four backgrounds get the same 4-unit inset, so the text does not shift when the
		// state changes.
		selectBoxStyle.background.setLeftWidth(4);
		selectBoxStyle.backgroundOpen.setLeftWidth(4);
		selectBoxStyle.backgroundOver.setLeftWidth(4);
		selectBoxStyle.backgroundDisabled.setLeftWidth(4);

		selectBoxStyle.scrollStyle = getDefaultScrollPaneStyle();
		selectBoxStyle.overFontColor = Color.WHITE;
		selectBoxStyle.font = getFont(
				"assets/ui/font/tc_fonts/tc_default_small.ttf");
		selectBoxStyle.disabledFontColor = Color.DARK_GRAY;

		return selectBoxStyle;
	}

	public static List.ListStyle getSelectBoxListStyle() {
		List.ListStyle listStyle = new List.ListStyle();

		listStyle.background = new TextureRegionDrawable(getTextureRegion("settings_selectbox_list_back"));
		listStyle.down = new TextureRegionDrawable(getTextureRegion("settings_selectbox_list_back_clicked"));
		listStyle.over = getTextureRegion("settings_selectbox_list_back_hover");
		listStyle.selection = getTextureRegion("settings_selectbox_list_back_hover");

		listStyle.background.setLeftWidth(4);

		listStyle.font = getFont("assets/ui/font/tc_fonts/tc_default_small.ttf");
		// setColor is applied to the BitmapFont object itself, so the colour applies wherever that
		// same object is drawn.
		listStyle.font.setColor(PBO_BLUE);

		return listStyle;
	}

	/**
	 * Loads a texture directly from file system, bypassing the asset manager
	 * Textures are cached static and reference counted
	 * 
	 * Texture disposal should be handled centrally using disposeCachedTextureUsingReferenceCounter().
	 * 
	 * @param fileName The path of the texture file to load
	 * @return A TextureRegion constructed from the loaded texture
	 */
	@Nonnull
	public static TextureRegion loadAndCacheDirectTextureRegion(String fileName) {
		// Each call counts as one more reference to fileName. Every call must be paired with one
		// disposeCachedTextureUsingReferenceCounter(fileName).
		return new TextureRegion(loadAndCacheDirectInternalTexture(fileName));
	}

	/**
	 * Loads a texture directly from file system, bypassing the asset manager
	 * Textures are cached static and reference counted
	 * 
	 * Texture disposal should be handled centrally using disposeCachedTextureUsingReferenceCounter().
	 * 
	 * @param fileName The path of the texture file to load
	 * @return A Texture loaded from the file
	 */
	public static Texture loadAndCacheDirectInternalTexture(String fileName) {
		return load(fileName, Files.FileType.Internal);
	}

	/**
	 * Loads a texture directly from file system, bypassing the asset manager
	 * Textures are cached static and reference counted
	 * 
	 * Texture disposal should be handled centrally using disposeCachedTextureUsingReferenceCounter().
	 * 
	 * @param fileName The path of the texture file to load
	 * @return A Texture loaded from the file
	 */
	public static Texture loadAndCacheDirectExternalTexture(String fileName) {
		return load(fileName, Files.FileType.External);
	}

	/**
	 * Loads a texture directly from file system, bypassing the asset manager
	 * Textures are cached static and reference counted
	 * 
	 * Texture disposal should be handled centrally using disposeCachedTextureUsingReferenceCounter().
	 * 
	 * @param fileName The path of the texture file to load
	 * @return A Texture loaded from the file
	 */
	public static Texture loadAndCacheDirectLocalTexture(String fileName) {
		return load(fileName, Files.FileType.Local);
	}

	static int cacheHits = 0;

	/**
	 * The cache key is the file name alone, without the file type. If the same path is loaded as
	 * Internal and then as External, the second call returns the first texture.
	 */
	public static Texture load(String fileName, Files.FileType fileType) {
		// Track texture usage with reference counter
		updateReferenceCount(fileName);

		// Enhanced debug for paperdoll textures
		int refCount = DIRECTLY_LOADED_TEXTURES_REF_COUNT.get(fileName).get();
		if (fileName.contains("paperdolls/")) {
			// REUSE or NEW is decided before the texture is inserted below, so the first load of a
			// file logs NEW.
			String action = DIRECTLY_LOADED_TEXTURES.containsKey(fileName) ? "REUSE" : "NEW";
			Gdx.app.log("PaperdollCache", String.format("[%s] %s (RefCount: %d)", action,
					fileName.substring(fileName.lastIndexOf('/') + 1), refCount));
		} else {
			Gdx.app.debug("TextureCache", fileName + " Ref counter = " + refCount);
		}

		// Check if texture is already loaded in cache
		if (DIRECTLY_LOADED_TEXTURES.containsKey(fileName)) {
			// This counts hits across all files for the whole run and is only used for logging.
			cacheHits++;
			Gdx.app.debug("TextureCache", fileName + " Total cache hits = " + cacheHits);
			Gdx.app.debug("TextureCache", fileName + "Total loaded textures = " +
					DIRECTLY_LOADED_TEXTURES.size());
			return DIRECTLY_LOADED_TEXTURES.get(fileName);
		}

		// Load new texture and store in cache
		Texture texture = new Texture(Gdx.files.getFileHandle(fileName, fileType));
		DIRECTLY_LOADED_TEXTURES.put(fileName, texture);

		Gdx.app.debug("TextureCache", "Total loaded textures = " +
				DIRECTLY_LOADED_TEXTURES.size());

		return texture;
	}

	/**
	 * Updates the reference count for a texture
	 * @param fileName The texture fileName
	 */
	private static void updateReferenceCount(String fileName) {
		// The first load of a file starts its count at 1. Later loads increment the same counter.
		if (DIRECTLY_LOADED_TEXTURES_REF_COUNT.containsKey(fileName)) {
			DIRECTLY_LOADED_TEXTURES_REF_COUNT.get(fileName).incrementAndGet();
		} else {
			DIRECTLY_LOADED_TEXTURES_REF_COUNT.put(fileName, new AtomicInteger(1));
		}
	}

	/**
	 * Disposes a texture that was loaded directly from file system using the reference counter
	 * This method should be used instead of directly calling dispose on the texture
	 * 
	 * @param fileName The path of the texture file to dispose
	 */
	public static void disposeCachedTextureUsingReferenceCounter(String fileName) {
		if (DIRECTLY_LOADED_TEXTURES_REF_COUNT.containsKey(fileName)) {
			// Each release lowers the count by one. The texture stays alive while the count is
			// positive.
			int refLeft = DIRECTLY_LOADED_TEXTURES_REF_COUNT.get(fileName).decrementAndGet();

			// Enhanced debug for paperdoll textures
			if (fileName.contains("paperdolls/")) {
				if (refLeft == 0) {
					Gdx.app.log("PaperdollCache", String.format("[DISPOSE] %s (RefCount: 0, removing from cache)",
							fileName.substring(fileName.lastIndexOf('/') + 1)));
				} else {
					Gdx.app.log("PaperdollCache", String.format("[DECREF] %s (RefCount: %d)",
							fileName.substring(fileName.lastIndexOf('/') + 1), refLeft));
				}
			}

			// Only dispose the texture if no one else is using it
			if (refLeft == 0) {
				// Both maps are cleared at zero, so a later load of the same file creates a new
				// texture with a count of 1.
				DIRECTLY_LOADED_TEXTURES_REF_COUNT.remove(fileName);

				Texture texture = DIRECTLY_LOADED_TEXTURES.remove(fileName);
				// The texture can be missing if the count entry exists but no texture was stored,
				// for example when the constructor in load threw. In that case only the counter is
				// dropped.
				if (texture != null) {
					Gdx.app.debug("TextureCache", fileName + " Disposing texture");
					texture.dispose();
				}
			}
		} else {
			// Enhanced error for paperdoll textures
			if (fileName.contains("paperdolls/")) {
				Gdx.app.error("PaperdollCache", String.format("[ERROR] Tried to dispose %s with no ref counter",
						fileName.substring(fileName.lastIndexOf('/') + 1)));
			} else {
				Gdx.app.debug("TextureCache", fileName + " Tried to dispose texture with no ref counter present.");
			}
		}
	}

	/**
	 * Forcefully disposes a texture regardless of reference count
	 */
	public static void forceDisposeCachedTexture(String fileName) {
		// Both entries are removed, so any later release call for this file finds no counter and
		// only logs.
		DIRECTLY_LOADED_TEXTURES_REF_COUNT.remove(fileName);
		Texture texture = DIRECTLY_LOADED_TEXTURES.remove(fileName);
		if (texture != null) {
			Gdx.app.debug("TextureCache", fileName + " Force disposing texture (ignoring ref count)");
			texture.dispose();
		}
	}

	public static TextButton createV2UIButton(String text, Color color) {
		V2UI.SquareTextButtonBuilder builder = new V2UI.SquareTextButtonBuilder();
		builder.setText(text);
		builder.setTintColor(color);
		builder.setFontSize(14);
		return builder.build();
	}

	/**
	 * Gets reference count statistics for debugging texture memory usage
	 * @return A TextureReferenceStats object containing cache statistics
	 */
	public static TextureReferenceStats getTextureReferenceStats() {
		TextureReferenceStats stats = new TextureReferenceStats();
		
		// The total comes from the texture map, while the loop below walks the counter map. The
		// two can differ if a counter exists without a stored texture.
		stats.totalTextures = DIRECTLY_LOADED_TEXTURES.size();
		
		for (Map.Entry<String, AtomicInteger> entry : DIRECTLY_LOADED_TEXTURES_REF_COUNT.entrySet()) {
			String fileName = entry.getKey();
			int refCount = entry.getValue().get();
			
			// Count different types of textures
			if (fileName.contains("paperdolls/")) {
				stats.paperdollTextures++;
			}
			
			// Track textures with high reference counts (potential leaks)
			if (refCount > 3) {
				stats.highRefCountTextures.put(fileName, refCount);
			}
		}
		
		return stats;
	}
	
	/**
	 * Contains statistics about texture reference counting for debugging
	 */
	public static class TextureReferenceStats {
		public int totalTextures = 0;
		public int paperdollTextures = 0;
		public Map<String, Integer> highRefCountTextures = new HashMap<>();
	}
}
