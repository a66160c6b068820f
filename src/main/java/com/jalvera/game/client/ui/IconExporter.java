/*
 * Renders game sprites into standalone PNG icon files under an external "export/" folder. Each
 * public method first finds a source image: a mount sheet merged from back and front layers, a
 * paper-doll or NPC idle frame, or a cached sprite region. It then derives one or more file names
 * from the entry's name and hands the frame to createIcon. createIcon copies the region's pixels
 * into a Pixmap through extractPixmapFromTextureRegion, stretches them to the requested size,
 * writes the file and reports the absolute path as a chat notification. Most work runs inside a
 * catch-all try, so errors are printed, and in several methods shown in chat, instead of
 * propagating.
 */
package com.jalvera.game.client.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.MountData;
import com.jalvera.common.data.PickaxeSkinsData;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.data.MountDataWrapper;
import com.jalvera.game.client.assets.data.PokemonSpriteCacheKey;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.entity.player.animation.AnimationFactory;
import com.jalvera.game.client.entity.player.animation.AnimationUtils;
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation;
import com.jalvera.game.client.entity.player.animation.PaperDoll;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IconExporter {

    /**
     * Writes the whole mount sheet, not a single frame, with the front layer drawn over the back
     * layer. The output is scaled to the front texture's dimensions, while the combined texture
     * keeps the back texture's size, so layers of differing size are stretched. Parsing itemNumber
     * and the mount lookup run before the try, so a non-numeric id throws NumberFormatException to
     * the caller instead of producing a chat notification.
     */
    public void combineMountTextures(String itemNumber, String readableName) {
        int mountNumber = Integer.parseInt(itemNumber);
        MountDataWrapper mountsData = UIUtils.getAsset("mount", MountDataWrapper.class);
        MountData mountData = mountsData.getMountData(mountNumber);
        String frontName = String.format("assets/ui/sprite/mounts/mount_front/%d.png", mountData.getMountSpriteId());
        String backName = String.format("assets/ui/sprite/mounts/mount_back/%d.png", mountData.getMountSpriteId());
        try {
            Texture frontTexture = new Texture(Gdx.files.internal(frontName));
            Texture backTexture = new Texture(Gdx.files.internal(backName));
            // Argument order matters here: combineTextures paints its second argument on top, so
            // the front layer covers the back layer.
            Texture combinedMount = combineTextures(backTexture, frontTexture);
            createIcon(frontTexture.getWidth(), frontTexture.getHeight(), new TextureRegion(combinedMount), "combine-mount/" + readableName);
            // Dispose of the textures
            combinedMount.dispose();
            frontTexture.dispose();
            backTexture.dispose();
        } catch (Exception e) {
            e.printStackTrace();
            ClientModule.getClientNotificationService().showChatNotification("No npc sprite with id " + itemNumber + " - error -> " + e.getMessage());
        }
    }

    /**
     * Exports a 48x48 icon for every entry flagged as an event form, named after its
     * getShowdownId() value. The try wraps the whole loop, so the first failing entry stops all
     * later exports.
     */
    public void exportEventFormIcons() {
        try {
            for (PokemonData pokemonData : PokemonUIUtils.getAll()) {
                if (pokemonData.isEventForm()) {
                    TextureRegion idleFrame = PokemonUIUtils.getPokemonTextureRegion(new PokemonSpriteCacheKey(pokemonData.getShowdownId(), false, false, false));
                    String pokemonName = pokemonData.getShowdownId();
                    createIcon(48, 48, idleFrame, "pokemon-icons/" + pokemonName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exportCostumeIcons(SpriteItemData costumeData) {
        try {
            TextureRegion idleFrame = PaperDoll.getIdleRegion(costumeData.getSpriteId());
            String itemName = costumeData.getName();
            // Bag names drop empty tokens, while donator names keep them: "Red  Hat" with two
            // spaces becomes "red-hat" here but "red--hat" on the next line.
            String iconNameForBag = StringUtils.join(StringUtils.split(itemName.toLowerCase(Locale.ENGLISH), " "), "-");
            String iconNameForDonatorShop = itemName.replaceAll(" ", "-").toLowerCase(Locale.ENGLISH);

            // The original/ copy keeps the frame's native size, so it is not rescaled; the other
            // two copies are stretched to fixed sizes regardless of aspect ratio.
            createIcon(idleFrame.getRegionWidth(), idleFrame.getRegionHeight(), idleFrame, "original/" + iconNameForDonatorShop);

            createIcon(64, 64, idleFrame, "donator-icons/" + iconNameForDonatorShop);
            createIcon(40, 40, idleFrame, "item-icons/" + iconNameForBag);
        } catch (Exception e) {
            e.printStackTrace();
            ClientModule.getClientNotificationService().showChatNotification("No npc sprite with id " + costumeData.getName() + " - error -> " + e.getMessage());
        }
    }

    /**
     * Passes the item id to AnimationFactory.forClientNpc as the NPC sprite id and turns the
     * left-facing idle frame into a 40x40 bag icon. The entry's item data is read before the try,
     * so a null value or null item data throws to the caller.
     */
    public void exportPickaxeIcon(Map.Entry<Integer, PickaxeSkinsData> data) {
        ItemData skinData = data.getValue().getItemData();
        try {
            ClientNpcAnimation clientNpcAnimation = AnimationFactory.forClientNpc(skinData.getItemId(), NetworkProtocol.NetworkMessage.Direction.LEFT);
            TextureRegion idleFrame = clientNpcAnimation.getIdleFrame(NetworkProtocol.NetworkMessage.Direction.LEFT);
            String name = StringUtils.join(StringUtils.split(skinData.getName().toLowerCase(Locale.ENGLISH), " "), "-");
            createIcon(40, 40, idleFrame, "item-icons/" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the merged mount sheet the same way as combineMountTextures, then cuts out a single
     * downward-facing idle frame. That frame is written three times at 64x64: once as a donator
     * icon and twice under the bag name, the second copy with a "-chest" suffix.
     */
    public void exportMountIcons(String itemNumber) {
        int mountNumber = Integer.parseInt(itemNumber);
        MountDataWrapper mountsData = UIUtils.getAsset("mount", MountDataWrapper.class);
        MountData mountData = mountsData.getMountData(mountNumber);
        String frontName = String.format("assets/ui/sprite/mounts/mount_front/%d.png", mountData.getMountSpriteId());
        String backName = String.format("assets/ui/sprite/mounts/mount_back/%d.png", mountData.getMountSpriteId());
        try {
            Texture frontTexture = new Texture(Gdx.files.internal(frontName));
            Texture backTexture = new Texture(Gdx.files.internal(backName));
            Texture combinedMount = combineTextures(backTexture, frontTexture);
            // The sheet is treated as a grid of getTotalHorizontalFrames() columns by 4 rows, so a
            // 384x256 sheet with 6 frames yields 64x64 cells. Integer division drops any leftover
            // pixels at the right and bottom edges.
            TextureRegion idleFrame = AnimationUtils.getIdleFrame(TextureRegion.split(combinedMount, combinedMount.getWidth() / mountData.getTotalHorizontalFrames(), combinedMount.getHeight() / 4), NetworkProtocol.NetworkMessage.Direction.DOWN);
            String iconNameForBag = StringUtils.join(StringUtils.split(mountData.getItemData().getName().toLowerCase(Locale.ENGLISH), " "), "-");
            String iconNameForDonatorShop = mountData.getItemData().getName().replaceAll(" ", "-").toLowerCase(Locale.ENGLISH);

            createIcon(64, 64, idleFrame, "donator-icons/" + iconNameForDonatorShop);
            createIcon(64, 64, idleFrame, "mount-item-icons-to-paste-in-item-icons-directory-in-texture-packer/" + iconNameForBag);
            createIcon(64, 64, idleFrame, "mount-item-icons-to-paste-in-item-icons-directory-in-texture-packer/" + iconNameForBag + "-chest");
            // Dispose of the textures
            combinedMount.dispose();
            frontTexture.dispose();
            backTexture.dispose();
        } catch (Exception e) {
            e.printStackTrace();
            ClientModule.getClientNotificationService().showChatNotification("No npc sprite with id " + itemNumber + " - error -> " + e.getMessage());
        }
    }

    /**
     * The sprite id and item name arrive as strings. A numeric itemName is replaced by the
     * looked-up item name; if the result is blank, the npcNum-based fallback names are kept. For
     * example, itemName "Ice Crown" gives "donator-icons/ice-crown" and "item-icons/ice-crown".
     */
    public void exportCostumeIconFromNpcSprite(String npcNum, String itemName) {
        try {
            ClientNpcAnimation clientNpcAnimation = AnimationFactory.forClientNpc(Integer.parseInt(npcNum), NetworkProtocol.NetworkMessage.Direction.DOWN);
            TextureRegion idleFrame = clientNpcAnimation.getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN);
            String iconNameForDonatorShop = npcNum + "_64x64.png";
            String iconNameForBag = npcNum + "_32x32.png";
            if (StringUtils.isNumeric(itemName)) {
                itemName = ItemUIUtils.getItemName(Integer.parseInt(itemName));
            }
            if (StringUtils.isNotBlank(itemName)) {
                iconNameForBag = StringUtils.join(StringUtils.split(itemName.toLowerCase(Locale.ENGLISH), " "), "-");
                iconNameForDonatorShop = itemName.replaceAll(" ", "-").toLowerCase(Locale.ENGLISH);
            }

            createIcon(64, 64, idleFrame, "donator-icons/" + iconNameForDonatorShop);
            // The bag icon is 40x30 rather than square, so a square frame is squashed vertically.
            createIcon(40, 30, idleFrame, "item-icons/" + iconNameForBag);
        } catch (Exception e) {
            e.printStackTrace();
            ClientModule.getClientNotificationService().showChatNotification("No npc sprite with id " + npcNum + " - error -> " + e.getMessage());
        }
    }

    /**
     * Temporarily switches the source texture to linear filtering and restores the saved min and
     * mag filters after writing. The extracted pixels are drawn with bilinear filtering into a new
     * width x height Pixmap, stretched to fill it without keeping the aspect ratio: a 32x48 frame
     * exported at 64x64 is widened 2x and heightened about 1.33x. The file is created through
     * Gdx.files.external, relative to the external storage root, at export/<name>.png, where name
     * may include subfolders such as item-icons/.
     */
    private void createIcon(int width, int height, TextureRegion idleFrame, String name) {
        Texture originalTexture = idleFrame.getTexture();
        Texture.TextureFilter originalMinFilter = originalTexture.getMinFilter();
        Texture.TextureFilter originalMagFilter = originalTexture.getMagFilter();
        originalTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Step 1: Extract a Pixmap from the TextureRegion (original size)
        Pixmap pixmapOriginal = extractPixmapFromTextureRegion(idleFrame);
        // Step 2: Create a new Pixmap with the desired scaled size
        Pixmap pixmapScaled = new Pixmap(width, height, pixmapOriginal.getFormat());
        pixmapScaled.setFilter(Pixmap.Filter.BiLinear);
        // Step 3: Draw the extracted Pixmap onto the new Pixmap with scaling
        pixmapScaled.drawPixmap(pixmapOriginal, 0, 0, pixmapOriginal.getWidth(), pixmapOriginal.getHeight(), 0, 0, pixmapScaled.getWidth(), pixmapScaled.getHeight());
        // Step 4: Save the new Pixmap as a PNG file
        FileHandle exportFile = Gdx.files.external("export/" + name + ".png");
        PixmapIO.writePNG(exportFile, pixmapScaled);
        // Clean up
        pixmapOriginal.dispose();
        pixmapScaled.dispose();
        originalTexture.setFilter(originalMinFilter, originalMagFilter);
        ClientModule.getClientNotificationService().showChatNotification("Exported successfully to " + exportFile.file().getAbsolutePath());
    }

    /**
     * Copies only the region's rectangle out of the texture's full backing pixmap into a new
     * Pixmap of the region's size and format, preparing the texture data first when needed. The
     * caller must dispose the returned Pixmap, as createIcon does.
     */
    private Pixmap extractPixmapFromTextureRegion(TextureRegion textureRegion) {
        // Get the texture data from the TextureRegion
        TextureData textureData = textureRegion.getTexture().getTextureData();
        // Ensure texture data is prepared
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }
        // Create a Pixmap from the texture data
        Pixmap pixmap = new Pixmap(
                textureRegion.getRegionWidth(), textureRegion.getRegionHeight(),
                textureData.getFormat()
        );

        // Draw the texture region onto the Pixmap
        pixmap.drawPixmap(
                textureData.consumePixmap(),
                0, 0, // Destination X and Y
                textureRegion.getRegionX(), textureRegion.getRegionY(), // Source X and Y
                textureRegion.getRegionWidth(), textureRegion.getRegionHeight() // Source width and height
        );

        return pixmap;
    }

    /**
     * Paints texture2 over texture1 at the top-left corner, inside texture1's own backing pixmap,
     * then uploads the result as a new Texture the same size as texture1. Any part of texture2
     * outside texture1's bounds is clipped. The caller must dispose the returned texture
     * separately from the two inputs.
     */
    private static Texture combineTextures(Texture texture1, Texture texture2) {
        // Prepare a Pixmap for the first texture
        texture1.getTextureData().prepare();
        Pixmap texture1Pixmap = texture1.getTextureData().consumePixmap();

        // Prepare a Pixmap for the second texture
        texture2.getTextureData().prepare();
        Pixmap texture2Pixmap = texture2.getTextureData().consumePixmap();

        // Draw the second texture onto the first Pixmap
        texture1Pixmap.drawPixmap(texture2Pixmap, 0, 0);

        // Create a new Texture from the combined Pixmap
        return new Texture(texture1Pixmap);
    }

    /**
     * Exports 48x48 chest icons for entries flagged isHalloween whose pokedex number is at or
     * above the fixed cutoff. A trailing "h4" is stripped from the id, so "foxh4" becomes "fox".
     * The capitalize call has no lasting effect because toLowerCase runs right after it, so the
     * name is fully lowercase before the chest suffix is appended.
     */
    public void exportHalloweenChests() {
        try {
            for (PokemonData pokemonData : PokemonUIUtils.getAll()) {
                if (pokemonData.isHalloween() && pokemonData.getPokedexNumber() >= 1745) {
                    TextureRegion idleFrame = PokemonUIUtils.getPokemonTextureRegion(new PokemonSpriteCacheKey(pokemonData.getShowdownId(), false, false, false));
                    String chestIconName = pokemonData.getShowdownId();
                    if (chestIconName.endsWith("h4")) {
                        chestIconName = chestIconName.substring(0, chestIconName.length() - 2);
                    }
                    chestIconName = StringUtils.capitalize(chestIconName).toLowerCase(Locale.ENGLISH) + "-chest-(halloween-2025)";
                    createIcon(48, 48, idleFrame, "pokemon-icons/chest/" + chestIconName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the Halloween export, but for isChristmas entries at or above a different
     * cutoff. Either "c2" or a single trailing "c" is stripped, so both "foxc2" and "foxc" become
     * "fox", and the result is prefixed with "christmas-".
     */
    public void exportChristmasChests() {
        try {
            for (PokemonData pokemonData : PokemonUIUtils.getAll()) {
                if (pokemonData.isChristmas() && pokemonData.getPokedexNumber() >= 1578) {
                    TextureRegion idleFrame = PokemonUIUtils.getPokemonTextureRegion(new PokemonSpriteCacheKey(pokemonData.getShowdownId(), false, false, false));
                    String chestIconName = pokemonData.getShowdownId();
                    if (chestIconName.endsWith("c2")) {
                        chestIconName = chestIconName.substring(0, chestIconName.length() - 2);
                    } else if (chestIconName.endsWith("c")) {
                        chestIconName = chestIconName.substring(0, chestIconName.length() - 1);
                    }
                    chestIconName = "christmas-" + StringUtils.capitalize(chestIconName).toLowerCase(Locale.ENGLISH) + "-chest-(2024)";
                    createIcon(48, 48, idleFrame, "pokemon-icons/chest/" + chestIconName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow for isSummer entries. Exactly one of "s", "s2" or "s3" is stripped; the branches
     * never overlap, because an id ending in a digit cannot also end in "s". For example, "foxs3"
     * becomes "summer-fox" followed by the chest suffix.
     */
    public void exportSummerChests() {
        try {
            for (PokemonData pokemonData : PokemonUIUtils.getAll()) {
                if (pokemonData.isSummer() && pokemonData.getPokedexNumber() >= 1578) {
                    TextureRegion idleFrame = PokemonUIUtils.getPokemonTextureRegion(new PokemonSpriteCacheKey(pokemonData.getShowdownId(), false, false, false));
                    String chestIconName = pokemonData.getShowdownId();
                    if (chestIconName.endsWith("s")) {
                        chestIconName = chestIconName.substring(0, chestIconName.length() - 1);
                    } else if (chestIconName.endsWith("s2")) {
                        chestIconName = chestIconName.substring(0, chestIconName.length() - 2);
                    } else if (chestIconName.endsWith("s3")) {
                        chestIconName = chestIconName.substring(0, chestIconName.length() - 2);
                    }
                    chestIconName = "summer-" + StringUtils.capitalize(chestIconName).toLowerCase(Locale.ENGLISH) + "-chest-(2025)";
                    createIcon(48, 48, idleFrame, "pokemon-icons/chest/" + chestIconName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports a single 40x30 chest icon for one entry, named from its display name lowercased plus
     * "-chest". Unlike the batch exporters, this method does not replace spaces in the name.
     */
    public void exportPokemonIcon(int num) {
        try {
            PokemonData pokemonData = PokemonUIUtils.getPokemonData(num);
            TextureRegion idleFrame = PokemonUIUtils.getPokemonTextureRegion(new PokemonSpriteCacheKey(pokemonData.getShowdownId(), false, false, false));
            String chestIconName = pokemonData.getName();
            chestIconName = chestIconName.toLowerCase(Locale.ENGLISH) + "-chest";
            createIcon(40, 30, idleFrame, "pokemon-icons/chest/" + chestIconName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every "-s" and "-S" from the display name before adding the prefix, so "Fox-S"
     * becomes "summer-fox-chest". replaceAll takes a regex, but these patterns contain no special
     * characters, so they match literally.
     */
    public void exportSummerPokemonChestIcon(int num) {
        try {
            PokemonData pokemonData = PokemonUIUtils.getPokemonData(num);
            TextureRegion idleFrame = PokemonUIUtils.getPokemonTextureRegion(new PokemonSpriteCacheKey(pokemonData.getShowdownId(), false, false, false));
            String chestIconName = "summer-" + pokemonData.getName().replaceAll("-s", "").replaceAll("-S", "");
            chestIconName = chestIconName.toLowerCase(Locale.ENGLISH) + "-chest";
            createIcon(40, 30, idleFrame, "pokemon-icons/chest/" + chestIconName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
