package com.privalio.commands;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * Manages all commands provided by the plugin
 */
public class CommandManager implements CommandExecutor, TabCompleter {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private CommandMap commandMap;

    /**
     * Constructor
     * @param plugin The plugin instance
     */
    public CommandManager(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();

        // The server's command map is read by reflection from its "commandMap" field. If that
        // fails it stays null, and initialize then registers only the privalio command.
        try {
            Field commandMapField = plugin.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            this.commandMap = (CommandMap) commandMapField.get(plugin.getServer());
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to retrieve CommandMap: " + e.getMessage());
        }
    }

    /**
     * Initialize all commands
     */
    public void initialize() {
        PluginCommand privalioCommand = plugin.getCommand("privalio");
        if (privalioCommand != null) {
            privalioCommand.setExecutor(new PrivaLioCommand(plugin));
        }

        // Prefixes are stripped only after all four commands are registered, because each register
        // call adds its own prefixed entries.
        if (commandMap != null) {
            registerDynamicCommand("link", new LinkCommand(plugin));
            registerDynamicCommand("unlink", new UnlinkCommand(plugin));
            registerDynamicCommand("two-factor", new TwoFactorCommand(plugin));
            registerDynamicCommand("suggest", new SuggestionCommand(plugin));
            removeFallbackPrefixes();
        }

        plugin.getLogger().info("Commands registered successfully");
    }

    /**
     * Removes the plugin:command entries from the command map's known commands
     * This ensures that commands do not show the plugin name prefix in the command list
     */
    private void removeFallbackPrefixes() {
        try {
            Field knownCommandsField = null;
            Class<?> clazz = commandMap.getClass();
            // The field may sit in a superclass of the concrete map class, so the search walks up
            // the hierarchy until the first match or Object's parent.
            while (clazz != null && knownCommandsField == null) {
                try {
                    knownCommandsField = clazz.getDeclaredField("knownCommands");
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }

            if (knownCommandsField == null) {
                plugin.getLogger().warning("Could not find knownCommands field in " + commandMap.getClass().getName());
                return;
            }

            knownCommandsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

            // Entries are removed through the key-set iterator so the map can shrink during
            // iteration. For a plugin named Foo, "foo:link" is removed and "link" stays.
            Iterator<String> it = knownCommands.keySet().iterator();
            String prefix = plugin.getName().toLowerCase() + ":";
            while (it.hasNext()) {
                String key = it.next();
                if (key.startsWith(prefix)) {
                    it.remove();
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not remove fallback command prefixes: " + e.getMessage());
        }
    }

    /**
     * Registers a dynamic command to the CommandMap
     * @param configKey The key to retrieve the command name from the config
     * @param executor The CommandExecutor
     */
    private void registerDynamicCommand(String configKey, CommandExecutor executor) {
        // Name, aliases and description come from commands.<key>.* in the config. A missing or
        // empty name skips that command entirely.
        String name = plugin.getConfig().getString("commands." + configKey + ".name");
        List<String> aliases = plugin.getConfig().getStringList("commands." + configKey + ".aliases");
        String description = plugin.getConfig().getString("commands." + configKey + ".description");

        if (name == null || name.isEmpty()) return;

        DynamicCommand cmd = new DynamicCommand(name, description != null ? description : "", "/" + name, aliases, executor);
        // The lowercased plugin name is passed as the fallback prefix, which
        // removeFallbackPrefixes later strips from the known commands.
        commandMap.register(plugin.getName().toLowerCase(), cmd);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return new ArrayList<>();
    }
}
