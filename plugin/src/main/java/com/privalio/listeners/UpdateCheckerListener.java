/*
 * When a player with the privalio.admin permission joins, it tells them a different version is
 * available, using the configured message with {version} filled in.
 */
package com.privalio.listeners;

import com.privalio.PrivaLio;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateCheckerListener implements Listener {

    private final PrivaLio plugin;

    public UpdateCheckerListener(PrivaLio plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A null version means no update is known, so nothing is sent.
        if (player.hasPermission("privalio.admin") && plugin.getAvailableUpdateVersion() != null) {
            String currentVersion = plugin.getDescription().getVersion();
            // A plain string comparison: any difference, not only a newer version, triggers the
            // notice.
            if (!currentVersion.equals(plugin.getAvailableUpdateVersion())) {
                String message = plugin.getConfigManager().getMessage("general.update-available");
                // A missing or empty configured message turns the notice off.
                if (message != null && !message.isEmpty()) {
                    player.sendMessage(message.replace("{version}", plugin.getAvailableUpdateVersion()));
                }
            }
        }
    }
}
