/*
 * Keeps a layered overlay of battlefield barrier images on a single stack that fills this table.
 * addScreen maps an incoming effect to a Screen, builds a small centered table holding that
 * screen's texture at width 170, pushes it onto the stack and records it by Screen. removeScreens
 * looks up the same Screen and detaches the recorded table. Because all layers share one stack,
 * images added later draw above earlier ones.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.ObjectMap
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleFieldEffect

/**
 * Stack which handles the shield visibility.
 */
class ScreensTable() : VisTable() {
    /**
     * Maps each shown Screen to the table holding its image so removeScreens can detach it; a
     * second put for the same Screen replaces the stored table reference.
     */
    private val activeScreens = ObjectMap<Screen, VisTable>()
    private val contentStack = Stack()

    init {
        // The stack fills this table, so every screen table gets the full area and centers its
        // image within it.
        add(contentStack).expand().fill()
    }

    /**
     * Adds the shield matching the given [effect].
     */
    fun addScreen(effect: NetworkMessage.BattleFieldEffect) {
        // Screen.get throws IllegalStateException for effects that are not one of the three
        // barrier effects, so only those may be passed in.
        val screen = Screen.get(effect)
        when (screen) {
            Screen.LightScreen -> {
                val lightScreen = VisImage(Screen.getRegion("light_screen"))
                val lightScreenTable = VisTable()
                lightScreenTable.center()
                lightScreenTable.add(lightScreen).width(170f).row()

                contentStack.add(lightScreenTable)
                activeScreens.put(screen, lightScreenTable)
            }
            Screen.Reflect -> {
                val reflect = VisImage(Screen.getRegion("reflect"))
                val reflectTable = VisTable()
                reflectTable.center()

                // An empty 15-wide cell before the image and a 15-high empty row below it shift
                // the centered image about 7.5 right and 7.5 up relative to the light screen
                // image.
                reflectTable.add().width(15f)
                reflectTable.add(reflect).width(170f).row()
                reflectTable.add().height(15f).row()

                contentStack.add(reflectTable)
                activeScreens.put(screen, reflectTable)
            }
            Screen.AuroraVeil -> {
                val auroraVeil = VisImage(Screen.getRegion("aurora_veil"))
                val auroraVeilTable = VisTable()
                auroraVeilTable.center()

                // The same layout with 30-unit spacers shifts this layer about 15 right and 15 up,
                // further than reflect.
                auroraVeilTable.add().width(30f)
                auroraVeilTable.add(auroraVeil).width(170f).row()
                auroraVeilTable.add().height(30f).row()

                contentStack.add(auroraVeilTable)
                activeScreens.put(screen, auroraVeilTable)
            }
        }
    }

    /**
     * Removes the shield.
     */
    fun removeScreens(effect: NetworkMessage.BattleFieldEffect) {
        // The ObjectMap returns null when this Screen was never added, so nothing is detached
        // then; an unmatched effect still throws from Screen.get.
        val table = activeScreens.remove(Screen.get(effect))
        table?.remove()
    }

    /**
     * Represents the possible screens of a Pokemon.
     */
    enum class Screen(val battleFieldEffect: NetworkMessage.BattleFieldEffect) {
        LightScreen(BattleFieldEffect.Light_Screen),
        Reflect(BattleFieldEffect.Reflect),
        AuroraVeil(BattleFieldEffect.Aurora_Veil);

        companion object {
            /**
             * Built once from all constants and keyed by their network effect, so get is a single
             * map lookup.
             */
            private val lookup = values().associateBy(Screen::battleFieldEffect)

            /**
             * Return the shield matching the given [battleFieldEffect].
             *
             * @throws IllegalStateException If the battleFieldEffect cant be matched to a shield.
             */
            fun get(battleFieldEffect: BattleFieldEffect): Screen {
                return lookup[battleFieldEffect] ?: throw IllegalStateException("Unknown screen ${battleFieldEffect}")
            }

            /**
             * Returns the texture for the given [name].
             */
            fun getRegion(name: String): TextureRegionDrawable {
                // Each call creates a new Texture from the hazards folder, named by the given
                // string plus .png.
                return TextureRegionDrawable(Texture("assets/ui/battle/hazards/$name.png"))
            }
        }
    }
}
