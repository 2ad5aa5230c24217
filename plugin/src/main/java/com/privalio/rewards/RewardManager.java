/*
 * Grants configured rewards for linking an account and for a Discord boost by running console
 * commands and recording each claim in the database. Both methods start on a CompletableFuture
 * async thread, check the feature flag, then chain on the database claim lookup. The commands are
 * handed back to the main thread through the scheduler, and the player is messaged only after
 * addRewardClaim finishes. The returned future completes once that chain has been started, not
 * when the commands have run or the claim is stored.
 */
package com.privalio.rewards;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

public class RewardManager {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    public RewardManager(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    public void initialize() {
        plugin.getLogger().info("Reward manager initialized");
    }

    public CompletableFuture<Void> giveLinkReward(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            // Rewards are off unless the flag is set, since the default is false.
            if (!plugin.getConfig().getBoolean("features.rewards.link-rewards.enabled", false)) {
                return;
            }

            int maxClaims = plugin.getConfig().getInt("features.rewards.link-rewards.max-claims", 1);
            databaseManager.getRewardClaims(uuid, "link").thenAcceptAsync(claims -> {
                // With the default cap of 1, a player with 0 claims is rewarded, and any later
                // call sees 1 and gets the max-claims message instead; offline players get no
                // message.
                if (claims >= maxClaims) {
                    // Send message that max claims reached
                    Player player = plugin.getServer().getPlayer(uuid);
                    if (player != null) {
                        player.sendMessage(configManager.getMessage("rewards.max-claims-reached"));
                    }
                    return;
                }

                List<String> commands = plugin.getConfig().getStringList("features.rewards.link-rewards.commands");
                String playerName = plugin.getServer().getOfflinePlayer(uuid).getName();
                for (String command : commands) {
                    // Each {player} becomes the account's last known name, so give {player}
                    // diamond becomes give followed by that name and diamond.
                    String formattedCommand = command.replace("{player}", playerName);
                    // dispatchCommand goes through runTask because Bukkit commands must run on the
                    // main thread, not the async thread this callback runs on.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), formattedCommand);
                    });
                }
                databaseManager.addRewardClaim(uuid, "link").thenRun(() -> {
                    Player player = plugin.getServer().getPlayer(uuid);
                    if (player != null) {
                        player.sendMessage(configManager.getMessage("rewards.link-reward"));
                    }
                });
            });
        });
    }

    public CompletableFuture<Void> giveBoostReward(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            if (!plugin.getConfig().getBoolean("features.rewards.boost-rewards.enabled", false)) {
                return;
            }

            // Boost rewards have no cap: with the flag on, every call runs the commands and stores
            // one more boost claim.
            databaseManager.getRewardClaims(uuid, "boost").thenAcceptAsync(claims -> {
                List<String> commands = plugin.getConfig().getStringList("features.rewards.boost-rewards.commands");
                String playerName = plugin.getServer().getOfflinePlayer(uuid).getName();
                for (String command : commands) {
                    String formattedCommand = command.replace("{player}", playerName);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), formattedCommand);
                    });
                }
                databaseManager.addRewardClaim(uuid, "boost").thenRun(() -> {
                    Player player = plugin.getServer().getPlayer(uuid);
                    if (player != null) {
                        player.sendMessage(configManager.getMessage("rewards.boost-reward"));
                    }
                });
            });
        });
    }
}
