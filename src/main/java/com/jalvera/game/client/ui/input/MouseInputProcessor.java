/*
 * Opens an in-game editor popup when a test client or a developer-level player releases the middle
 * mouse button over the map, outside battle and while no dialog is flagged as shown. touchUp turns
 * the pointer position into world coordinates through the game camera and then into 32-pixel tile
 * indices. It reports the clicked map position in chat and builds a window of buttons whose
 * listeners close it and hand the captured tile to dialogs or editor services. The three editor
 * services are built once in the constructor, and every popup's listeners reuse them. Every input
 * callback returns false, so libGDX treats no event as consumed here.
 */
package com.jalvera.game.client.ui.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;
import com.jalvera.game.client.ui.dialogs.editor.AddCostumeDialog;
import com.jalvera.game.client.ui.dialogs.editor.AddHalloweenFormDialog;
import com.jalvera.game.client.ui.dialogs.editor.AddMountDialog;
import com.jalvera.game.client.ui.dialogs.editor.EditorUtils;
import com.jalvera.game.client.ui.dialogs.editor.MovingClientNpcEditorService;
import com.jalvera.game.client.ui.dialogs.editor.ServerNpcEditorService;
import com.jalvera.game.client.ui.dialogs.editor.ShowNpcsOnMap;
import com.jalvera.game.client.ui.dialogs.editor.StaticClientNpcService;
import com.jalvera.game.client.ui.dialogs.editor.TriggerTileAdderServiceV2;
import com.jalvera.game.client.ui.dialogs.editor.WarpToAnyMapDialog;
import com.jalvera.game.client.ui.dialogs.editor.WorldMapCoordinateAdderService;

/**
 * Only touchUp does work; the other InputProcessor callbacks are inert, so this processor can sit
 * in a chain without hiding any other input from later processors.
 */
public class MouseInputProcessor implements InputProcessor {

    private final OurPlayer ourPlayer;
    private final MapManager mapManager;
    private final OrthographicCamera gameCamera;
    private final Stage mainStage;
    private final Stage secondaryStage;
    /**
     * Scratch vector reused on every qualifying click, so touchUp allocates nothing for the
     * unproject step; its contents are only meaningful right after touchUp sets and unprojects it.
     */
    private final Vector3 mousePos;
    /**
     * Created once per processor rather than per popup, so every server-NPC button in every popup
     * calls into this same instance.
     */
    private final ServerNpcEditorService serverNpcEditorService;
    /**
     * The same instance serves the moving-NPC button and is also handed to ShowNpcsOnMap, so
     * creating and updating client NPCs go through one object.
     */
    private final MovingClientNpcEditorService clientNpcEditorService;
    /**
     * Built here only to be passed into ShowNpcsOnMap from the update/delete button; no other part
     * of this class calls it.
     */
    private final StaticClientNpcService staticClientNpcService;

