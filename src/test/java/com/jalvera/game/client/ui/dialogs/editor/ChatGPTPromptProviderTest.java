/*
 * Starts the local chat-completions server from ChatCompletionsStandIn on a free port, points
 * chat.completions.url at it and starts a headless app. It then calls callChatGPTAPI and waits for
 * the reply text through a CompletableFuture that the callback completes.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.jalvera.chatstandin.ChatCompletionsStandIn;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The NPC editor's generate button: ChatGPTPromptProvider posts the prompt to the address of
 * chat.completions.url, here the chat-completions stand-in, and hands the reply on, keeping both in
 * the conversation.
 */
class ChatGPTPromptProviderTest {

    @Test
    void theReplyToThePromptReachesTheEditor() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so the server
        // started below can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // System properties are JVM-wide, so this URL stays in force for any later test in the
        // same run.
        System.setProperty("chat.completions.url", "http://127.0.0.1:" + port + "/v1/chat/completions");
        // main returns as soon as the server has started, leaving it serving on the chosen port.
        ChatCompletionsStandIn.main(new String[]{String.valueOf(port)});
        // The reply is handed on through Gdx.app on the render thread.
        new HeadlessApplication(new ApplicationAdapter() {
        });

        List<Object> conversation = new ArrayList<>();
        CompletableFuture<String> reply = new CompletableFuture<>();
        ChatGPTPromptProvider.callChatGPTAPI(conversation, "Greet the trainer", reply::complete);

        // get with a timeout makes the test fail with a TimeoutException, instead of hanging, if
        // the callback is never called.
        assertEquals("Stand-in reply to: Greet the trainer", reply.get(10, TimeUnit.SECONDS));
        assertEquals(2, conversation.size());
    }
}
