/*
 * Shows a window where the player edits chat coloring rules and checks the result on sample text
 * before keeping it. The constructor loads the stored settings into a separate working object,
 * colorSettings, and builds the whole layout through createContent. Every checkbox, row button and
 * editor writes only to colorSettings, then calls refreshRulesTable, updateRulesTableState or
 * updatePreview to redraw. Apply copies the working object back into the stored one and saves the
 * config, while Cancel closes without writing. Adding or editing a rule opens a second window and
 * hides this one until that window closes.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.kotcrab.vis.ui.widget.color.ColorPicker
import com.kotcrab.vis.ui.widget.color.ColorPickerAdapter
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.chat.ChatColorRule
import com.jalvera.game.client.ui.dialogs.chat.ChatColorSettings
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel

/**
 * The stage is used only during construction to show the window, and closingAction is registered
 * as the window's closing action so the caller hears when it closes. The player's userName feeds
 * both the sample text and the rule matching in updatePreview.
 */
class ChatColorSettingsDialog(
    stage: Stage,
    private val player: OurPlayer,
    private val mapManager: MapManager,
    private val chatConfigService: ChatConfigService,
    private val closingAction: Runnable,
) : PBOWindow() {

    /**
     * The object held by the chat config, or a fresh default when getChatConfig returns null. It
     * is written only in saveSettings, so Cancel and closing leave it as loaded.
     */
    private val originalSettings: ChatColorSettings
    /**
     * Working copy that every control in this window and the rule editor writes to. It is filled
     * from originalSettings in init and copied back only when Apply is pressed.
     */
    internal val colorSettings: ChatColorSettings

    // Main controls
    private lateinit var enableCustomRulesCheckBox: CheckBox
    private lateinit var useDefaultRulesCheckBox: CheckBox

    // Test area
    private lateinit var testTextField: VisTextField
    /**
     * Shows the sample text in whatever color colorSettings picks for it, so changes to rules and
     * toggles are visible at once.
     */
    private lateinit var previewLabel: Label

    // Rules table
    private lateinit var rulesTable: VisTable

    /**
     * Settings must be loaded before createContent runs, because the checkboxes read their
     * starting state from colorSettings. All lateinit fields are assigned inside createContent.
     */
    init {
        // Load current settings
        originalSettings = chatConfigService.getChatConfig()?.chatColorSettings ?: ChatColorSettings()
        colorSettings = ChatColorSettings()
        // The controls edit this copy and never originalSettings, which is what lets Cancel
        // discard the edits.
        colorSettings.copyFrom(originalSettings)

        // Setup dialog
        addCloseButtonAndTitleOnTintedStyleDialog(
            LOCALE_SERVICE.get("chat_color_settings")
                .toPBOLabel(
                    "assets/ui/font/toxigenesis.ttf",
                    16,
                    V2UI.COLOR_HEADER
                )
        )

        val content = createContent()
        add(content).grow().pad(20f)

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        closeDialogWhenClickedOutside()
        closeOnEscape()
        addClosingAction(closingAction)

        // fadeIn returns the window itself, so this both starts the fade and puts the window on
        // the stage.
        stage.addActor(fadeIn())
    }

    private fun createContent(): VisTable {
        val content = VisTable()

        // ====== MAIN OPTIONS ======
        val mainOptions = VisTable()
        mainOptions.apply {
            // Use default rules
            useDefaultRulesCheckBox = CheckBox(
                LOCALE_SERVICE.get("use_default_rules"),
                V2UI.checkBoxStyle()
            ).apply {
                // The initial state is set before the listener is attached, so it does not fire.
                // If it fired, it would call updatePreview before testTextField exists, and
                // reading a lateinit field that is not yet set throws.
                isChecked = colorSettings.isUseDefaultRules
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent?, actor: Actor?) {
                        colorSettings.isUseDefaultRules = useDefaultRulesCheckBox.isChecked
                        updatePreview()
                    }
                })
            }
            add(useDefaultRulesCheckBox).left().row()

            // Enable custom rules
            enableCustomRulesCheckBox = CheckBox(
                LOCALE_SERVICE.get("enable_custom_rules"),
                V2UI.checkBoxStyle()
            ).apply {
                isChecked = colorSettings.isCustomRulesEnabled
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent?, actor: Actor?) {
                        // Besides storing the flag, this unlocks or greys out the rules list
                        // through updateRulesTableState and recolors the preview.
                        colorSettings.isCustomRulesEnabled = enableCustomRulesCheckBox.isChecked
                        updateRulesTableState()
                        updatePreview()
                    }
                })
            }
            add(enableCustomRulesCheckBox).left().padTop(8f).row()
        }

        content.add().height(4f).row()
        content.add(mainOptions).fillX().row()
        content.add().height(16f).row()

        // ====== CUSTOM RULES LIST ======
        V2UI.add2PixelSeparator(content, false)
        content.add(
            LOCALE_SERVICE.get("custom_rules").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                14,
                DialogColors.TEXT_SECONDARY
            )
        ).bottom().row()

        // Rules table
        rulesTable = VisTable()
        // Top alignment keeps a short rule list at the top of the 200-pixel scroll area instead of
        // centering it.
        rulesTable.top()

        val scrollPane = AutoScrollPane(
            rulesTable,
            V2UI.DEFAULT_SCROLL_PANE_STYLE
        )
        scrollPane.setFadeScrollBars(false)
        // Horizontal scrolling is off and vertical scrolling is on, so long rule lists scroll only
        // up and down. The scroll bars stay visible because fading is turned off.
        scrollPane.setScrollingDisabled(true, false)

        V2UI.add2PixelSeparator(content, false)
        content.add(scrollPane).height(200f).top().row()

        val addRuleButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE.get("add_rule")
            fontSize = 14
            fontPath = "assets/ui/font/Dosis-Bold.ttf"
            tintColor = V2UI.COLOR_ADD
        }.build().apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    showAddRuleDialog()
                }
            })
            setSize(140f, 36f)
        }

        content.add(addRuleButton).height(36f).padBottom(15f).row()

        // ====== TEST AREA ======
        val testArea = VisTable()

        testArea.apply {
            add(
                LOCALE_SERVICE.get("test_text")
                    .toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        12,
                        DialogColors.TEXT_SECONDARY
                    )
            ).padRight(10f)

            // The sample includes the player's own name, so rules that match on that name show
            // their effect without the player typing anything.
            val exampleText = "[Admin] Hey @${player.userName}, welcome!"
            // Each edit to the text fires the listener and recolors the preview with the new text.
            testTextField = VisTextField(exampleText, V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent?, actor: Actor?) {
                        updatePreview()
                    }
                })
            }
            add(testTextField).width(250f).padRight(10f).row()
            add().height(8f).row()

            previewLabel = Label(
                "",
                Label.LabelStyle(
                    FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14),
                    Color.WHITE
                )
            ).apply {
                setAlignment(Align.center)
            }
            add(previewLabel).width(300f).colspan(2)
            // With ellipsis on, text wider than the 300-pixel cell is cut off with an ellipsis
            // instead of spilling out of the row.
            previewLabel.setEllipsis(true)
        }

        content.add(testArea).expandX().center().padBottom(15f).row()

        // ====== ACTION BUTTONS ======
        val buttonTable = VisTable()

        val applyButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE_COMMON.get("apply")
            fontSize = 14
            fontPath = "assets/ui/font/Dosis-Bold.ttf"
            tintColor = DialogColors.SUCCESS
        }.build().apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Saving must come before closing, because saveSettings reads colorSettings
                    // while the window's state is still in place.
                    saveSettings()
                    close()
                }
            })
            setSize(100f, 36f)
        }

        val cancelButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE_COMMON.get("cancel")
            fontSize = 14
            fontPath = "assets/ui/font/Dosis-Bold.ttf"
            tintColor = DialogColors.DISABLED
        }.build().apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Only closes. originalSettings keeps its loaded values, so every unsaved edit
                    // is dropped.
                    close()
                }
            })
            setSize(100f, 36f)
        }

        val resetButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE.get("reset_defaults")
            fontSize = 14
            fontPath = "assets/ui/font/Dosis-Bold.ttf"
            tintColor = DialogColors.WARNING
        }.build().apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // This resets the working copy only. Nothing is stored until Apply, so Cancel
                    // still undoes a reset.
                    colorSettings.resetToDefaults()
                    // Setting isChecked here fires each box's change listener when its state
                    // actually changes. That writes the flag back into colorSettings and, for the
                    // custom-rules box, updates the lock state of the table.
                    useDefaultRulesCheckBox.isChecked = true
                    enableCustomRulesCheckBox.isChecked = false
                    refreshRulesTable()
                    updatePreview()
                }
            })
            setSize(140f, 36f)
        }

        buttonTable.add(applyButton).width(100f).height(36f).padRight(10f)
        buttonTable.add(cancelButton).width(100f).height(36f).padRight(10f)
        buttonTable.add(resetButton).width(140f).height(36f)

        content.add(buttonTable).center().row()
        content.add().height(12f).row()

        // Initialize state
        refreshRulesTable()
        updateRulesTableState()
        updatePreview()

        return content
    }


    /**
     * Clears the table and rebuilds the header and one row per rule from colorSettings. Each row's
     * handlers capture that row's index i, so every change to the list order or length calls this
     * again to keep the captured indices in step with the list.
     */
    internal fun refreshRulesTable() {
        rulesTable.clear()

        // Header
        rulesTable.apply {
            add(
                LOCALE_SERVICE.get("pattern").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER
                )
            ).width(100f).padRight(16f)
            add(
                LOCALE_SERVICE.get("match_type").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER
                )
            ).padRight(16f)
            add(
                LOCALE_SERVICE.get("enabled").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER
                )
            ).padRight(16f)
            add(
                LOCALE_SERVICE.get("priority").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER
                )
            ).padRight(16f)
            add(
                LOCALE_SERVICE.get("actions").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER
                )
            ).row()
        }

        rulesTable.add().height(10f).colspan(6).row() // Spacer

        // The rows follow the list's own order. The priority value is only displayed and does not
        // decide where a row appears.
        val rules = colorSettings.getCustomRules()

        for (i in rules.indices) {
            val rule = rules[i]

            rulesTable.apply {
                // Pattern
                val mainRuleLabel = rule.pattern.toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 12,
                    rule.color
                )
                // Wrapping inside the 140-pixel cell lets a long pattern grow the row's height
                // instead of widening the table.
                mainRuleLabel.setWrap(true)
                add(mainRuleLabel).width(140f).left().padRight(10f)

                // Match type
                add(
                    rule.matchType.displayName.toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf", 12,
                        rule.color
                    )
                ).left().padRight(10f)

                // Enabled
                val enabledCheckBox = CheckBox("", V2UI.checkBoxStyle()).apply {
                    isChecked = rule.isEnabled
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent?, actor: Actor?) {
                            // Only the rule object in the list changes here. Its index stays the
                            // same, so the table needs no rebuild and only the preview is
                            // refreshed.
                            rule.isEnabled = isChecked
                            updatePreview()
                        }
                    })
                }
                add(enabledCheckBox).padRight(10f)

                // Priority
                add(
                    rule.priority.toString().toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf", 12,
                        DialogColors.VALUE
                    )
                ).center().padRight(10f)

                // Action buttons
                val actionsTable = VisTable()

                val editButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LOCALE_SERVICE.get("edit")
                    fontSize = 11
                    fontPath = "assets/ui/font/Dosis-Bold.ttf"
                    tintColor = DialogColors.INFO
                }.build().apply {
                    setSize(50f, 28f)
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            // Passes the rule captured for this row. The editor writes its result
                            // back at index i through updateRule.
                            showEditRuleDialog(i, rule)
                        }
                    })
                }

                val deleteButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LOCALE_SERVICE.get("delete")
                    fontSize = 11
                    fontPath = "assets/ui/font/Dosis-Bold.ttf"
                    tintColor = DialogColors.ERROR
                }.build().apply {
                    setSize(50f, 28f)
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            // Removing by index shifts the later rules down, so the table is
                            // rebuilt at once. For example, deleting row 1 of 3 leaves two rows,
                            // now indexed 0 and 1, with fresh handlers.
                            colorSettings.removeRuleAt(i)
                            refreshRulesTable()
                            updatePreview()
                        }
                    })
                }

                val upButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LOCALE_SERVICE.get("move_up")
                    fontSize = 11
                    fontPath = "assets/ui/font/Dosis-Bold.ttf"
                    tintColor = DialogColors.TEXT_SECONDARY
                }.build().apply {
                    // The first row has nothing above it, so its up button is disabled.
                    isDisabled = (i == 0)
                    setSize(40f, 28f)
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            // The index check repeats the disabled state inside the handler, so
                            // the first row never calls moveRuleUp.
                            if (i > 0) {
                                colorSettings.moveRuleUp(i)
                                refreshRulesTable()
                                updatePreview()
                            }
                        }
                    })
                }

                val downButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LOCALE_SERVICE.get("move_down")
                    fontSize = 11
                    fontPath = "assets/ui/font/Dosis-Bold.ttf"
                    tintColor = DialogColors.TEXT_SECONDARY
                }.build().apply {
                    // The last row has nothing below it. With three rules, the down button is
                    // disabled only for i equal to 2.
                    isDisabled = (i == rules.size - 1)
                    setSize(40f, 28f)
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            // Uses rules.size as it was when the table was built. That matches the
                            // list because every change to its length rebuilds the table.
                            if (i < rules.size - 1) {
                                colorSettings.moveRuleDown(i)
                                refreshRulesTable()
                                updatePreview()
                            }
                        }
                    })
                }

                actionsTable.add(upButton).size(40f, 28f).padRight(2f)
                actionsTable.add(downButton).size(40f, 28f).padRight(5f)
                actionsTable.add(editButton).size(50f, 28f).padRight(2f)
                actionsTable.add(deleteButton).size(50f, 28f)

                add(actionsTable).row()
            }

            // Spacer between rows
            rulesTable.add().height(5f).colspan(6).row()
        }
    }

    /**
     * Input to the rules list and its color follow the custom-rules checkbox, not the stored flag.
     * Touchable.disabled stops the rows' buttons and checkboxes from receiving input while the
     * list is greyed.
     */
    internal fun updateRulesTableState() {
        val enabled = enableCustomRulesCheckBox.isChecked
        rulesTable.touchable = if (enabled) Touchable.enabled else Touchable.disabled
        rulesTable.color = if (enabled) Color.WHITE else Color.GRAY
    }

    /**
     * Asks colorSettings for the color of the current sample text, passing the player's name for
     * rules that depend on it, and applies that color to the preview label.
     */
    internal fun updatePreview() {
        val testText = testTextField.text
        val color = colorSettings.getColorForText(testText, player.userName)

        // Update main preview
        previewLabel.setText(testText)
        previewLabel.style.fontColor = color
    }

    internal fun showAddRuleDialog() {
        // The index -1 is never used for a new rule, because isNew sends the result to addRule
        // instead of updateRule.
        showRuleEditDialog(-1, null, true)
    }

    internal fun showEditRuleDialog(index: Int, rule: ChatColorRule) {
        showRuleEditDialog(index, rule, false)
    }

    /**
     * Builds a separate editor window whose fields start from existingRule, or from defaults for a
     * new rule: empty pattern, STARTS_WITH, white, not case sensitive, priority 0. Save builds a
     * fresh ChatColorRule from the fields and either appends it or replaces the rule at index.
     */
    private fun showRuleEditDialog(index: Int, existingRule: ChatColorRule?, isNew: Boolean) {
        val dialog = PBOWindow()
        dialog.apply {
            addCloseButtonAndTitleOnTintedStyleDialog(
                LOCALE_SERVICE.get(if (isNew) "add_rule" else "edit_rule")
                    .toPBOLabel(
                        "assets/ui/font/toxigenesis.ttf",
                        16,
                        V2UI.COLOR_HEADER
                    )
            )
        }

        val content = VisTable().apply {
            pad(20f)
        }

        content.apply {
            // Pattern
            add(
                LOCALE_SERVICE.get("pattern").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 12, V2UI.COLOR_HEADER
                )
            ).left().padBottom(5f).row()

            val patternField = VisTextField(
                existingRule?.pattern ?: "",
                V2UI.DEFAULT_TEXT_FIELD_STYLE
            )
            add(patternField).fillX().padBottom(15f).row()

            // Match type
            add(
                LOCALE_SERVICE.get("match_type")
                    .toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf", 12, V2UI.COLOR_HEADER
                    )
            ).left().padBottom(5f).row()

            val matchTypeBox = V2UI.SelectBoxBuilder<ChatColorRule.MatchType>().apply {
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
            }.build()
            val matchTypes = Array<ChatColorRule.MatchType>()
            ChatColorRule.MatchType.entries.forEach { matchTypes.add(it) }
            matchTypeBox.items = matchTypes
            // The select box lists every MatchType entry, so any stored match type can be
            // preselected.
            matchTypeBox.selected = existingRule?.matchType ?: ChatColorRule.MatchType.STARTS_WITH
            add(matchTypeBox).fillX().padBottom(15f).row()

            // Color picker
            add(
                LOCALE_SERVICE.get("color")
                    .toPBOLabel(
                        "assets/ui/font/toxigenesis.ttf", 14, V2UI.COLOR_HEADER
                    )
            ).center().padBottom(5f).row()

            // A stored hex that libGDX cannot parse falls back to white, which keeps a bad value
            // from breaking the editor. The stored text itself is still kept in colorHexValue
            // until a new color is picked.
            val currentColor = try {
                Color.valueOf(existingRule?.colorHex ?: "#FFFFFF")
            } catch (e: Exception) {
                Color.WHITE
            }

            // Holds the hex value chosen in the color picker, read when saving
            val colorHexValue = arrayOf(existingRule?.colorHex ?: "#FFFFFF")

            val colorRow = VisTable().apply {
                val colorButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LOCALE_SERVICE.get("choose_color")
                    fontSize = 12
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                }.build()
                colorButton.setSize(120f, 32f)

                val previewLabel = LOCALE_SERVICE.get("color_preview").toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 12, currentColor
                )

                colorButton.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        // The picker opens on the color the editor started with. Its callback runs
                        // only when the picker reports a finished choice.
                        showColorPicker(currentColor) { newColor ->
                            previewLabel.style.fontColor = newColor

                            // Update colorHex value
                            val r = (newColor.r * 255).toInt()
                            val g = (newColor.g * 255).toInt()
                            val b = (newColor.b * 255).toInt()
                            // The channels are truncated to whole numbers and alpha is dropped.
                            // For example, r 1.0, g 0.5, b 0.0 becomes 255, 127, 0, giving
                            // "#FF7F00".
                            colorHexValue[0] = String.format("#%02X%02X%02X", r, g, b)
                        }
                    }
                })

                add(colorButton).width(120f).height(32f).padRight(10f).row()
                add(previewLabel)
            }

            add(colorRow).fillX().padBottom(15f).row()

            // Case sensitive
            val caseSensitiveBox = CheckBox(
                LOCALE_SERVICE.get("case_sensitive"),
                V2UI.checkBoxStyle()
            ).apply {
                isChecked = existingRule?.isCaseSensitive ?: false
            }
            add(caseSensitiveBox).padBottom(15f).row()

            // Priority
            add(
                LOCALE_SERVICE.get("priority")
                    .toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf", 12, V2UI.COLOR_HEADER
                    )
            ).left().padBottom(5f).row()

            val priorityField = VisTextField(
                (existingRule?.priority ?: 0).toString(),
                V2UI.DEFAULT_TEXT_FIELD_STYLE
            )
            add(priorityField).fillX().padBottom(20f).row()

            // Buttons
            val buttonTable = VisTable().apply {
                val saveButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LOCALE_SERVICE.get("save")
                    fontSize = 14
                    fontPath = "assets/ui/font/Dosis-Bold.ttf"
                    tintColor = DialogColors.SUCCESS
                }.build().apply {
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            val pattern = patternField.text
                            val colorHex = colorHexValue[0]
                            val matchType = matchTypeBox.selected
                            val caseSensitive = caseSensitiveBox.isChecked
                            // Text that is not a whole number, including an empty field, saves as
                            // priority 0. For example, "abc" becomes 0 and "12" becomes 12.
                            val priority = try {
                                priorityField.text.toInt()
                            } catch (e: NumberFormatException) {
                                0
                            }

                            // With an empty pattern, Save does nothing and the editor stays open,
                            // so no empty rule is ever stored.
                            if (pattern.isNotEmpty()) {
                                val newRule = ChatColorRule(
                                    pattern,
                                    colorHex,
                                    matchType,
                                    caseSensitive,
                                    priority
                                )

                                // New rules are appended to the end of the list. Edits replace the
                                // rule at the row index that was captured when the table was
                                // built.
                                if (isNew) {
                                    colorSettings.addRule(newRule)
                                } else {
                                    colorSettings.updateRule(index, newRule)
                                }

                                // The rebuild shows the new or changed row, and the preview picks
                                // up its effect before the editor fades out.
                                refreshRulesTable()
                                updatePreview()
                                dialog.fadeOut()
                            }
                        }
                    })
                    setSize(100f, 36f)
                }

                val cancelButton = V2UI.SquareTextButtonBuilder().apply {
                    text = LOCALE_SERVICE_COMMON.get("cancel")
                    fontSize = 14
                    fontPath = "assets/ui/font/Dosis-Bold.ttf"
                    tintColor = DialogColors.DISABLED
                }.build().apply {
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            dialog.fadeOut()
                        }
                    })
                    setSize(100f, 36f)
                }

                add(saveButton).width(100f).height(36f).padRight(10f)
                add(cancelButton).width(100f).height(36f)
            }

            add(buttonTable).center()
        }


        dialog.add(content).grow().pad(20f)
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(dialog)
        dialog.apply {
            center()
            closeDialogWhenClickedOutside()
            closeOnEscape()
        }

        // Hide this dialog while the rule editor is open
        setVisible(false)

        // Sizing runs after the content is added, so the window fits the fields built above.
        dialog.setOptimalSizeAfterPackingBasedOnContent(content)

        // This closing action makes the main window visible again once the editor closes.
        dialog.addClosingAction {
            setVisible(true)
        }

        stage.addActor(dialog.fadeIn())
    }

    /**
     * The picker is added straight to the stage. The chosen color reaches the caller only through
     * onColorSelected when the picker finishes, and is not returned.
     */
    internal fun showColorPicker(currentColor: Color, onColorSelected: (Color) -> Unit) {
        val colorPicker = ColorPicker()
        colorPicker.setColor(currentColor)

        colorPicker.setListener(object : ColorPickerAdapter() {
            override fun finished(newColor: Color) {
                onColorSelected(newColor)
            }
        })

        stage.addActor(colorPicker)
    }

    internal fun saveSettings() {
        // Copying into the loaded object, then handing that same object to the config, keeps it
        // current for a later reopen. If getChatConfig returns null, the set call is skipped but
        // saveConfig still runs.
        originalSettings.copyFrom(colorSettings)
        chatConfigService.getChatConfig()?.setChatColorSettings(originalSettings)
        chatConfigService.saveConfig()
    }

    /**
     * Text for this window comes from the "chat" bundle, and the shared Apply and Cancel labels
     * come from "common".
     */
    companion object {
        private val LOCALE_SERVICE = LocaleService.of("chat")
        private val LOCALE_SERVICE_COMMON = LocaleService.of("common")
    }
}
