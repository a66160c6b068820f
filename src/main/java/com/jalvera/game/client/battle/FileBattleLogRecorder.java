/*
 * Battle log recorder that writes each message to the SLF4J logger at info level; with @Singleton,
 * the injector hands out one shared instance.
 */
package com.jalvera.game.client.battle;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FileBattleLogRecorder implements BattleLogRecorder{

    private static final Logger LOGGER = LoggerFactory.getLogger(FileBattleLogRecorder.class);

    private final List<String> battleMessages = new ArrayList<>();

    @Inject
    public FileBattleLogRecorder() {

    }

    @Override
    public void addBattleMessage(String message) {
        LOGGER.info(message);
    }

    @Override
    public void clearMessages() {
        // Replaces the interface's no-op by emptying this instance's message list.
        battleMessages.clear();
    }
}
