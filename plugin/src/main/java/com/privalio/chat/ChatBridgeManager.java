package com.privalio.chat;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;
import com.privalio.libs.jda.api.entities.channel.concrete.TextChannel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Manages bridging Minecraft chat to Discord
 */
public class ChatBridgeManager {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    /**
     * Constructor
     * @param plugin The plugin instance
     */
    public ChatBridgeManager(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    /**
     * Initialize the chat bridge manager
     */
    public void initialize() {
        plugin.getLogger().info("Chat bridge manager initialized");
    }

    /**
     * Sends a message to Discord through a webhook, falling back to the bot
     * when no webhook is configured or the webhook fails
     * @param playerName The name of the player
     * @param uuid The player's UUID
     * @param message The message to send
     */
    public void sendToDiscord(String playerName, UUID uuid, String message) {
        // A null URL or the untouched placeholder value goes straight to the bot channel. An empty
        // string passes this check and reaches the webhook path, where a failure then falls back
        // the same way.
        String webhookUrl = configManager.getDiscordSetting("chat-bridge", "webhook-url");
        if (webhookUrl == null || webhookUrl.equals("YOUR_WEBHOOK_URL")) {
            plugin.getLogger().warning("Webhook URL not set. Using fallback method.");
            sendFallbackMessage(playerName, uuid, message);
            return;
        }

        String webhookName = configManager.getDiscordSetting("chat-bridge", "webhook-name").replace("{player}", playerName);
        String avatarSetting = configManager.getDiscordSetting("chat-bridge", "webhook-avatar");
        String webhookAvatar = avatarSetting != null ? avatarSetting.replace("{player}", playerName) : null;
        String format = configManager.getDiscordSetting("chat-bridge", "format");
        // The webhook text is formatted here. The fallback gets the raw message and formats it
        // again, so {player} and {message} are never replaced twice.
        String formattedMessage = format.replace("{player}", playerName).replace("{message}", message);

        // The HTTP call runs off the calling thread. Any exception, including a non-2xx status, is
        // caught below and the same message is resent once through the bot.
        CompletableFuture.runAsync(() -> {
            try {
                sendWebhookMessage(webhookUrl, webhookName, webhookAvatar, formattedMessage);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send message via webhook: " + e.getMessage());
                sendFallbackMessage(playerName, uuid, message);
            }
        });
    }

    /**
     * Sends a webhook message to Discord.
     * @param webhookUrl The webhook URL.
     * @param username The username to display.
     * @param avatarUrl The avatar URL to display.
     * @param content The message content.
     * @throws Exception If an error occurs.
     */
    private void sendWebhookMessage(String webhookUrl, String username, String avatarUrl, String content) throws Exception {
        URL url = URI.create(webhookUrl).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Backslashes must be escaped first. Otherwise the backslashes added for quotes and
            // line breaks would be doubled. For example, a"b becomes a\"b, not a\\\"b.
            String safeContent = content
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");

            String safeUsername = username
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"");

            final StringBuilder payload = new StringBuilder();
            payload.append('{');
            payload.append("\"content\":\"").append(safeContent).append("\",");
            payload.append("\"username\":\"").append(safeUsername).append("\"");

            // avatar_url is left out of the JSON when it is null or empty, so only content and
            // username are sent.
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                String safeAvatar = avatarUrl.replace("\\", "\\\\").replace("\"", "\\\"");
                payload.append(",\"avatar_url\":\"").append(safeAvatar).append("\"");
            }

            payload.append('}');

            // Fixed-length streaming needs the exact byte count, so the length comes from the
            // UTF-8 bytes, not the characters. "é" is one char but two bytes.
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            // Reading the status sends the request and waits, bounded by the 5000 ms timeouts. A
            // non-2xx status throws so the caller falls back to the bot.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new RuntimeException("Webhook returned HTTP " + responseCode);
            }
        } finally {
            // Runs even when writing or the status check throws, so the connection is released on
            // every path.
            connection.disconnect();
        }
    }


    /**
     * Sends a message to a Discord channel.
     * @param playerName The name of the player.
     * @param uuid The UUID of the player.
     * @param message The message to send.
     */
    private void sendFallbackMessage(String playerName, UUID uuid, String message) {
        String channelId = configManager.getDiscordSetting("chat-bridge", "chat-channel-id");
        // An unset channel id, no bot (no token), or a channel the bot cannot resolve, drops the
        // message without any log entry.
        if (channelId == null || plugin.getDiscordBot().getJda() == null) {
            return;
        }

        TextChannel channel = plugin.getDiscordBot().getJda().getTextChannelById(channelId);
        if (channel == null) {
            return;
        }

        String format = configManager.getDiscordSetting("chat-bridge", "format");

        String formattedMessage = format
                .replace("{player}", playerName)
                .replace("{message}", message);

        channel.sendMessage(formattedMessage).queue();
    }
}
