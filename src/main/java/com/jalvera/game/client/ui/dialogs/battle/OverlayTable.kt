/*
 * Stacks translucent full-size images over the battle view for terrain, weather and trick room,
 * keeping at most one per kind. Each add method builds a 908x574 image table, records it in
 * activeOverlays under its kind, and then rebuilds the stack from that map. This keeps the draw
 * order fixed no matter which effect arrives first, and a newer overlay of one kind replaces the
 * older one.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.UIUtils
import java.util.EnumMap

class OverlayTable : VisTable() {

    /**
     * Holds the table currently shown for each kind. It is the only source sortStack rebuilds
     * from.
     */
    private val activeOverlays = EnumMap<Overlay, VisTable?>(Overlay::class.java)
    private val contentStack = Stack()

    init {
        add(contentStack).expand().fill()
        padBottom(5f)
    }

    fun addOverlay(terrainEffect: NetworkProtocol.NetworkMessage.TerrainEffect) {
        val overlay =
            VisImage(Overlay.getRegion(getImageName(terrainEffect))).apply {
                color.a = 0.6f
            }

        val overlayTable = VisTable().apply {
            top()
            add(overlay).height(574f).width(908f).row()
        }

        contentStack.add(overlayTable)
        activeOverlays[Overlay.Terrain] = overlayTable

        sortStack()
    }

    fun addOverlay(weatherEffect: NetworkProtocol.NetworkMessage.Weather) {
        // NONE adds nothing and leaves any existing weather overlay in place. Clearing it goes
        // through remove(Overlay.Weather).
        if (weatherEffect != NetworkProtocol.NetworkMessage.Weather.NONE) {
            val overlay =
                VisImage(Overlay.getRegion(getImageName(weatherEffect))).apply {
                    color.a = 0.6f
                }

            val overlayTable = VisTable().apply {
                top()
                add(overlay).height(574f).width(908f).row()
            }

            contentStack.add(overlayTable)
            activeOverlays[Overlay.Weather] = overlayTable
        }
        sortStack()
    }

    fun remove(effect: Overlay) {
        // Drops the entry and detaches its table from the stack. The other overlays keep their
        // order, and removing a kind with no entry does nothing.
        activeOverlays.remove(effect)?.remove()
    }

    fun addTrickRoomOverlay() {
        val overlay = VisImage(Overlay.getRegion("trick_room")).apply {
            color.a = 0.5f
        }

        val overlayTable = VisTable().apply {
            top()
            add(overlay).height(574f).width(908f).row()
        }

        contentStack.add(overlayTable)
        activeOverlays[Overlay.TrickRoom] = overlayTable

        sortStack()
    }

    // Rebuilds the stack in a fixed order: trick room at the back, weather in front
    private fun sortStack() {
        // Clearing first discards every child, including a table whose map entry was just
        // replaced, so only the current map entries come back.
        contentStack.clear()
        activeOverlays[Overlay.TrickRoom]?.addToStack(contentStack)
        activeOverlays[Overlay.Terrain]?.addToStack(contentStack)
        activeOverlays[Overlay.Weather]?.addToStack(contentStack)
    }

    enum class Overlay {
        Weather,
        Terrain,
        TrickRoom;

        companion object {
            fun getRegion(name: String): TextureRegion {
                return UIUtils.loadAndCacheDirectTextureRegion("assets/ui/battle/hazards/$name.png")
            }
        }
    }
}
