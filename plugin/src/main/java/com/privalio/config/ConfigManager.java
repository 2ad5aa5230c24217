/*
 * Loads per-language YAML message files from the plugin's lang folder and repairs broken ones from
 * copies bundled in the jar. It serves chat messages, Discord text and Discord embeds in the
 * language picked by settings.language. Both the constructor and reloadConfig rebuild the
 * languageFiles map, so lookups only see files that were present at the last load. Feature
 * settings come from the main config: first the exact path under features, otherwise the first key
 * anywhere whose suffix matches. Embeds are read either as a section or as a plain string, run
 * through PAPIUtil, and can then take {key} replacements.
 */
package com.privalio.config;

import com.privalio.PrivaLio;
import com.privalio.libs.jda.api.EmbedBuilder;
import com.privalio.libs.jda.api.entities.MessageEmbed;
import com.privalio.utils.PAPIUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final PrivaLio plugin;
    /**
     * Maps a language code (the file name without .yml) to its loaded config; it is cleared and
     * refilled on every load.
     */
    private final Map<String, FileConfiguration> languageFiles;

    public ConfigManager(PrivaLio plugin) {
        this.plugin = plugin;
        this.languageFiles = new HashMap<>();
        // Loading here means getLanguageFile can be used right after construction.
        loadLanguageFiles();
    }

    public void reloadConfig() {
        plugin.reloadConfig();
        loadLanguageFiles();
    }

    private void loadLanguageFiles() {
        // Clearing first drops languages whose files were deleted since the last load.
        languageFiles.clear();
        
        File langFolder = new File(plugin.getDataFolder(), "lang");
        // Bundled files are only copied when the folder is missing; an existing but empty folder
        // gets nothing and leaves the map empty.
        if (!langFolder.exists()) {
            langFolder.mkdirs();
            plugin.saveResource("lang/en.yml", false);
            plugin.saveResource("lang/tr.yml", false);
            plugin.saveResource("lang/az.yml", false);
            plugin.saveResource("lang/de.yml", false);
            plugin.saveResource("lang/ru.yml", false);
        }

        // Skips the backups that loadConfigSafely writes, named like en-broken-<millis>.yml, so
        // they are never loaded as extra languages.
        File[] files = langFolder.listFiles((dir, name) -> name.endsWith(".yml") && !name.contains("-broken-"));
        if (files != null) {
            for (File file : files) {
                // Removes every ".yml" in the name; for example "de.yml" becomes "de".
                String lang = file.getName().replace(".yml", "");
                String resourcePath = "lang/" + file.getName();
                
                // Load file and self-heal syntax errors
                YamlConfiguration config = loadConfigSafely(file, resourcePath);

                // Merge defaults from bundled jar to add new keys
                InputStream defaultStream = plugin.getResource("lang/" + file.getName());
                // Files with no bundled counterpart, such as custom languages, are kept exactly as
                // loaded, with no merge and no save.
                if (defaultStream != null) {
                    YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
                    config.setDefaults(defaultConfig);
                    // With copyDefaults on, save writes keys that exist only in the jar copy into
                    // the user's file, while values the user already has are kept.
                    config.options().copyDefaults(true);
                    try {
                        config.save(file);
                    } catch (IOException e) {
                        // A failed save is only printed; the in-memory config still serves the
                        // merged defaults.
                        e.printStackTrace();
                    }
                }

                languageFiles.put(lang, config);
            }
        }
    }

    /**
     * Always returns a config object, which may be empty if loading and recovery both fail; the
     * caller then merges bundled defaults into it.
     */
    private YamlConfiguration loadConfigSafely(File file, String resourcePath) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().severe("===========================================");
            plugin.getLogger().severe("CRITICAL ERROR: The file " + file.getName() + " is broken!");
            plugin.getLogger().severe("It contains YAML syntax errors. A backup will be created");
            plugin.getLogger().severe("and a fresh default file will be generated.");
            plugin.getLogger().severe("===========================================");
            
            // Create backup of broken file
            File backupFile = new File(file.getParentFile(), file.getName().replace(".yml", "") + "-broken-" + System.currentTimeMillis() + ".yml");
            // Moves the broken file aside so the fresh default can be written at the original
            // path.
            file.renameTo(backupFile);
            
            // Restore default from JAR
            InputStream bundled = resourcePath != null ? plugin.getResource(resourcePath) : null;
            if (bundled != null) {
                // Passing true replaces any file at the path; without a bundled copy the file
                // stays renamed and the config stays empty.
                plugin.saveResource(resourcePath, true); // Overwrite with fresh default
                
                // Attempt to load again
                try {
                    bundled.close();
                    config.load(file);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Read errors other than bad syntax are only printed, and the file is left in place.
            e.printStackTrace();
        }
        return config;
    }

    public FileConfiguration getLanguageFile() {
        String lang = plugin.getConfig().getString("settings.language", "en");
        // Falls back to "en" when the configured language is not loaded, and returns null if "en"
        // is not loaded either.
        return languageFiles.getOrDefault(lang, languageFiles.get("en"));
    }

    public String getMessage(String path) {
        FileConfiguration lang = getLanguageFile();
        String message = lang.getString(path);
        // A missing key returns the path itself, so missing entries show up as their key in chat.
        if (message == null) return path;
        
        String prefix = lang.getString("general.prefix", "");
        // Adds the prefix unless this is the prefix itself or the message already starts with it.
        // For example, prefix "&7[P] " and message "&aDone" become "§7[P] §aDone" after the color
        // step. An empty prefix always matches startsWith, so nothing is added.
        if (!path.equals("general.prefix") && !message.startsWith(prefix)) {
            message = prefix + message;
        }
        
        // Turns & color codes into § and turns the two-character sequence backslash-n from YAML
        // into a real newline.
        return message.replace("&", "§").replace("\\n", "\n");
    }

    public String getMessage(String path, Map<String, String> placeholders) {
        String message = getMessage(path);
        // Replacement runs after color conversion, so an & inside a placeholder value stays as
        // typed; a missing key's returned path is also searched for placeholders.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }

    public String getRawMessage(String path) {
        FileConfiguration lang = getLanguageFile();
        String message = lang.getString(path);
        if (message == null) return path;
        // Unlike getMessage, no prefix is added and & codes are left alone.
        return message.replace("\\n", "\n");
    }

    public String getDiscordRawMessage(String path) {
        return getRawMessage(path);
    }

    public String getPrefix() {
        return getMessage("general.prefix");
    }

    // Generic fallback finder: searches any config key ending with the feature setting path
    private Object findFallback(String featurePath, String setting) {
        // For example, featurePath "chat" and setting "discord.channel" give the suffix
        // "chat.discord.channel", which matches a key such as "modules.chat.discord.channel".
        String suffix = featurePath + "." + setting;
        // When several keys match, the first one in getKeys order wins.
        for (String key : plugin.getConfig().getKeys(true)) {
            if (key.endsWith("." + suffix) || key.equals(suffix)) {
                return plugin.getConfig().get(key);
            }
        }
        // The second pass drops the feature name, so a dotted setting like "discord.channel" can
        // match the same setting under a different feature.
        if (setting.contains(".")) {
            for (String key : plugin.getConfig().getKeys(true)) {
                if (key.endsWith("." + setting) || key.equals(setting)) {
                    return plugin.getConfig().get(key);
                }
            }
        }
        return null;
    }

    public boolean isFeatureEnabled(String featurePath) {
        String path = "features." + featurePath + ".enabled";
        // An exact path under features wins, even if its value is not a boolean, in which case the
        // result is false.
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getBoolean(path, false);
        }
        for (String key : plugin.getConfig().getKeys(true)) {
            // The first key ending in ".<feature>.enabled" is used; with no match the feature
            // counts as disabled.
            if (key.endsWith("." + featurePath + ".enabled") || key.equals(featurePath + ".enabled")) {
                return plugin.getConfig().getBoolean(key);
            }
        }
        return false;
    }

    public boolean getFeatureSettingBoolean(String featurePath, String setting) {
        String path = "features." + featurePath + "." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getBoolean(path);
        }
        Object fallback = findFallback(featurePath, setting);
        // A fallback is only used when it is already a Boolean; for example, the string "true"
        // gives false.
        return fallback instanceof Boolean ? (Boolean) fallback : false;
    }

    public long getFeatureSettingLong(String featurePath, String setting) {
        String path = "features." + featurePath + "." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getLong(path);
        }
        Object fallback = findFallback(featurePath, setting);
        // Any numeric fallback is narrowed to long; non-numbers give 0.
        return fallback instanceof Number ? ((Number) fallback).longValue() : 0L;
    }

    public int getFeatureSettingInt(String featurePath, String setting) {
        String path = "features." + featurePath + "." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getInt(path);
        }
        Object fallback = findFallback(featurePath, setting);
        // The Number conversion truncates, so a fallback of 2.9 gives 2.
        return fallback instanceof Number ? ((Number) fallback).intValue() : 0;
    }

    public String getFeatureSettingString(String featurePath, String setting) {
        String path = "features." + featurePath + "." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getString(path);
        }
        Object fallback = findFallback(featurePath, setting);
        // toString lets a numeric fallback come back as text, for example 5 becomes "5"; null
        // means the setting was found nowhere.
        return fallback != null ? fallback.toString() : null;
    }

    public String getCommand(String featurePath, String commandType) {
        String path = "features." + featurePath + ".commands." + commandType;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getString(path);
        }
        // Uses the same two-stage lookup as the settings getters, with "commands." added in front
        // of the setting name.
        Object fallback = findFallback(featurePath, "commands." + commandType);
        return fallback != null ? fallback.toString() : null;
    }

    public String getDiscordSetting(String featurePath, String setting) {
        String path = "features." + featurePath + ".discord." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getString(path);
        }
        // Each Discord getter looks under the feature's discord subsection, and the fallback
        // search can also match discord keys of other features.
        Object fallback = findFallback(featurePath, "discord." + setting);
        return fallback != null ? fallback.toString() : null;
    }

    public long getDiscordSettingLong(String featurePath, String setting) {
        String path = "features." + featurePath + ".discord." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getLong(path);
        }
        Object fallback = findFallback(featurePath, "discord." + setting);
        return fallback instanceof Number ? ((Number) fallback).longValue() : 0L;
    }

    public int getDiscordSettingInt(String featurePath, String setting) {
        String path = "features." + featurePath + ".discord." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getInt(path);
        }
        Object fallback = findFallback(featurePath, "discord." + setting);
        return fallback instanceof Number ? ((Number) fallback).intValue() : 0;
    }

    public boolean getDiscordSettingBoolean(String featurePath, String setting) {
        String path = "features." + featurePath + ".discord." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getBoolean(path);
        }
        Object fallback = findFallback(featurePath, "discord." + setting);
        return fallback instanceof Boolean ? (Boolean) fallback : false;
    }

    public double getDiscordSettingDouble(String featurePath, String setting) {
        String path = "features." + featurePath + ".discord." + setting;
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getDouble(path);
        }
        Object fallback = findFallback(featurePath, "discord." + setting);
        return fallback instanceof Number ? ((Number) fallback).doubleValue() : 0.0D;
    }

    // --- DATABASE SETTINGS ---
    public String getDatabaseType() {
        // The type chosen here selects the subsection the other database getters read, for example
        // database.mysql.host.
        return plugin.getConfig().getString("database.type", "sqlite");
    }

    public String getDatabaseHost(String type) {
        return plugin.getConfig().getString("database." + type + ".host", "localhost");
    }

    public int getDatabasePort(String type) {
        // The port default of 3306 is used for any type whose section has no port.
        return plugin.getConfig().getInt("database." + type + ".port", 3306);
    }

    public String getDatabaseName(String type) {
        return plugin.getConfig().getString("database." + type + ".database", "privalio");
    }

    public String getDatabaseUsername(String type) {
        return plugin.getConfig().getString("database." + type + ".username", "root");
    }

    public String getDatabasePassword(String type) {
        return plugin.getConfig().getString("database." + type + ".password", "password");
    }

    public int getDatabasePoolSize(String type) {
        return plugin.getConfig().getInt("database." + type + ".pool-size", 10);
    }

    public String getDiscordToken() {
        // Has no default, so this returns null when discord.token is absent.
        return plugin.getConfig().getString("discord.token");
    }

    public String getDiscordStatus() {
        return plugin.getConfig().getString("discord.status", "Playing Minecraft");
    }

    public String getDiscordActivityType() {
        return plugin.getConfig().getString("discord.activity-type", "PLAYING");
    }

    public String getDiscordMessage(String key) {
        return getDiscordMessage(key, "Message not found");
    }

    public String getDiscordMessage(String key, String def) {
        FileConfiguration lang = getLanguageFile();
        // def is used only when the key is missing; the text is then passed to PAPIUtil with no
        // player.
        String msg = lang.getString("discord." + key, def).replace("\\n", "\n");
        return PAPIUtil.setPlaceholders(null, msg);
    }

    public MessageEmbed getDiscordEmbed(String key, OfflinePlayer player) {
        FileConfiguration lang = getLanguageFile();
        String path = "discord." + key;
        
        String title = null;
        // Defaults apply when the entry is missing: description "Message not found", no title,
        // footer or thumbnail.
        int color = 0x5865F2;
        String description = "Message not found";
        String footerText = null;
        String thumbnailUrl = null;
        
        if (lang.isConfigurationSection(path)) {
            title = lang.getString(path + ".title", title);
            
            // An integer color is used as is; otherwise it is read as hex text with "#" removed,
            // so "#FF0000" parses to 16711680.
            if (lang.isInt(path + ".color")) {
                color = lang.getInt(path + ".color");
            } else {
                String colorStr = lang.getString(path + ".color", "5865F2").replace("#", "");
                try {
                    color = Integer.parseInt(colorStr, 16);
                } catch (Exception e) {
                    // fallback to default
                }
            }
            
            description = lang.getString(path + ".description", description).replace("\\n", "\n");
            footerText = lang.getString(path + ".footer", null);
            // In section form, the player's head thumbnail needs thumbnail: true and a known
            // player name.
            if (lang.getBoolean(path + ".thumbnail", false) && player != null && player.getName() != null) {
                thumbnailUrl = "https://minotar.net/helm/" + player.getName() + "/100.png";
            }
        } else {
            // Plain string entry: used as description, with the player's head as thumbnail when known
            description = lang.getString(path, description).replace("\\n", "\n");
            // In plain string form, the thumbnail is added whenever the player's name is known.
            if (player != null && player.getName() != null) {
                thumbnailUrl = "https://minotar.net/helm/" + player.getName() + "/100.png";
            }
        }
        
        EmbedBuilder embed = new EmbedBuilder();
        if (title != null) {
            // Title, description and footer go through PAPIUtil with the given player; the
            // thumbnail URL does not.
            embed.setTitle(PAPIUtil.setPlaceholders(player, title));
        }
        embed.setDescription(PAPIUtil.setPlaceholders(player, description));
        embed.setColor(new Color(color));
        if (thumbnailUrl != null) {
            embed.setThumbnail(thumbnailUrl);
        }
        if (footerText != null) {
            embed.setFooter(PAPIUtil.setPlaceholders(player, footerText));
        }
        return embed.build();
    }

    public MessageEmbed getDiscordEmbed(String key, OfflinePlayer player, Map<String, String> placeholders) {
        // Builds the embed first, then copies it so only text fields change and the color and
        // thumbnail stay.
        MessageEmbed baseEmbed = getDiscordEmbed(key, player);
        EmbedBuilder embed = new EmbedBuilder(baseEmbed);
        
        String desc = baseEmbed.getDescription();
        if (desc != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // {key} replacement runs after PAPIUtil, so inserted values are not processed by
                // it again.
                desc = desc.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            embed.setDescription(desc);
        }
        
        String title = baseEmbed.getTitle();
        if (title != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                title = title.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            embed.setTitle(title);
        }

        if (baseEmbed.getFooter() != null && baseEmbed.getFooter().getText() != null) {
            String footer = baseEmbed.getFooter().getText();
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                footer = footer.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            // Keeps the original footer icon URL while swapping the footer text.
            embed.setFooter(footer, baseEmbed.getFooter().getIconUrl());
        }
        
        return embed.build();
    }
}
