/*
 * Answers Discord text-channel messages that begin with a configured prefix by finding the
 * matching entry in the plugin's custom-command list and replying with either plain text or an
 * embed. onMessageReceived filters the message, extracts the command name and scans the list in
 * order. replacePlaceholders fills live server values into each configured string just before it
 * is sent, so the numbers reflect the moment of the reply.
 */
package com.privalio.discord.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.libs.jda.api.EmbedBuilder;
import com.privalio.libs.jda.api.entities.channel.ChannelType;
import com.privalio.libs.jda.api.events.message.MessageReceivedEvent;
import com.privalio.libs.jda.api.hooks.ListenerAdapter;

import java.util.List;
import java.util.Map;

public class DiscordCustomCommandListener extends ListenerAdapter {

    private final PrivaLio plugin;
    private final ConfigManager configManager;

    public DiscordCustomCommandListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        if (!event.isFromType(ChannelType.TEXT)) return;
        if (event.getAuthor().isBot()) return;
        // Messages from non-text channels, from bot accounts, or sent while the feature is off are
        // dropped, so the bot does not react to its own replies.
        if (!configManager.isFeatureEnabled("custom-commands")) return;

        String prefix = configManager.getDiscordSetting("custom-commands", "prefix");
        if (prefix == null || prefix.isEmpty()) {
            return;
        }

        // Matching is case-insensitive and the name is the first space-separated word after the
        // prefix. With prefix "!", "!Rules now" yields "rules", while "! rules" yields an empty
        // name because the leading space makes the first split element empty.
        String message = event.getMessage().getContentRaw();
        if (message == null) {
            return;
        }

        // Check if message starts with the prefix
        if (!message.toLowerCase().startsWith(prefix.toLowerCase())) {
            return;
        }

        // Extract command name
        String commandName = message.substring(prefix.length()).split(" ")[0].toLowerCase();

        // Load commands from config
        List<Map<?, ?>> rawCommands = plugin.getConfig().getMapList("features.custom-commands.discord.commands");
        // The list is read from the loaded plugin config on each message, and an absent or empty
        // list ends handling without a reply.
        if (rawCommands == null || rawCommands.isEmpty()) {
            return;
        }

        //noinspection unchecked
        List<Map<String, Object>> commands = (List<Map<String, Object>>) (List<?>) rawCommands;

        // Find the matching command
        for (Map<String, Object> commandConfig : commands) {
            // Names compare ignoring case and the first matching entry wins; the return after the
            // branch stops the scan even when the entry's type is neither "text" nor "embed",
            // which sends nothing.
            String name = (String) commandConfig.get("name");
            if (name != null && name.equalsIgnoreCase(commandName)) {
                // Command found, process it
                String type = (String) commandConfig.get("type");

                if ("text".equals(type)) {
                    String response = (String) commandConfig.get("response");
                    response = replacePlaceholders(response);
                    if (response != null) {
                        event.getMessage().reply(response).queue();
                    }
                } else if ("embed".equals(type)) {
                    String title = (String) commandConfig.get("embed-title");
                    String description = (String) commandConfig.get("embed-description");
                    // Casting through Number accepts any numeric YAML value, and the default
                    // integer applies only when the key is absent.
                    int color = ((Number) commandConfig.getOrDefault("embed-color", 3447003)).intValue();
                    String footer = (String) commandConfig.get("embed-footer");
                    String thumbnail = (String) commandConfig.get("embed-thumbnail");

                    // Replace placeholders
                    title = replacePlaceholders(title);
                    description = replacePlaceholders(description);
                    // Title and description go through replacePlaceholders unguarded because it
                    // returns null for null input; footer and thumbnail are added to the embed
                    // only when non-empty after replacement.
                    if (footer != null) footer = replacePlaceholders(footer);
                    if (thumbnail != null) thumbnail = replacePlaceholders(thumbnail);

                    EmbedBuilder embed = new EmbedBuilder()
                            .setTitle(title)
                            .setDescription(description)
                            .setColor(new java.awt.Color(color));

                    if (footer != null && !footer.isEmpty()) {
                        embed.setFooter(footer);
                    }

                    if (thumbnail != null && !thumbnail.isEmpty()) {
                        embed.setThumbnail(thumbnail);
                    }

                    event.getMessage().replyEmbeds(embed.build()).queue();
                }
                return;
            }
        }
    }

    /**
     * Turns each literal backslash-n pair into a real newline, then swaps each known token for a
     * value read from the server at call time; tokens it does not know stay as written.
     */
    private String replacePlaceholders(String text) {
        if (text == null) return null;

        // Handle newline characters first
        text = text.replace("\\n", "\n");

        text = text.replace("{online_players}",
                String.valueOf(org.bukkit.Bukkit.getOnlinePlayers().size()));
        text = text.replace("{max_players}",
                String.valueOf(org.bukkit.Bukkit.getMaxPlayers()));
        text = text.replace("{server_name}",
                org.bukkit.Bukkit.getServer().getName());
        text = text.replace("{server_version}",
                org.bukkit.Bukkit.getVersion());
        // The {tps} token takes the first element of the server's TPS array. The following
        // {ram_mb} token is heap in use, total minus free, divided by 1024 twice: 536870912 total
        // and 134217728 free bytes give 384.
        text = text.replace("{tps}",
                String.valueOf(org.bukkit.Bukkit.getServer().getTPS()[0]));

        // Calculate used RAM in MB
        text = text.replace("{ram_mb}",
                String.valueOf((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024));

        return text;
    }
}
