/*
 * Builds one animated equipment layer from an item's sprite sheet and draws its current frame,
 * tinted with the item's optional colour. The item data gives the sprite id, which fills a path
 * format. The load helper looks for that file in internal, then external, then local storage, and
 * falls back to basic sheet 0. Every sheet is split into a 4×4 grid, and callers pick frames by
 * row and column or by direction. Textures come from the UIUtils cache and are released by file
 * name, so each instance should be disposed once. Instances sort by paper-doll type.
 */
package com.jalvera.game.client.entity.player.animation;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDoll;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.UIUtils;

public class PaperDoll implements Comparable<PaperDoll> {

    public static final String BASIC_PAPERDOLL_LOCATION_FORMAT = "assets/ui/sprite/paperdolls/%d.png";
    public static final String MOUNT_PAPERDOLL_LOCATION_FORMAT = "assets/ui/sprite/mounts/paperdoll/%d.png";
    /**
     * These static initialisers run when the class loads, so the injector's main asset loader and
     * items.csv must already be available before any PaperDoll is touched.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = ASSET_LOADER.get("assets/data/items.csv", ItemDataWrapper.class);
    private final int itemId;
    private final Color colour;
    private final PaperDollType paperDollType;
    private final String fileName;
    private final TextureRegion[][] frames;

    /**
     * Starts as the idle frame for the constructor's direction and is replaced by setCurrentFrame
     * or setIdleFrame; draw renders only this region.
     */
    private TextureRegion currentFrame;

    /**
     * Used when the sheet is in internal storage: the path is rebuilt from the item's sprite id
     * with the given format, which gives the same file that load tested.
     */
    private PaperDoll(int itemId, Direction direction, String locationFormat) {
        final SpriteItemData item = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId);

