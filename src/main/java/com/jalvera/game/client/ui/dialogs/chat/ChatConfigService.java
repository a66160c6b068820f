/*
 * Persists the chat window's settings as JSON in the app's libGDX preferences and reconciles them
 * with the channels the server reports. getChatConfig(UserChatInitMessage) must run first: it
 * records the global, system and map channel ids and the default-channel lists, loads the stored
 * config or writes a default, rewrites selected tabs whose channels are gone, prunes
 * show-on-global ids the user is no longer in, and reloads the result into the chatConfig field.
 * The other mutators change that field and write it back through saveConfig, which always
 * serializes the field, so any method that replaces the config sets the field first.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.google.gson.Gson;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatChannelPriority;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.UserChatChannel;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.UserChatInitMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ChatConfigService {
    /**
     * Preferences key under which the whole ChatConfig is stored as one JSON string.
     */
    private static final String CHAT_SETTINGS = "chat_settings";
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatConfigService.class);
    /**
     * Gson maps ChatConfig by its field names, so renaming those fields changes the stored JSON
     * keys, and older stored values stop filling them.
     */
    private static final Gson GSON = new Gson();
    /**
     * Config the UI reads and saveConfig writes; it is null until
     * getChatConfig(UserChatInitMessage) or a saved default sets it, so the getters need that call
     * first.
     */
    private ChatConfig chatConfig;
    private long globalChannelId;
    private long mapChatId;
    private long systemChannelId;
    /**
     * Default channels in the order the message lists them, not sorted by priority;
     * removeChannelFromConfigAndGetNewChannelId picks replacements from it.
     */
    private List<ChatChannelPriority> systemChannels;
    /**
     * Ids of the same default channels in message order; updateSelectedTabs places these ahead of
     * any other tab.
     */
    private List<Long> systemChannelsByOrder;

    @Inject
    public ChatConfigService() {
    }

    /**
     * Each load from disk here sees what the step before it saved: the first load may write a
     * default, the tab rewrite saves only when tabs changed, and the show-on-global pruning always
     * saves. A duplicate id among joined channels throws IllegalStateException before any
     * reconciliation, though a default written by the first load stays stored.
     */
    ChatConfig getChatConfig(UserChatInitMessage message) {
        this.globalChannelId = message.getAllChatId();
        this.systemChannelId = message.getSysChatId();
        this.mapChatId = message.getMapChatId();
        this.systemChannels = message.getDefaultChannelsByPriorityList();
        this.systemChannelsByOrder = mapToIdList(message);
        ChatConfig chatConfig = getChatConfigOrDefaultFromDisk(message);
        Map<Long, UserChatChannel> chatChannelsById = new HashMap<>();
        for (var userChatChannel : message.getJoinedChannelsList()) {
            // put returns the earlier mapping, so a non-null result means the id occurs twice.
            if (chatChannelsById.put(userChatChannel.getChatChannel().getId(), userChatChannel) != null) {
                throw new IllegalStateException("Duplicate key");
            }
        }
        updateChatConfigIfNeeded(chatConfig, chatChannelsById, message);
        // Pruning works on a fresh copy read back from preferences, so it sees the tabs just
        // reconciled.
        updateShowOnGlobalTabs(getChatConfigOrDefaultFromDisk(message), chatChannelsById);
        this.chatConfig = getChatConfigOrDefaultFromDisk(message);
        // This returns the freshly reloaded copy held by the field, which is what saveConfig
        // persists.
        return this.chatConfig;
    }

    /**
     * Keeps message order; unlike getDefaultChatConfig, it does no sorting by priority.
     */
    private List<Long> mapToIdList(UserChatInitMessage message) {
        List<Long> list = new ArrayList<>();
        for (var chatChannelPriority : message.getDefaultChannelsByPriorityList()) {
            Long id = chatChannelPriority.getId();
            list.add(id);
        }
        return list;
    }

    /**
     * Drops show-on-global ids for channels not among the joined ones, then makes this object the
     * field and saves, even when nothing was removed. The iterator's remove is used because
     * removing from the list inside a for-each loop would throw ConcurrentModificationException.
     */
    private void updateShowOnGlobalTabs(ChatConfig chatConfig, Map<Long, UserChatChannel> chatChannelsById) {
        var iterator = chatConfig.showOnGlobalTabs.iterator();
        while (iterator.hasNext()) {
            var channelId = iterator.next();
            if (!chatChannelsById.containsKey(channelId)) {
                iterator.remove();
            }
        }
        updateReferenceAndSaveConfig(chatConfig);
    }

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    /**
     * channelId is boxed to Long, so contains matches the stored ids by value.
     */
    boolean showOnGlobal(long channelId) {
        return chatConfig.getShowOnGlobalTabs().contains(channelId);
    }

    boolean isGlobalChannel(long channelId) {
        return globalChannelId == channelId;
    }

    long getGlobalChannelId() {
        return globalChannelId;
    }

    long getSystemChannelId() {
        return systemChannelId;
    }

    long getMapChatId() {
        return mapChatId;
    }

    public boolean isShowPrivateMessagesInAllTabs() {
        return chatConfig.showPrivateMessagesInAllTabs;
    }

    /**
     * Each change is written to preferences at once.
     */
    public void setShowPrivateMessagesInAllTabs(boolean showPrivateMessagesInAllTabs) {
        chatConfig.showPrivateMessagesInAllTabs = showPrivateMessagesInAllTabs;
        saveConfig();
    }

    /**
     * Works on a copy read from preferences, drops the id from both tab lists, then appends the
     * first default channel, in message order, that is not already selected, and saves. That copy
     * replaces the field, so edits to the field not yet saved are lost. Example: with selected
     * tabs [1,5,9] and defaults 1,2,3, removing 5 gives [1,9,2]. If every default is already
     * selected, it only removes the id and saves.
     */
    void removeChannelFromConfigAndGetNewChannelId(long channelToRemoveId) {
        String chatSettings = Gdx.app.getPreferences("PokemonBlazeOnline").getString(CHAT_SETTINGS);
        ChatConfig chatConfig = GSON.fromJson(chatSettings, ChatConfig.class);
        // Passing a long selects remove(Object) with boxing, since long does not narrow to int, so
        // the id is removed by value, not by index.
        chatConfig.selectedTabs.remove(channelToRemoveId);
        chatConfig.showOnGlobalTabs.remove(channelToRemoveId);
        for (var systemChannel : systemChannels) {
            if (!chatConfig.selectedTabs.contains(systemChannel.getId())) {
                chatConfig.selectedTabs.add(systemChannel.getId());
                updateReferenceAndSaveConfig(chatConfig);
                systemChannel.getId();
                return;
            }
        }
        updateReferenceAndSaveConfig(chatConfig);
    }

    /**
     * Returns the stored config if its selected tabs include the global chat id and its
     * show-on-global list is present. Otherwise, or when nothing is stored, it writes a default,
     * which also sets the field, and returns that default read back. Malformed stored JSON makes
     * Gson throw JsonSyntaxException instead.
     */
    private ChatConfig getChatConfigOrDefaultFromDisk(UserChatInitMessage message) {
        String chatSettings = Gdx.app.getPreferences("PokemonBlazeOnline").getString(CHAT_SETTINGS);
        if (StringUtils.isEmpty(chatSettings)) {
            createDefaultConfig(message);
        } else {
            ChatConfig chatConfig = GSON.fromJson(chatSettings, ChatConfig.class);
            // The double negation reduces to: the selected tabs contain the global chat id.
            if (!(!chatConfig.selectedTabs.contains(message.getAllChatId())) && chatConfig.getShowOnGlobalTabs() != null) {
                return chatConfig;
            }
            LOGGER.error("Chat config was tampered. {}", chatConfig);
            createDefaultConfig(message);
        }
        // Reading back gives the caller an object separate from the field that createDefaultConfig
        // set.
        return GSON.fromJson(Gdx.app.getPreferences("PokemonBlazeOnline").getString(CHAT_SETTINGS), ChatConfig.class);
    }

    /**
     * Sorts a copy of the defaults, so the message's list is left untouched. Example: selected
     * [10,99], joined {10,20,30}, defaults sorted 10,20,30. Tab 10 is kept. Tab 99 is gone, so
     * each default is tried: 10 is skipped as already selected, and 20 and 30 are added, giving
     * [10,20,30].
     */
    private void updateChatConfigIfNeeded(ChatConfig chatConfig, Map<Long, UserChatChannel> chatChannelsById, UserChatInitMessage message) {
        List<ChatChannelPriority> systemChannelIdWithPriorityList = new ArrayList<>(message.getDefaultChannelsByPriorityList());
        Collections.sort(systemChannelIdWithPriorityList, new Comparator<ChatChannelPriority>() {
            @Override
            public int compare(ChatChannelPriority o1, ChatChannelPriority o2) {
                // Ascending priority, lower values first; Collections.sort is stable, so equal
                // priorities keep message order.
                return Integer.compare(o1.getPriority(), o2.getPriority());
            }
        });
        List<UserChatChannel> updatedSelectedTabs = new ArrayList<>();
        // Selected tabs whose channel is gone are replaced by every priority-ordered default
        // channel not already selected or added. For defaults missing from chatChannelsById, get returns
        // null, and updateIfNeeded then throws.
        for (long selectedTab : chatConfig.selectedTabs) {
            if (chatChannelsById.containsKey(selectedTab)) {
                updatedSelectedTabs.add(chatChannelsById.get(selectedTab));
            } else {
                for (var chatChannelPriority : systemChannelIdWithPriorityList) {
                    // Defaults already in the old selection are skipped, because the outer loop
                    // adds them at their own place. The second check stops a second missing tab
                    // from adding the same defaults again.
                    if (!chatConfig.selectedTabs.contains(chatChannelPriority.getId())
                            && !updatedSelectedTabs.contains(chatChannelsById.get(chatChannelPriority.getId()))) {
                        updatedSelectedTabs.add(chatChannelsById.get(chatChannelPriority.getId()));
                    }
                }
            }
        }
        updateIfNeeded(chatConfig, systemChannelIdWithPriorityList, updatedSelectedTabs);
    }

    /**
     * Compares ids in order, so a reordering alone also counts as a change and triggers a rewrite
     * and save. Equal lists leave storage untouched.
     */
    private void updateIfNeeded(ChatConfig chatConfig, List<ChatChannelPriority> systemChannelIdWithPriorityList, List<UserChatChannel> updatedSelectedTabs) {
        List<Long> updatedSelectedTabsIds = new ArrayList<>();
        for (var x : updatedSelectedTabs) {
            updatedSelectedTabsIds.add(x.getChatChannel().getId());
        }
        if (!chatConfig.selectedTabs.equals(updatedSelectedTabsIds)) {
            LOGGER.error("Tabs did change. Some channel must have been deleted. Old {}, new {}", chatConfig.selectedTabs,
                    updatedSelectedTabs);
            updateChatConfig(chatConfig, updatedSelectedTabsIds, systemChannelIdWithPriorityList);
        }
    }

    /**
     * Rebuilds selectedTabs in place: ids found in the priority order come first, in that order,
     * and the rest follow in their relative order. Example: updated [10,40,20] with priority order
     * 20,10 gives [20,10,40]. Those ids are also removed from the caller's updated list.
     */
    private void updateChatConfig(ChatConfig chatConfig, List<Long> updatedSelectedTabs, List<ChatChannelPriority> channelsByPriority) {
        chatConfig.selectedTabs.clear();
        for (var chatChannelPriority : channelsByPriority) {
            if (updatedSelectedTabs.contains(chatChannelPriority.getId())) {
                chatConfig.selectedTabs.add(chatChannelPriority.getId());
                updatedSelectedTabs.remove(chatChannelPriority.getId());
            }
        }
        chatConfig.selectedTabs.addAll(updatedSelectedTabs);
        updateReferenceAndSaveConfig(chatConfig);
    }

    private void createDefaultConfig(UserChatInitMessage message) {
        ChatConfig config = getDefaultChatConfig(message);
        updateReferenceAndSaveConfig(config);
    }

    /**
     * The field must be set before saveConfig, because saveConfig serializes the field, not this
     * argument.
     */
    private void updateReferenceAndSaveConfig(ChatConfig chatConfig) {
        this.chatConfig = chatConfig;
        saveConfig();
    }

    /**
     * putString only stages the value; flush writes the preferences to storage.
     */
    public void saveConfig() {
        Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        preferences.putString(CHAT_SETTINGS, GSON.toJson(chatConfig));
        preferences.flush();
    }

    /**
     * Persisted settings, serialized field by field through Gson.
     */
    public static class ChatConfig {
        private List<Long> selectedTabs;
        private List<Long> showOnGlobalTabs;
        private boolean showPrivateMessagesInAllTabs = true;
        private ChatColorSettings chatColorSettings;
        private float dialogWidth;
        private float dialogHeight;

        ChatConfig(List<Long> selectedTabs, List<Long> showOnGlobalTabs, boolean showPrivateMessagesInAllTabs) {
            this.selectedTabs = selectedTabs;
            this.showOnGlobalTabs = showOnGlobalTabs;
            this.showPrivateMessagesInAllTabs = showPrivateMessagesInAllTabs;
            this.chatColorSettings = new ChatColorSettings();
        }

        void setSelectedTabs(List<Long> selectedTabs) {
            this.selectedTabs = selectedTabs;
        }

        public void setShowOnGlobalTabs(List<Long> showOnGlobalTabs) {
            this.showOnGlobalTabs = showOnGlobalTabs;
        }

        List<Long> getSelectedTabs() {
            return selectedTabs;
        }

        public List<Long> getShowOnGlobalTabs() {
            return showOnGlobalTabs;
        }

        /**
         * Configs stored without color settings come back with this field null, so it is created
         * on first read. The new object is stored only on the next saveConfig.
         */
        public ChatColorSettings getChatColorSettings() {
            if (chatColorSettings == null) {
                chatColorSettings = new ChatColorSettings();
            }
            return chatColorSettings;
        }

        public void setChatColorSettings(ChatColorSettings chatColorSettings) {
            this.chatColorSettings = chatColorSettings;
        }

        public float getDialogWidth() {
            return dialogWidth;
        }

        public void setDialogWidth(float dialogWidth) {
            this.dialogWidth = dialogWidth;
        }

        public float getDialogHeight() {
            return dialogHeight;
        }

        public void setDialogHeight(float dialogHeight) {
            this.dialogHeight = dialogHeight;
        }

        /**
         * Printed in the tampered-config error log.
         */
        @Override
        public String toString() {
            return "ChatConfig{" +
                    "selectedTabs=" + selectedTabs +
                    ", showOnGlobalTabs=" + showOnGlobalTabs +
                    ", showPrivateMessagesInAllTabs=" + showPrivateMessagesInAllTabs +
                    ", chatColorSettings=" + chatColorSettings +
                    ", dialogWidth=" + dialogWidth +
                    ", dialogHeight=" + dialogHeight +
                    '}';
        }
    }


    /**
     * add does not check for duplicates, so adding an id twice stores it twice, and one remove
     * drops one copy. The long is boxed, so remove works by value. The change is saved at once.
     */
    void updateShowOnGlobal(long channelId, boolean showOnGlobal) {
        if (showOnGlobal) {
            chatConfig.getShowOnGlobalTabs().add(channelId);
        } else {
            chatConfig.getShowOnGlobalTabs().remove(channelId);
        }
        saveConfig();
    }


    /**
     * Both lists start as all default ids sorted by ascending priority, and private messages show
     * in all tabs.
     */
    private ChatConfig getDefaultChatConfig(UserChatInitMessage message) {
        List<ChatChannelPriority> toSort = new ArrayList<>(message.getDefaultChannelsByPriorityList());
        Collections.sort(toSort, new Comparator<ChatChannelPriority>() {
            @Override
            public int compare(ChatChannelPriority o1, ChatChannelPriority o2) {
                return o1.getPriority() - o2.getPriority();
            }
        });
        List<Long> channelsByPriority = new ArrayList<>();
        for (var chatChannelPriority : toSort) {
            channelsByPriority.add(chatChannelPriority.getId());
        }
        // Both fields share one list object here, so until the config is read back from JSON, a
        // change to one list also shows in the other.
        return new ChatConfig(channelsByPriority, channelsByPriority, true);
    }

    /**
     * Defaults in systemChannelsByOrder come first, in message order, then the other requested ids
     * in their given order. Example: request [7,2,1] with defaults 1,2,3 gives [1,2,7]. The
     * default ids are removed from the caller's list. getChatConfig(UserChatInitMessage) must have
     * run first.
     */
    void updateSelectedTabs(List<Long> newTabsToShow) {
        chatConfig.selectedTabs.clear();
        for (var systemChannel : systemChannelsByOrder) {
            if (newTabsToShow.contains(systemChannel)) {
                chatConfig.selectedTabs.add(systemChannel);
                newTabsToShow.remove(systemChannel);
            }
        }
        chatConfig.selectedTabs.addAll(newTabsToShow);
        saveConfig();
    }
}
