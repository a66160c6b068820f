/*
 * Starts a libGDX game straight into the main game screen, using sample player, party, bag, login
 * and chat data built locally in place of a server login. create() first loads assets, fonts and
 * UI skins, then builds the data objects and shares one login message, camera and secondary stage
 * between the player and the screen. The constructor's mapId and mountId go into the login
 * message, while posX and posY set only the player's starting position. The screen is shown last,
 * once the player is registered with the player manager.
 */
package com.jalvera.game.client

import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.IntSet
import com.badlogic.gdx.utils.viewport.ScreenViewport
import com.kotcrab.vis.ui.VisUI
import com.jalvera.common.achievements.Title
import com.jalvera.common.data.Rarity
import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.region.PBORegion
import com.jalvera.common.utils.toMutableStatTypeMap
import com.jalvera.game.client.assets.loader.AssetLoader
import com.jalvera.game.client.entity.createForOurPlayer
import com.jalvera.game.client.entity.player.Gender
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.bag.Bag
import com.jalvera.game.client.entity.player.manager.AdminLevel
import com.jalvera.game.client.entity.pokemon.CustomisableEVIVStats
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.entity.pokemon.OurPokemonStats
import com.jalvera.game.client.entity.pokemon.PokemonSkillData
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.battle.AnimationAdder
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.util.DesktopFileHandler
import com.jalvera.game.client.util.FontManager
import de.golfgl.gdxgameanalytics.GameAnalytics
import java.util.BitSet
import java.util.EnumMap

/**
 * Starts the game screen with locally built sample data instead of a server login.
 */
class NoServerClientCreator(private val mapId: Int, private val posX: Int, private val posY: Int, private val mountId: Int) : Game() {
    /**
     * libGDX calls this once the application context exists. Steps run in dependency order: assets
     * and fonts load before any player or screen object is built, and setScreen comes after all
     * setup.
     */
    override fun create() {
        loadAssets()
        val bag = Bag().apply {
            // The inclusive range 100..559 adds 460 item ids, each with the value 100 as the
            // second argument.
            for (i in 100..559) {
                addItem(i, 100)
            }
        }

        // This one message is built once and used twice: in createForOurPlayer and the bridge flag
        // below for the player, and again for MainGameScreen. This keeps the player and the screen
        // fed from the same data.
        val loginSuccessMessage = getLoginSuccessMessage(mapId)

        // The secondary viewport and stage are handed to both the player and the screen, so both
        // work on the same Stage instance.
        val secondaryViewport = ScreenViewport()
        val secondaryStage = Stage(secondaryViewport)

        // The camera is sized in pixels to the window at startup. For example, a 1280x720 window
        // gives a 1280x720 camera. The same camera object goes to the player and the screen.
        val cam =
            OrthographicCamera(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())

      // The position comes from the constructor's posX and posY, not from the login message, which
      // always carries 100,100.
      val ourPlayer =   OurPlayer(
            "SampleTrainer",
            Title.empty(),
            1,
            Vector2(posX.toFloat(), posY.toFloat()),
            NetworkProtocol.NetworkMessage.Direction.DOWN,
            ArrayList(),
            bag,
            1000,
            AdminLevel.ALPHA_TESTER,
            AnimationFactory.forNetworkPlayers(
                listOf(628, 629, 630),
                19,
                1,
                NetworkProtocol.NetworkMessage.Direction.DOWN
            ),
            createForOurPlayer(loginSuccessMessage),
            !loginSuccessMessage.isUnderBridge,
            secondaryStage,
            false,
            BitSet(),
            IntSet(),
            cam,
            true
        )

        // These values are set after construction and are not taken from the login message. The
        // message's donator token count is 100, but the player gets 1000 here.
        ourPlayer.setCanUsePokedex(true)
        ourPlayer.isStrengthApplied = true
        ourPlayer.donatorTokens = 1000
        // Party numbers 0 to 4 give five pokemon with ids 100 to 104.
        ourPlayer.party.add(getNewOurPokemon(0))
        ourPlayer.party.add(getNewOurPokemon(1))
        ourPlayer.party.add(getNewOurPokemon(2))
        ourPlayer.party.add(getNewOurPokemon(3))
        ourPlayer.party.add(getNewOurPokemon(4))
        ourPlayer.setupPartyLeader(1, false, 1, true)

        // The player is set on the player manager before the screen is built, and the same manager
        // is passed into MainGameScreen.
        val mapManager = ClientModule.getInstance(MapManager::class.java)
        ClientModule.getPlayerManager().setPlayer(ourPlayer)

        val mainScreen = MainGameScreen(
            ourPlayer,
            mapManager,
            ClientModule.getPlayerManager(),
            loginSuccessMessage,
            true,
            secondaryViewport,
            secondaryStage,
            GameAnalytics(),
            cam,
            {},
            createSampleUserChatInitMessage()
        )

        // An empty list is passed, so the resolver starts its separate thread with nothing to
        // resolve.
        ClientModule.getAssetsURLResolverService().setAndResolveOnSeparateThread(emptyList())
        setScreen(mainScreen)
    }

