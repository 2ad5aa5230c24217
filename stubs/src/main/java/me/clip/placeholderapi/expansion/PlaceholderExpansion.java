// Stand-in for the PlaceholderAPI plugin's API (me.clip.placeholderapi): only what PrivaLio calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Answers %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value for params, or null to leave the placeholder as it is. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Passes the player on when online, else null. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : Bukkit.getServer().getPlayer(player.getUniqueId()), params);
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
