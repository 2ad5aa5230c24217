package com.privalio.rolesync;

import com.privalio.PrivaLio;
import com.privalio.events.PrivaLioLinkEvent;
import com.privalio.events.PrivaLioUnlinkEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class RoleSyncListener implements Listener {

    private final PrivaLio plugin;

    public RoleSyncListener(PrivaLio plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.getConfigManager().isFeatureEnabled("role-sync")) {
            return;
        }

        // Delay sync by a few ticks to ensure player data and Vault are fully loaded
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            if (plugin.getRoleSyncManager() != null) {
                plugin.getRoleSyncManager().syncPlayerRoles(event.getPlayer());
            }
        }, 40L); // 2 seconds delay
    }

    @EventHandler
    public void onAccountLink(PrivaLioLinkEvent event) {
        if (!plugin.getConfigManager().isFeatureEnabled("role-sync")) {
            return;
        }

        // Find the online player by username and sync their roles immediately
        Player player = plugin.getServer().getPlayerExact(event.getPlayerName());
        if (player != null && plugin.getRoleSyncManager() != null) {
            // Run async since API calls might block
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.getRoleSyncManager().syncPlayerRoles(player);
            });
        }
    }

    @EventHandler
    public void onAccountUnlink(PrivaLioUnlinkEvent event) {
        if (!plugin.getConfigManager().isFeatureEnabled("role-sync")) {
            return;
        }

        // Unlinked - we must remove all mapped roles from their Discord account
        if (plugin.getRoleSyncManager() != null) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.getRoleSyncManager().removeAllMappedRoles(event.getDiscordId());
            });
        }
    }
}
