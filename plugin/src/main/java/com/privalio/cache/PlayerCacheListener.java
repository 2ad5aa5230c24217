/*
 * Keeps PlayerCacheManager in step with players and links: joining starts a load of the player's
 * link state, quitting drops it, and link or unlink events overwrite an online player's entry
 * directly instead of going back to the database. PlayerCacheManager.initialize registers it.
 */
package com.privalio.cache;

import com.privalio.PrivaLio;
import com.privalio.events.PrivaLioLinkEvent;
import com.privalio.events.PrivaLioUnlinkEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerCacheListener implements Listener {
    
    private final PrivaLio plugin;
    private final PlayerCacheManager cacheManager;
    
    public PlayerCacheListener(PrivaLio plugin, PlayerCacheManager cacheManager) {
        this.plugin = plugin;
        this.cacheManager = cacheManager;
    }
    
    /**
     * LOWEST makes the lookup start before other join handlers run, but the load is asynchronous,
     * so those handlers may still find no entry.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        cacheManager.loadPlayer(event.getPlayer().getUniqueId());
    }
    
    /**
     * MONITOR runs after other quit handlers, so they can still read the cached entry before it is
     * removed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        cacheManager.unloadPlayer(event.getPlayer().getUniqueId());
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAccountLink(PrivaLioLinkEvent event) {
        // Looks up the player by exact name; offline players are skipped and their state is read
        // from the database on their next join.
        Player player = plugin.getServer().getPlayerExact(event.getPlayerName());
        if (player != null) {
            cacheManager.updatePlayer(player.getUniqueId(), true, event.getDiscordId(), event.getDiscordTag());
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAccountUnlink(PrivaLioUnlinkEvent event) {
        Player player = plugin.getServer().getPlayerExact(event.getPlayerName());
        if (player != null) {
            cacheManager.updatePlayer(player.getUniqueId(), false, null, null);
        }
    }
}
