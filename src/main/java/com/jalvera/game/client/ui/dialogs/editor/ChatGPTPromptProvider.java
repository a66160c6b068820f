/*
 * Sends NPC-dialogue prompts from the editor to a chat completions endpoint and hands each answer,
 * or a failure text, back on the render thread. The caller owns the conversation list; it grows by
 * a prompt and its answer only when a call succeeds, so a failed call leaves it unchanged.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvera.game.client.util.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks a chat completions API for NPC dialogue in the editor, at the address of the system property
 * chat.completions.url: by default the stand-in on this machine
 * (stubs/com/jalvera/chatstandin/ChatCompletionsStandIn.java). The key is read from the
 * OPENAI_API_KEY environment variable. Each editor window passes its own conversation list, so
 * later prompts are answered with the earlier ones in view.
 */
public final class ChatGPTPromptProvider {

    /**
     * Read once when the class loads, so setting the property later in the run changes nothing.
     */
    private static final String API_URL = System.getProperty("chat.completions.url", "http://127.0.0.1:7790/v1/chat/completions");
    private static final String MODEL = "gpt-4o-mini";
    private static final Gson GSON = new Gson();

    private ChatGPTPromptProvider() {
    }

    /**
     * Sends the prompt after the conversation so far. On an answer, the prompt and the answer are
     * added to the conversation and the answer is handed to onReply; on a failure onReply gets
     * the reason. onReply runs on the render thread.
     */
    public static void callChatGPTAPI(List<Object> conversation, String prompt, Consumer<String> onReply) {
        Map<String, String> userMessage = message("user", prompt);
        // A copy, so the caller's list is not touched until an answer has arrived.
        List<Object> messages = new ArrayList<>(conversation);
        messages.add(userMessage);
        // LinkedHashMap keeps "model" before "messages" in the JSON that Gson writes.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", MODEL);
        body.put("messages", messages);

        Net.HttpRequest request = new HttpRequestBuilder().newRequest()
                .method(Net.HttpMethods.POST)
                .url(API_URL)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + System.getenv("OPENAI_API_KEY"))
                .content(GSON.toJson(body))
                .build();

        // The listener methods run on a network thread rather than the render thread, which is why
        // every outcome is handed over with postRunnable.
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                String response = httpResponse.getResultAsString();
                // Any status other than 200, other 2xx codes included, is reported as a failure
                // together with the response body.
                if (status != 200) {
                    reply(onReply, "Generation failed (HTTP " + status + "): " + response);
                    return;
                }
                // Takes the content of the first choice's message and trims the whitespace around
                // it.
                String answer = GSON.fromJson(response, JsonObject.class)
                        .getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString().trim();
                Gdx.app.postRunnable(() -> {
                    // The prompt goes in before the answer, so the next call sends them as a user
                    // turn followed by an assistant turn.
                    conversation.add(userMessage);
                    conversation.add(message("assistant", answer));
                    onReply.accept(answer);
                });
            }

            @Override
            public void failed(Throwable t) {
                reply(onReply, "Generation failed: " + t.getMessage());
            }

            @Override
            public void cancelled() {
                reply(onReply, "Generation cancelled");
            }
        });
    }

    private static void reply(Consumer<String> onReply, String text) {
        Gdx.app.postRunnable(() -> onReply.accept(text));
    }

    /**
     * Builds a role and content pair; the LinkedHashMap keeps "role" first in the JSON.
     */
    private static Map<String, String> message(String role, String content) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("role", role);
        message.put("content", content);
        return message;
    }
}