    /**
     * Every field is fixed sample data except mapId and the attached mount id, which come from the
     * constructor. All list fields are explicitly empty, including the party, so the real party is
     * added to the player directly instead.
     */
    private fun getLoginSuccessMessage(mapId: Int) = NetworkProtocol.NetworkMessage.LoginSuccessMessage.newBuilder()
        .addAllEnemies(emptyList<NetworkProtocol.NetworkMessage.EnemyInitMessage>())
        .addAllParty(emptyList<NetworkProtocol.NetworkMessage.OurPokemonMessage>())
        .setId(1)
        .setMapId(mapId)
        .setPosX(100)
        .setPoxY(100)
        .setAdminLevel(AdminLevel.DEVELOPER.ordinal)
        .setUserName("SampleUser")
        .setFacing(NetworkProtocol.NetworkMessage.Direction.DOWN)
        .addAllWarpObjects(emptyList<NetworkProtocol.NetworkMessage.WarpObjectMessage>())
        .addAllItems(emptyList<NetworkProtocol.NetworkMessage.ItemMessage>())
        .setMoney(1)
        .setMapWeatherId(2)
        .setDonatorTokens(100)
        .setPaperDollMessage(
            NetworkProtocol.NetworkMessage.PaperDollMessage.newBuilder().setEyesId(1).setSkinId(1).build()
        )
        .setGender(1)
        .setShowTrainerCard(true)
        .setSixyFpsMillisTime(900L)
        .setNotificationCounter(5)
        .setCrewId(1)
        .setAttachedMountId(mountId)
        .setShinyParticleId(0)
        .setDrawNameLabels(true)
        .setTitleId(1)
        .addAllAvailableTitles(emptyList<Int>())
        .setCurrentStoryRegionId(PBORegion.JVALOH.id)
        .setCanUsePokedex(true)
        .setPboRegionId(PBORegion.JVALOH.id)
        .setSurfDetailsMessage(
            NetworkProtocol.NetworkMessage.SurfDetailsMessage.newBuilder().setIsSurfing(false).build()
        )
        .setHasAnyPassActivated(false)
        .setIsUnderBridge(false)
        .setRepelActive(true)
        .setReverseRepelActive(false)
        .setWildBattleRunDelay(1f)
        .setPokemonSkillPointsResetMetadata(
            NetworkProtocol.NetworkMessage.PokemonSkillPointsResetMetadata.newBuilder()
                .setMaxAllowedResets(1)
                .build()
        )
        .setPokemonSkillTreeMetadata(
            NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata.newBuilder().build()
        )
        .setShowFollowPokemon(false)
        .setShinyTrackerInProgress(false)
        .setAutoEvAssignment(false)
        .build()

    /**
     * Every pokemon shares the same base stats, EV/IV stats and four moves, which use slots 0 to
     * 3. Only the party number and the id (100 + partyNumber) differ. partyNumber is passed into
     * the constructor and then assigned again below.
     */
    private fun getNewOurPokemon(partyNumber: Int): OurPokemon {
        val pokemon = OurPokemon(
            partyNumber,
            getStatsMap(),
            100L + partyNumber,
            getPokemonStats() as CustomisableEVIVStats,
            listOf(
                PokemonMove(1, 10, 10, "Outrage", 0, 10),
                PokemonMove(1, 10, 10, "Flamethrower", 1, 10),
                PokemonMove(1, 10, 10, "Giga Drain", 2, 10),
                PokemonMove(1, 10, 10, "Peck", 3, 10)
            ),
            0,
            100,
            2,
            0,
            true,
            false,
            "Adamant",
            Gender.FEMALE,
            1,
            "",
            "",
            StatusEffect.NONE,
            "",
            partyNumber,
            100,
            100,
            Rarity.COMMON,
            0,
            0,
            PBORegion.JVALOH,
            PokemonSkillData.fromNetworkPokemonSkillData(NetworkProtocol.NetworkMessage.PokemonSkillData.getDefaultInstance())
        )
        pokemon.partyNumber = partyNumber
        pokemon.expForNextLevel = 100
        return pokemon
    }

