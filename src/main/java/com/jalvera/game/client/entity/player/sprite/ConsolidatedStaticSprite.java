/*
 * Extends the static sprite with an optional front and back texture pair, which counts as usable
 * only when both regions are present. The consolidated flag is worked out once at construction and
 * never changes, so callers check isConsolidated before reading the pair; the mount layers and
 * offsets go to the parent unchanged.
 */
package com.jalvera.game.client.entity.player.sprite;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.common.data.MountType;

public class ConsolidatedStaticSprite extends StaticSprite {

    private final TextureRegion consolidatedFront;
    private final TextureRegion consolidatedBack;
    private final boolean isConsolidated;

    public ConsolidatedStaticSprite(TextureRegion skin, TextureRegion eyes, TextureRegion consolidatedFront, TextureRegion consolidatedBack, TextureRegion mountFront, TextureRegion mountBack, Integer playerOffsetX, Integer playerOffsetY, MountType mountType) {
        super(skin, eyes, mountFront, mountBack, playerOffsetX, playerOffsetY, mountType);
        this.consolidatedFront = consolidatedFront;
        this.consolidatedBack = consolidatedBack;
        // Both regions must be non-null; with only one of them supplied the flag stays false.
        this.isConsolidated = consolidatedFront != null && consolidatedBack != null;
    }

    public ConsolidatedStaticSprite(TextureRegion skin, TextureRegion eyes, TextureRegion consolidatedFront, TextureRegion consolidatedBack) {
        // The short form passes null for every mount field, so the result is neither mounted nor
        // on a bike.
        this(skin, eyes, consolidatedFront, consolidatedBack, null, null, null, null, null);
    }

    public boolean isConsolidated() {
        return isConsolidated;
    }

    public TextureRegion getConsolidatedFront() {
        return consolidatedFront;
    }

    public TextureRegion getConsolidatedBack() {
        return consolidatedBack;
    }
}
