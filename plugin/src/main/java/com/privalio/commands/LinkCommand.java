/*
 * Handles the link command for players. It first checks asynchronously whether the sender's
 * account is already linked and, if not, asks the account link manager for a code and sends that
 * code to the player. Both lookups chain on futures, so onCommand returns true at once and every
 * reply reaches the player later, from the futures' callbacks.
 */
package com.privalio.commands;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command for linking Minecraft accounts to Discord accounts
 */
public class LinkCommand implements CommandExecutor {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    /**
     * Constructor
     * @param plugin The plugin instance
     */
    public LinkCommand(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Player check
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("general.player-only"));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // The IP is read on the command thread, before any async work starts, and is passed to
        // code generation along with the UUID and name.
        String ipAddress = player.getAddress().getAddress().getHostAddress();

        // Check if player is already linked
        databaseManager.isLinked(uuid).thenAcceptAsync(isLinked -> {
            if (isLinked) {
                player.sendMessage(configManager.getMessage("account-linking.link-already-linked"));
                return;
            }

            // Generate linking code
            plugin.getAccountLinkManager().generateLinkCode(uuid, playerName, ipAddress).thenAcceptAsync(code -> {
                // A null code means generation produced nothing, so the player gets the general
                // unknown-command message instead of a code.
                if (code != null) {
                    player.sendMessage(configManager.getMessage("account-linking.link-generated").replace("{code}", code));
                } else {
                    player.sendMessage(configManager.getMessage("general.unknown-command"));
                }
            });
        });

        return true;
    }
}
