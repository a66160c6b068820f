/*
 * Stands in for the OpenAI chat completions API (POST /v1/chat/completions) that the NPC editor's
 * generate buttons call through ChatGPTPromptProvider. It answers on this machine with one choice
 * whose message repeats the last user message of the request, so the reply is made from the prompt.
 * Start: java -cp target/classes:$(cat target/cp.txt) com.jalvera.chatstandin.ChatCompletionsStandIn [port]
 * (port 7790 by default, the client's default chat.completions.url).
 */
package com.jalvera.chatstandin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ChatCompletionsStandIn {

    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7790;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Any method and any headers are taken here; the OpenAI endpoint takes only POST and needs
        // an Authorization bearer key, answering 401 without one.
        server.createContext("/v1/chat/completions", exchange -> {
            JsonObject request;
            try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                request = GSON.fromJson(reader, JsonObject.class);
            }
            String prompt = "";
            for (JsonElement message : request.getAsJsonArray("messages")) {
                if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                    prompt = message.getAsJsonObject().get("content").getAsString();
                }
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", "Stand-in reply to: " + prompt.replaceAll("\\s+", " ").trim());
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // Only object, model and choices are sent; the OpenAI response also carries id,
            // created and usage.
            JsonObject response = new JsonObject();
            response.addProperty("object", "chat.completion");
            response.add("model", request.get("model"));
            response.add("choices", choices);
            byte[] body = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Chat completions stand-in on 127.0.0.1:" + port);
    }
}
