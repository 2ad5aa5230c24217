/*
 * Unlinks a Minecraft account from its Discord account: the sender's own, or a named player's when
 * an argument is given and the sender holds the unlink-others permission. Each path checks the
 * link, reads the stored Discord id and tag, deletes the link, then moves back to the server
 * thread through the scheduler to clear any pending 2FA entry, fire the unlink event and reply.
 * The database steps chain one after another on futures, so the command returns true before any of
 * them finish.
 */
package com.privalio.commands;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command for unlinking Minecraft accounts from Discord accounts
 */
public class UnlinkCommand implements CommandExecutor {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    /**
     * Constructor
     * @param plugin The plugin instance
     */
    public UnlinkCommand(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(configManager.getMessage("general.player-only"));
            return true;
        }

        UUID uuid = player.getUniqueId();

        // Any first argument selects the admin path, and extra arguments are ignored.
        if (args.length > 0) {
            if (!player.hasPermission("privalio.admin.unlink.others")) {
                player.sendMessage(configManager.getMessage("general.no-permission"));
                return true;
            }

            String targetPlayerName = args[0];
            // The lookup is by name. A name the server has never seen fails the hasPlayedBefore
            // check and is reported as not linked without a database query.
            OfflinePlayer targetPlayer = plugin.getServer().getOfflinePlayer(targetPlayerName);
            
            if (!targetPlayer.hasPlayedBefore()) {
                player.sendMessage(configManager.getMessage("account-linking.unlink-player-not-linked"));
                return true;
            }
            
            UUID targetUuid = targetPlayer.getUniqueId();

            databaseManager.isLinked(targetUuid).thenAcceptAsync(isLinked -> {
                if (!isLinked) {
                    // Replies are scheduled onto the main server thread rather than sent from the
                    // future's thread.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(configManager.getMessage("account-linking.unlink-player-not-linked"));
                    });
                    return;
                }

                // The Discord id and tag are read before the unlink so that the unlink event can
                // carry them.
                databaseManager.getDiscordId(targetUuid).thenAcceptAsync(discordId -> {
                    databaseManager.getDiscordTag(targetUuid).thenAcceptAsync(discordTag -> {
                        databaseManager.unlinkAccount(targetUuid).thenAcceptAsync(success -> {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                if (success) {
                                    plugin.getAccountLinkManager().removePending2fa(targetUuid);
                                    // The event and the reply use the name exactly as typed in the
                                    // argument, not the stored player name.
                                    plugin.callUnlinkEvent(targetPlayerName, discordId, discordTag);
                                    player.sendMessage(configManager.getMessage("account-linking.unlink-admin-success")
                                            .replace("{player}", targetPlayerName));
                                } else {
                                    // A failed unlink reports the general unknown-command message.
                                    player.sendMessage(configManager.getMessage("general.unknown-command"));
                                }
                            });
                        });
                    });
                });
            });
        } else {
            // Self-unlink follows the admin path but needs no permission and uses the sender's own
            // UUID and current name.
            databaseManager.isLinked(uuid).thenAcceptAsync(isLinked -> {
                if (!isLinked) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(configManager.getMessage("account-linking.unlink-not-linked"));
                    });
                    return;
                }

                databaseManager.getDiscordId(uuid).thenAcceptAsync(discordId -> {
                    databaseManager.getDiscordTag(uuid).thenAcceptAsync(discordTag -> {
                        databaseManager.unlinkAccount(uuid).thenAcceptAsync(success -> {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                if (success) {
                                    // Pending 2FA state for this player is dropped only after the
                                    // unlink succeeds.
                                    plugin.getAccountLinkManager().removePending2fa(uuid);
                                    plugin.callUnlinkEvent(player.getName(), discordId, discordTag);
                                    player.sendMessage(configManager.getMessage("account-linking.unlink-success"));
                                } else {
                                    player.sendMessage(configManager.getMessage("general.unknown-command"));
                                }
                            });
                        });
                    });
                });
            });
        }

        // Returning true tells the server the command was handled, so no usage text appears even
        // while the async work is still running.
        return true;
    }
}
