/*
 * Relays messages from one configured Discord text channel to every player on the Minecraft
 * server, using a configurable template whose '&' colour codes are translated before broadcast.
 */
package com.privalio.discord.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.libs.jda.api.entities.channel.ChannelType;
import com.privalio.libs.jda.api.events.message.MessageReceivedEvent;
import com.privalio.libs.jda.api.hooks.ListenerAdapter;

import org.bukkit.ChatColor;

public class DiscordChatListener extends ListenerAdapter {
    private final PrivaLio plugin;
    private final ConfigManager configManager;

    public DiscordChatListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        if (!configManager.isFeatureEnabled("chat-bridge")) return;
        // Only guild text channels pass, so DMs and threads are dropped. Bot authors are skipped
        // so that relayed bot messages, including this bot's own, are not echoed in game.
        if (!event.isFromType(ChannelType.TEXT)) return;
        if (event.getAuthor().isBot()) return;

        String chatChannelId = configManager.getDiscordSetting("chat-bridge", "chat-channel-id");
        if (chatChannelId == null || !event.getChannel().getId().equals(chatChannelId)) return;

        String message = event.getMessage().getContentRaw();
        String user = event.getAuthor().getName();
        String userId = event.getAuthor().getId();

        // Placeholders are replaced in the order {user}, {message}, {user_id}, and colour codes
        // are translated after substitution. As a result '&' codes typed in Discord also apply:
        // "&cHi" shows as a red "Hi" under the default format.
        String format = configManager.getFeatureSettingString("chat-bridge", "minecraft.format");
        if (format == null || format.isBlank()) {
            format = "&7[&9Discord&7] &f{user}: &f{message}";
        }

        String formattedMessage = format
                .replace("{user}", user)
                .replace("{message}", message)
                .replace("{user_id}", userId);

        plugin.getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', formattedMessage));
    }
}
