package com.privalio.listeners;

import com.privalio.PrivaLio;
import com.privalio.events.PrivaLioLinkEvent;
import com.privalio.events.PrivaLioUnlinkEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Logs account link and unlink events.
 */
public class DeveloperAPIListener implements Listener {

    private final PrivaLio plugin;

    public DeveloperAPIListener(PrivaLio plugin) {
        this.plugin = plugin;
    }

    /**
     * Listens for account link events.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLinkEvent(PrivaLioLinkEvent event) {
        // Log the link
        plugin.getLogger().info("Link event called: " + event.getPlayerName() + " -> " + event.getDiscordTag());
    }

    /**
     * Listens for account unlink events.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnlinkEvent(PrivaLioUnlinkEvent event) {
        // Log the unlink
        plugin.getLogger().info("Unlink event called: " + event.getPlayerName() + " -> " + event.getDiscordTag());
    }
}
