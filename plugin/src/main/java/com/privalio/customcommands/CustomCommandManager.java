/*
 * Looks up Discord custom commands in the config list at
 * features.custom-commands.discord.commands. Both lookups re-read the list on each call and
 * compare names without regard to case. Each returns the first entry that has both the right name
 * and the right type: "text" gives its response string and "embed" gives the whole entry map. When
 * no entry matches, they return null.
 */
package com.privalio.customcommands;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;

import java.util.List;
import java.util.Map;

public class CustomCommandManager {

    private final PrivaLio plugin;
    private final ConfigManager configManager;

    public CustomCommandManager(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    public void initialize() {
        plugin.getLogger().info("Custom command manager initialized");
    }

    public String getCustomCommandResponse(String commandName) {
        List<Map<?, ?>> commands = plugin.getConfig().getMapList("features.custom-commands.discord.commands");

        for (Map<?, ?> commandConfig : commands) {
            String name = (String) commandConfig.get("name");
            // A name match with a different type does not end the loop, so later entries with the
            // same name are still checked.
            if (name != null && name.equalsIgnoreCase(commandName)) {
                String type = (String) commandConfig.get("type");

                if ("text".equals(type)) {
                    // Returns null as well when a matching text entry has no response key.
                    return (String) commandConfig.get("response");
                }
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCustomEmbedCommand(String commandName) {
        List<Map<?, ?>> commands = plugin.getConfig().getMapList("features.custom-commands.discord.commands");

        for (Map<?, ?> commandConfig : commands) {
            String name = (String) commandConfig.get("name");
            if (name != null && name.equalsIgnoreCase(commandName)) {
                String type = (String) commandConfig.get("type");

                if ("embed".equals(type)) {
                    // The whole entry, including its name and type keys, is returned through an
                    // unchecked cast of its key type.
                    return (Map<String, Object>) commandConfig;
                }
            }
        }

        return null;
    }
}
