/*
 * Animates a networked player on foot: it draws a shadow, the skin sheet, the eye sheet and the
 * clothing paper dolls, and picks frames from the movement-buffer size each update. Both sheets
 * are cut into 4x4 grids, where the row is the facing (DOWN 0, LEFT 1, RIGHT 2, UP 3) and the
 * column is the step pose, with column 1 the idle pose. With consolidation on, the layers are
 * baked into a front and a back texture once, and the paper dolls are then disposed.
 * paperDollItemIds stays the list that add and remove rebuild from. render also winds pickaxe
 * offsets back by one each call.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.common.mining.PickaxeType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.animation.consolidation.ConsolidationMetricsTracker;
import com.jalvera.game.client.entity.player.animation.consolidation.TextureConsolidator;
import com.jalvera.game.client.entity.player.animation.consolidation.TextureConsolidatorFactory;
import com.jalvera.game.client.entity.player.sprite.ConsolidatedStaticSprite;
import com.jalvera.game.client.entity.player.sprite.StaticSprite;
import com.jalvera.game.client.entity.player.sprite.StaticSpriteInfo;
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDollLightweight;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class OnFootNetworkPlayerAnimation implements PlayerAnimation {

    private static final String ASSETS_UI_SPRITE_PAPERDOLLS_D_PNG = "assets/ui/sprite/paperdolls/%d.png";
    /**
     * Resolved during class initialisation, so the injector must be ready before this class is
     * first used.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * Holds every PaperDollType. The one shared instance is returned to all callers by
     * getAllowedCustomisationTypes.
     */
    private static final ObjectSet<PaperDollType> ALLOWED_CUSTOMISATIONS = new ObjectSet<>();
    /**
     * Clothing item ids in insertion order, duplicates allowed. With consolidation this is the
     * only record of what is worn, because the PaperDoll objects are cleared after each bake.
     */
    private final List<Integer> paperDollItemIds = new ArrayList<>();
    private final Texture shadow;
    private final int eyesId;
    private final int skinColorId;
    private final String skinFileName;
    private final String eyesFilename;
    private final Texture walkSheet;
    private final Texture eyeSheet;
    /**
     * Skin frames split 4x4: the first index is the direction row, the second the animation
     * column.
     */
    private final TextureRegion[][] walkFrames;
    private final TextureRegion[][] eyeFrames;
    private final boolean useTextureConsolidation;
    private final Array<PaperDoll> paperDolls = new Array<>();
    private Direction currentDirection;
    private TextureRegion currentFrame;
    private TextureRegion currentEyeFrame;
    /**
     * Extra vertical draw offset set by jumpLedge; it is reset only when update sees an empty
     * movement buffer.
     */
    private int jumpingYOffset;
    /**
     * Set by usePickaxe and lowered by one on each render until it reaches 0.
     */
    private int pickaxeOffsetY;
    private int pickaxeOffsetX;
    private int speed;
    /**
     * Which foot steps next; getColumnNumber flips it each time the buffer empties.
     */
    private boolean isLeft;
    private boolean isRunning;
    private Texture consolidatedTextureFront;
    private Texture consolidatedTextureBack;
    /**
     * Consolidated front and back frames share the skin sheet's 4x4 layout, so the same row and
     * column indices address them.
     */
    private TextureRegion[][] consolidatedFramesFront;
    private TextureRegion[][] consolidatedFramesBack;
    private TextureRegion currentConsolidatedFrame;

    static {
        ALLOWED_CUSTOMISATIONS.addAll(PaperDollType.values());
    }

    OnFootNetworkPlayerAnimation(List<Integer> clothItemIdList, int eyesId, int skinId, Direction currentDirection) {
        this(clothItemIdList, eyesId, skinId, currentDirection, false);
    }

    /**
     * Both sheets are fetched through UIUtils' cache and released by file name in dispose. The
     * paper dolls are sorted before the first frame is chosen, so their draw order is settled.
     */
    OnFootNetworkPlayerAnimation(List<Integer> clothItemIdList, int eyesId, int skinId, Direction currentDirection, boolean useTextureConsolidation) {
        this.shadow = ASSET_LOADER.get("assets/ui/sprite/shadow.png", Texture.class);
        this.eyesId = eyesId;
        this.skinColorId = skinId;
        skinFileName = String.format("assets/ui/sprite/paperdolls/%d.png", skinId);
        eyesFilename = String.format("assets/ui/sprite/paperdolls/%d.png", eyesId);
        walkSheet = UIUtils.loadAndCacheDirectInternalTexture(skinFileName);
        eyeSheet = UIUtils.loadAndCacheDirectInternalTexture(eyesFilename);
        walkFrames = TextureRegion.split(walkSheet, walkSheet.getWidth() / 4, walkSheet.getHeight() / 4);
        eyeFrames = TextureRegion.split(eyeSheet, eyeSheet.getWidth() / 4, eyeSheet.getHeight() / 4);
        this.currentDirection = currentDirection;
        this.useTextureConsolidation = useTextureConsolidation;

        initPaperDolls(clothItemIdList);
        paperDolls.sort();
        // With consolidation on, nothing is baked yet, so this leaves currentConsolidatedFrame
        // null until performConsolidation picks an idle frame.
        setIdleFrame(this.currentDirection);
        this.speed = 2;
        paperDollItemIds.addAll(clothItemIdList);

        // The dolls are only inputs to the bake; once it is done, the paperDolls array stays
        // empty.
        if (useTextureConsolidation) {
            performConsolidation();
            disposePaperDolls(); // Dispose individual paperdolls after consolidation
        }
    }

    @Override
    public void render(Batch batch, float positionX, float positionY) {
        // The shadow takes the pickaxe offsets but not jumpingYOffset, so it stays on the ground
        // during a ledge jump.
        renderShadow(batch, pickaxeOffsetX + positionX, pickaxeOffsetY + positionY);
        if (useTextureConsolidation) {
            // Render the consolidated texture if available
            if (currentConsolidatedFrame != null) {
                batch.draw(currentConsolidatedFrame, pickaxeOffsetX + positionX, jumpingYOffset + positionY + pickaxeOffsetY);
            }
        } else {
            renderLayers(batch, positionX, positionY);
        }
        // Each render draws with the current offset and then lowers it, so after usePickaxe sets
        // 6, the sprite is drawn at 6, 5, 4, 3, 2, 1 and then at rest.
        pickaxeOffsetX = Math.max(0, pickaxeOffsetX - 1);
        pickaxeOffsetY = Math.max(0, pickaxeOffsetY - 1);
    }

    /**
     * Renders all layers.
     *
     * @param batch     Spritebatch render
     * @param positionX X position
     * @param positionY Y position
     */
    private void renderLayers(Batch batch, float positionX, float positionY) {
        // The body is drawn first and the eyes over it; paper dolls follow in sorted order, so a
        // later doll covers an earlier one.
        batch.draw(currentFrame, pickaxeOffsetX + positionX, jumpingYOffset + positionY + pickaxeOffsetY);
        batch.draw(currentEyeFrame, pickaxeOffsetX + positionX, jumpingYOffset + positionY + pickaxeOffsetY);
        for (PaperDoll paperDoll : paperDolls) {
            paperDoll.draw(batch, pickaxeOffsetX + positionX, jumpingYOffset + positionY + pickaxeOffsetY);
        }
    }

    /**
     * Updates the currently selected animation frames based on the direction of
     * the user, and position in queue.
     *
     * @param currentDirection     the direction that the user is facing
     * @param remainingStepsInBuffer the number of movement updates in the buffer
     */
    @Override
    public void update(Direction currentDirection, int remainingStepsInBuffer) {
        // Computed before the direction check because it also flips isLeft when the buffer is
        // empty, even on a turn.
        int columnNumber = getColumnNumber(remainingStepsInBuffer);
        if(remainingStepsInBuffer == 0) {
            this.jumpingYOffset = 0;
        }
        //changed direction?
        if (this.currentDirection != currentDirection) {
            setIdleFrame(currentDirection);
        } else {
            switch (currentDirection) {
                case DOWN:
                    updateAllFrames(0, columnNumber);
                    break;
                case LEFT:
                    updateAllFrames(1, columnNumber);
                    break;
                case RIGHT:
                    updateAllFrames(2, columnNumber);
                    break;
                case UP:
                    updateAllFrames(3, columnNumber);
                    break;
            }
        }
        this.currentDirection = currentDirection;

    }

    @Override
    public void animateOnStatic(Direction currentDirection, int remainingStepsInBuffer) {
        // no-op
    }

    @Override
    public void jumpLedge() {
        jumpingYOffset = 6;
    }

    @Override
    public void usePickaxe(PickaxeType pickaxeType) {
        // Every facing lifts the sprite by 6. LEFT, RIGHT and UP also shift it 2 to the right,
        // while DOWN leaves the X offset as it was.
        switch (currentDirection) {
            case DOWN:
                pickaxeOffsetY = 6;
                break;
            case LEFT:
                pickaxeOffsetY = 6;
                pickaxeOffsetX = 2;
                break;
            case RIGHT:
                pickaxeOffsetY = 6;
                pickaxeOffsetX = 2;
                break;
            case UP:
                pickaxeOffsetY = 6;
                pickaxeOffsetX = 2;
                break;
        }
    }

    @Override
    public ObjectSet<PaperDollType> getAllowedCustomisationTypes() {
        return ALLOWED_CUSTOMISATIONS;
    }

    @Override
    public void dispose() {
        // Paper dolls are disposed but not cleared here; with consolidation the array is already
        // empty.
        for (PaperDoll paperDoll : paperDolls) {
            paperDoll.dispose();
        }
        // Note: 'shadow' is managed by AssetLoader and should not be disposed here
        if (consolidatedTextureFront != null) {
            consolidatedTextureFront.dispose();
        }
        consolidatedTextureFront = null;
        consolidatedFramesFront = null;
        if (consolidatedTextureBack != null) {
            consolidatedTextureBack.dispose();
        }
        consolidatedTextureBack = null;
        consolidatedFramesBack = null;
        // Releases this instance's hold on the cached sheets through UIUtils' reference counter.
        UIUtils.disposeCachedTextureUsingReferenceCounter(eyesFilename);
        UIUtils.disposeCachedTextureUsingReferenceCounter(skinFileName);
    }

    @Override
    public void removePaperDoll(int paperDollToRemoveId) {
        // Integer.valueOf makes this call List.remove(Object), which drops the first matching id,
        // rather than remove(int), which would treat the id as an index.
        paperDollItemIds.remove(Integer.valueOf(paperDollToRemoveId));
        if (useTextureConsolidation) {
            // The whole doll set is rebuilt from the remaining ids and baked again, because the
            // consolidated textures cannot have one layer taken out.
            recreatePaperDollsFromIds();
            performConsolidation();
            disposePaperDolls();
        } else {
            PaperDoll lastMatch = null;
            for (PaperDoll paperdoll : paperDolls) {
                if (paperdoll.getItemId() == paperDollToRemoveId) {
                    paperdoll.dispose();
                    lastMatch = paperdoll;
                }
            }
            if (lastMatch != null) {
                // Identity removal takes out that exact instance, and sorting restores the layer
                // order.
                paperDolls.removeValue(lastMatch, true);
                paperDolls.sort();
            }
        }
    }

    @Override
    public void addPaperDoll(int paperDollId) {
        paperDollItemIds.add(paperDollId);
        if (useTextureConsolidation) {
            // Adding a doll rebuilds and rebakes everything, so each call loads every doll and
            // makes two new textures.
            recreatePaperDollsFromIds();
            performConsolidation();
            disposePaperDolls();
        } else {
            paperDolls.add(PaperDoll.forWalkingOrRunning(paperDollId, currentDirection));
            paperDolls.sort();
        }

    }

    @Override
    public float getHeight() {
        // One cell of the skin sheet, a quarter of its height; getWidth likewise returns a quarter
        // of its width.
        return currentFrame.getRegionHeight();
    }

    @Override
    public float getWidth() {
        return currentFrame.getRegionWidth();
    }

    private float getAdjustedShadowPosition(float x) {
        // adjust it so that shadow is centered
        return x + 17;
    }

    private void renderShadow(Batch batch, float x, float y) {
        batch.draw(shadow, getAdjustedShadowPosition(x), y);
    }

    @Override
    public void setIdleFrame(Direction currentDirection) {
        // The idle pose is column 1 of the row for the given facing.
        switch (currentDirection) {
            case DOWN:
                updateAllFrames(0, 1);
                break;
            case LEFT:
                updateAllFrames(1, 1);
                break;
            case RIGHT:
                updateAllFrames(2, 1);
                break;
            case UP:
                updateAllFrames(3, 1);
                break;
        }
        // Stored only after the frames are updated, so updateConsolidatedFrame still sees the
        // previous facing when it picks front or back.
        this.currentDirection = currentDirection;
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public boolean isLargeFrame() {
        return true;
    }

    /**
     * The second argument is the column, and each layer and the consolidated frame are moved to
     * the same cell.
     */
    private void updateAllFrames(int row, int rowNumber) {
        currentFrame = walkFrames[row][rowNumber];
        currentEyeFrame = eyeFrames[row][rowNumber];
        for (PaperDoll paperDoll : paperDolls) {
            paperDoll.setCurrentFrame(row, rowNumber);
        }
        updateConsolidatedFrame(row, rowNumber);
    }

    //gets the column, alternating the stepping foot each time the buffer empties; column 1 is the idle frame
    private int getColumnNumber(int stepsInBuffer) {
        int columnNumber;
        // Example while walking: with isLeft false, 10 steps gives column 2 and 5 gives 3; at 0
        // steps it gives 1 and sets isLeft. Then 10 steps gives 0 and 5 gives 1.
        if (isLeft) {
            if (stepsInBuffer == 0) {
                isLeft = false;
                columnNumber = 1;
            } else {
                // Running always shows the stepping pose for the current foot, whatever the buffer
                // size.
                if (isRunning) {
                    columnNumber = 0;
                } else {
                    columnNumber = stepsInBuffer >= 8 ? 0 : 1;
                }

            }
        } else {
            if (stepsInBuffer == 0) {
                isLeft = true;
                columnNumber = 1;
            } else {
                if (isRunning) {
                    columnNumber = 2;
                } else {
                    columnNumber = stepsInBuffer >= 8 ? 2 : 3;
                }

            }
        }
        return columnNumber;
    }

    @Override
    public StaticSprite getStaticSprite() {
        // Both baked textures must exist. If the bake failed, the plain StaticSprite path below is
        // used, still with the idle frames facing down.
        if (useTextureConsolidation && consolidatedTextureFront != null && consolidatedTextureBack != null) {
            // Use the down-facing idle frame of the consolidated textures as a static image
            TextureRegion staticFrontFrame = AnimationUtils.getIdleFrame(consolidatedFramesFront, Direction.DOWN);
            TextureRegion staticBackFrame = AnimationUtils.getIdleFrame(consolidatedFramesBack, Direction.DOWN);
            ConsolidatedStaticSprite consolidatedSprite = new ConsolidatedStaticSprite(
                    AnimationUtils.getIdleFrame(walkFrames, Direction.DOWN),
                    AnimationUtils.getIdleFrame(eyeFrames, Direction.DOWN),
                    staticFrontFrame,
                    staticBackFrame
            );
            for (int itemId : paperDollItemIds) {
                SpriteItemData itemData = (SpriteItemData) ItemUIUtils.getItemData(itemId);
                StaticSpritePaperDollLightweight spritePaperDoll = new StaticSpritePaperDollLightweight(
                        itemId,
                        itemData.getColor().orElse(Color.WHITE),
                        itemData.getPaperDollType()
                );
                consolidatedSprite.paperDolls.add(spritePaperDoll);
            }
            return consolidatedSprite;
        }
        StaticSprite sprite = new StaticSprite(AnimationUtils.getIdleFrame(walkFrames, Direction.DOWN), AnimationUtils.getIdleFrame(eyeFrames, Direction.DOWN));
        // The paperDolls array is empty under consolidation, so the lightweight dolls are built
        // from the stored ids and item data.
        if (useTextureConsolidation) {
            for (int itemId : paperDollItemIds) {
                SpriteItemData itemData = (SpriteItemData) ItemUIUtils.getItemData(itemId);
                StaticSpritePaperDollLightweight spritePaperDoll = new StaticSpritePaperDollLightweight(
                        itemId,
                        itemData.getColor().orElse(Color.WHITE),
                        itemData.getPaperDollType()
                );
                sprite.paperDolls.add(spritePaperDoll);
            }
        } else {
            // Without consolidation, the live dolls convert themselves, in sorted draw order.
            for (PaperDoll paperDoll : paperDolls) {
                sprite.paperDolls.add(paperDoll.toSpritePaperDoll());
            }
        }
        return sprite;
    }

    @Override
    public StaticSpriteInfo getStaticSpriteInfo() {
        StaticSpriteInfo sprite = new StaticSpriteInfo(skinColorId, eyesId);
        // With consolidation the array is empty, so the clothing ids come from paperDollItemIds.
        if (useTextureConsolidation) {
            for (int itemId : paperDollItemIds) {
                sprite.paperDolls.add(itemId);
            }
        } else {
            for (PaperDoll paperDoll : paperDolls) {
                sprite.paperDolls.add(paperDoll.getItemId());
            }
        }
        return sprite;
    }

    /**
     * Speed 4 against 2 for walking; isRunning also makes getColumnNumber show the stepping frame
     * at any buffer size.
     */
    public void setRunning() {
        isRunning = true;
        speed = 4;
    }

    public void walk() {
        isRunning = false;
        speed = 2;
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void initPaperDolls(List<Integer> clothItemIdList) {
        for (int clothItemId : clothItemIdList) {
            paperDolls.add(PaperDoll.forWalkingOrRunning(clothItemId, currentDirection));
        }
    }

    private void disposePaperDolls() {
        for (PaperDoll pd : paperDolls) pd.dispose();
        paperDolls.clear();
    }

    /**
     * Old dolls are disposed first, so only the new set holds textures, and sorting gives the bake
     * the same layer order as layered drawing.
     */
    private void recreatePaperDollsFromIds() {
        disposePaperDolls();
        for (int clothItemId : paperDollItemIds) {
            paperDolls.add(PaperDoll.forWalkingOrRunning(clothItemId, currentDirection));
        }
        paperDolls.sort();
    }

    private void updateConsolidatedFrame(int row, int column) {
        // Front or back comes from the stored currentDirection, not from the row argument; only UP
        // uses the back texture.
        boolean isBackFacing = currentDirection == Direction.UP;
        TextureRegion[][] currentFrames = isBackFacing ? consolidatedFramesBack : consolidatedFramesFront;
        currentConsolidatedFrame = currentFrames != null ? currentFrames[row][column] : null;
    }

    private void updateConsolidatedFrame() {
        boolean isBackFacing = currentDirection == Direction.UP;
        TextureRegion[][] currentFrames = isBackFacing ? consolidatedFramesBack : consolidatedFramesFront;
        // Used after a bake, when no row and column are known, to show the idle pose of the stored
        // facing.
        currentConsolidatedFrame = currentFrames != null ? AnimationUtils.getIdleFrame(currentFrames, currentDirection) : null;
    }

    /**
     * Performs texture consolidation using the factory-selected method.
     * <p>
     * This method consolidates all paperdoll textures into a single texture for optimized rendering.
     * The consolidation method is determined by {@link TextureConsolidatorFactory}.
     * </p>
     * <p>
     * The generated texture is stored in {@link #consolidatedTextureFront} (front view) and
     * {@link #consolidatedTextureBack} (back view), with individual frames available in
     * {@link #consolidatedFramesFront} and {@link #consolidatedFramesBack}.
     * </p>
     * <p>
     * Performance metrics are automatically logged and recorded for monitoring and optimization.
     * </p>
     *
     * @see TextureConsolidatorFactory#create()
     * @see ConsolidationMetricsTracker
     */
    private void performConsolidation() {
        try {
            // These are full sheet sizes, and the consolidator receives them as such; split
            // divides by 4, so a 256x256 sheet would give 64x64 cells that match walkFrames.
            int frameWidth = walkSheet.getWidth();
            int frameHeight = walkSheet.getHeight();
            TextureConsolidator consolidator = TextureConsolidatorFactory.INSTANCE.create();
            // The count is the doll list passed to the bake; after the bake the callers empty the
            // array.
            Gdx.app.log("OnFootNetworkPlayerAnimation", "Starting consolidation with " + paperDolls.size + " paperdolls using " + consolidator.getMethod());

            // Dispose existing consolidated textures if any
            if (consolidatedTextureFront != null) {
                // Textures from an earlier bake are released before the new ones replace them.
                consolidatedTextureFront.dispose();
            }
            if (consolidatedTextureBack != null) {
                consolidatedTextureBack.dispose();
            }

            // Convert Array<PaperDoll> to List<PaperDoll>
            List<PaperDoll> paperDollList = new ArrayList<>();
            for (PaperDoll pd : paperDolls) {
                paperDollList.add(pd);
            }

            // Consolidate front view (isBackFacing = false)
            consolidatedTextureFront = consolidator.consolidate(walkSheet, eyeSheet, paperDollList, frameWidth, frameHeight, false, 0);
            consolidatedFramesFront = TextureRegion.split(consolidatedTextureFront, frameWidth / 4, frameHeight / 4);

            // Consolidate back view (isBackFacing = true)
            consolidatedTextureBack = consolidator.consolidate(walkSheet, eyeSheet, paperDollList, frameWidth, frameHeight, true, 0);
            consolidatedFramesBack = TextureRegion.split(consolidatedTextureBack, frameWidth / 4, frameHeight / 4);

            // Update current frame based on current direction
            updateConsolidatedFrame();

            float time = consolidator.getLastConsolidationTime();
            // Record metrics
            ConsolidationMetricsTracker.INSTANCE.record(consolidator.getMethod(), time);
            Gdx.app.log("OnFootNetworkPlayerAnimation", "Consolidation successful using " + consolidator.getMethod() + ", time: " + time + "ms, textures: " + frameWidth + "x" + frameHeight + ", front texture: " + (consolidatedTextureFront != null) + ", back texture: " + (consolidatedTextureBack != null));
        } catch (Exception e) {
            // On any failure, both textures and frame grids are cleared, so render draws only the
            // shadow and getStaticSprite takes the fallback path.
            Gdx.app.error("OnFootNetworkPlayerAnimation", "Failed to consolidate textures", e);
            if (consolidatedTextureFront != null) {
                consolidatedTextureFront.dispose();
            }
            consolidatedTextureFront = null;
            consolidatedFramesFront = null;
            if (consolidatedTextureBack != null) {
                consolidatedTextureBack.dispose();
            }
            consolidatedTextureBack = null;
            consolidatedFramesBack = null;
            currentConsolidatedFrame = null;
        }
    }

}
