/*
 * Handles a moderator's system-check request by listing the names of running programs and sending
 * them back over TCP with the check's type and the requesting moderator's id. The request's fields
 * are read on the calling thread, then one worker thread gathers the names and sends the response,
 * so checks run one at a time in arrival order.
 */
package com.jalvera.game.client.util;

import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.injector.ClientModule;

import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers a moderator's system check: the names of the programs running on this machine go back
 * to the server, tagged with the check's type and the moderator who asked. The list is gathered
 * off the render thread.
 */
public class ModTools {

    /**
     * A daemon thread, so the worker never keeps the JVM running at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mod-tools");
        thread.setDaemon(true);
        return thread;
    });

    public void handleSystemCheckMessage(NetworkProtocol.NetworkMessage.UserSystemCheckRequestMessage request) {
        final NetworkProtocol.NetworkMessage.UserSystemCheckType type = request.getUserSystemCheckType();
        final long requestorId = request.getRequestorId();
        executor.execute(() -> ClientModule.getNetworkService().sendTcp(
                ClientModule.getMessageFactory().getUserSystemCheckResponseMessage(type, requestorId, runningProgramNames())));
    }

    /**
     * The file name of each running program's executable, each name once, sorted; processes whose
     * command this user may not see are left out.
     */
    static Set<String> runningProgramNames() {
        Set<String> names = new TreeSet<>();
        ProcessHandle.allProcesses().forEach(process -> process.info().command()
                .ifPresent(command -> names.add(Paths.get(command).getFileName().toString())));
        return names;
    }

    /**
     * Stops the worker; a check still running is interrupted and sends nothing more.
     */
    public void dispose() {
        // Tasks still queued and not yet started are dropped.
        executor.shutdownNow();
    }
}
