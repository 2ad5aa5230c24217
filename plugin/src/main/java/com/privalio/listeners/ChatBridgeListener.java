/*
 * Forwards each chat message to Discord through the chat bridge manager with the sender's name and
 * id, when the chat-bridge feature is on.
 */
package com.privalio.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Handles player chat events for the chat bridge.
 */
public class ChatBridgeListener implements Listener {

    private final PrivaLio plugin;
    private final ConfigManager configManager;

    public ChatBridgeListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Runs at monitor priority so it sees the final cancellation state, including chat cancelled
     * for players awaiting 2FA.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!configManager.isFeatureEnabled("chat-bridge")) {
            return;
        }

        // Cancelled messages never reach Discord.
        if (event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();
        String message = event.getMessage();

        plugin.getChatBridgeManager().sendToDiscord(player.getName(), player.getUniqueId(), message);
    }
}