    /**
     * Stores the shared scene objects and builds the editor services; the map manager given here
     * is also the one passed to two of the services and to every dialog opened from the popup.
     */
    public MouseInputProcessor(OurPlayer ourPlayer,
                               MapManager mapManager,
                               OrthographicCamera camera,
                               Stage mainStage,
                               Stage secondaryStage) {
        this.ourPlayer = ourPlayer;
        this.mapManager = mapManager;
        this.gameCamera = camera;
        this.mainStage = mainStage;
        this.secondaryStage = secondaryStage;
        mousePos = new Vector3();
        serverNpcEditorService = new ServerNpcEditorService(mapManager);
        clientNpcEditorService = new MovingClientNpcEditorService(mapManager);
        staticClientNpcService = new StaticClientNpcService();
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * Nothing happens on press; the popup is driven entirely by the release in touchUp.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // All four conditions must hold before any work is done: an editor-capable client or
        // developer admin level, the middle button, no battle in progress, and no dialog flagged
        // as open; because most buttons set that flag, a second popup cannot open while their
        // dialog is up.
        if ((EditorUtils.isTestClient() || ourPlayer.getAdminLevel() == AdminLevel.DEVELOPER)
                && Input.Buttons.MIDDLE == button && !ourPlayer.isBattling() && !mapManager.isDialogShown()) {
            // The position is read from Gdx.input rather than the screenX and screenY parameters;
            // unproject then rewrites mousePos in place from screen space, where y grows downward,
            // into the camera's world space.
            mousePos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
            gameCamera.unproject(mousePos);
            if (!mapManager.isDialogShown()) {
                // Both axes become 32-pixel tile indices by truncation toward zero; for example
                // world x 95.9 gives (int) 95.9 = 95 and 95 / 32 = 2, and world y 95.9 gives 95.9
                // / 32 = 2.997, truncated to 2, so the click lands on tile (2, 2).
                int tileX = (int) mousePos.x / 32;
                int tileY = (int) (mousePos.y / 32);

                // no editor popup when an enemy player was clicked
                if (!mapManager.hasClickedOnEnemyPlayer(mousePos.x, mousePos.y, mainStage, gameCamera)) {
                    // A fresh window and fresh buttons are built for each click; the listeners
                    // below capture tileX and tileY, so every button acts on the tile under the
                    // cursor when this popup opened, not where the cursor is later.
                    PBOWindow popup = new PBOWindow(mapManager);
                    VisTextButton clientNpc = new VisTextButton("Add Static Client Npc");
                    VisTextButton movingClientNpc = new VisTextButton("Moving Client Npc");
                    VisTextButton warpToAnyMapButton = new VisTextButton("Warp To Any Map (Client)");
                    VisTextButton triggerButtonNew = new VisTextButton("Add Trigger (New)");
                    VisTextButton serverFightNpc = new VisTextButton("Add Server Fight NPC");
                    VisTextButton hmNpc = new VisTextButton("Add HM");
                    VisTextButton teleportNpc = new VisTextButton("Add Teleport NPC");
                    VisTextButton atmNpc = new VisTextButton("Add ATM NPC");
                    VisTextButton pokeballItemNpc = new VisTextButton("Add Pokeball Item Npc");
                    VisTextButton warpButton = new VisTextButton("Warp");
                    VisTextButton reloadMap = new VisTextButton("Reload Map");
                    VisTextButton addCostume = new VisTextButton("Add Costume");
                    VisTextButton addNewForm = new VisTextButton("Add New Form");
                    VisTextButton addMount = new VisTextButton("Add New Mount");
                    VisTextButton deleteNpc = new VisTextButton("Update/Delete Client Npcs");
                    VisTextButton addMiningRock = new VisTextButton("Add Mining Ore");
                    VisTextButton addGivenItemsWithTrigger = new VisTextButton("Add Wisp");
                    VisTextButton nonMembershipAromaLadyButton = new VisTextButton("Add Aroma Lady (Free)");
                    VisTextButton membershipAromaLadyButton = new VisTextButton("Add Aroma Lady (Membership)");
                    VisTextButton addCWTeleporterNPC = new VisTextButton("Add CW Island Teleporter");
                    VisTextButton addWorldMapCoordinates = new VisTextButton("Add World Map Coodinates");
                    // The map manager translates the raw tile indices into the coordinates shown
                    // in the chat notice and later sent in the warp command, while the raw tileX
                    // and tileY are what the local editors receive.
                    Vector2 nonInvertedTiledCoordinates = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
                    ClientModule.getClientNotificationService().showChatNotification(String.format("Clicked on position x=[%s] y=[%s] on map [%s]",
                            nonInvertedTiledCoordinates.x,
                            nonInvertedTiledCoordinates.y,
                            mapManager.getMapId()));

                    addNewForm.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(false);
                            AddHalloweenFormDialog addCostumeDialog = new AddHalloweenFormDialog(mapManager);
                            mainStage.addActor(addCostumeDialog);
                        }
                    });

                    // The popup is closed before the dialog opens so it does not stay on the
                    // stage, and the dialog flag is raised so touchUp's guard refuses new popups
                    // while the costume dialog is open.
                    addCostume.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            AddCostumeDialog addCostumeDialog = new AddCostumeDialog(mapManager);
                            mainStage.addActor(addCostumeDialog);
                        }
                    });

                    addMount.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            AddMountDialog addMountDialog = new AddMountDialog(mapManager);
                            mainStage.addActor(addMountDialog);
                        }
                    });

                    // The warp dialog receives the camera, both stages and the player in addition
                    // to the map manager, and it is added through fadeIn, which supplies the actor
                    // placed on the main stage.
                    warpToAnyMapButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            WarpToAnyMapDialog dialog = new WarpToAnyMapDialog(
                                    mapManager,
                                    gameCamera,
                                    mainStage,
                                    secondaryStage,
                                    ourPlayer);
                            mainStage.addActor(dialog.fadeIn());
                        }
                    });

                    // The trigger service is created per click with the camera and both stages;
                    // unlike most buttons this listener leaves the dialog flag untouched and lets
                    // the service show its own dialog at the captured tile.
                    triggerButtonNew.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            TriggerTileAdderServiceV2 service = new TriggerTileAdderServiceV2(mapManager,
                                    gameCamera,
                                    mainStage,
                                    secondaryStage);
                            service.showDialog(mainStage, tileX, tileY);
                        }
                    });

                    // The flag is raised before the shared moving-NPC service opens its editor for
                    // the captured tile, so the guard in touchUp is already active while that
                    // editor is being set up.
                    movingClientNpc.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            clientNpcEditorService.createNewMovingNpc(mainStage, tileX, tileY, secondaryStage,
                                    ourPlayer, gameCamera);
                        }
                    });

                    // The fight-NPC editor gets the player, camera and secondary stage on top of
                    // the stage and tile that the simpler server-NPC editors below receive.
                    serverFightNpc.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showFightNpcDialog(mainStage,
                                    tileX, tileY,
                                    ourPlayer,
                                    gameCamera,
                                    secondaryStage);
                        }
                    });

                    hmNpc.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showHmNpc(mainStage, tileX, tileY);
                        }
                    });

                    pokeballItemNpc.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.pokeballItemNpc(mainStage, tileX, tileY);
                        }
                    });

                    teleportNpc.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showTeleportNpcEditingDialog(mainStage, tileX, tileY);
                        }
                    });

                    atmNpc.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showATMNpcEditingDialog(mainStage, tileX, tileY);
                        }
                    });

                    // Here the map manager's own middle-click NPC check runs first and only
                    // afterwards is the dialog flag set, the reverse of the order used by the
                    // other editor buttons.
                    clientNpc.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.middleClickCheckNPC(tileX,
                                    tileY,
                                    mainStage,
                                    secondaryStage,
                                    gameCamera);
                            mapManager.dialogShown(true);
                        }
                    });

                    warpButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            // This recomputes the same translated coordinates as the outer
                            // variable of the same name, from the same captured tile.
                            Vector2 nonInvertedTiledCoordinates = mapManager.getNonInvertedTiledCoordinates(tileX, tileY);
                            // A test client moves the player locally in pixel units, tile times
                            // 32, so tile (3, 5) becomes position (96, 160) and the party leader
                            // is then updated to match; any other client asks the server to do the
                            // warp.
                            if (EditorUtils.isTestClient()) {
                                ourPlayer.setPosition(tileX * 32, tileY * 32);
                                ourPlayer.updatePartyLeaderPosition();
                            } else {
                                // The server receives a WARP command whose text has the form
                                // "/warp <user> <mapId> <x> <y>", with the translated coordinates
                                // truncated to whole numbers, so the server, not this client,
                                // decides the resulting position.
                                ClientModule.getNetworkService().sendTcp(
                                        ClientModule.getMessageFactory().getServerCommandMessage(
                                                ServerCommand.WARP.getId(),
                                                String.format("/warp %s %s %s %s",
                                                        ourPlayer.getUserName(),
                                                        mapManager.getMapId(),
                                                        (int) nonInvertedTiledCoordinates.x,
                                                        (int) nonInvertedTiledCoordinates.y))
                                );
                            }
                        }
                    });

                    // This listener does not close the popup, so the window stays open after a
                    // reload is triggered.
                    ChangeListener reloadMapListener = new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // A test client rebuilds the current map locally by feeding
                            // setupNewMap a switch-map message made from the player's current
                            // facing and truncated position, the current map id, a zero boost and
                            // weather id 7.
                            if (EditorUtils.isTestClient()) {
                                mapManager.setupNewMap(
                                        NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder()
                                                .setDrawNameLabels(true)
                                                .setFacing(ourPlayer.getFacing())
                                                .setMapBoost(0.0F)
                                                .setMapId(mapManager.getMapId())
                                                .setPosX((int) ourPlayer.getPosition().x)
                                                .setPosY((int) ourPlayer.getPosition().y)
                                                .setMapWeatherId(7)
                                                .build(),
                                        mainStage,
                                        secondaryStage,
                                        gameCamera
                                );
                                // These run only after setupNewMap returns: the player is allowed
                                // to proceed again, the loading flag is cleared, and the current
                                // time of day reapplies its environment and map lights to the
                                // rebuilt map.
                                ourPlayer.canProceed(true);
                                mapManager.setMapLoading(false);
                                TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager);
                            } else {
                                // Any other client sends a RELOAD_MAP command with the text
                                // "/rmap" and the chat dialog's global channel id, leaving the
                                // reload itself to the server.
                                ClientModule.getNetworkService().sendTcp(
                                        ClientModule.getMessageFactory().getServerCommandMessage(
                                                ServerCommand.RELOAD_MAP.getId(),
                                                "/rmap",
                                                ClientModule.getChatDialog().getGlobalChannelId())
                                );
                            }
                        }
                    };
                    reloadMap.addListener(reloadMapListener);

                    // The update/delete view receives both client-NPC services, so edits made
                    // there go through the same moving-NPC service instance that the create button
                    // uses.
                    ChangeListener deleteNpcListener = new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            ShowNpcsOnMap showNpcsOnMap = new ShowNpcsOnMap(mapManager,
                                    mainStage,
                                    secondaryStage,
                                    gameCamera,
                                    ourPlayer,
                                    staticClientNpcService,
                                    clientNpcEditorService);
                            mainStage.addActor(showNpcsOnMap);
                        }
                    };
                    deleteNpc.addListener(deleteNpcListener);

                    // Mining ores are placed through the shared server-NPC service at the clicked
                    // tile, following the same close-then-flag order as the other editors.
                    ChangeListener miningRockListener = new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showMiningNpc(mainStage, tileX, tileY);
                        }
                    };
                    addMiningRock.addListener(miningRockListener);

                    // The button labelled as a wisp opens the service's add-item-with-trigger
                    // dialog, which, like the fight-NPC editor, also receives the player, camera
                    // and secondary stage.
                    ChangeListener addItemWithTriggerListener = new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showAddItemWithTriggerDialog(mainStage,
                                    tileX,
                                    tileY,
                                    ourPlayer,
                                    gameCamera,
                                    secondaryStage);
                        }
                    };
                    addGivenItemsWithTrigger.addListener(addItemWithTriggerListener);

                    // The free and membership aroma lady buttons call the same service method and
                    // differ only in the boolean argument, false here and true for the membership
                    // variant.
                    ChangeListener nonMembershipAromaLadyListener = new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showAddAromaLadyDialog(mainStage, tileX, tileY, false);
                        }
                    };
                    nonMembershipAromaLadyButton.addListener(nonMembershipAromaLadyListener);

                    membershipAromaLadyButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showAddAromaLadyDialog(mainStage, tileX, tileY, true);
                        }
                    });

                    addCWTeleporterNPC.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            serverNpcEditorService.showCWTeleportDialog(mainStage,
                                    tileX,
                                    tileY,
                                    ourPlayer,
                                    gameCamera,
                                    secondaryStage);
                        }
                    });

                    // The world-map coordinate service is itself an actor added straight to the
                    // main stage; it is given only the map manager and none of the captured tile
                    // values.
                    addWorldMapCoordinates.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            popup.close();
                            mapManager.dialogShown(true);
                            WorldMapCoordinateAdderService worldMapCoordinateAdderService = new WorldMapCoordinateAdderService(mapManager);
                            mainStage.addActor(worldMapCoordinateAdderService);
                        }
                    });

                    // The order of these add calls sets the top-to-bottom order of the menu, and
                    // each row call ends its table row so the buttons stack one per line; this is
                    // why the membership aroma lady appears first and the free one near the end.
                    popup.add(membershipAromaLadyButton).row();
                    popup.add(warpButton).row();
                    popup.add(clientNpc).row();
                    popup.add(movingClientNpc).row();
                    popup.add(warpToAnyMapButton).row();
                    popup.add(triggerButtonNew).row();
                    popup.add(serverFightNpc).row();
                    popup.add(hmNpc).row();
                    popup.add(teleportNpc).row();
                    popup.add(atmNpc).row();
                    popup.add(pokeballItemNpc).row();
                    popup.add(reloadMap).row();
                    popup.add(addNewForm).row();
                    popup.add(addMount).row();
                    popup.add(addCostume).row();
                    popup.add(deleteNpc).row();
                    popup.add(addMiningRock).row();
                    popup.add(addGivenItemsWithTrigger).row();
                    popup.add(nonMembershipAromaLadyButton).row();
                    popup.add(addCWTeleporterNPC).row();
                    popup.add(addWorldMapCoordinates).row();
                    // Packing sizes the window to its rows, giving the width and height that the
                    // centring step below uses.
                    popup.pack();
                    popup.addCloseButton();
                    popup.closeOnEscape();

                    mainStage.addActor(popup.fadeIn());
                    // Unlike the unproject step, this uses the event's own screenX and screenY,
                    // and the stage converts them from y-down screen space into its own
                    // coordinates.
                    Vector2 vector2 = mainStage.screenToStageCoordinates(new Vector2(screenX, screenY));
                    // Subtracting half the window size centres it on the click; for example a
                    // stage point of (400, 300) and a 200 by 500 window give a position of (300,
                    // 50).
                    popup.setPosition(vector2.x - popup.getWidth() / 2,
                            vector2.y - popup.getHeight() / 2);
                }
            }
        }
        // False is returned even when a popup was opened, so the release is never reported as
        // consumed.
        return false;
    }

    /**
     * A cancelled touch leaves any open popup alone and is passed on unhandled.
     */
    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * Scrolling is never handled here, so the camera or any other listener further down the chain
     * still receives it.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
