/*
 * Builds the gameplay settings panel into a bare Table without a running game, then checks that
 * the row for showing private messages in all tabs is a CheckBox whose change marks the panel
 * updated and whose save writes the value into the chat config service. Setup runs once for the
 * class: it loads the support and assets, swaps the module's map manager provider for a mock
 * through reflection, registers a mock chat dialog, and feeds a chat init message into the chat
 * config service. The test finds the control by walking the actor tree for the label with the
 * localized text.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.DefaultMapManager;
import com.jalvera.game.client.network.StandInTestSupport;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dagger.internal.Provider;

/** The gameplay panel built headless, as the settings dialog builds it in the game. */
class GameplaySettingsTest {

    @BeforeAll
    static void startGdx() throws Exception {
        // The panel reads and writes the preferences, which go to a scratch home for these tests.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("gameplay-settings-test").toString());
        // The scratch home is set only while setUp runs, and the finally puts the original
        // property back even if setUp throws, so later tests in the same JVM see the real value.
        try {
            StandInTestSupport.setUp();
        } finally {
            System.setProperty("user.home", home);
        }
        StandInTestSupport.loadAssets();
        // Apply hands the name settings to the map manager, and the chat settings to the chat dialog.
        Object graph = ClientModule.getInstance();
        // The name must match the provider field in the module's graph; if it differs,
        // getDeclaredField throws NoSuchFieldException and every test in the class fails in
        // BeforeAll.
        Field mapManager = graph.getClass().getDeclaredField("provideMapManagerProvider");
        mapManager.setAccessible(true);
        DefaultMapManager map = mock(DefaultMapManager.class);
        // Each call to the provider returns this same mock, so whatever asks the graph for a map
        // manager gets one object.
        mapManager.set(graph, (Provider<Object>) () -> map);
        ClientModule.HackInjector.registerChatDialog(mock(ChatDialog.class));
        // The chat's config comes from the chat init at login: one channel, the global one.
        NetworkMessage.ChatChannel global = NetworkMessage.ChatChannel.newBuilder().setId(1).setName("All").build();
        NetworkMessage.UserChatInitMessage init = NetworkMessage.UserChatInitMessage.newBuilder().setAllChatId(1)
                .addDefaultChannelsByPriority(NetworkMessage.ChatChannelPriority.newBuilder().setId(1).setPriority(1))
                .addJoinedChannels(NetworkMessage.UserChatChannel.newBuilder().setChatChannel(global)).build();
        // getChatConfig is not public, so it is reached by reflection; any exception it throws
        // comes back wrapped in an InvocationTargetException.
        Method chatInit = ChatConfigService.class.getDeclaredMethod("getChatConfig", NetworkMessage.UserChatInitMessage.class);
        chatInit.setAccessible(true);
        chatInit.invoke(ClientModule.getChatConfigService(), init);
    }

    /** The actor in the cell after the label's and the spacer's: what the row offers to change. */
    private static Actor rowControl(Actor actor, String labelText) {
        // The search is depth first: a table's own cells are checked before its children, and the
        // first matching label wins.
        if (actor instanceof Table table) {
            var cells = table.getCells();
            // The bound keeps the lookup two cells on inside the list; a label in one of the last
            // two cells is skipped. With 5 cells, i runs from 0 to 2 and the control is at most
            // cell 4.
            for (int i = 0; i + 2 < cells.size; i++) {
                if (cells.get(i).getActor() instanceof Label label && label.getText().toString().equals(labelText)) {
                    return cells.get(i + 2).getActor();
                }
            }
        }
        if (actor instanceof Group group) {
            for (Actor child : group.getChildren()) {
                Actor found = rowControl(child, labelText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void privateMessagesInAllTabsHasACheckboxWhoseChangeApplyGivesTheChat() {
        GameplaySettings panel = new GameplaySettings();
        Table root = new Table();
        // Only the gameplay rows are read here, so the other arguments are null or mocks.
        panel.populate(root, mock(OurPlayer.class), null, null, null, mock(Stage.class), mock(SettingsDialog.class));
        Actor control = rowControl(root, LocaleService.of("settings").get("show_private_messages_in_all_tabs"));
        assertNotNull(control, "the row has no control");
        CheckBox checkBox = assertInstanceOf(CheckBox.class, control);
        assertTrue(checkBox.isChecked());

        // The row starts checked, so the change the test makes is to false.
        checkBox.setChecked(false);
        assertTrue(panel.isUpdated());
        // Save applies the change and clears the updated flag, which the next two asserts check in
        // that order.
        panel.save();
        assertFalse(ClientModule.getChatConfigService().isShowPrivateMessagesInAllTabs());
        assertFalse(panel.isUpdated());
    }
}
