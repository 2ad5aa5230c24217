package com.privalio.utils;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Applies PlaceholderAPI placeholders when that plugin is enabled
 */
public final class PAPIUtil {

    private PAPIUtil() {
    }

    /**
     * @param player The player the placeholders are for, or null
     * @param text The text
     * @return The text with placeholders replaced, or unchanged without PlaceholderAPI
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