        this.itemId = itemId;
        final int paperDollId = item.getSpriteId();
        // A missing colour is stored as null, which draw takes to mean "leave the batch colour as
        // it is".
        this.colour = item.getColor().orElse(null);
        this.paperDollType = item.getPaperDollType();
        this.fileName = String.format(locationFormat, paperDollId);
        final Texture texture = UIUtils.loadAndCacheDirectInternalTexture(this.fileName);
        // Each cell is a quarter of the sheet per axis, so a 128×256 sheet yields a 4×4 grid of
        // 32×64 regions indexed [row][col].
        this.frames = TextureRegion.split(texture, texture.getWidth() / 4, texture.getHeight() / 4);
        this.currentFrame = getIdleFrame(direction);
    }

    /**
     * Used for external or local files, where the caller has already loaded the texture and passes
     * the exact path that dispose will later release.
     */
    private PaperDoll(int itemId, Direction direction, String fileName, Texture texture) {
        final SpriteItemData item = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId);

        this.itemId = itemId;
        this.colour = item.getColor().orElse(null);
        this.fileName = fileName;
        this.paperDollType = item.getPaperDollType();
        this.frames = TextureRegion.split(texture, texture.getWidth() / 4, texture.getHeight() / 4);
        this.currentFrame = getIdleFrame(direction);
    }

    /**
     * Fallback when no sheet exists for the item: it keeps the item's colour and type but shows
     * basic sheet 0, and fileName points at that sheet so dispose releases the right cache entry.
     */
    private PaperDoll(int itemId, Direction direction) {
        final SpriteItemData item = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId);

        this.itemId = itemId;
        this.colour = item.getColor().orElse(null);
        this.paperDollType = item.getPaperDollType();
        this.fileName = String.format(BASIC_PAPERDOLL_LOCATION_FORMAT, 0);
        final Texture texture = UIUtils.loadAndCacheDirectInternalTexture(this.fileName);
        this.frames = TextureRegion.split(texture, texture.getWidth() / 4, texture.getHeight() / 4);
        this.currentFrame = getIdleFrame(direction);
    }

    /**
     * Checks the same three storages in the same order as load, so true means forMount will find a
     * real mount sheet instead of falling back to sheet 0.
     */
    public static boolean isPresentForMount(int itemId) {
        final int spriteId = ((SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId)).getSpriteId();
        final String file = String.format(MOUNT_PAPERDOLL_LOCATION_FORMAT, spriteId);

        if (UIUtils.isInternalFilePresent(file)) {
            return true;
        }
        if (UIUtils.isExternalFilePresent(file)) {
            return true;
        }
        return UIUtils.isLocalFilePresent(file);
    }

    public static PaperDoll forMount(int itemId, Direction direction) {
        final int spriteId = ((SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId)).getSpriteId();
        final String file = String.format(MOUNT_PAPERDOLL_LOCATION_FORMAT, spriteId);

        return load(itemId, direction, file, MOUNT_PAPERDOLL_LOCATION_FORMAT);
    }

    public static PaperDoll forWalkingOrRunning(int itemId, Direction direction) {
        final SpriteItemData item = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId);
        final String fileName = String.format(BASIC_PAPERDOLL_LOCATION_FORMAT, item.getSpriteId());

        return load(itemId, direction, fileName, BASIC_PAPERDOLL_LOCATION_FORMAT);
    }

    /**
     * The format argument receives whichever format the caller used (mount or basic); only the
     * internal branch needs it, because that constructor rebuilds the path itself.
     */
    private static PaperDoll load(int itemId, Direction direction, String fileName, String basicPaperdollLocationFormat) {
        if (UIUtils.isInternalFilePresent(fileName)) {
            return new PaperDoll(itemId, direction, basicPaperdollLocationFormat);
        }
        if (UIUtils.isExternalFilePresent(fileName)) {
            return new PaperDoll(itemId, direction, fileName, UIUtils.loadAndCacheDirectExternalTexture(fileName));
        }
        if (UIUtils.isLocalFilePresent(fileName)) {
            return new PaperDoll(itemId, direction, fileName, UIUtils.loadAndCacheDirectLocalTexture(fileName));
        }
        return new PaperDoll(itemId, direction);
    }

    public void dispose() {
        // The cache is reference-counted per file name, so every loaded instance should call this
        // exactly once, or the shared texture stays in memory or is freed too early.
        UIUtils.disposeCachedTextureUsingReferenceCounter(this.fileName);
    }

    public void draw(Batch batch, float positionX, float positionY) {
        // After drawing, the batch colour is always set back to white rather than to its earlier
        // value, so later draws are untinted.
        batch.setColor(this.colour == null ? batch.getColor() : this.colour);
        batch.draw(this.currentFrame, positionX, positionY);
        batch.setColor(Color.WHITE);
    }

    public void setCurrentFrame(int row, int col) {
        // Row and column must be 0–3 for the 4×4 split; anything else throws
        // ArrayIndexOutOfBoundsException.
        this.currentFrame = frames[row][col];
    }

    public int getItemId() {
        return itemId;
    }

    public TextureRegion getIdleFrame(Direction direction) {
        return AnimationUtils.getIdleFrame(this.frames, direction);
    }

    public void setIdleFrame(Direction direction) {
        this.currentFrame = getIdleFrame(direction);
    }

    /**
     * Reads both items' data again instead of the stored field and orders them by PaperDollType's
     * own ordering; dolls with equal types compare as 0.
     */
    @Override
    public int compareTo(PaperDoll other) {
        final SpriteItemData item1 = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(this.getItemId());
        final SpriteItemData item2 = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(other.getItemId());

        return item1.getPaperDollType().compareTo(item2.getPaperDollType());
    }

    public PaperDollType getPaperDollType() {
        return paperDollType;
    }

    public Texture getTexture() {
        // All grid cells are cut from one texture, so the first cell's texture is the whole sheet.
        return frames[0][0].getTexture();
    }

    public Color getColour() {
        return colour;
    }

    /**
     * Takes a down-facing idle snapshot; a null colour becomes white so the static sprite always
     * has a tint to apply.
     */
    public StaticSpritePaperDoll toSpritePaperDoll() {
        return new StaticSpritePaperDoll(
                getIdleFrame(Direction.DOWN),
                getColour() == null ? Color.WHITE : getColour(),
                getItemId(),
                getPaperDollType()
        );
    }

    /**
     * Takes a paper-doll sprite id directly, not an item id, and searches the same storages in the
     * same order as load; if none has the file, it uses basic sheet 0.
     */
    public static TextureRegion getIdleRegion(int paperdollId) {
        final String fileName = "assets/ui/sprite/paperdolls/" + paperdollId + ".png";

        if (UIUtils.isInternalFilePresent(fileName)) {
            return getIdleRegion(UIUtils.loadAndCacheDirectInternalTexture(fileName));
        }
        if (UIUtils.isExternalFilePresent(fileName)) {
            return getIdleRegion(UIUtils.loadAndCacheDirectExternalTexture(fileName));
        }
        if (UIUtils.isLocalFilePresent(fileName)) {
            return getIdleRegion(UIUtils.loadAndCacheDirectLocalTexture(fileName));
        }
        return getIdleRegion(UIUtils.loadAndCacheDirectInternalTexture(String.format(BASIC_PAPERDOLL_LOCATION_FORMAT, 0)));
    }

    public static TextureRegion getIdleRegion(Texture texture) {
        // Applies the same 4×4 split as the constructors, so the idle frame matches what a
        // PaperDoll facing down would show.
        final TextureRegion[][] frames = TextureRegion.split(texture, texture.getWidth() / 4, texture.getHeight() / 4);

        return AnimationUtils.getIdleFrame(frames, Direction.DOWN);
    }

}
