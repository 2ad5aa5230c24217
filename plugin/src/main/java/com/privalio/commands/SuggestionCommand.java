/*
 * Lets a player post a suggestion to a Discord webhook as an embed, with a per-player cooldown.
 * Checks run in order: player sender, feature enabled, non-empty arguments, cooldown, then a
 * configured webhook URL; the first one that fails replies and stops. The title, color and footer
 * come from the configured suggestion embed, and the joined arguments become its description. The
 * HTTP post runs on a background thread. On success it stamps the cooldown and, if the bot can
 * resolve the channel, adds two reactions to the posted message.
 */
package com.privalio.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.libs.jda.api.entities.MessageEmbed;
import com.privalio.libs.jda.api.entities.Role;
import com.privalio.libs.jda.api.entities.channel.concrete.TextChannel;
import com.privalio.libs.jda.api.entities.emoji.Emoji;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command for submitting suggestions via Discord webhook
 */
public class SuggestionCommand implements CommandExecutor {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    /**
     * Maps a player's UUID to the epoch millis of their last successful submission. It is
     * concurrent because the async webhook task writes it and the command thread reads it.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    /**
     * Constructor
     * @param plugin The plugin instance
     */
    public SuggestionCommand(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("general.player-only"));
            return true;
        }

        if (!configManager.isFeatureEnabled("suggestions")) {
            sender.sendMessage(configManager.getMessage("suggestions.disabled"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(configManager.getMessage("suggestions.usage"));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // Cooldown
        int cooldownSeconds = configManager.getFeatureSettingInt("suggestions", "cooldown-seconds");
        // A cooldown of zero or less turns the check off, and a player with no entry has never
        // submitted successfully.
        if (cooldownSeconds > 0 && cooldowns.containsKey(uuid)) {
            long lastUsed = cooldowns.get(uuid);
            // Elapsed time is counted in whole seconds, truncated. With a 60 second cooldown and
            // 45.9 seconds elapsed, timePassed is 45 and the player is told 15 seconds remain.
            long timePassed = (System.currentTimeMillis() - lastUsed) / 1000;
            if (timePassed < cooldownSeconds) {
                long timeLeft = cooldownSeconds - timePassed;
                sender.sendMessage(configManager.getMessage("suggestions.cooldown").replace("{time}", String.valueOf(timeLeft)));
                return true;
            }
        }

        // Arguments are joined back together with single spaces, so a multi-word suggestion keeps
        // its words but not its original spacing.
        String suggestion = String.join(" ", args);
        String webhookUrl = configManager.getFeatureSettingString("suggestions", "discord.webhook-url");

        // Null, empty and the placeholder value from the default config all count as unset.
        if (webhookUrl == null || webhookUrl.isEmpty() || webhookUrl.equals("YOUR_SUGGESTION_WEBHOOK_URL")) {
            sender.sendMessage(configManager.getMessage("suggestions.failed"));
            plugin.getLogger().warning("Suggestion webhook URL is not configured!");
            return true;
        }

        String avatarUrl = "https://minotar.net/helm/" + player.getName() + "/100.png";
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player.getName());
        // Only the title, color and footer text of this embed are used; the JSON payload is built
        // by hand below.
        MessageEmbed suggestionEmbed = configManager.getDiscordEmbed("suggestion-embed", player, placeholders);

        // A raw color other than Role.DEFAULT_COLOR_RAW (no color) is masked to its low 24 RGB
        // bits. For example, 0x12FF8800 becomes 0xFF8800. Any other value yields 0, which leaves
        // the color field out below.
        int embedColor = suggestionEmbed.getColorRaw() != Role.DEFAULT_COLOR_RAW ? (suggestionEmbed.getColorRaw() & 0xFFFFFF) : 0x000000;
        String embedTitle = suggestionEmbed.getTitle();
        // A missing footer leaves embedFooter null, and the footer object is then left out of the
        // payload.
        String embedFooter = suggestionEmbed.getFooter() != null ? suggestionEmbed.getFooter().getText() : null;
        
        JsonObject payload = new JsonObject();
        // The webhook post shows the player's name as its author.
        payload.addProperty("username", player.getName());
        if (avatarUrl != null) {
            payload.addProperty("avatar_url", avatarUrl);
        }
        JsonArray embeds = new JsonArray();
        JsonObject embed = new JsonObject();
        if (embedTitle != null && !embedTitle.isEmpty()) {
            embed.addProperty("title", embedTitle);
        }
        embed.addProperty("description", suggestion);
        if (embedColor != 0) {
            embed.addProperty("color", embedColor);
        }
        // The timestamp is the moment the command ran, in the ISO-8601 UTC form that
        // Instant.toString gives.
        embed.addProperty("timestamp", Instant.now().toString());
        if (embedFooter != null && !embedFooter.isEmpty()) {
            JsonObject footer = new JsonObject();
            footer.addProperty("text", embedFooter);
            embed.add("footer", footer);
        }
        embeds.add(embed);
        payload.add("embeds", embeds);

        CompletableFuture.runAsync(() -> {
            try {
                // The wait flag makes Discord reply with the created message as JSON, which
                // supplies the id and channel_id read below.
                URL url = new URL(webhookUrl + "?wait=true");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "PrivaLio");
                conn.setDoOutput(true);

                String jsonPayload = payload.toString();

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = conn.getResponseCode();

                if (responseCode >= 200 && responseCode < 300) {
                    // The cooldown starts only after a 2xx reply, so a submission that fails or
                    // throws lets the player retry right away.
                    cooldowns.put(uuid, System.currentTimeMillis());
                    player.sendMessage(configManager.getMessage("suggestions.success"));

                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonObject responseJson = new JsonParser().parse(reader).getAsJsonObject();
                        String messageId = responseJson.get("id").getAsString();
                        String channelId = responseJson.get("channel_id").getAsString();

                        // Adding reactions needs the bot. Without a running bot, or a channel it
                        // can resolve, the suggestion stays posted with no reactions.
                        if (plugin.getDiscordBot() != null && plugin.getDiscordBot().getJda() != null) {
                            TextChannel textChannel = plugin.getDiscordBot().getJda().getTextChannelById(channelId);
                            if (textChannel != null) {
                                textChannel.retrieveMessageById(messageId).queue(msg -> {
                                    // Two Unicode emoji reactions are queued once the message is
                                    // fetched, and each request runs on its own.
                                    msg.addReaction(Emoji.fromUnicode("U+2705")).queue();
                                    msg.addReaction(Emoji.fromUnicode("U+274C")).queue();
                                });
                            }
                        }
                    }
                } else {
                    player.sendMessage(configManager.getMessage("suggestions.failed"));
                    InputStream errorStream = conn.getErrorStream();
                    if (errorStream != null) {
                        try (Scanner scanner = new Scanner(errorStream, StandardCharsets.UTF_8.name())) {
                            // The \A delimiter makes the scanner return the whole error body as
                            // one token, or an empty string when the body is empty.
                            String errorResponse = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                            plugin.getLogger().warning("Failed to send suggestion webhook. Response code: " + responseCode + " Body: " + errorResponse);
                        }
                    } else {
                        plugin.getLogger().warning("Failed to send suggestion webhook. Response code: " + responseCode);
                    }
                }
            } catch (Exception e) {
                // A network error, a malformed URL or any other exception in the task reports
                // failure to the player and logs only the exception message.
                player.sendMessage(configManager.getMessage("suggestions.failed"));
                plugin.getLogger().severe("Error sending suggestion webhook: " + e.getMessage());
            }
        });

        return true;
    }
}