    /**
     * Each permanent stat maps to 2. The second argument passes twoPerStat itself, while the other
     * three pass the result of calling toMutableStatTypeMap on it. The caller casts the result to
     * CustomisableEVIVStats.
     */
    private fun getPokemonStats(): OurPokemonStats {
        val twoPerStat = StatType.PERMANENT_STATS.associate { it to 2 }
            .toMutableStatTypeMap()

        return OurPokemonStats(
            twoPerStat.toMutableStatTypeMap(),
            twoPerStat,
            twoPerStat.toMutableStatTypeMap(),
            twoPerStat.toMutableStatTypeMap(),
        )
    }

    /**
     * The EnumMap holds six entries and iterates in StatType declaration order, not in insertion
     * order.
     */
    private fun getStatsMap()= EnumMap<StatType, Int>(StatType::class.java).apply {
        put(StatType.BASE_HP, 300)
        put(StatType.ATK, 20)
        put(StatType.DEF, 130)
        put(StatType.SP_ATK, 300)
        put(StatType.SP_DEF, 200)
        put(StatType.SPEED, 154)
    }

    /**
     * Every step blocks until done: finishLoading waits for the queued assets, and the font loop
     * below spins until loading completes. This means create() returns only after all of them are
     * ready.
     */
    private fun loadAssets() {
        val loader: AssetLoader = ClientModule.getInjector().getMainAssetLoader()
        loader.loadAssets()
        loader.finishLoading()
        // update() is polled in an empty loop until it returns true, busy-waiting on the calling
        // thread.
        FontManager.getInstance().run { queueCoreFonts(); while (!update()) {} }
        AnimationAdder.init()
        GraphicsSettingsIO.init(DesktopFileHandler())
        VisUI.load()
    }

    /**
     * Builds a chat setup with five joined channels whose ids are 1 to 5. The all, system and map
     * chat ids (1, 2, 3) and the language channel id (4) all point into that set.
     */
    fun createSampleUserChatInitMessage(): NetworkProtocol.NetworkMessage.UserChatInitMessage {
        val builder = NetworkProtocol.NetworkMessage.UserChatInitMessage.newBuilder()

        // Set allChatId, sysChatId and mapChatId to ids of the joined channels below
        builder.setAllChatId(1UL.toLong())
        // 1UL.toLong() and similar calls simply yield the Long values 1, 2, 3 and 4.
        builder.setSysChatId(2UL.toLong())
        builder.setMapChatId(3UL.toLong())

        // Set tabsToDisplay and languageChannelId
        builder.setTabsToDisplay(5)
        builder.setLanguageChannelId(4UL.toLong())

        // Add sample joinedChannels
        for (i in 0 until 5) {
            val chatChannelBuilder = NetworkProtocol.NetworkMessage.ChatChannel.newBuilder()
            // Ids start at i + 1, so the loop makes channels 1 to 5, named "Channel 1" to "Channel
            // 5".
            chatChannelBuilder.setId((i + 1).toLong())  // Sample id
            chatChannelBuilder.setName("Channel ${i + 1}")
            chatChannelBuilder.setChannelCategory(NetworkProtocol.NetworkMessage.ChannelCategory.CC_DEFAULT)
            chatChannelBuilder.setMuted(false)  // Example value
            val chatChannel = chatChannelBuilder.build()

            val userChatChannelBuilder = NetworkProtocol.NetworkMessage.UserChatChannel.newBuilder()
            userChatChannelBuilder.setChatChannel(chatChannel)
            userChatChannelBuilder.setUserMuted(false)  // Example value
            val userChatChannel = userChatChannelBuilder.build()

            builder.addJoinedChannels(userChatChannel)
        }

        // Add sample defaultChannelsByPriority
        for (i in 0 until 5) {
            val priorityBuilder = NetworkProtocol.NetworkMessage.ChatChannelPriority.newBuilder()
            priorityBuilder.setId((i + 1).toLong())  // Sample id
            // The priority equals the channel id, so channel 1 gets priority 1 and channel 5 gets
            // priority 5.
            priorityBuilder.setPriority(i + 1)  // Example priority
            val channelPriority = priorityBuilder.build()

            builder.addDefaultChannelsByPriority(channelPriority)
        }

        // Build and return the final message
        return builder.build()
    }
}
