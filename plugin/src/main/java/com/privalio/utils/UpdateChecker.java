package com.privalio.utils;

import com.privalio.PrivaLio;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

/**
 * Reads the newest version, as plain text, from features.update-checker.url
 */
public class UpdateChecker {

    private final PrivaLio plugin;

    public UpdateChecker(PrivaLio plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the version off the main thread and hands it to the consumer
     * @param consumer Gets the newest version; not called when no URL is set or the request fails
     */
    public void getVersion(Consumer<String> consumer) {
        String url = plugin.getConfig().getString("features.update-checker.url", "");
        if (url == null || url.isEmpty()) {
            plugin.getLogger().info("No update URL set (features.update-checker.url), skipping the update check.");
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    consumer.accept(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }
}
