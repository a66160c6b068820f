/*
 * Builds the client's scene2d and VisUI widgets and styles from the common texture atlas, with
 * fonts from FontManager and settings from GraphicsSettingsIO. Callers usually go through a DSL
 * entry such as squareTextButton { ... }: the lambda fills a builder, and its build() picks plain
 * or tinted nine-patches, loads the font through the shared fontManager and returns a ready
 * widget. The cached styles are built once and handed out as the same objects, so changing one
 * changes every widget that uses it. The two progress bar styles are built while V2UI initializes,
 * so the atlas must already be in the main asset loader before any V2UI member is first touched.
 * Further helpers size fonts and buttons to their text, scale dialogs to the stage and attach
 * value tooltips to sliders.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.List
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.VisUI
import com.kotcrab.vis.ui.widget.Separator
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisSlider
import com.kotcrab.vis.ui.widget.VisTextButton
import com.kotcrab.vis.ui.widget.VisTextField
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.ui.widget.SoundImageButton

import java.text.DecimalFormat

import kotlin.jvm.JvmStatic

/**
 * Each Color.valueOf call makes its own Color, so COLOR_HEADER and OFF_WHITE are separate objects
 * with equal components. V2UI's members of the same names point at these same instances, so
 * changing a component through either name affects both.
 */
val COLOR_HEADER = Color.valueOf("#e6e6e6")
val OFF_WHITE = Color.valueOf("#e6e6e6")
val COLOR_ADD = Color.valueOf("#38bdf8")
val COLOR_DANGER = Color.valueOf("#ef4444")

object V2UI {
    // Groups digits in thousands with no decimals, using the default locale's separator; for
    // example 1234567.8 formats as 1,234,568 where that separator is a comma.
    private val PBO_MONEY_FORMATTER = DecimalFormat("#,###")
    val COLOR_HEADER = com.jalvera.game.client.util.COLOR_HEADER
    val OFF_WHITE = com.jalvera.game.client.util.OFF_WHITE
    val COLOR_ADD = com.jalvera.game.client.util.COLOR_ADD
    val COLOR_DANGER = com.jalvera.game.client.util.COLOR_DANGER

    /**
     * A 1x1 white texture region.
     */
    val WHITE_PIXEL by lazy {
        // Runs on first use and creates a GPU texture, so it has to happen on the thread that owns
        // the GL context. The Texture takes its own copy of the pixel data, which is why the
        // pixmap can be disposed right after upload.
        val pixmap = com.badlogic.gdx.graphics.Pixmap(1, 1, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888)
        pixmap.setColor(Color.WHITE)
        pixmap.fill()

        val texture = com.badlogic.gdx.graphics.Texture(pixmap)
        pixmap.dispose()
        TextureRegion(texture)
    }

    /**
     * The UI common atlas that contains all main UI button and other elements.
     */
    val COMMON_ATLAS: TextureAtlas by lazy {
        // we assume that all atlas already loaded to main asset loader.
        ClientModule.getInjector().mainAssetLoader.get("assets//ui/modules/commonv2.atlas", TextureAtlas::class.java)
    }

    // Sets only the two knobs, with no background or track. It is built once and passed to every
    // AutoScrollPane from getScrollPane, so an edit here changes all of them.
    val DEFAULT_SCROLL_PANE_STYLE by lazy {
        val style = ScrollPane.ScrollPaneStyle()
        style.vScrollKnob = UIUtils.getNinePatch("scrollbar") as Drawable
        style.hScrollKnob = UIUtils.getNinePatch("scrollbar_horizontal") as Drawable
        style
    }

    // This style and the square one are not lazy, so they are built as soon as V2UI is
    // initialized, and reading them forces COMMON_ATLAS to load. With knob null the bar draws only
    // background and knobBefore, so the fill grows from the start edge up to the current value.
    val DEFAULT_ROUND_PROGRESS_BAR_STYLE: ProgressBar.ProgressBarStyle =
        ProgressBar.ProgressBarStyle().apply {
            background = getNinePatchRegion(COMMON_ATLAS, "roundprograssbar_background")
            knobBefore = TextureRegionDrawable(getRegion(COMMON_ATLAS, "roundprogressbar_fill"))
            knob = null // we don't want knob, we want the fill
        }

    // Same structure as the round style, but the fill drawable is a tinted copy in
    // DialogColors.INFO_GREEN instead of the raw region.
    val DEFAULT_SQUARE_PROGRESS_BAR_STYLE: ProgressBar.ProgressBarStyle =
        ProgressBar.ProgressBarStyle().apply {
            background = getNinePatchRegion(COMMON_ATLAS, "squaredprograssbar_background")
            knob = null
            knobBefore =
                TextureRegionDrawable(getRegion(COMMON_ATLAS, "squaredprogressbar_fill")).tint(DialogColors.INFO_GREEN)
        }

