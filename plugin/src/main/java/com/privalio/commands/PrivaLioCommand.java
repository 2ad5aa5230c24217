/*
 * Handles /privalio for holders of the privalio.admin permission. The only subcommand it acts on
 * is reload, which rereads the config through the ConfigManager; every other input gets a message
 * instead.
 */
package com.privalio.commands;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * The /privalio administration command
 */
public class PrivaLioCommand implements CommandExecutor {

    private final PrivaLio plugin;

    /**
     * Constructor
     * @param plugin The plugin instance
     */
    public PrivaLioCommand(PrivaLio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConfigManager configManager = plugin.getConfigManager();
        if (!sender.hasPermission("privalio.admin")) {
            sender.sendMessage(configManager.getMessage("general.no-permission"));
            // Every branch returns true because each has already sent its own message, and Bukkit
            // prints the command's usage text only when an executor returns false.
            return true;
        }

        if (args.length == 0 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(configManager.getMessage("general.unknown-command"));
            return true;
        }

        configManager.reloadConfig();
        sender.sendMessage(configManager.getMessage("general.reload-success"));
        return true;
    }
}
