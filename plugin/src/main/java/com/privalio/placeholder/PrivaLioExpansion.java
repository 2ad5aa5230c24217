/*
 * Registers a PlaceholderAPI expansion under the identifier privalio that answers per-player
 * placeholders from the plugin's player cache, so %privalio_linked% returns yes or no, and the
 * Discord tag and ID placeholders fall back to Not linked.
 */
package com.privalio.placeholder;

import com.privalio.PrivaLio;
import com.privalio.database.DatabaseManager;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class PrivaLioExpansion extends PlaceholderExpansion {

    private final PrivaLio plugin;
    private final DatabaseManager databaseManager;

    public PrivaLioExpansion(PrivaLio plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public String getIdentifier() {
        return "privalio";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return "1.0-SNAPSHOT";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Without a player there is no UUID to look up, so an empty string is returned.
        if (player == null) {
            return "";
        }

        UUID uuid = player.getUniqueId();

        // Parameters are lowercased, so %privalio_LINKED% resolves the same as %privalio_linked%.
        switch (params.toLowerCase()) {
            case "linked":
                boolean isLinked = plugin.getPlayerCacheManager().isLinked(uuid);
                return isLinked ? "yes" : "no";
            case "discord_tag":
                String discordTag = plugin.getPlayerCacheManager().getDiscordTag(uuid);
                return discordTag != null ? discordTag : "Not linked";
            case "discord_id":
                String discordId = plugin.getPlayerCacheManager().getDiscordId(uuid);
                return discordId != null ? discordId : "Not linked";
            // Null tells PlaceholderAPI the parameter is not one this expansion handles.
            default:
                return null;
        }
    }
}