    // Base style that TextFieldBuilder copies for every field. It uses FontManager.getFont rather
    // than the fontManager instance the builders use, and it needs VisUI loaded because the cursor
    // and selection are borrowed from the VisUI skin.
    val DEFAULT_TEXT_FIELD_STYLE by lazy {
        VisTextField.VisTextFieldStyle().apply {
            font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12)
            fontColor = DialogColors.TEXT_PRIMARY
            background = getNinePatchRegion(COMMON_ATLAS, "textinput")
            backgroundOver = getNinePatchRegion(COMMON_ATLAS, "textinputhover")
            focusedBackground = getNinePatchRegion(COMMON_ATLAS, "textinputfocused")
            errorBorder = getNinePatchRegion(COMMON_ATLAS, "textinputerror")


            // Every state gets the same 4-pixel left and right inset, so the text does not move
            // sideways when the field changes between normal, hover, focused and error states.
            background.leftWidth = 4f
            backgroundOver.leftWidth = 4f
            focusedBackground.leftWidth = 4f
            errorBorder.leftWidth = 4f

            background.rightWidth = 4f
            backgroundOver.rightWidth = 4f
            focusedBackground.rightWidth = 4f
            errorBorder.rightWidth = 4f

            // The cursor and selection come from the skin's default VisTextFieldStyle, so they
            // match VisUI unless TextFieldBuilder replaces them with a color.
            cursor = VisUI.getSkin().get(VisTextField.VisTextFieldStyle::class.java).cursor
            selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle::class.java).selection
        }
    }

    // Returns the same shared instance as getMoneyFormatter, so any change to its pattern or
    // symbols reaches every caller of either getter.
    fun getPBO_MONEY_FORMATTER(): DecimalFormat = PBO_MONEY_FORMATTER

    private fun setTooltip(tooltip: String) {
    }

    // The lambda runs on a fresh builder to set its fields, and build() then makes the widget, as
    // in roundTextButton { text = "OK"; tintColor = COLOR_ADD }. The other DSL entries below
    // follow the same pattern with their own builders.
    fun roundTextButton(init: RoundTextButtonBuilder.() -> Unit): TextButton {
        val builder = RoundTextButtonBuilder().apply(init)
        return builder.build()
    }

    fun squareTextButton(init: SquareTextButtonBuilder.() -> Unit): TextButton {
        val builder = SquareTextButtonBuilder().apply(init)
        return builder.build()
    }

    fun roundSoundImageButton(init: RoundSoundImageButtonBuilder.() -> Unit): SoundImageButton {
        val builder = RoundSoundImageButtonBuilder().apply(init)
        return builder.build()
    }

    fun squareSoundImageButton(init: SquareSoundImageButtonBuilder.() -> Unit): SoundImageButton {
        val builder = SquareSoundImageButtonBuilder().apply(init)
        return builder.build()
    }


    // Holder that wrapWithScale uses to scale a VisWindow. isTransform makes the group's scale
    // apply to how its children are drawn and hit-tested. childrenOnly stops the stage-sized group
    // from catching touches itself, so input outside the window reaches the actors underneath.
    class ScalableWrapper : com.badlogic.gdx.scenes.scene2d.Group() {
        init {
            this.isTransform = true
            this.touchable = com.badlogic.gdx.scenes.scene2d.Touchable.childrenOnly
        }

        /**
         * Group.clear() detaches every child and drops the group's own actions and listeners
         * before the group leaves its parent, so the wrapped window is unlinked from the wrapper
         * afterwards.
         */
        override fun remove(): Boolean {
            // Remove all children before removing this group
            this.clear()
            return super.remove()
        }
    }

    // Every builder loads its fonts through getFontFromCacheOrLoad on this single instance,
    // fetched on first use.
    private val fontManager: FontManager by lazy {
        FontManager.getInstance()
    }

    fun textField(init: TextFieldBuilder.() -> Unit): VisTextField {
        val builder = TextFieldBuilder().apply(init)
        return builder.build()
    }

    // Each call makes a new builder and therefore a new SelectBoxStyle, ListStyle and
    // ScrollPaneStyle, so select boxes never share style objects with each other.
    fun <T> selectBox(init: SelectBoxBuilder<T>.() -> Unit): SelectBox<T> {
        val builder = SelectBoxBuilder<T>().apply(init)
        return builder.build()
    }

    // With the defaults it produces centered white text at size 16 on the untinted round patches.
    class RoundTextButtonBuilder {
        var text: String = ""
        var tintColor: Color? = null  // null means no tint
        var fontSize = 16
        var fontColor: Color = Color.WHITE
        var fontPath = "assets/ui/font/Dosis-Bold.ttf"

        /**
         * A non-null tintColor applies the same color to all four state patches, so the states
         * differ only by the artwork in the patches. No checked drawable is set, so a checked
         * round button draws like an unchecked one.
         */
        fun build(): TextButton {
            val style = TextButton.TextButtonStyle().apply {
                // If tintColor is null, use non-tinted backgrounds
                if (tintColor == null) {
                    up = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondefault")
                    down = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonclicked")
                    over = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonhover")
                    disabled = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondisabled")
                } else {
                    // For tinted version
                    up = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondefault").tint(tintColor!!)
                    down = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonclicked").tint(tintColor!!)
                    over = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonhover").tint(tintColor!!)
                    disabled = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondisabled").tint(tintColor!!)
                }
                font = fontManager.getFontFromCacheOrLoad(fontPath, fontSize)
                // The label is needed because, inside apply, a bare fontColor refers to the
                // style's own field rather than the builder's.
                fontColor = this@RoundTextButtonBuilder.fontColor
            }

            // Label.setAlignment with one value sets both the label alignment and the line
            // alignment, so wrapped lines are centered too.
            return TextButton(text, style).apply {
                label.setAlignment(com.badlogic.gdx.utils.Align.center)
            }
        }
    }

    // Square counterpart of RoundTextButtonBuilder that can also give the button a checked look:
    // the clicked patch, optionally with an underline drawn over it.
    class SquareTextButtonBuilder {
        var text: String = ""
        var tintColor: Color? = null  // null means no tint
        var fontSize = 16
        var fontColor: Color = Color.WHITE
        var fontPath = "assets/ui/font/Dosis-Bold.ttf"
        var canBeChecked = false  // whether the built button gets a checked background
        /**
         * Has an effect only together with canBeChecked. It defaults to true here, while
         * createV2UITextButton passes false unless the caller asks for the underline.
         */
        var useUnderLineForChecked = true

        /**
         * The style is a VisTextButtonStyle so it can be handed to VisTextButton below. It is
         * still typed as a TextButton for callers.
         */
        fun build(): TextButton {
            val style = VisTextButton.VisTextButtonStyle().apply {
                // If tintColor is null, use non-tinted backgrounds
                if (tintColor == null) {
                    up = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondefault")
                    down = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonclicked")
                    over = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonhover")
                    disabled = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondisabled")
                    // When canBeChecked is false, checked stays null and a toggled button keeps
                    // drawing its normal states.
                    if (canBeChecked) {
                        checked = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonclicked")
                    }

                } else {
                    // tintColor is a mutable property, so Kotlin cannot smart-cast it after the
                    // null check, and !! is used for each read.
                    up = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondefault").tint(tintColor!!)
                    down = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonclicked").tint(tintColor!!)
                    over = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonhover").tint(tintColor!!)
                    disabled = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondisabled").tint(tintColor!!)
                    if (canBeChecked) {
                        checked = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonclicked").tint(tintColor!!)
                    }
                }
                font = fontManager.getFontFromCacheOrLoad(fontPath, fontSize)
                fontColor = this@SquareTextButtonBuilder.fontColor
                // This runs after fontColor is assigned so the underline takes the label's color.
                // checked is non-null here because both branches above set it when canBeChecked is
                // true. For example, canBeChecked = true with useUnderLineForChecked = true gives
                // a checked state made of the clicked patch plus a 2-pixel underline.
                if (canBeChecked && useUnderLineForChecked) {
                    val underLineDrawable = UnderlineDrawable(this.fontColor ?: Color.WHITE, 2f)
                    // The array holds the existing checked background first and the underline
                    // second.
                    checked = LayeredDrawable(arrayOf(checked, underLineDrawable))

                }

            }

            return VisTextButton(text, style).apply {
                label.setAlignment(com.badlogic.gdx.utils.Align.center)
            }
        }
    }

    // Image button on the round background. tintColor colors the icon, and buttonTintColor
    // separately colors the background patches.
    class RoundSoundImageButtonBuilder {
        var imageRegionName: String = ""
        var imageDownRegionName: String? = null
        var tintColor: Color = Color.WHITE
        var buttonTintColor: Color? = null
        var tooltip: String? = null

        fun build(): SoundImageButton {
            // White is the default icon tint, which multiplies every channel by one and leaves the
            // region's colors unchanged.
            val imageUpDrawable = getRegion(COMMON_ATLAS, imageRegionName).tint(tintColor)
            // Without imageDownRegionName, imageDown stays null, so the button keeps showing
            // imageUp while it is pressed.
            val imageDownDrawable = imageDownRegionName?.let { getRegion(COMMON_ATLAS, it).tint(tintColor) }
            val style = VisImageButton.VisImageButtonStyle()
            if (buttonTintColor != null) {
                // For tinted version
                style.up =
                    getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondefault").tint(buttonTintColor!!)
                style.down =
                    getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonclicked").tint(buttonTintColor!!)
                style.over =
                    getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonhover").tint(buttonTintColor!!)
                style.disabled =
                    getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondisabled").tint(buttonTintColor!!)
            } else {
                // For non-tinted version
                style.up = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondefault")
                style.down = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonclicked")
                style.over = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttonhover")
                style.disabled = getNinePatchRegion(COMMON_ATLAS, "tintlessroundbuttondisabled")
            }

            // The image drawables go into the same style object as the backgrounds, so the button
            // draws the icon on top of the round patch for each state.
            style.imageUp = imageUpDrawable
            style.imageDown = imageDownDrawable


            return SoundImageButton(style).apply {
                tooltip?.let { setTooltip(it) }
            }
        }
    }

    // Sets only the square background patches. The style gets no image drawables, and the returned
    // button starts without an icon.
    class SquareSoundImageButtonBuilder {
        var buttonTintColor: Color? = null
        var tooltip: String? = null

        fun build(): SoundImageButton {
            val style = VisImageButton.VisImageButtonStyle()
            if (buttonTintColor != null) {
                // For tinted version
                style.up =
                    getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondefault").tint(buttonTintColor!!)
                style.down =
                    getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonclicked").tint(buttonTintColor!!)
                style.over =
                    getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonhover").tint(buttonTintColor!!)
                style.disabled =
                    getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondisabled").tint(buttonTintColor!!)
            } else {
                // For non-tinted version
                style.up = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondefault")
                style.down = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonclicked")
                style.over = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttonhover")
                style.disabled = getNinePatchRegion(COMMON_ATLAS, "tintlesssquarebuttondisabled")
            }


            return SoundImageButton(style).apply {
                tooltip?.let { setTooltip(it) }
            }
        }
    }

    // Fields left at their defaults keep what DEFAULT_TEXT_FIELD_STYLE and VisTextField already
    // provide, so a builder only needs to set what differs.
    class TextFieldBuilder {
        var text: String = ""
        var fontSize = 12
        var fontColor: Color = DialogColors.TEXT_PRIMARY
        var fontPath = "assets/ui/font/Tauri-Regular.ttf"

        /**
         * A null background keeps the matching drawable from DEFAULT_TEXT_FIELD_STYLE. A given
         * drawable replaces it exactly as passed, without the 4-pixel insets the defaults get.
         */
        var backgroundNormal: Drawable? = null
        var backgroundHover: Drawable? = null
        var backgroundFocused: Drawable? = null
        var backgroundDisabled: Drawable? = null
        var backgroundError: Drawable? = null

        /**
         * Each non-null color replaces the borrowed skin drawable with a new tinted copy of the
         * skin's "white" drawable.
         */
        var selectionColor: Color? = null
        var cursorColor: Color? = null

        /**
         * Only values above 0 reach setMaxLength. With 0 or less, the field keeps VisTextField's
         * own length limit.
         */
        var maxLength: Int = 0
        /**
         * Used only when passwordMode is true.
         */
        var passwordCharacter: Char = '•'
        var passwordMode = false
        var onlyDigits = false
        var messageText: String? = null
        var messageTextColor: Color = Color.GRAY
        var disabled = false

        /**
         * The copy constructor gives this field its own style object, so the changes below leave
         * DEFAULT_TEXT_FIELD_STYLE untouched. The copy still refers to the same drawable instances
         * as the default.
         */
        fun build(): VisTextField {
            val style = VisTextField.VisTextFieldStyle(DEFAULT_TEXT_FIELD_STYLE).apply {
                font = fontManager.getFontFromCacheOrLoad(fontPath, fontSize)
                fontColor = this@TextFieldBuilder.fontColor
                // messageFontColor colors the placeholder text set from messageText below.
                messageFontColor = this@TextFieldBuilder.messageTextColor

                // Apply custom backgrounds
                backgroundNormal?.let { background = it }
                backgroundHover?.let { backgroundOver = it }
                backgroundFocused?.let { focusedBackground = it }
                backgroundDisabled?.let { disabledBackground = it }
                backgroundError?.let { errorBorder = it }

                // Apply colors
                cursorColor?.let { cursor = VisUI.getSkin().newDrawable("white", it) }
                // The cursor and selection drawables are created fresh for every built field, so
                // colors set on one builder never leak into other fields.
                selectionColor?.let { selection = VisUI.getSkin().newDrawable("white", it) }

            }

            // The initial text goes through the constructor. The message text, password mode,
            // length limit, filter and disabled flag are then applied to the created field.
            return VisTextField(text, style).apply {
                // Set message text
                this@TextFieldBuilder.messageText?.let { this.messageText = it }

                // Set password mode
                this.isPasswordMode = passwordMode

                if (passwordMode)
                    this.setPasswordCharacter(this@TextFieldBuilder.passwordCharacter)

                // Set max length
                if (this@TextFieldBuilder.maxLength > 0)
                    setMaxLength(this@TextFieldBuilder.maxLength)

                // Set digits only
                if (onlyDigits)
                    // DigitsOnlyFilter accepts only digit characters as the user types.
                    setTextFieldFilter(VisTextField.TextFieldFilter.DigitsOnlyFilter())

                // Set disabled state
                this.isDisabled = disabled


            }
        }
    }

    // Builds a select box with atlas backgrounds, a matching dropdown list and a scroll style,
    // optionally capping its preferred width through maxDropdownWidth.
    class SelectBoxBuilder<T> {
        var fontSize = 16
        var fontColor: Color = Color.WHITE
        var fontPath = "assets/ui/font/Dosis-Bold.ttf"
        var items: com.badlogic.gdx.utils.Array<T> = com.badlogic.gdx.utils.Array()

        var tintColor: Color? = null
        var listFontColor: Color = Color.WHITE
        var selectedFontColor: Color = Color.WHITE
        var maxListHeight = 200f
        var useEllipsis = true
        /**
         * Number of rows the open dropdown shows before it scrolls, passed to setMaxListCount.
         */
        var maxListCount = 20

        /**
         * When null, the box keeps its natural preferred width. When set and useEllipsis is true,
         * the preferred width is capped at this value.
         */
        var maxDropdownWidth: Float? = null

        /**
         * The font is loaded twice with the same path and size, once for the box and once for its
         * list.
         */
        fun build(): SelectBox<T> {
            val style = SelectBox.SelectBoxStyle().apply {
                font = fontManager.getFontFromCacheOrLoad(fontPath, fontSize)
                fontColor = this@SelectBoxBuilder.fontColor

                if (tintColor == null) {

                    background = getNinePatchRegion(COMMON_ATLAS, "selectboxdefault")
                    backgroundOver = getNinePatchRegion(COMMON_ATLAS, "selectboxhover")
                    backgroundOpen = getNinePatchRegion(COMMON_ATLAS, "selectboxclicked")
                    backgroundDisabled = getNinePatchRegion(COMMON_ATLAS, "selectboxdisabled")
                } else {

                    background = getNinePatchRegion(COMMON_ATLAS, "selectboxdefault").tint(tintColor!!)
                    backgroundOver = getNinePatchRegion(COMMON_ATLAS, "selectboxhover").tint(tintColor!!)
                    backgroundOpen = getNinePatchRegion(COMMON_ATLAS, "selectboxclicked").tint(tintColor!!)
                    backgroundDisabled = getNinePatchRegion(COMMON_ATLAS, "selectboxdisabled").tint(tintColor!!)
                }

                // The safe calls are needed because the style's background fields are nullable,
                // even though both branches have just filled them. The 4-pixel left and 20-pixel
                // right insets keep the selected text clear of the box's right end in every state.
                background?.leftWidth = 4f
                backgroundOver?.leftWidth = 4f
                backgroundOpen?.leftWidth = 4f
                backgroundDisabled?.leftWidth = 4f

                background?.rightWidth = 20f
                backgroundOver?.rightWidth = 20f
                backgroundOpen?.rightWidth = 20f
                backgroundDisabled?.rightWidth = 20f

                // The list inside the dropdown uses the same font and size as the box. Selected
                // and unselected rows get separate colors.
                listStyle = List.ListStyle().apply {
                    font = fontManager.getFontFromCacheOrLoad(fontPath, fontSize)
                    fontColorSelected = this@SelectBoxBuilder.selectedFontColor
                    fontColorUnselected = this@SelectBoxBuilder.listFontColor
                    selection = getNinePatchRegion(COMMON_ATLAS, "listboxitemhover")
                    background = getNinePatchRegion(COMMON_ATLAS, "scrollpanebackground")
                    // List uses the selection drawable's left width as the text offset for every
                    // row, so this indents all items by 4 pixels, matching the box's own left
                    // inset.
                    selection.leftWidth = 4f
                }

                // Setup scroll style
                scrollStyle = ScrollPane.ScrollPaneStyle().apply {
                    // The dropdown pane shows the same background patch as the list and the same
                    // scrollbar knobs as DEFAULT_SCROLL_PANE_STYLE.
                    background = getNinePatchRegion(COMMON_ATLAS, "scrollpanebackground")
                    vScrollKnob = UIUtils.getNinePatch("scrollbar") as Drawable
                    hScrollKnob = UIUtils.getNinePatch("scrollbar_horizontal") as Drawable
                }

            }

            // The anonymous subclass reads maxDropdownWidth from the builder each time a preferred
            // width is asked for, so later changes to the builder still apply. For example, items
            // needing 300 with a maximum of 180 give 180, and a null maximum leaves 300.
            val box: SelectBox<T> = if (useEllipsis) {
                object : SelectBox<T>(style) {
                    // Caps the preferred width so longer items are drawn truncated with an ellipsis
                    override fun getPrefWidth(): Float {
                        val maxWidth = maxDropdownWidth ?: return super.getPrefWidth()
                        return minOf(super.getPrefWidth(), maxWidth)
                    }
                }
            } else {
                SelectBox(style)
            }

            // The items are set before pack() so the preferred width is measured from the widest
            // item. pack() then sizes the box to that width, or to the capped width.
            box.items = items
            box.setMaxListCount(maxListCount)

            box.pack()

            return box
        }
    }

    // Adds a separator 2 pixels thick from the "blueseparator" patch, with 2 pixels of padding
    // above and below, and returns its cell so callers can add more layout settings.
    fun add2PixelSeparator(table: Table, vertical: Boolean): Cell<Separator> {
        val separator = Separator(Separator.SeparatorStyle(getNinePatchRegion(COMMON_ATLAS, "blueseparator"), 2))
        val cell =
                table.add(separator)
                        .padTop(2f)
                        .padBottom(2f)
        // A vertical separator stretches to the row height. A horizontal one spans the width and
        // ends the row, so the next cell starts on a new line below it.
        if (vertical) {
            cell.fillY().expandY()
        } else {
            cell.fillX().expandX()
            table.row()
        }

        return cell
    }

    // Scrolls vertically only, since setScrollingDisabled(true, false) locks the x axis.
    // Scrollbars stay visible and draw over the content instead of taking space, and there is no
    // overscroll bounce on either axis.
    fun getScrollPane(content: Actor): AutoScrollPane {
        val scrollPane =
                AutoScrollPane(content, DEFAULT_SCROLL_PANE_STYLE).apply {
                    setOverscroll(false, false)
                    setFlickScroll(true)
                    setFadeScrollBars(false)
                    setScrollbarsOnTop(true)
                    setScrollingDisabled(true, false)
                }
        return scrollPane

    }

    // The base region serves as both the up and disabled images, so a disabled close button looks
    // the same as an idle one. checked is null, so toggling changes nothing.
    private val closeButtonStyle: VisImageButton.VisImageButtonStyle by lazy {
            VisImageButton.VisImageButtonStyle().also {
                val baseName = "close_button"
                it.up = getRegion(COMMON_ATLAS, baseName)
                it.over = getRegion(COMMON_ATLAS, "${baseName}_hover")
                it.down = getRegion(COMMON_ATLAS, "${baseName}_clicked")
                it.checked = null
                it.disabled = getRegion(COMMON_ATLAS, baseName)
            }
    }

    // Built once on first use. Its 14-size font comes from FontManager.getFont, like
    // DEFAULT_TEXT_FIELD_STYLE, rather than from the fontManager instance.
    private val checkBoxStyle: CheckBox.CheckBoxStyle by lazy {
                CheckBox.CheckBoxStyle().apply {
                    checkboxOff = getRegion(COMMON_ATLAS, "squaredcheckboxoff")
                    checkboxOn = getRegion(COMMON_ATLAS, "squaredcheckboxon")
                    checkboxOnOver = getRegion(COMMON_ATLAS, "squaredcheckboxonover")
                    checkboxOver = getRegion(COMMON_ATLAS, "squaredcheckboxover")
                    checkboxOnDisabled = getRegion(COMMON_ATLAS, "squaredcheckboxondisabled")
                    checkboxOffDisabled =
                            getRegion(COMMON_ATLAS, "squaredcheckboxoffdisabled")

                    font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14)
                    fontColor = Color.WHITE
                }
    }

    // Both getters return the single cached style, so changing the returned object changes every
    // close button or checkbox built from it.
    fun closeButtonStyle(): VisImageButton.VisImageButtonStyle {
        return closeButtonStyle
    }

    fun checkBoxStyle(): CheckBox.CheckBoxStyle {
        return checkBoxStyle
    }

    // Calls GraphicsSettingsIO.loadSettingsFromJson on every call instead of keeping a copy, so it
    // returns whatever that call yields at that moment.
    fun getDialogTint():String {
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        return settings.dialogTint
    }

    /**
     * Return background for Dialogs or Dialog-like ui based on user configuration.
     */
    @JvmStatic
    fun getBackgroundForDialogsWithTint(): Drawable {
        // The patch name comes from settings.dialogStyle, and the tint comes from the dialogTint
        // string parsed by Color.valueOf, which takes hex such as "ff0000" or "#ff0000ff". A
        // string it cannot parse fails here.
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        return getNinePatchRegion(COMMON_ATLAS, settings.dialogStyle.ninePatchName).tint(Color.valueOf(
            getDialogTint()))
    }

    /**
     * Calculate optimal button size based on text content
     * Returns preferred width and height for a TextButton
     */
    @JvmStatic
    fun calculateOptimalButtonSize(button: TextButton): Vector2 {
        // Measures the label's current text with its current font, adds padding and applies
        // minimums. For example, text 40 wide and 10 high gives 56 by 22, which is raised to 60 by
        // 25. The button itself is not resized; callers apply the returned size.
        val label = button.label
        val font = label.style.font
        val text = label.text.toString()

        // Calculate text dimensions
        val layout = com.badlogic.gdx.graphics.g2d.GlyphLayout(font, text)
        val textWidth = layout.width
        val textHeight = layout.height

        // Horizontal and vertical padding
        val paddingX = 16f
        val paddingY = 12f

        // Minimum button size
        val minWidth = 60f
        val minHeight = 25f

        // Calculate final size
        val width = (textWidth + paddingX).coerceAtLeast(minWidth)
        val height = (textHeight + paddingY).coerceAtLeast(minHeight)

        return Vector2(width, height)
    }

    /**
     * Finds the largest font size between [minFontSize] and [maxFontSize] at which [text] fits
     * into [targetWidth] minus [padding], either on one line or within [maxLines] wrapped runs.
     */
    @JvmStatic
    fun calculateOptimalFontSize(
        text: String,
        fontPath: String,
        targetWidth: Float,
        minFontSize: Int = 8,
        maxFontSize: Int = 20,
        padding: Float = 8f,
        enableWrapping: Boolean = false,
        maxLines: Int = 2
    ): Int {
        // Empty text returns the largest size straight away, without loading any font.
        if (text.isEmpty()) return maxFontSize

        val availableWidth = targetWidth - padding
        val layout = GlyphLayout()

        // Binary search over the font sizes
        var low = minFontSize
        var high = maxFontSize
        var bestFit = minFontSize
        // Binary search for the largest size that fits, which relies on larger sizes never fitting
        // where smaller ones fail. With sizes 8 to 20 and text fitting up to 14, the probes are 14
        // (fits, low 15), then 17 (fails, high 16), then 15 (fails, high 14), and the result is
        // 14. If no size fits, the result is minFontSize.
        while (low <= high) {
            val mid = (low + high) / 2
            // Each probe loads its size through the font cache, so a search can load several sizes
            // of the same font.
            val font = fontManager.getFontFromCacheOrLoad(fontPath, mid)
            if (enableWrapping) {
                layout.setText(font, text, Color.WHITE, availableWidth, com.badlogic.gdx.utils.Align.center, true)
                // The layout is laid out with wrapping at availableWidth, and its number of runs
                // is used as the line count.
                val lineCount = layout.runs.size
                if (lineCount <= maxLines) {
                    bestFit = mid
                    low = mid + 1
                } else {
                    high = mid - 1
                }
            } else {
                // Without wrapping, the text must fit on one line within availableWidth.
                layout.setText(font, text)
                if (layout.width <= availableWidth) {
                    bestFit = mid
                    low = mid + 1
                } else {
                    high = mid - 1
                }
            }
        }
        return bestFit
    }

    /**
     * Sets the font of the button's label to the largest size that fits into [targetWidth].
     */
    @JvmStatic
    fun applyOptimalFontSize(
        button: TextButton,
        targetWidth: Float,
        fontPath: String = "assets/ui/font/Dosis-Bold.ttf",
        minFontSize: Int = 8,
        maxFontSize: Int = 20,
        padding: Float = 8f,
        enableWrapping: Boolean = false,
        maxLines: Int = 2
    ) {
        // Reads the label's text as it is now, so the button's final text must be set before this
        // call. Later text changes do not resize the font.
        val text = button.label.text.toString()
        val optimalSize = calculateOptimalFontSize(
            text, fontPath, targetWidth, minFontSize, maxFontSize, padding, enableWrapping, maxLines
        )
        // Loads the chosen size again through the cache. calculateOptimalFontSize has already
        // loaded it during its search.
        val newFont = fontManager.getFontFromCacheOrLoad(fontPath, optimalSize)
        button.label.style.font = newFont
        // The label caches its glyphs and layout, so the style is set again here to rebuild them
        // with the new font.
        button.label.setStyle(button.label.style)
    }


    @JvmStatic
    fun getMoneyFormatter(): DecimalFormat {
        return PBO_MONEY_FORMATTER
    }

    /**
     * A function to create a unified PBO UI TextButton with a square background tinted by [color].
     *
     * @param text The text to be shown.
     * @param color The color of the button.
     * @param fontSize The label font size.
     * @param font The label font path.
     */
    @JvmStatic
    fun createV2UITextButton(
        text: String,
        color: Color,
        fontSize: Int = 14,
        font: String = "assets/ui/font/Tauri-Regular.ttf"
    ): TextButton {
        // Each overload fills one more argument with false and forwards the call. The last one
        // builds through squareTextButton. Without @JvmOverloads, Java callers see only the full
        // parameter list of each overload.
        return createV2UITextButton(text, color, fontSize, font, false)
    }

    @JvmStatic
    fun createV2UITextButton(
        text: String,
        color: Color,
        fontSize: Int = 14,
        font: String = "assets/ui/font/Tauri-Regular.ttf",
        canBeChecked: Boolean = false
    ): TextButton {
        return createV2UITextButton(text, color, fontSize, font, canBeChecked, false)
    }

    // useUnderlineForChecked defaults to false here, unlike the builder's own default of true, so
    // checked buttons made this way show only the clicked patch unless the underline is requested.
    @JvmStatic
    fun createV2UITextButton(
        text: String,
        color: Color,
        fontSize: Int = 14,
        font: String = "assets/ui/font/Tauri-Regular.ttf",
        canBeChecked: Boolean = false,
        useUnderlineForChecked: Boolean = false
    ): TextButton {
        return squareTextButton {
            this.text = text
            this.tintColor = color
            this.fontSize = fontSize
            this.fontPath = font
            this.canBeChecked = canBeChecked
            this.useUnderLineForChecked = useUnderlineForChecked
        }
    }

    // Untinted square image button with no icon.
    @JvmStatic
    fun createV2UIImageButton() = squareSoundImageButton { }

    // Takes size before font, but toPBOLabel takes font before size, so the two are swapped when
    // forwarding.
    @JvmStatic
    fun getLabel(
        text: String,
        size: Int,
        font: String,
        color: Color
    ) = toPBOLabel(text, font, size, color)

    // Reuses the text input patch, and the red variant reuses the text input error patch, so cards
    // match the look of text fields.
    @JvmStatic
    fun getCardBackground(): NinePatchDrawable {
        return getNinePatchRegion(COMMON_ATLAS, "textinput")
    }

    @JvmStatic
    fun getCardBackgroundRed(): NinePatchDrawable {
        return getNinePatchRegion(COMMON_ATLAS, "textinputerror")
    }

    // Undoes wrapWithScale for windows. A ScalableWrapper parent is removed together with its
    // child; otherwise the actor is simply removed from its own parent.
    @JvmStatic
    fun removeScaledActor(actor: Actor) {
        val wrapper = actor.parent as? ScalableWrapper
        if (wrapper != null) {
            wrapper.remove()
        } else {
            actor.remove()
        }
    }


    @JvmStatic
    fun wrapWithScale(actor: Actor, scale: Float, stage: Stage): Actor {
        // Account for UI scaling
        val currentUIScale = stage.viewport.let { viewport ->
            if (viewport is com.badlogic.gdx.utils.viewport.ScreenViewport) {
                // On a ScreenViewport, unitsPerPixel already scales the whole stage, and its
                // inverse is treated as the UI scale that is in effect.
                1f / viewport.unitsPerPixel
            } else {
                1f
            }
        }
        // The requested scale is divided by the scale already in effect. For example,
        // unitsPerPixel 0.5 gives a current UI scale of 2, and a requested scale of 1.5 becomes
        // 0.75.
        val adjustedScale = scale / currentUIScale

        // If no scaling is needed, return the actor directly
        if (adjustedScale == 1f) {
            // Only an exact float 1 skips wrapping. A window then gets keepWithinStage back, since
            // the wrapping branch below turns it off.
            if (actor is VisWindow) {
                actor.setKeepWithinStage(true)
            }
            return actor
        }

        // VisWindow needs special handling
        if (actor is VisWindow) {
            // Disable keepWithinStage to prevent automatic repositioning
            actor.setKeepWithinStage(false)

            // The wrapper is sized to world size divided by the scale, so once scaled it covers
            // exactly the viewport. The window is then placed in these unscaled wrapper
            // coordinates. For example, a 1280 by 720 world at scale 2 gives a 640 by 360 wrapper.
            val wrapper = ScalableWrapper().apply {
                setScale(adjustedScale, adjustedScale)
                addActor(actor)
                // Size the wrapper to match the stage dimensions
                setSize(stage.viewport.worldWidth / adjustedScale, stage.viewport.worldHeight / adjustedScale)
                // The wrapper sits at the stage origin, so wrapper coordinates times the scale
                // equal world coordinates.
                setPosition(0f, 0f)
            }

            // Center the actor within the wrapper
            val wrapperWidth = stage.viewport.worldWidth / adjustedScale
            val wrapperHeight = stage.viewport.worldHeight / adjustedScale
            // The window's on-screen size is its own size times the scale, and that size is what
            // is compared with the viewport.
            val scaledActorWidth = actor.width * adjustedScale
            val scaledActorHeight = actor.height * adjustedScale

            // Check if the scaled actor fits within the viewport
            val viewportWidth = stage.viewport.worldWidth
            val viewportHeight = stage.viewport.worldHeight

            val fitsHorizontally = scaledActorWidth <= viewportWidth
            val fitsVertically = scaledActorHeight <= viewportHeight

            // A window that fits is centered in wrapper units. For example, in a 640 by 360
            // wrapper a 300 by 200 window lands at 170, 80.
            if (fitsHorizontally && fitsVertically) {
                // Dialog fits well - center it
                val centerX = (wrapperWidth - actor.width) / 2f
                val centerY = (wrapperHeight - actor.height) / 2f
                actor.setPosition(centerX, centerY)
            } else {
                // Dialog is too large - position it safely with padding from the start
                // Use a reasonable padding from the edges (in world coordinates)
                val padding = 200f / adjustedScale // Adjusted for scale

                // Calculate safe bounds for positioning (all in wrapper coordinates)
                // Allow dialog to be positioned to ensure at least 'padding' amount is visible
                val minX = -actor.width + padding  // Left edge can be as low as this
                // These bounds let the window extend past the edges but keep at least `padding` of
                // it inside. At scale 2 with a 640-wide wrapper and an 800-wide window, padding is
                // 100 (200 on screen), minX is -700 and maxX is 540.
                val maxX = wrapperWidth - padding   // Right edge can be as high as this
                val minY = -actor.height + padding  // Bottom edge can be as low as this
                val maxY = wrapperHeight - padding  // Top edge can be as high as this

                // Initial position - center it but apply bounds
                val centerX = (wrapperWidth - actor.width) / 2f
                val centerY = (wrapperHeight - actor.height) / 2f

                // Apply bounds to ensure padding from edges
                val safeX = centerX.coerceIn(minX, maxX)
                val safeY = centerY.coerceIn(minY, maxY)

                // Continuing that example, the centered x of (640 - 800) / 2 = -80 already lies
                // within [-700, 540], so it is kept.
                actor.setPosition(safeX, safeY)
            }

            // The caller adds the returned wrapper, not the window, to the stage, and removes it
            // with removeScaledActor.
            return wrapper
        } else {
            // For other actors, use Container
            val container = Container(actor).apply {
                // isTransform has to be on for the Container's scale to affect drawing and input.
                // The cell is given the actor's unscaled size.
                isTransform = true
                setScale(adjustedScale, adjustedScale)
                size(actor.width, actor.height)
            }

            // Center the container
            val worldWidth = stage.viewport.worldWidth
            val worldHeight = stage.viewport.worldHeight

            // After scaling, the visual size is actor size * scale
            val scaledWidth = actor.width * adjustedScale
            val scaledHeight = actor.height * adjustedScale
            // Scaling happens about the Container's origin, which stays at its bottom-left corner,
            // so centering uses the scaled size. For example, a world width of 1280 and an actor
            // 400 wide at scale 1.5 give x = (1280 - 600) / 2 = 340.
            val centerX = (worldWidth - scaledWidth) / 2f
            val centerY = (worldHeight - scaledHeight) / 2f
            container.setPosition(centerX, centerY)

            return container
        }
    }

    /**
     * Adds a tooltip that displays the current slider value when hovering over the slider.
     * 
     * @param slider The VisSlider to add the tooltip to
     * @param format Format string for displaying the value (default: %.2f for float sliders)
     * @param multiplier Optional multiplier to apply to the value before displaying (e.g., 100 for percentages)
     */
    @JvmStatic
    fun addSliderValueTooltip(
        slider: VisSlider,
        format: String = "%.2f",
        multiplier: Float = 1f
    ) {
        // Create a label for the tooltip content
        val tooltipLabel = toPBOLabel("", "assets/ui/font/Tauri-Regular.ttf", 14, Color.WHITE).apply {
            // The label starts hidden and is shown only while the pointer is over the slider.
            setAlignment(com.badlogic.gdx.utils.Align.center)
            isVisible = false
        }
        
        // The label is added to the stage on first hover
        var addedToStage = false
        
        // Track hover state
        slider.addListener(object : InputListener() {
            // The label is added to the slider's stage, not to the slider, the first time the
            // pointer enters while the slider is on a stage. Its position is therefore in stage
            // coordinates. The addedToStage flag captured by this listener keeps it from being
            // added twice.
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                // Add tooltip to stage on first hover
                if (!addedToStage && slider.stage != null) {
                    slider.stage.addActor(tooltipLabel)
                    addedToStage = true
                }
                
                // Set label text to current value
                updateTooltip()
                tooltipLabel.isVisible = true
            }
            
            // Hiding the label also makes later mouse moves skip repositioning until the next
            // enter.
            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                tooltipLabel.isVisible = false
            }
            
            // Moving the pointer only repositions the label. Its text changes on enter, on drag or
            // through the ChangeListener below. Returning false leaves the event unhandled for
            // other listeners.
            override fun mouseMoved(event: InputEvent, x: Float, y: Float): Boolean {
                updateTooltipPosition(x, y)
                return false
            }
            
            // A drag changes the value under the pointer, so both the text and the position are
            // refreshed.
            override fun touchDragged(event: InputEvent, x: Float, y: Float, pointer: Int) {
                updateTooltip()
                updateTooltipPosition(x, y)
            }
            
            private fun updateTooltip() {
                val displayValue = slider.value * multiplier
                // String.format uses the default locale, so the decimal separator follows it. For
                // example, format "%.0f%%" with multiplier 100 turns a value of 0.25 into "25%".
                tooltipLabel.setText(String.format(format, displayValue))
                tooltipLabel.pack()
                // Ensure tooltip is on top
                tooltipLabel.toFront()
            }
            
            private fun updateTooltipPosition(localX: Float, localY: Float) {
                // Ignores moves while the label is hidden, including moves that arrive before the
                // first enter.
                if (!tooltipLabel.isVisible) return
                
                // Convert slider local position to stage position
                val stagePos = slider.localToStageCoordinates(Vector2(localX, localY))
                
                // Position tooltip above and centered on cursor
                val tooltipX = stagePos.x - tooltipLabel.width / 2
                val tooltipY = stagePos.y + 20f // 20px above cursor
                
                // Clamp to stage bounds
                val stage = slider.stage
                if (stage != null) {
                    // Keeps the whole label on the stage. For example, with a stage 800 wide and a
                    // label 60 wide, x stays within 0 to 740.
                    val clampedX = tooltipX.coerceIn(0f, stage.width - tooltipLabel.width)
                    val clampedY = tooltipY.coerceIn(0f, stage.height - tooltipLabel.height)
                    
                    tooltipLabel.setPosition(clampedX, clampedY)
                }
            }
        })
        
        // Also update tooltip when value changes
        slider.addListener(object : ChangeListener() {
            // Catches value changes from any source, such as the keyboard or code. The text is
            // refreshed only while the label is showing, and the position is left unchanged.
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (tooltipLabel.isVisible) {
                    val displayValue = slider.value * multiplier
                    tooltipLabel.setText(String.format(format, displayValue))
                    tooltipLabel.pack()
                    // Ensure tooltip is on top after update
                    tooltipLabel.toFront()
                }
            }
        })
    }
}
