/*
 * Builds a modal season-pass window that shows a reward row for each pass level with free and
 * premium claim buttons, a vertical level bar, a radial experience ring, lock overlays and an
 * optional reset button. The constructor reads the init message into properties, builds every
 * widget, then styles and packs the window. Claim and reset buttons send TCP requests through the
 * shared network service. The owner applies each claim reply through setItemClaimed, which finds
 * that level's row in rewardsTablePerLevel and flips its button and icon. A null init message
 * counts as no pass at all: level 0, no experience, and both tracks locked.
 */
package com.jalvera.game.client.ui.dialogs.blazepass

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.IntMap
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassClaimResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassInitResponseMessage
import com.jalvera.common.pass.CurrentGamePassSeasonData
import com.jalvera.common.reward.Reward
import com.jalvera.game.client.assets.data.GamePassDataWrapper
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.crew.LogoSelectionDialog
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.ui.widget.RadialSprite
import com.jalvera.game.client.util.reduceWithDots
import java.util.Locale

/**
 * The init message may be null; that state is folded into the locked flags and zero defaults below
 * so that no later builder has to check it again, except those that read claimed lists, resets or
 * the reset flag.
 */
class GamePassDialog(
  mapManager: MapManager,
  blazePassInitResponseMessage: GamePassInitResponseMessage?,
  val blazePassData: GamePassDataWrapper
) : PBOWindow(mapManager) {

  /**
   * Shared by every dialog instance; levelBarStyle and the locale lookup are created once, when
   * the class is first used.
   */
  companion object {
    val networkService = ClientModule.getNetworkService()
    val messageFactory = ClientModule.getMessageFactory()
    private val localeService = LocaleService.of("shared_messages")
    /**
     * The first region is the bar background; knobBefore tiles the ribbon over the filled part,
     * and its minHeight of 0 lets that fill shrink to nothing at level 0.
     */
    private val levelBarStyle = ProgressBar.ProgressBarStyle(
        getRegion("bp_level_bar"), null).apply {
      knobBefore = TiledDrawable(getRegion("bp_level_bar_ribbon")).apply { minHeight = 0f }
    }

    infix fun getRegion(name: String): TextureRegionDrawable = UIUtils.getTextureRegion(name)
  }

  /**
   * Keyed by pass level, from 1 to maxLevel; filled by createContentTable and read by
   * setItemClaimed.
   */
  private val rewardsTablePerLevel = IntMap<RewardTable>(blazePassData.maxLevel)
  private val currentPlayerLevel = blazePassInitResponseMessage?.playerLevel ?: 0
  /**
   * Premium is locked when there is no message, or when the message says the player has not bought
   * premium.
   */
  private val isPremiumLocked = blazePassInitResponseMessage == null || !blazePassInitResponseMessage.hasPremium
  private val isFreeLocked = blazePassInitResponseMessage == null
  private val playerExperience = blazePassInitResponseMessage?.currentExp ?: 0

  /**
   * Kotlin runs the property initializers above before this block, so every builder sees the final
   * level, experience and lock flags. Content must be added before initStyle, because initStyle
   * ends with pack, which sizes the window to that content.
   */
  init {
    addContent(blazePassInitResponseMessage)
    initStyle()
  }

  private fun addContent(gamePassInitResponseMessage: GamePassInitResponseMessage?) {
    val root = VisTable()
    // The empty 6-pixel row pushes the content down from the title bar.
    root.add().height(6f).expand().top().row()
    root.add(createContentStackTable(gamePassInitResponseMessage)).expand().top().left()

    add(root).expand().top().left()
  }

  /**
   * Layers every part of the window in one Stack, and each later child draws over the earlier
   * ones. The first child is an empty 566x450 cell that sets the minimum size of the whole stack.
   */
  private fun createContentStackTable(gamePassInitResponseMessage: GamePassInitResponseMessage?): VisTable {
    val root = VisTable()

    val rootStack = Stack()
    val sizeDefineTable: VisTable = VisTable().apply { add(VisTable()).width(566f).height(450f) }
    rootStack.add(sizeDefineTable)
    rootStack.add(createContentTable(gamePassInitResponseMessage))
    rootStack.add(createLevelExperienceTable())
    // At most one lock overlay is added. The free lock covers the window when there is no pass at
    // all. The premium lock covers only the premium half, and only when the free track is open.
    if (isFreeLocked) {
      rootStack.add(createFreeLockImageTable())
    }
    if (!isFreeLocked && isPremiumLocked) {
      rootStack.add(createPremiumLockImageTable())
    }
    rootStack.add(createBackgroundImageTable())
    rootStack.add(createLevelUpRadialBar(gamePassInitResponseMessage))
    rootStack.add(createResetGamePassTable(gamePassInitResponseMessage))
    rootStack.add(createTicketImageTable())

    root.add(rootStack)

    return root
  }

  /**
   * Always returns a table. It holds a reset button only when the init message allows a reset;
   * otherwise it stays empty so the stack order does not change.
   */
  private fun createResetGamePassTable(gamePassInitResponseMessage: GamePassInitResponseMessage?): Actor {
    val root = VisTable()
    root.bottom()
    if (gamePassInitResponseMessage != null && gamePassInitResponseMessage.canResetGamePass) {
      val resetButton = UIUtils.getImageButton("fancy_button_red")
      resetButton.add(
          UIUtils.getLabel(localeService.get("reset"),
          "assets/ui/font/Dosis-Bold.ttf", Color.WHITE
      ))
      resetButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
          // The reset request is sent only after the player confirms in the yes/no dialog, which
          // shows the gem cost from the pass data.
          resetButton.stage.addActor(
            PBOYesNoDialog(
                localeService.get("reset_gamepass"),
                localeService.get("reset_gamepass_question", blazePassData.totalGemsRequiredToReset),
                object : PBOYesNoDialog.OnlyYesTask {
                  override fun yes() {
                    networkService.sendTcp(messageFactory.gamePassResetRequestMessage)
                  }
                }).fadeIn()
          )
        }
      })
      root.add(resetButton).bottom()
    }
    return root
  }

  /**
   * A 283x409 panel anchored at the top-left, the side where the premium column sits in each
   * reward row. It carries the lock icon and a wrapped, centred gold label.
   */
  private fun createPremiumLockImageTable(): VisTable {
    val root = VisTable()
    root.left().top()

    val rootStack = Stack()
    val backgroundContainer = VisTable()
    backgroundContainer.add(VisImage(UIUtils.getNinePatch("ng"))).width(270f).grow()
    rootStack.add(backgroundContainer)

    val loclkAndTextRoot = VisTable()
    loclkAndTextRoot.add(
        VisImage(LogoSelectionDialog.getRegion("crew_category_lock_icon")))
        .row()
    loclkAndTextRoot.add().height(15f).row()

    val lockLabel =
        UIUtils.getLabel(localeService.get("buy_premium_pass_to_unlock"),
            "assets/ui/font/fredoka_speech.fnt", Color.GOLD)
    lockLabel.wrap = true
    lockLabel.setAlignment(Align.center)
    loclkAndTextRoot.add(lockLabel).center().width(270f)

    rootStack.add(loclkAndTextRoot)

    root.add(rootStack).width(283f).height(409f)
    return root
  }

  /**
   * Uses the nine-patch as the table background, so the lock covers the full stack cell and not
   * just one column.
   */
  private fun createFreeLockImageTable(): VisTable {
    val root = VisTable()
    root.background = UIUtils.getNinePatch("ng")

    val lockAndTextRoot = VisTable()
    lockAndTextRoot.add(
        VisImage(LogoSelectionDialog.getRegion("crew_category_lock_icon"))).row()
    lockAndTextRoot.add().height(15f).row()

    val lockLabel = UIUtils.getLabel(localeService.get("buy_free_pass_to_unlock"),
            "assets/ui/font/fredoka_speech.fnt", Color.GOLD)
    lockLabel.wrap = true
    lockLabel.setAlignment(Align.center)
    lockAndTextRoot.add(lockLabel).center().width(270f)

    root.add(lockAndTextRoot)

    return root
  }

  /**
   * The premium and normal icons sit 200 pixels apart at the bottom, in the same left/right order
   * as the two reward columns.
   */
  private fun createTicketImageTable(): VisTable {
    val root = VisTable()
    root.bottom()

    root.add(VisImage(getRegion("bp_premium_area_icon")))
    root.add().width(200f)
    root.add(VisImage(getRegion("bp_normal_area_icon")))

    return root
  }

  private fun createLevelExperienceTable(): VisTable {
    val root = VisTable()

    // Vertical bar from 0 to maxLevel with step 1, so it fills in whole levels; for example, level
    // 10 of 50 fills one fifth of it.
    val progressBar = VisProgressBar(0f,
        blazePassData.maxLevel.toFloat(), 1f, true, levelBarStyle).apply {
      value = currentPlayerLevel.toFloat()
    }
    root.add(progressBar).width(28f).height(410f).row()
    // The 98-pixel spacer under the bar lifts it above the bottom artwork.
    root.add().height(98f)

    return root
  }

  private fun createBackgroundImageTable(): VisTable {
    val root = VisTable()
    root.bottom()

    root.add(VisImage(getRegion("bp_back_bottom")))

    return root
  }

  /**
   * The ring shows progress toward currentPlayerLevel + 1, using the experience table of the pass
   * data. The tooltip shows the raw numbers.
   */
  private fun createLevelUpRadialBar(gamePassInitResponseMessage: GamePassInitResponseMessage?): VisTable {
    val root = VisTable()

    val radialSprite: RadialSprite = RadialSprite(getRegion("bp_exp_eclipse_bar").getRegion())

    // The angle is 360 minus the share of the next level's requirement already earned, clamped to
    // 0..359. For example, 50 of 200 exp gives 360 - 90 = 270, and 0 exp gives 360, clamped to
    // 359. When the next level has no entry, the divisor is 0; any positive exp then makes the
    // share infinite and the angle clamps to 0.
    radialSprite.setAngle(359f.coerceAtMost(
        360 - (playerExperience.toFloat() / (blazePassData.blazePassExperienceForLevel.get(currentPlayerLevel + 1)?.toFloat() ?: 0f)) * 360).coerceAtLeast(0f))
    // The origin is set to the texture centre so that the radial sweep turns around the middle of
    // the ring.
    radialSprite.setOrigin(radialSprite.texture.width / 2f, radialSprite.texture.height / 2f)

    val radialSpriteTable = VisTable()
    radialSpriteTable.add().height(32f).row()
    radialSpriteTable.add(VisImage(radialSprite))
    radialSpriteTable.add().width(73f)

    val contentStack = Stack()
    val labelTable = VisTable()
    labelTable.add(UIUtils.getLabel(currentPlayerLevel.toString(), "assets/ui/font/audiowide_outline.fnt", Color.GOLD))
        .expand().center().padBottom(42f)

    contentStack.add(radialSpriteTable)
    contentStack.add(labelTable)

    root.add(contentStack).expand().bottom()

    // The tooltip requirement is the next level's exp times (1 + totalResets). For example, 200
    // exp with 2 resets shows "x / 600". The ring angle above divides by the unscaled value.
    val experienceRequired = (blazePassData.blazePassExperienceForLevel.get(currentPlayerLevel + 1) ?: 0) *
        (1 + (gamePassInitResponseMessage?.totalResets ?: 0))
    UIUtils.setInformationToolTip("$playerExperience / $experienceRequired", root)

    return root
  }

  /**
   * Rows are added from maxLevel down to 1, so the highest level is at the top of the vertical
   * FlowGroup and level 1 at the bottom. Claimed state for each row comes from sets built from the
   * message lists.
   */
  private fun createContentTable(gamePassInitResponseMessage: GamePassInitResponseMessage?): VisTable {
    val root = VisTable()

    val freeItemsClaimed = gamePassInitResponseMessage?.claimedFreeLevelsList?.toSet() ?: emptySet()
    val premiumItemsClaimed = gamePassInitResponseMessage?.claimedPremiumLevelsList?.toSet() ?: emptySet()

    val widgetGroup = FlowGroup(true, 4f)
    for (passLevel in blazePassData.maxLevel downTo 1) {
      val rewardTable =
          RewardTable(passLevel, freeItemsClaimed.contains(passLevel), premiumItemsClaimed.contains(passLevel))
      widgetGroup.addActor(rewardTable)
      rewardsTablePerLevel.put(passLevel, rewardTable)
    }
    val currentScrollPane = UIUtils.getBasicScrollPane(widgetGroup)
    currentScrollPane.style.vScrollKnob = UIUtils.getTextureRegion("pokedex_scroll_bar")

    root.add(currentScrollPane).height(409f).expandY().width(540f).top()

    // Scrolling is deferred to this callback, which receives the stage, because the pane can only
    // take scroll focus and a meaningful layout once it is on a stage. layout() is called so that
    // the new scrollY applies at once.
    addAddedInStageAction {
      currentScrollPane.scrollY = getPixelToScroll()
      currentScrollPane.layout()
      it.setScrollFocus(currentScrollPane)
    }

    return root
  }

  /**
   * The offset grows as the player's level drops, because low levels sit further down the list.
   * For example, with maxLevel 50 and level 10 it gives (50 - 10 + 1) * 136 + 20 = 5596. At max
   * level it returns 0, the top, where that row is.
   */
  private fun getPixelToScroll(): Float {
    if (blazePassData.maxLevel == currentPlayerLevel) {
      return 0f
    }
    return (blazePassData.maxLevel - currentPlayerLevel + 1) * 136f + 20f
  }

  /**
   * Must run after the content exists. pack at the end computes the window size from the stack
   * built in addContent.
   */
  private fun initStyle() {
    background = getRegion("bp_back")
    isModal = true
    isMovable = true
    centerWindow()
    closeOnEscape()
    populateTitleTable()
    titleTable.isVisible = true
    padTop(30f)
    pack()
  }

  /**
   * Replaces the default window title with a centred season name, a time-left label and a close
   * button. The close button does nothing while isCanClose is false.
   */
  private fun populateTitleTable() {
    val root = VisTable()
    root.right()
    val gamePassTitleAndDaysLeftTable = VisTable()
    val gamePassNameLabel =
        UIUtils.getLabel(blazePassData.currentGamePassMetadata.seasonName,
            "assets/ui/font/fredoka_speech.fnt", Color.GOLD)
    gamePassNameLabel.setAlignment(Align.center)
    gamePassTitleAndDaysLeftTable.add(gamePassNameLabel).expandX().center()
    val daysOrHoursLeftLabel =
        UIUtils.getLabel(getDaysOrHoursLeftText(blazePassData.currentGamePassMetadata),
            "assets/ui/font/Dosis-Bold.ttf", Color.CYAN)
    daysOrHoursLeftLabel.setAlignment(Align.center)
    gamePassTitleAndDaysLeftTable.add(daysOrHoursLeftLabel).right()

    val closeButtonContainer = VisTable()
    val closeButton: VisImageButton =
        UIUtils.getImageButtonWithoutChecked("settings_close_button")
    closeButton.addListener(object : ChangeListener() {
      override fun changed(event: ChangeEvent, actor: Actor) {
        if (isCanClose) {
          close()
        }
      }
    })
    closeButtonContainer.add().width(4f)
    closeButtonContainer.add(closeButton).expandX().right()
    gamePassTitleAndDaysLeftTable.debugAll()
    root.add(gamePassTitleAndDaysLeftTable).expandX().fillX().center()
    root.add(closeButtonContainer).right().padRight(12f)

    // The title table is cleared first, so only this custom row remains in it.
    with(titleTable) {
      clear()
      add(root).padTop(1f).expandX().fillX().left().center().height(10f)
    }
  }

  /**
   * Called with a claim reply. The !! throws if the reply names a level outside 1..maxLevel. The
   * row must have a claim button for that track, since the lateinit buttons are only assigned for
   * non-empty rewards.
   */
  fun setItemClaimed(message: GamePassClaimResponseMessage) {
    val rewardTable = rewardsTablePerLevel[message.level]!!
    if (message.isPremium) {
      rewardTable.setPremiumClaimed()
    } else {
      rewardTable.setFreeClaimed()
    }
  }

  /**
   * One pass level: the premium column on the left, a 110-pixel gap, then the free column. The
   * claimed flags start from the init message and are set to true by setFreeClaimed and
   * setPremiumClaimed.
   */
  internal inner class RewardTable(
    val level: Int,
    var isFreeClaimed: Boolean,
    var isPremiumClaimed: Boolean
  ) : VisTable() {

    /**
     * These are assigned only inside createItemClaimTable, which runs only for non-empty rewards.
     * The image fields stay null in the same case.
     */
    private lateinit var freeClaimButton: VisImageButton
    private var freeClaimOrLockImage: VisImage? = null
    private lateinit var premiumClaimButton: VisImageButton
    private var premiumClaimOrLockImage: VisImage? = null

    init {
      blazePassData;
      add(createPremiumRewardContentTable())
      add().width(110f)
      add(createFreeRewardContentTable())
    }

    private fun createFreeRewardContentTable(): VisTable {
      val root = VisTable()
      root.background = getRegion("bp_normal_icon")

      val levelTable = VisTable()
      levelTable.add(
          UIUtils.getLabel(level.toString(), "assets/ui/font/fredoka_speech.fnt", Color.GOLD))
      root.add(getRewardAndClaimButtonTable(RewardType.FREE)).width(174f)
      root.add(levelTable).width(36f)

      return root
    }

    /**
     * The 140x174 spacer fixes the cell size, so an empty reward still takes up its slot. For an
     * EmptyReward the spacer stack is never attached, so the slot is kept only by the width the
     * caller sets.
     */
    private fun getRewardAndClaimButtonTable(rewardType: RewardType): VisTable {
      val rewardAndClaimButtonTable = VisTable()
      val contentStack = Stack()
      val sizeDefineTable = VisTable()
      sizeDefineTable.add().height(140f).width(174f)
      contentStack.add(sizeDefineTable)

      val rewardItem = getRewardItem(rewardType)
      if (rewardItem is Reward.EmptyReward) {
        return rewardAndClaimButtonTable
      }

      // The order of the layers matters: the item image is at the bottom, then the name, the claim
      // button, and the corner lock or check icon on top.
      contentStack.add(createItemImageTable(rewardItem))
      contentStack.add(createItemNameTable(rewardItem))
      contentStack.add(createItemClaimTable(rewardType))
      contentStack.add(createLockOrClaimedTable(rewardType))

      rewardAndClaimButtonTable.add(contentStack)

      if (rewardItem is Reward.ItemReward) {
        ItemUIUtils.addItemTooltip(rewardItem.itemData.itemId, rewardAndClaimButtonTable)
      }

      return rewardAndClaimButtonTable
    }

    /**
     * The corner icon goes top-left for free rewards and top-right for premium ones. It is a check
     * once claimed, a lock when the row is above the player's level, and otherwise an empty image.
     * That image is kept so setFreeClaimed or setPremiumClaimed can swap its drawable later.
     */
    private fun createLockOrClaimedTable(rewardType: RewardType): Container<VisImage> {
      val container = Container<VisImage>()
      if (rewardType == RewardType.FREE) {
        container.top().left().padLeft(6f)
      } else {
        container.top().right().padRight(6f)
      }

      if (rewardType == RewardType.FREE) {
        if (isFreeClaimed) {
          container.actor = VisImage(getRegion("bp_completed_check_icon"))
        } else if (lockedDueToLevel()) {
          container.actor = VisImage(getRegion("bp_lock_icon"))
        } else {
          container.actor = VisImage()
        }
        freeClaimOrLockImage = container.actor
      } else {
        if (isPremiumClaimed) {
          container.actor = VisImage(getRegion("bp_completed_check_icon"))
        } else {
          if (lockedDueToLevel()) {
            container.actor = VisImage(getRegion("bp_lock_icon"))
          } else {
            container.actor = VisImage()
          }
        }
        premiumClaimOrLockImage = container.actor
      }

      return container
    }

    /**
     * A row is locked for both tracks when its level is greater than the player's current level.
     * Level equal to the current level is open.
     */
    private fun lockedDueToLevel() = level > currentPlayerLevel

    private fun createItemNameTable(reward: Reward): Container<VisLabel> {
      val container = Container<VisLabel>()
      // Only token and item rewards have labels. Empty rewards are filtered out earlier, so
      // reaching else throws.
      when (reward) {
        is Reward.DonatorTokensReward -> {
          container.padTop(22f)
          container.actor = UIUtils.getLabel("Donator Gems x${reward.tokensToGive}",
              "assets/ui/font/fredoka_speech.fnt", Color.WHITE)
        }
        is Reward.ItemReward -> {
          container.padTop(22f)
          val stringToReduce = reward.itemData.name
          container.actor = UIUtils.getLabel("${stringToReduce.reduceWithDots(19, 16)} x${reward.quantity}",
              "assets/ui/font/fredoka_speech.fnt", Color.WHITE)
        }
        else -> error("Empty reward was invoked.")
      }
      return container
    }

    /**
     * The disabled style uses the "_clicked" variant of the button region. The button is disabled
     * when the row is above the player's level, or when its track is already claimed, or for
     * premium when premium is locked. The free button is not disabled by isFreeLocked.
     */
    private fun createItemClaimTable(rewardType: RewardType): Container<VisImageButton> {
      val container = Container<VisImageButton>()
      container.bottom()
      var button: VisImageButton
      if (rewardType == RewardType.FREE) {
        freeClaimButton =
            UIUtils.getSoundImageButtonWithoutChecked(rewardType.claimButtonName) { getRegion(it!!) }
        freeClaimButton.style.disabled = getRegion(rewardType.claimButtonName + "_clicked")
        button = freeClaimButton
      } else {
        premiumClaimButton =
            UIUtils.getSoundImageButtonWithoutChecked(rewardType.claimButtonName) { getRegion(it!!) }
        premiumClaimButton.style.disabled = getRegion(rewardType.claimButtonName + "_clicked")
        button = premiumClaimButton
      }

      val claimLabel = UIUtils.getLabel(localeService.get("claim"), "assets/ui/font/tc_fonts/tc_default_medium.ttf",
          Color.WHITE)
      button.add(claimLabel)

      if (lockedDueToLevel()) {
        button.isDisabled = true
      }
      if (isFreeClaimed && rewardType == RewardType.FREE) {
        button.isDisabled = true
      }
      if (rewardType == RewardType.PREMIUM) {
        if (isPremiumClaimed) {
          button.isDisabled = true
        }
        if (isPremiumLocked) {
          button.isDisabled = true
        }
      }

      button.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
          // Sends the track and level to the server. The UI is not changed here; it waits for the
          // claim reply to come back through setItemClaimed.
          networkService.sendTcp(messageFactory.getPassRewardClaimRequest(rewardType == RewardType.PREMIUM, level))
        }
      })

      container.actor = button
      container.padBottom(14f)

      return container
    }


    private fun createItemImageTable(rewardItem: Reward): Container<VisImage> {
      val container = Container<VisImage>()
      container.center()
      container.actor = getRewardImage(rewardItem)
      container.padBottom(30f)

      return container
    }

    /**
     * Token rewards use a fixed gem icon. The atlas region for an item comes from its name with
     * underscores and spaces removed, in lowercase; for example, "Fire_Stone X" looks up
     * "firestonex". When no region matches, the mystery box icon is used.
     */
    private fun getRewardImage(reward: Reward): VisImage {
      val assetAtlas =
          UIUtils.getAsset("assets/ui/game-pass/game-pass-icons.atlas", TextureAtlas::class.java)
      if (reward is Reward.DonatorTokensReward) {
        return VisImage(assetAtlas.findRegion("donator_gem_icon"))
      }
      if (reward is Reward.ItemReward) {
        val itemRegion = assetAtlas.findRegion(
            reward.itemData.name.replace("_", "")
            .replace(" ", "").lowercase(Locale.ENGLISH))
        return if (itemRegion == null) VisImage(assetAtlas.findRegion("mysterybox")) else VisImage(itemRegion)
      }
      error("Empty reward was invoked.")
    }

    private fun createPremiumRewardContentTable(): VisTable {
      val root = VisTable()
      root.background = getRegion("bp_premium_icon")

      val levelTable = VisTable()
      levelTable.add(
          UIUtils.getLabel(level.toString(), "assets/ui/font/fredoka_speech.fnt", Color.GOLD))
      root.add(levelTable).width(36f)
      root.add(getRewardAndClaimButtonTable(RewardType.PREMIUM)).width(174f)

      return root
    }

    /**
     * The !! throws if the pass data has no reward entry for this level.
     */
    private fun getRewardItem(rewardType: RewardType): Reward {
      return if (rewardType == RewardType.PREMIUM) {
        blazePassData.rewardsPerLevel[level]!!.premiumReward
      } else {
        blazePassData.rewardsPerLevel[level]!!.freeReward
      }
    }

    /**
     * Updates the row in place after a confirmed claim, without rebuilding it. Calling it on a row
     * whose premium reward is empty throws, because the lateinit button was never assigned.
     */
    fun setPremiumClaimed() {
      isPremiumClaimed = true
      premiumClaimButton.isDisabled = true
      premiumClaimOrLockImage?.drawable = getRegion("bp_completed_check_icon")
    }

    fun setFreeClaimed() {
      isFreeClaimed = true
      freeClaimButton.isDisabled = true
      freeClaimOrLockImage?.drawable = getRegion("bp_completed_check_icon")
    }

  }

  /**
   * Picks the largest non-zero unit: days, then hours, then minutes. For example, 0 days and 5
   * hours shows the hours_left text with 5, and 0 days and 0 hours falls through to minutes. A
   * season that is not active shows hours_left with 0.
   */
  private fun getDaysOrHoursLeftText(gamePassSeasonData: CurrentGamePassSeasonData): String {
    if (gamePassSeasonData.isActive()) {
      val daysLeft: Int = gamePassSeasonData.getDaysLeftBeforeEnd()
      if (daysLeft == 0) {
        val hoursLeft: Int = gamePassSeasonData.getHoursLeftBeforeEnd()
        if (hoursLeft == 0) {
          return localeService.get("minutes_left", gamePassSeasonData.getMinutesLeftBeforeEnd())
        }
        return localeService.get("hours_left", gamePassSeasonData.getHoursLeftBeforeEnd())
      }
      return localeService.get("days_left", daysLeft)
    }
    return localeService.get("hours_left", 0)
  }

  /**
   * Each constant names its claim button region; the disabled look is the same name plus
   * "_clicked".
   */
  enum class RewardType(val claimButtonName: String) {
    FREE("bp_normal_claim_button"),
    PREMIUM("bp_premium_claim_button");
  }

}
