/*
 * Runs messages that administrators post in the configured console channel as server console
 * commands, when the console-mirror feature and its execute-commands setting are both on. Each
 * command is logged with the author's name and dispatched on the main server thread.
 */
package com.privalio.discord.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.libs.jda.api.Permission;
import com.privalio.libs.jda.api.events.message.MessageReceivedEvent;
import com.privalio.libs.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;

public class DiscordConsoleListener extends ListenerAdapter {
    private final PrivaLio plugin;
    private final ConfigManager configManager;

    public DiscordConsoleListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        if (event.getAuthor().isBot()) return;
        if (!configManager.isFeatureEnabled("console-mirror")) return;
        if (!configManager.getFeatureSettingBoolean("console-mirror", "execute-commands")) return;
        
        String consoleChannelId = configManager.getDiscordSetting("console-mirror", "channel-id");
        // An empty or null id, or the literal YOUR_CONSOLE_CHANNEL_ID, switches the listener off.
        if (consoleChannelId == null || consoleChannelId.isEmpty() || consoleChannelId.equals("YOUR_CONSOLE_CHANNEL_ID")) return;
        
        if (!event.getChannel().getId().equals(consoleChannelId)) return;
        
        // getMember is null outside a guild, so direct messages never run commands.
        if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            // Only administrators may run console commands; others are silently ignored
            return;
        }

        // getContentDisplay renders mentions as their visible names, so the dispatched text is
        // what the user sees rather than the raw mention form.
        String command = event.getMessage().getContentDisplay();
        
        // Dispatch is moved onto the main server thread because JDA delivers this event on its own
        // thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Log the action to console
            plugin.getLogger().info("[Discord User " + event.getAuthor().getName() + " issued server command] " + command);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        });
    }
}
