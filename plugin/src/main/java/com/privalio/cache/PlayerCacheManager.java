/*
 * Holds link state for online players in memory, keyed by UUID. Entries are filled asynchronously
 * from DatabaseManager and read synchronously through the getters, which treat a missing entry as
 * unlinked with null IDs. PlayerCacheListener, registered in initialize, loads entries on join,
 * removes them on quit and overwrites them on link changes.
 */
package com.privalio.cache;

import com.privalio.PrivaLio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerCacheManager {

    private final PrivaLio plugin;
    /**
     * A concurrent map, because async database callbacks write entries while other threads read
     * them.
     */
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();

    public PlayerCacheManager(PrivaLio plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        Bukkit.getPluginManager().registerEvents(new PlayerCacheListener(plugin, this), plugin);
        // Covers players already online when the manager starts, such as after a plugin reload,
        // since no join event fires for them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            loadPlayer(p.getUniqueId());
        }
    }

    public void loadPlayer(UUID uuid) {
        // Chains three lookups: linked state, then Discord ID, then tag, with each callback run
        // asynchronously by thenAcceptAsync. An entry is added only if the player is still online
        // at the end, so someone who quits mid-load leaves nothing behind. putIfAbsent keeps an
        // entry already written by updatePlayer, so a link event that arrives during the load wins
        // over the older database read.
        plugin.getDatabaseManager().isLinked(uuid).thenAcceptAsync(isLinked -> {
            if (isLinked) {
                // Must get specific Discord details
                plugin.getDatabaseManager().getDiscordId(uuid).thenAcceptAsync(discordId -> {
                    plugin.getDatabaseManager().getDiscordTag(uuid).thenAcceptAsync(discordTag -> {
                        if (plugin.getServer().getPlayer(uuid) != null) cache.putIfAbsent(uuid, new PlayerData(true, discordId, discordTag));
                    });
                });
            } else {
                if (plugin.getServer().getPlayer(uuid) != null) cache.putIfAbsent(uuid, new PlayerData(false, null, null));
            }
        });
    }

    public void unloadPlayer(UUID uuid) {
        cache.remove(uuid);
    }

    public void updatePlayer(UUID uuid, boolean isLinked, String discordId, String discordTag) {
        // Replaces any existing entry unconditionally, unlike the putIfAbsent used during loading.
        cache.put(uuid, new PlayerData(isLinked, discordId, discordTag));
    }

    public boolean isLinked(UUID uuid) {
        PlayerData data = cache.get(uuid);
        // Returns false both for unlinked players and for players whose load has not finished or
        // who are offline.
        return data != null && data.isLinked();
    }

    public String getDiscordId(UUID uuid) {
        PlayerData data = cache.get(uuid);
        return data != null ? data.getDiscordId() : null;
    }

    public String getDiscordTag(UUID uuid) {
        PlayerData data = cache.get(uuid);
        return data != null ? data.getDiscordTag() : null;
    }

    /**
     * Immutable snapshot: a change replaces the whole object rather than mutating it.
     */
    public static class PlayerData {
        private final boolean linked;
        private final String discordId;
        private final String discordTag;

        public PlayerData(boolean linked, String discordId, String discordTag) {
            this.linked = linked;
            this.discordId = discordId;
            this.discordTag = discordTag;
        }

        public boolean isLinked() { return linked; }
        public String getDiscordId() { return discordId; }
        public String getDiscordTag() { return discordTag; }
    }
}
