/*
 * Toggles Discord two-factor protection for the sending player. It first checks that the sender is
 * a player, that account linking is enabled and that 2FA is enabled in config. It then confirms
 * asynchronously that the account is linked, reads the current 2FA state, and asks the account
 * link manager to start the opposite change. onCommand returns true before any of the async
 * replies arrive.
 */
package com.privalio.commands;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;
import com.privalio.link.AccountLinkManager;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command for enabling or disabling 2FA
 */
public class TwoFactorCommand implements CommandExecutor {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;
    private final AccountLinkManager accountLinkManager;

    /**
     * Constructor
     * @param plugin The plugin instance
     */
    public TwoFactorCommand(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
        this.accountLinkManager = plugin.getAccountLinkManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("general.player-only"));
            return true;
        }

        if (!configManager.isFeatureEnabled("account-linking")) {
            sender.sendMessage(configManager.getMessage("account-linking.link-disabled"));
            return true;
        }

        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) {
            sender.sendMessage(configManager.getMessage("account-linking.2fa-disabled"));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        databaseManager.isLinked(uuid).thenAcceptAsync(isLinked -> {
            if (!isLinked) {
                // An unlinked player gets the same not-linked message that the unlink command
                // uses.
                player.sendMessage(configManager.getMessage("account-linking.unlink-not-linked"));
                return;
            }
            
            // The 2FA lookup runs only after the link check passes, so an unlinked account never
            // reaches send2faSetup.
            databaseManager.is2faEnabled(uuid).thenAcceptAsync(isEnabled -> {
                if (isEnabled) {
                    player.sendMessage(configManager.getMessage("account-linking.2fa-disable-request"));
                    // Passing false asks to disable 2FA because it is currently on, and the branch
                    // below passes true to enable it. The player is told a request was made before
                    // the setup call runs.
                    accountLinkManager.send2faSetup(uuid, false);
                } else {
                    player.sendMessage(configManager.getMessage("account-linking.2fa-enable-request"));
                    accountLinkManager.send2faSetup(uuid, true);
                }
            });
        });

        return true;
    }
}
