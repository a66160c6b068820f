/*
 * Builds the login screen's character-customisation panel, where the player steps through
 * paperdoll layers (skin, eyes, shirt, hair, pants, shoes) and sees a preview that can turn in
 * place. The constructor creates the widgets and listeners. Then forGirl or forBoy fills the
 * per-layer id lists and lays out the panel, because refreshing the preview indexes those lists.
 * Every next, back or skin button changes a shared counter and rebuilds the preview. The
 * container's act loop changes the facing direction each second while rotation is on.
 * getSpriteMessage turns the current choices into a network message, and dispose frees the
 * textures read from disk.
 */
package com.jalvera.game.client.ui.dialogs.account;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.assets.loader.LoginScreenAssetLoader;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SpriteSelectionDialog {

    private VisTable spriteTable;
    /**
     * Row of the 4x4 paperdoll sheet used for every layer; the rotation loop in the container's
     * act sets it to 0, 1, 3 or 2.
     */
    private int direction = 0;

    private LocaleService LOCALE_SERVICE = LocaleService.of("account");


    /**
     * Copy of the checkbox state, read by the container's act on every frame to decide whether the
     * preview turns.
     */
    private boolean shouldRotate = true;
    private final ItemDataWrapper itemDataWrapper;
    private final LoginScreenAssetLoader assetLoader;

    /**
     * Candidate ids per layer, filled by the setup method. The matching AtomicInteger holds an
     * index into each list, not the id itself.
     */
    private final List<Integer> tShirts;
    private final List<Integer> eyes;
    private final List<Integer> pants;
    private final List<Integer> hairStyles;
    private final List<Integer> shoes;
    /**
     * Paperdoll textures keyed by file path. They are created with new Texture rather than taken
     * from the asset loader, so dispose must free them.
     */
    private final Map<String, Texture> textures;
    /**
     * The four skin-tone buttons. The constructor puts them in one ButtonGroup so that at most one
     * shows as checked.
     */
    private final VisImageButton dark;
    private final VisImageButton pale;
    private final VisImageButton tan;
    private final VisImageButton white;

    private CheckBox rotateCheckBox;

    //buttons
    private final VisTextButton tShirtNext;
    private final VisTextButton tShirtBack;
    private final VisTextButton pantNext;
    private final VisTextButton pantBack;
    private final VisTextButton hairNext;
    private final VisTextButton hairBack;
    private final VisTextButton shoeNext;
    private final VisTextButton shoeBack;
    private final VisTextButton eyesNext;
    private final VisTextButton eyesBack;

    /**
     * Unlike the other counters, skin holds the paperdoll sheet number itself (1 to 4 or 9 to 12),
     * not a list index. The counters are final holders that the anonymous listeners can change.
     */
    private final AtomicInteger skin;
    private final AtomicInteger tShirt;
    private final AtomicInteger pant;
    private final AtomicInteger hair;
    private final AtomicInteger shoe;
    private final AtomicInteger eye;
    /**
     * Root table returned by forGirl and forBoy. Its overridden act drives the rotation.
     */
    private final VisTable containerWindows;

    private void addRotationCheckBoxListener() {
        rotateCheckBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                shouldRotate = rotateCheckBox.isChecked();
            }
        });
    }

    /**
     * Checkbox style taken from four atlas regions: off, on, and the hover form of each.
     */
    private CheckBox.CheckBoxStyle createRotateCheckboxStyle(BitmapFont font) {
        CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
        checkBoxStyle.checkboxOff = getNewRegion("login_stop_checkbox_off");
        checkBoxStyle.checkboxOn = getNewRegion("login_stop_checkbox_on");
        checkBoxStyle.checkboxOver = getNewRegion("login_stop_checkbox_off_hover");
        checkBoxStyle.checkboxOnOver = getNewRegion("login_stop_checkbox_on_hover");
        checkBoxStyle.font = font;
        checkBoxStyle.fontColor = Color.WHITE;
        return checkBoxStyle;
    }

    /**
     * The up and disabled states share one drawable. The down state gets its own region drawable
     * tinted black.
     */
    private VisTextButton.VisTextButtonStyle createNextPreviousStyle(String fileName, BitmapFont font) {
        VisTextButton.VisTextButtonStyle buttonStyle = new VisTextButton.VisTextButtonStyle();
        TextureRegionDrawable newRegion = getNewRegion(fileName);
        buttonStyle.up = newRegion;
        buttonStyle.over = getNewRegion(fileName + "_hover");
        buttonStyle.down = getNewRegion(fileName).tint(Color.BLACK);
        buttonStyle.disabled = newRegion;
        buttonStyle.font = font;
        buttonStyle.fontColor = Color.WHITE;
        return buttonStyle;
    }

    private VisTextButton getTextButton(VisTextButton.VisTextButtonStyle buttonStyle, String buttonName) {
        return new VisTextButton(buttonName, buttonStyle);
    }

    /**
     * Cycles an index through the list in both directions, wrapping at the ends. With 9 eye ids,
     * next at index 8 gives 0 and back at 0 gives 8. Each change rebuilds the preview.
     */
    private void addListener(final Button next, final Button back, final List<Integer> sprites, final AtomicInteger valueHolder) {
        next.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (valueHolder.get() == sprites.size() - 1) {
                    valueHolder.set(0);
                } else {
                    valueHolder.incrementAndGet();
                }
                refreshSpriteTable();
            }
        });

        back.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (valueHolder.get() == 0) {
                    valueHolder.set(sprites.size() - 1);
                } else {
                    valueHolder.decrementAndGet();
                }
                refreshSpriteTable();
            }
        });
    }

    /**
     * Loads the item table, builds the skin buttons, styles and next/back buttons, and wires their
     * listeners. The layer lists stay empty until forGirl or forBoy runs.
     */
    public SpriteSelectionDialog(LoginScreenAssetLoader assetLoader) {
        this.itemDataWrapper = assetLoader.get("assets/data/items.csv", ItemDataWrapper.class);
        this.assetLoader = assetLoader;
        this.tShirts = new ArrayList<>();
        this.eyes = new ArrayList<>();
        this.pants = new ArrayList<>();
        this.hairStyles = new ArrayList<>();
        this.shoes = new ArrayList<>();
        this.textures = new HashMap<>();

        this.dark = UIUtils.getTintedButton(getNewRegion("login_black_icon"), true);
        this.pale = UIUtils.getTintedButton(getNewRegion("login_pale_icon"), true);
        this.tan = UIUtils.getTintedButton(getNewRegion("login_tan_icon"), true);
        this.white = UIUtils.getTintedButton(getNewRegion("login_white_icon"), true);

        // The group is not stored; registering the buttons is enough to make checking one uncheck
        // the others.
        new ButtonGroup<>(dark, pale, tan, white);
        // White is checked first. It maps to the starting skin value each setup method sets, 9 or
        // 1.
        white.setChecked(true);

        BitmapFont font = assetLoader.get("assets/login/fonts/franklin_gothic_regular.ttf", BitmapFont.class);
        VisTextButton.VisTextButtonStyle nextStyle = createNextPreviousStyle("login_char_next_button", font);
        VisTextButton.VisTextButtonStyle previousStyle = createNextPreviousStyle("login_char_prev_button", font);
        this.rotateCheckBox = new CheckBox(LOCALE_SERVICE.get("rotate"), createRotateCheckboxStyle(assetLoader.get("assets/login/fonts/franklin_gothic_regular_28.ttf", BitmapFont.class)));
        // Starts checked to agree with shouldRotate's initial true.
        rotateCheckBox.setChecked(true);
        addRotationCheckBoxListener();
        this.tShirtNext = getTextButton(nextStyle, "T-Shirt");
        this.tShirtBack = getTextButton(previousStyle, "T-Shirt");
        this.pantNext = getTextButton(nextStyle, "Pants");
        this.pantBack = getTextButton(previousStyle, "Pants");
        this.hairNext = getTextButton(nextStyle, "Hair");
        this.hairBack = getTextButton(previousStyle, "Hair");
        this.shoeNext = getTextButton(nextStyle, "Shoe");
        this.shoeBack = getTextButton(previousStyle, "Shoe");
        this.eyesNext = getTextButton(nextStyle, "Eyes");
        this.eyesBack = getTextButton(previousStyle, "Eyes");

        this.skin = new AtomicInteger(0);
        this.tShirt = new AtomicInteger(0);
        this.pant = new AtomicInteger(0);
        this.hair = new AtomicInteger(0);
        this.shoe = new AtomicInteger(0);
        this.eye = new AtomicInteger(0);
        addListener(eyesNext, eyesBack, eyes, eye);
        addListener(tShirtNext, tShirtBack, tShirts, tShirt);
        addListener(pantNext, pantBack, pants, pant);
        addListener(hairNext, hairBack, hairStyles, hair);
        addListener(shoeNext, shoeBack, shoes, shoe);
        // Root table whose act advances a timer only while rotation is on. super.act is skipped
        // too, so child actions also pause.
        this.containerWindows = new VisTable() {
            float deltaTime = 0;

            @Override
            public void act(float delta) {
                if (shouldRotate) {
                    super.act(delta);
                    deltaTime += delta;
                    // Timeline over a 4-second cycle: 1 to 2 s gives direction 1, 2 to 3 s gives
                    // 3, 3 to 4 s gives 2, and past 4 s gives 0 and resets the timer. Before 1 s
                    // the last direction stays. The preview is rebuilt on every frame inside a
                    // window, and a frame landing exactly on a whole second changes nothing.
                    if (deltaTime > 1 && deltaTime < 2) {
                        direction = 1;
                        refreshSpriteTable();
                    } else if (deltaTime > 2 && deltaTime < 3) {
                        direction = 3;
                        refreshSpriteTable();
                    } else if (deltaTime > 3 && deltaTime < 4) {
                        direction = 2;
                        refreshSpriteTable();
                    } else if (deltaTime > 4) {
                        direction = 0;
                        deltaTime = 0;
                        refreshSpriteTable();
                    }
                }
            }
        };
        // Sets only the background and padding here; setupContainer adds the content later.
        this.buildContainer();
    }

    /**
     * Lays out back buttons on the left, the preview with the rotate checkbox below it in the
     * centre, and next buttons on the right. Both columns list hair, eyes, shirt, pants, shoe in
     * the same order, so the buttons pair up row by row. It calls refreshSpriteTable, so the layer
     * lists must already be filled.
     */
    private void setupContainer() {
        spriteTable = new VisTable();
        refreshSpriteTable();
        VisTable nextTable = new VisTable();
        VisTable previousTable = new VisTable();
        VisTable container = new VisTable();
        VisTable checkBoxTable = new VisTable();
        VisTable spriteSelectionTable = new VisTable();
        VisTable spriteCheckTable = new VisTable();
        spriteCheckTable.setBackground(getNewRegion("login_char_customisation_player_back"));
        checkBoxTable.add(rotateCheckBox).padRight(10);

        nextTable.add(hairNext).row();
        nextTable.add(eyesNext).row();
        nextTable.add(tShirtNext).row();
        nextTable.add(pantNext).row();
        nextTable.add(shoeNext).row();

        previousTable.add(hairBack).row();
        previousTable.add(eyesBack).row();
        previousTable.add(tShirtBack).row();
        previousTable.add(pantBack).row();
        previousTable.add(shoeBack).row();

        spriteCheckTable.add(spriteTable).expandY().bottom().row();
        spriteCheckTable.add(checkBoxTable).expandY().bottom().padBottom(10);

        spriteSelectionTable.add(previousTable);
        spriteSelectionTable.add(spriteCheckTable);
        spriteSelectionTable.add(nextTable);

        container.add(spriteSelectionTable);
        containerWindows.add(container);
    }

    /**
     * Rebuilds the whole preview from the current counters and direction. A Stack draws later
     * children on top, so the layers go skin, eyes, shirt, hair, pants, shoes from bottom to top.
     */
    private void refreshSpriteTable() {
        Stack spriteStack = new Stack();
        // The skin number itself names the sheet file, for example skin 9 reads
        // assets/ui/sprite/paperdolls/9.png.
        Image skin = new Image(getRegionForPaperdoll("assets/ui/sprite/paperdolls/" + this.skin.get()));
        skin.setScale(2);
        // The origin is at the bottom centre, so doubling the scale grows the figure up and out
        // from its feet, matching PaperDollImage.
        skin.setOrigin(skin.getWidth() / 2, 0);
        spriteStack.add(skin);

        // Eye ids also name the sheet file directly, with no item lookup or colour tint, unlike
        // the layers below.
        Image eye = new Image(getRegionForPaperdoll("assets/ui/sprite/paperdolls/" + String.valueOf(eyes.get(this.eye.get()))));
        eye.setScale(2);
        eye.setOrigin(eye.getWidth() / 2, 0);
        VisTable eyeTable = new VisTable();
        eyeTable.add(eye).expand().fill();

        spriteStack.add(eyeTable);
        //t-shirt
        spriteStack.add(getPaperdollImage(tShirts.get(tShirt.get())));
        //hair
        spriteStack.add(getPaperdollImage(hairStyles.get(hair.get())));
        //pants
        spriteStack.add(getPaperdollImage(pants.get(pant.get())));
        //shoes
        spriteStack.add(getPaperdollImage(shoes.get(shoe.get())));

        spriteStack.pack();
        // clear removes the skin buttons as well, which is why they are added back below on every
        // refresh.
        spriteTable.clear();

        VisTable skinTable = new VisTable();
        skinTable.add(white.pad(10), pale.pad(10), tan.pad(10), dark.pad(10));
        // Empty cells of fixed height act as vertical spacers above and below the skin-button row.
        spriteTable.add().height(60).row();
        spriteTable.add(skinTable).row();

        spriteTable.add().height(50).row();

        spriteTable.add(spriteStack).expandY().bottom().row();
    }

    /**
     * Looks up the item for an id, then loads the sheet named by its sprite id and tints it with
     * the item's colour. The cast requires that id to be a SpriteItemData.
     */
    private Image getPaperdollImage(int regionId) {
        SpriteItemData item = (SpriteItemData) itemDataWrapper.getItem(regionId);
        return new PaperDollImage(item.getColor(), getRegionForPaperdoll("assets/ui/sprite/paperdolls/" + item.getSpriteId()));
    }

    /**
     * Layer image with the same bottom-centre origin and 2x scale as the skin layer, so all layers
     * line up. A missing colour means white, which leaves the texture untinted.
     */
    public static class PaperDollImage extends VisImage {
        public PaperDollImage(Optional<Color> hex, TextureRegionDrawable textureRegionDrawable) {
            super(textureRegionDrawable);
            setColor(hex.orElse(Color.WHITE));
            setOrigin(getWidth() / 2, 0);
            setScale(2);
        }
    }

    /**
     * The starting skin 9 matches the initially checked white button. The lists are filled before
     * setupContainer, whose first preview indexes them. Skin buttons map white, pale, tan and dark
     * to sheets 9 to 12.
     */
    private SpriteSelectionDialog setupForGirl() {
        skin.set(9);
        eyes.addAll(Arrays.asList(22, 23, 24, 25, 26, 27, 28, 29, 30));
        hairStyles.addAll(Arrays.asList(636, 669, 670, 671, 672, 673, 674, 675, 676, 677, 678, 679, 695, 696, 697, 698, 699, 700, 701, 702, 703, 704, 705, 706, 719, 720, 721, 722, 723, 724, 725, 726, 727, 728, 729, 730, 1270, 1271, 1272, 1273, 1274, 1275, 1276, 1277, 1278, 1279, 1280, 1281));
        tShirts.addAll(Arrays.asList(637, 680, 681, 682, 683, 684, 1230, 1231, 1232, 1233, 1234, 1235, 1236, 1237, 1238, 1239, 1240, 1241, 1264, 1265, 1266, 1267, 1268, 1269));
        pants.addAll(Arrays.asList(638, 685, 686, 687, 688, 689, 1224, 1225, 1226, 1227, 1228, 1229));
        shoes.addAll(Arrays.asList(639, 690, 691, 692, 693, 694));
        setupContainer();
        addSkinListener(white, 9);
        addSkinListener(pale, 10);
        addSkinListener(tan, 11);
        addSkinListener(dark, 12);
        return this;
    }

    /**
     * Same flow as setupForGirl, with skin sheets 1 to 4 and the boy id lists.
     */
    private SpriteSelectionDialog setUpForBoy() {
        skin.set(1);
        eyes.addAll(Arrays.asList(13, 14, 15, 16, 17, 18, 19, 20, 21));
        hairStyles.addAll(Arrays.asList(628, 644, 635, 645, 646, 647, 648, 649, 650, 651, 652, 653, 707, 708, 709, 710, 711, 712, 713, 714, 715, 716, 717, 718, 731, 732, 733, 734, 735, 736, 737, 738, 739, 740, 741, 742, 1254, 1255, 1256, 1257, 1258, 1259, 1260, 1261, 1262, 1263));
        tShirts.addAll(Arrays.asList(629, 654, 655, 656, 657, 658, 1242, 1243, 1244, 1245, 1246, 1247, 1248, 1249, 1250, 1251, 1252, 1253));
        pants.addAll(Arrays.asList(630, 659, 660, 661, 662, 663));
        shoes.addAll(Arrays.asList(631, 664, 665, 666, 667, 668));
        setupContainer();
        addSkinListener(white, 1);
        addSkinListener(pale, 2);
        addSkinListener(tan, 3);
        addSkinListener(dark, 4);
        return this;
    }

    /**
     * Stores a fixed sheet number in skin whenever the button's checked state changes, then
     * redraws.
     */
    private void addSkinListener(VisImageButton button, final int skinColor) {
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                skin.set(skinColor);
                refreshSpriteTable();
            }
        });
    }

    private void buildContainer() {
        containerWindows.padTop(10);
        containerWindows.setBackground(getNewRegion("login_char_customisation_back"));
        containerWindows.pack();
    }

    /**
     * Returns one frame of a paperdoll sheet. The path gets .png appended and its Texture is
     * loaded once, then cached. The sheet is split into a 4x4 grid, with the row from direction
     * and the column always 1. For a 128x192 sheet the cells are 32x48, and direction 3 gives the
     * cell at x 32, y 144. Only the Texture is cached; the split repeats on each call.
     */
    private TextureRegionDrawable getRegionForPaperdoll(String regionName) {
        final String path = regionName + ".png";
        if (!textures.containsKey(path)) {
            textures.put(path,
                    new Texture(path));
        }
        Texture texture = textures.get(path);
        TextureRegion[][] split = TextureRegion.split(
                texture,
                texture.getWidth() / 4,
                texture.getHeight() / 4
        );

        int column = 1;

        return new TextureRegionDrawable(split[direction][column]);
    }

    /**
     * Fills the girl lists, builds the layout and returns the root table for the caller to add to
     * a stage.
     */
    public static VisTable forGirl(SpriteSelectionDialog spriteSelectionDialog) {
        return spriteSelectionDialog
                .setupForGirl()
                .containerWindows;
    }

    public static VisTable forBoy(SpriteSelectionDialog spriteSelectionDialog) {
        return spriteSelectionDialog
                .setUpForBoy()
                .containerWindows;
    }

    /**
     * Frees only the textures this class created in getRegionForPaperdoll. Atlas regions and fonts
     * come from the asset loader and are left alone.
     */
    public void dispose() {
        for (Map.Entry<String, Texture> entry : textures.entrySet()) {
            Texture texture = entry.getValue();
            texture.dispose();
        }
    }

    /**
     * Turns each index back into its id. For example, boy hair index 2 sends 635. Skin is sent as
     * its sheet number.
     */
    public NetworkProtocol.NetworkMessage.SpriteSelectionMessage getSpriteMessage() {
        return NetworkProtocol.NetworkMessage.SpriteSelectionMessage.newBuilder()
                .setEyes(eyes.get(eye.get()))
                .setHair(hairStyles.get(hair.get()))
                .setPants(pants.get(pant.get()))
                .setShirt(tShirts.get(tShirt.get()))
                .setShoe(shoes.get(shoe.get()))
                .setSkin(skin.get())
                .build();
    }

    /**
     * Wraps a login-atlas region in a new drawable on every call, so tinting one, as the down
     * style does, never affects another.
     */
    private TextureRegionDrawable getNewRegion(String region) {
        return new TextureRegionDrawable(
                assetLoader.get(AssetLoader.LOGIN_ASSETS, TextureAtlas.class).findRegion(region)
        );
    }
}
