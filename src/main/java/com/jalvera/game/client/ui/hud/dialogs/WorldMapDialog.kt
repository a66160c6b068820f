/*
 * Shows the world map for the player's region as a draggable, non-modal window, with a pulsing
 * player marker, hover hotspots for named maps, blinking swarm icons, and a side grid of the
 * current map's spawns. Construction runs createWorldMapContent, which builds the map column
 * (createScrollableMapContainer, createPlayerSprite, createLocationLabelsOverlay) and the spawn
 * column (buildPokemonTable, buildPokemonActor and its layer builders). The lateinit fields are
 * filled during that build, and updatePlayerCoordinates relies on them later to move the marker
 * and re-centre the view. The map texture and the composite player sprite belong to this window
 * and are disposed in close.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.IntSet
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.MapSpawnData
import com.jalvera.common.data.MapsMetadataLoader
import com.jalvera.common.data.SpawnType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.region.PBORegion
import com.jalvera.common.utils.TimeOfDay
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.trainer.SpriteCompositor
import com.jalvera.game.client.ui.screens.EventDataProvider
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

import java.util.Collections
import java.util.Comparator
import java.util.Locale

import org.apache.commons.collections.ComparatorUtils

class WorldMapDialog(
    stage: Stage,
    private val ourPlayer: OurPlayer,
    private val mapSpawnDataList: List<MapSpawnData>,
    private val allSeenPokemon: IntSet,
    private val mapManager: MapManager,
    private val activeSwarms: Map<Int, NetworkProtocol.NetworkMessage.SwarmActiveMessage>,
    private val onCloseDialog: () -> Unit = {}
) : PBOWindow() {
    // Created by getWorldMap each time it loads an image. It is disposed in close, and in
    // updatePlayerCoordinates before a different region's image replaces it.
    private var worldMapTexture: Texture? = null
    // Composite texture behind the player marker, released and cleared in close.
    private var playerSpriteResult: SpriteCompositor.CompositeTextureResult? = null

    // Assigned during construction. mapScrollPane and playerContainer are only assigned when a
    // world map image exists, so later code must check them before use.
    private lateinit var mapNameLabel: VisLabel
    private lateinit var region: PBORegion
    private lateinit var mapScrollPane: ScrollPane
    private lateinit var playerContainer: VisTable
    private lateinit var mapWithContentContainer: VisTable

    private var worldMapDrawable: TextureRegionDrawable? = null

    // Define a fixed scroll pane size
    private val scrollPaneWidth = 550f
    private val scrollPaneHeight = 450f

    // Used only for the level range text. The font must already be loaded in the asset loader, or
    // the get call fails when the window is built.
    private val smallLabelStyle = Label.LabelStyle().apply{
        font = ASSET_LOADER.get("assets/ui/font/Dosis-Bold.ttf", BitmapFont::class.java)
    }

    // Content is built and added before pack, so the window's preferred size includes it. The
    // explicit setSize afterwards overrides the packed size.
    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        // Create the world map image
        val content = createWorldMapContent()
        add(content).pad(12f)
        padTop(16f)

        addCenteredTitleWithCloseButtonCommon(LocaleService.COMMON["world_map"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER), -8, 20)

        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        pack()

        stage.addActor(this);

        setModal(false)
        setMovable(true)

        closeOnEscape()

        // Calculate appropriate window size based on content
        val computedWidth = (titleTable.prefWidth.coerceAtLeast(content.prefWidth + 30f)).coerceAtMost(900f).coerceAtLeast(800f)
        // Height is content plus title plus 30, held between 500 and 600. For example, 420 + 40 +
        // 30 = 490 becomes 500.
        val computedHeight = (content.prefHeight + titleTable.prefHeight + 30f).coerceAtMost(600f).coerceAtLeast(500f)
        setSize(computedWidth, computedHeight)

        centerWindow()

        // Show animation
        fadeIn()

        // Lets the owner react when the window closes, for example by dropping its reference.
        addClosingAction { onCloseDialog() }
    }

    // Lays out two columns with a vertical separator: the map name above the scrollable map on the
    // left, and the 160-wide spawn list on the right. It also records the current map's region in
    // the region field, which updatePlayerCoordinates later compares against to detect a region
    // change.
    private fun createWorldMapContent(): VisTable {
        val mainTable = VisTable()

        // Get player position and map data
        val mapMetaData = MAP_METADATA_PROVIDER.get(ourPlayer.mapId)
        region = mapMetaData.region

        val mapAndNameTable = VisTable()
        mapNameLabel = MAP_METADATA_PROVIDER.getTranslatedName(mapMetaData.name).getLabel(
            "assets/ui/font/toxigenesis.ttf",
            V2UI.COLOR_HEADER,
            14,
        ).apply {
            setAlignment(Align.center)
        }
        mapAndNameTable.add(mapNameLabel).expandX().center().padBottom(5f).row()
        // Create scrollable map container
        val mapContainer = createScrollableMapContainer(mapMetaData)
        // The map area is 30 shorter than scrollPaneHeight, which leaves room for the name label
        // above it.
        mapAndNameTable.add(mapContainer).width(scrollPaneWidth).height(scrollPaneHeight - 30f).row()

        val spawnTable = buildPokemonTable()

        mainTable.add(mapAndNameTable).left().padRight(10f).padBottom(14f)

        V2UI.add2PixelSeparator(mainTable, true).fillY().width(2f).padLeft(5f).padRight(5f)
        mainTable.add(spawnTable).width(160f).height(scrollPaneHeight).left().padBottom(10f).padRight(6f)

        return mainTable
    }

    // Returns either the scroll pane wrapped in a table, or, when no image exists for the region,
    // the bare container holding a red "Map not found" label. In that fallback case mapScrollPane
    // and playerContainer stay uninitialised.
    private fun createScrollableMapContainer(mapMetaData: MapsMetadataLoader.MapMetaData): VisTable {

        // The image is chosen by the map manager's region, not by the mapMetaData region stored in
        // createWorldMapContent.
        val region = mapManager.region

        worldMapDrawable = getWorldMap(region)
        mapWithContentContainer = VisTable()

        if (worldMapDrawable != null) {
            mapWithContentContainer.background = worldMapDrawable

            // Get the texture dimensions
            val mapWidth = worldMapDrawable!!.region.regionWidth.toFloat()
            val mapHeight = worldMapDrawable!!.region.regionHeight.toFloat()

            // Sizing the container to the image gives the stack and the scroll pane the full map
            // extent to scroll over.
            mapWithContentContainer.setSize(mapWidth, mapHeight)

            playerContainer = createPlayerSprite()

            // Calculate player position on the map
            val centerY = mapHeight / 2
            val positionX = (mapMetaData.posX - 32)
            // Since 2 × centerY equals mapHeight, this works out to mapHeight − posY − 15,
            // flipping posY into scene2d's bottom-up y. For example, with mapHeight 1000 and posY
            // 300 the result is 685.
            val positionY = centerY - mapMetaData.posY + centerY - 15

            mapWithContentContainer.add(playerContainer).expand()

            // Slightly enlarge the player marker
            playerContainer.addAction(Actions.scaleBy(0.1f, 0.1f))

            // The marker glides to its target in half a second, then fades out and in forever.
            playerContainer.addAction(Actions.sequence(
                Actions.moveTo(positionX.toFloat(), positionY, 0.5f),
                Actions.forever(Actions.sequence(
                    Actions.fadeOut(1.0f),
                    Actions.fadeIn(1.0f)
                ))
            ))

            val labelsContainer = createLocationLabelsOverlay(mapWithContentContainer, mapHeight.toInt())

            // The overlay is added after the map, so it is drawn on top and receives hover events
            // first.
            val mapStack = Stack()
            mapStack.add(mapWithContentContainer)
            mapStack.add(labelsContainer)

            mapScrollPane = ScrollPane(mapStack)
            mapScrollPane.setOverscroll(false, false)
            mapScrollPane.setScrollingDisabled(false, false)
            mapScrollPane.setScrollbarsVisible(true)

            // Center the scroll pane on the player position
            // Calculate the percentage of the scroll position (0-1 range)
            val playerCenterX = (positionX.toFloat())
            val playerCenterY = positionY

            // Calculate required scroll percentages to center on player
            val scrollX = ((playerCenterX - scrollPaneWidth / 2) / (mapWidth - scrollPaneWidth))
                .coerceIn(0f, 1f)
            // Scroll percent y counts from the top, so the marker's distance from the top is used.
            // For example, with mapHeight 1000 and y 685: (1000 − 685 − 225) / 550 ≈ 0.16. Results
            // outside the range are clamped to 0 or 1.
            val scrollY = ((mapHeight - playerCenterY - scrollPaneHeight / 2) / (mapHeight - scrollPaneHeight))
                .coerceIn(0f, 1f)

            // Wrap the scroll pane in a container
            val scrollContainer = VisTable()
            scrollContainer.add(mapScrollPane).grow().fill()
            // The short delay lets the pane lay out and learn its scrollable extent first;
            // percentages set before that would have no effect.
            mapScrollPane.addAction(Actions.delay(0.1f, Actions.run {
                mapScrollPane.scrollPercentX = scrollX
                mapScrollPane.scrollPercentY = scrollY
            }))

            return scrollContainer
        }
        mapWithContentContainer.add("Map not found".getLabel("assets/ui/font/toxigenesis.ttf", Color.RED, 16)).center()
        return mapWithContentContainer
    }

    // Builds the marker from the player's static sprite. The composite result is kept in
    // playerSpriteResult so close can dispose it, and a new composite replaces any reference held
    // before.
    private fun createPlayerSprite(): VisTable {
        val idleSprite = ourPlayer.animation.staticSprite
        playerSpriteResult = SpriteCompositor.createCompositeRegion(idleSprite!!, 1f)

        val drawable = TextureRegionDrawable(playerSpriteResult!!.textureRegion)
        val image = VisImage(drawable)

        // Create a stack just for the player sprite
        val stack = Stack()
        stack.add(image)

        val playerContainer = VisTable()
        playerContainer.add(stack)

        return playerContainer
    }

    // Creates an overlay the same size and position as the map, holding invisible 30×30 hover
    // targets. Each target shows a translated map name instantly on hover. Only maps in the
    // manager's current region that have showNameOnHover set get a target.
    private fun createLocationLabelsOverlay(mapContainer: VisTable, mapHeight: Int): VisTable {
        val container = VisTable()
        container.setSize(mapContainer.width, mapContainer.height)
        container.setOrigin(mapContainer.originX, mapContainer.originY)
        container.setPosition(mapContainer.x, mapContainer.y)

        // index follows the insertion count, so each actor is appended and later actors draw above
        // earlier ones.
        var index = 0
        MAP_METADATA_PROVIDER.getMapMetaDataMap().forEach{ (mapId, mapMetaData) ->
            if (mapMetaData.showNameOnHover && mapMetaData.region == mapManager.region) {
                val label = VisLabel("")
                label.setOrigin(Align.center)
                label.setSize(30f, 30f)
                // Centres the 30-wide target on posX and flips posY against the map height, as
                // with the player marker. For example, posX 400 and posY 300 on a 1000-high map
                // gives (385, 690).
                label.setPosition(mapMetaData.posX.toFloat() - label.width / 2, (mapHeight) - mapMetaData.posY - 10f)
                container.addActorAt(index, label)
                UIUtils.setInformationToolTip(MAP_METADATA_PROVIDER.getTranslatedName(mapId), label).setAppearDelayTime(0f)
                index++

                if (mapMetaData.mapId in activeSwarms) {
                    val pokemonIcon = VisTable().apply {
                        add(VisImage(UIUtils.getTextureRegion("top_right_swarm_icon")))
                    }
                    UIUtils.setInformationToolTip(LocaleService.COMMON["swarm_world_map", mapMetaData.name], pokemonIcon)
                    pokemonIcon.setSize(32f, 32f)
                    pokemonIcon.setPosition(mapMetaData.posX.toFloat() - label.width / 2, (mapHeight) - mapMetaData.posY - 10f)
                    pokemonIcon.addAction(Actions.forever(Actions.sequence(
                        Actions.fadeOut(1.0f),
                        Actions.fadeIn(1.0f)
                    )))
                    container.addActorAt(index, pokemonIcon)
                    index++
                }
            }
        }


        return container
    }

    // Lays out one 120×148 card per spawn, matching the cell size that
    // buildPokemonTable(frontOfPokemon) uses. When the dialog reaches the stage, it gives this
    // pane scroll focus so the mouse wheel scrolls the spawn list.
    private fun buildPokemonTable(): VisTable {
        val pokemonTable = VisTable()
        val table = RectangularGridGroup(120, 148, 4)
        // Sorts the list passed to the constructor itself, not a copy. The order is time of day,
        // then spawn type, then ascending Pokédex number; for example, a day land spawn #16 comes
        // before a day land spawn #19.
        Collections.sort(mapSpawnDataList, ComparatorUtils.chainedComparator(arrayListOf(
            Comparator<MapSpawnData> { o1, o2 -> o1.timeOfDay.compareTo(o2.timeOfDay) },
            Comparator<MapSpawnData> { o1, o2 -> o1.spawnType.compareTo(o2.spawnType) },
            Comparator<MapSpawnData> { o1, o2 -> o1.pokedexNumber - o2.pokedexNumber },
        )))
        for (mapSpawnData in mapSpawnDataList) {
            table.addActor(buildPokemonActor(mapSpawnData))
        }
        val scrollPane = V2UI.getScrollPane(table)
        pokemonTable.add(scrollPane).expand().height(scrollPaneHeight - 40f).width(138f)

        addAddedInStageAction {
            stage.scrollFocus = scrollPane
        }

        return pokemonTable
    }

    // Stacks four layers in draw order: the sprite, the time icon at top right, the type and level
    // row at bottom left, and, for unseen species, a question mark on top. Unseen species also
    // have their sprite tinted black.
    private fun buildPokemonActor(mapSpawnData: MapSpawnData): Actor {
        val wrapper = VisTable()
        wrapper.background = getRegion("map_spawn_dialog")
        val frontOfPokemon = this.getPokemonImage(mapSpawnData.pokedexNumber)
        val table = Stack()
        val pokemonTable = buildPokemonTable(frontOfPokemon)
        val timeOfDay = mapSpawnData.timeOfDay
        val dayNightTable = this.buildDayNightTable(timeOfDay)
        val informationTable = this.buildSpawnTypeAndLevelTable(mapSpawnData)
        table.add(pokemonTable)
        table.add(dayNightTable)
        table.add(informationTable)
        if (mapSpawnData.pokedexNumber !in allSeenPokemon) {
            frontOfPokemon.color = Color.BLACK
            val questionMark = VisTable()
            val region = getRegion("question_mark_spawn")

            questionMark.add(
                VisImage(
                    region
                )
            )

            table.add(questionMark)
        }

        wrapper.add(table)
        return wrapper
    }

    // An unseen species flagged for Halloween, Christmas or Easter shows the missing-Pokémon image
    // while that event is active; every other case shows the normal front sprite.
    private fun getPokemonImage(pokedexNumber: Int): VisImage {
        val pokemonData = PokemonUIUtils.getPokemonData(pokedexNumber)
        if (pokemonData.isHalloween && pokedexNumber !in allSeenPokemon && EventDataProvider.isHalloween()) {
            return PokemonUIUtils.getMissingPokemonImage()
        }
        if (pokemonData.isChristmas && pokedexNumber !in allSeenPokemon && EventDataProvider.isChristmas()) {
            return PokemonUIUtils.getMissingPokemonImage()
        }
        if (pokemonData.isEaster && pokedexNumber !in allSeenPokemon && EventDataProvider.isEaster()) {
            return PokemonUIUtils.getMissingPokemonImage()
        }
        return PokemonUIUtils.getPokemonImage(pokedexNumber, false, false).front
    }

    private fun buildDayNightTable(timeOfDay: TimeOfDay): VisTable {
        val informationTable = VisTable()
        informationTable.top().right()
        informationTable.setFillParent(true)
        // Only TimeOfDay.DAY gets the day icon; any other value shows the night icon.
        val timeOfDayImageName = if (timeOfDay == TimeOfDay.DAY) "day_spawn_icon" else "night_spawn_icon"
        val timeImage = VisImage(getRegion(timeOfDayImageName))
        informationTable.add(timeImage).expand().top().right().row()
        return informationTable
    }

    private fun buildSpawnTypeAndLevelTable(mapSpawnData: MapSpawnData): VisTable {
        val informationTable = VisTable().apply {
            bottom().left().setFillParent(true)
        }

        val spawnType = mapSpawnData.spawnType
        // LAND and SURF get their own icons; every other spawn type falls back to the fishing
        // icon.
        val spawnTypeImageName = when (spawnType) {
            SpawnType.LAND -> "grass_spawn_icon"
            SpawnType.SURF -> "surf_spawn_icon"
            else -> "fishing_spawn_icon"
        }
        val typeImage = VisImage(getRegion(spawnTypeImageName))
        val typeAndLevel = VisTable()
        typeAndLevel.add(typeImage).expandX().padLeft(12f)
        val levelTable = VisTable()
        // Shows the inclusive level range, for example "Lvl. 5 - 10".
        val level = VisLabel("Lvl. ${mapSpawnData.lowerLevel} - ${mapSpawnData.upperLevel}", smallLabelStyle)
        levelTable.add(level)
        typeAndLevel.add(levelTable).width(64f).expandX().padLeft(2f)
        informationTable.add(typeAndLevel).padBottom(14f)
        return informationTable
    }

    // Puts the 100×100 sprite at the top of a 120×148 cell. setFillParent makes the table cover
    // the whole Stack layer.
    private fun buildPokemonTable(frontOfPokemon: VisImage): VisTable {
        val pokemonTable = VisTable()
        pokemonTable.setFillParent(true)
        pokemonTable.top()
        val pokemonTableHolder = VisTable()
        pokemonTableHolder.add(frontOfPokemon).height(100f).width(100f).expandY().top()
        pokemonTable.add(pokemonTableHolder).expand().height(148f).width(120f).row()
        return pokemonTable
    }

    private fun getWorldMap(region:PBORegion): TextureRegionDrawable? {
        // Locale.ENGLISH keeps lowercasing independent of the device locale. For example, a region
        // named ABC resolves to assets/ui/world-map/abc_world_map.png.
        val fileLocation = "assets/ui/world-map/${region.name.lowercase(Locale.ENGLISH)}_world_map.png"

        return if (UIUtils.isInternalFilePresent(fileLocation)) {
            // Creates a new texture on each call. The caller is responsible for disposing any
            // earlier one held in worldMapTexture.
            worldMapTexture = Texture(fileLocation)
            TextureRegionDrawable(worldMapTexture)
        } else {
            null
        }
    }

    private fun getRegion(regionName:String): TextureRegionDrawable {
        // Fetches the atlas from the asset loader on every call. findRegion returns null for an
        // unknown name, and the drawable is built from that value unchecked.
        return TextureRegionDrawable(ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas::class.java).findRegion(regionName))
    }

    // The parent close runs first, then the textures this window created are released.
    override fun close() {
        super.close()

        // Clean up textures
        worldMapTexture?.dispose()
        playerSpriteResult?.dispose()
        playerSpriteResult = null
    }

    // Meant to be called after construction, because it reads mapNameLabel and region. It updates
    // the title text, swaps the map image when the region changed, re-centres the scroll, and
    // moves the marker using the same formulas as createScrollableMapContainer.
    fun updatePlayerCoordinates() {
        // Update player position on the map
        val mapName = MAP_METADATA_PROVIDER.getTranslatedName(ourPlayer.mapId)
        val mapMetaData = MAP_METADATA_PROVIDER.get(ourPlayer.mapId)

        mapNameLabel.setText(mapName)

        // Reload the world map if the region has changed
        if(region != mapMetaData.region){
            // The old texture is disposed before getWorldMap overwrites the only reference to it.
            this.worldMapTexture?.dispose()
            worldMapDrawable = this.getWorldMap(mapManager.region)
            mapWithContentContainer.background = worldMapDrawable
            region = mapMetaData.region
        }

        // Without a loaded map image or a built scroll pane there is nothing to reposition.
        if (worldMapDrawable == null || !::mapScrollPane.isInitialized) return
        val mapWidth = worldMapDrawable!!.region.regionWidth.toFloat()
        val mapHeight = worldMapDrawable!!.region.regionHeight.toFloat()
        mapWithContentContainer.setSize(mapWidth, mapHeight)

        val centerY = mapHeight / 2
        val positionX = (mapMetaData.posX - 32)
        val positionY = centerY - mapMetaData.posY + centerY - 15

        // Calculate the percentage of the scroll position (0-1 range)
        val playerCenterX = (positionX.toFloat())
        val playerCenterY = positionY

        // Calculate required scroll percentages to center on player
        val scrollX = ((playerCenterX - scrollPaneWidth / 2) / (mapWidth - scrollPaneWidth))
            .coerceIn(0f, 1f)
        val scrollY = ((mapHeight - playerCenterY - scrollPaneHeight / 2) / (mapHeight - scrollPaneHeight))
            .coerceIn(0f, 1f)

        mapScrollPane.addAction(Actions.delay(0.1f, Actions.run {
            mapScrollPane.scrollPercentX = scrollX
            mapScrollPane.scrollPercentY = scrollY
        }))

        // Set new position of player
        playerContainer.addAction(Actions.sequence(Actions.moveTo(positionX.toFloat(), positionY, 0.5f)))
    }

    // Both services are resolved from the client injector once, when the class is first used, and
    // then shared by every dialog instance.
    companion object{
        private val MAP_METADATA_PROVIDER = ClientModule.getInstance(MapMetadataProvider::class.java)
        private val ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader()
    }
}
