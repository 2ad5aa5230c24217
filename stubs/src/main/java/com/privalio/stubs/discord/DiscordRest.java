// Stand-in for Discord's HTTP API: reads a request, checks the bot token and hands it to DiscordStandIn.rest.
package com.privalio.stubs.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class DiscordRest implements HttpHandler {
    private final DiscordStandIn discord;

    DiscordRest(DiscordStandIn discord) {
        this.discord = discord;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceFirst("^/api/(v10/)?", "");
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // Query values are kept raw, not percent-decoded as Discord decodes them.
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonElement result;
        try {
            // Webhook and interaction routes are authorized by their token in the path, as on Discord
            boolean open = path.startsWith("webhooks/") || path.startsWith("interactions/");
            if (!open && !("Bot " + discord.token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new DiscordStandIn.Fail(401, 0, "401: Unauthorized");
            }
            result = discord.rest(method, path, text.isBlank() ? new JsonObject() : JsonParser.parseString(text), query);
        } catch (DiscordStandIn.Fail f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("code", f.code);
            error.addProperty("message", f.getMessage());
            result = error;
            discord.log("refused " + method + " " + path + ": " + f.status + " " + f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            result = new JsonObject();
            discord.log("error: " + method + " " + path + ": " + e);
        }
        byte[] body = result == null ? null : result.toString().getBytes(StandardCharsets.UTF_8);
        // No X-RateLimit headers or 429 answers ever come from here, unlike Discord.
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(body == null ? 204 : status, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }
}
