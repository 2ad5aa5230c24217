/*
 * Keeps Discord roles in step with Vault permission groups for linked players, treating the
 * features.role-sync.roles section as a map from group name to Discord role ID. initialize
 * schedules an async timer that walks all online players. syncPlayerRoles resolves each player's
 * Discord ID from the player cache and passes it to syncRolesByDiscordId, which fetches the member
 * from each mapped role's guild and adds or removes that role. removeAllMappedRoles strips every
 * mapped role from a Discord ID without needing the player. Failures are dropped silently, except
 * role add or remove results, which are logged.
 */
package com.privalio.rolesync;

import com.privalio.PrivaLio;
import com.privalio.libs.jda.api.JDA;
import com.privalio.libs.jda.api.entities.Guild;
import com.privalio.libs.jda.api.entities.Role;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class RoleSyncManager {

    private final PrivaLio plugin;
    /**
     * -1 until initialize schedules the timer.
     */
    private int taskId = -1;

    public RoleSyncManager(PrivaLio plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        long intervalSeconds = plugin.getConfigManager().getFeatureSettingLong("role-sync", "sync-interval-seconds");
        // A missing or non-positive interval falls back to 300 seconds.
        if (intervalSeconds <= 0) intervalSeconds = 300;

        // The first run waits 200 ticks (10 seconds); with 300 seconds the period is 6000 ticks.
        // The timer is asynchronous, so syncs run off the main thread.
        this.taskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            syncAllOnlinePlayers();
        }, 200L, 20L * intervalSeconds).getTaskId();
    }

    public void syncAllOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            syncPlayerRoles(player);
        }
    }

    public void syncPlayerRoles(Player player) {
        UUID uuid = player.getUniqueId();
        if (!plugin.getPlayerCacheManager().isLinked(uuid)) {
            return;
        }

        String discordIdStr = plugin.getPlayerCacheManager().getDiscordId(uuid);
        if (discordIdStr == null) {
            return;
        }

        try {
            // A non-numeric cached ID ends the sync for this player.
            long discordId = Long.parseLong(discordIdStr);
            syncRolesByDiscordId(player, discordId);
        } catch (NumberFormatException e) {
            // Invalid ID in cache
        }
    }

    private void syncRolesByDiscordId(Player player, long discordId) {
        JDA jda = plugin.getDiscordBot().getJda();
        if (jda == null) return;

        ConfigurationSection rolesSection = plugin.getConfig().getConfigurationSection("features.role-sync.roles");
        if (rolesSection == null) return;

        // Build a list of mappings: MC Group -> Discord Role ID
        Map<String, String> mappedRoles = new HashMap<>();
        for (String key : rolesSection.getKeys(false)) {
            mappedRoles.put(key, rolesSection.getString(key));
        }

        // The group list is read once here and captured by every member callback below.
        Permission vault = plugin.getVaultPermission();
        String[] playerGroups = vault.getPlayerGroups(player);
        List<String> playerGroupsList = Arrays.asList(playerGroups);

        // For each mapping
        for (Map.Entry<String, String> entry : mappedRoles.entrySet()) {
            String mcGroup = entry.getKey();
            String discordRoleIdStr = entry.getValue();

            // The config's placeholder role ID marks an unset mapping and is skipped.
            if (discordRoleIdStr.equals("YOUR_ROLE_ID")) continue;

            try {
                // getRoleById looks across all guilds JDA knows, so the role's own guild decides
                // where the member is fetched; a role it cannot find skips the mapping.
                Role role = jda.getRoleById(discordRoleIdStr);
                if (role == null) continue;

                Guild guild = role.getGuild();
                // Asynchronously retrieve member to avoid blocking
                guild.retrieveMemberById(discordId).queue(member -> {
                    // Membership counts if the group is in the earlier list or Vault confirms it
                    // now.
                    boolean hasMcGroup = playerGroupsList.contains(mcGroup) || vault.playerInGroup(player, mcGroup);
                    boolean hasDiscordRole = member.getRoles().contains(role);

                    // The role follows the group: for a mapping from vip to a role, a player in
                    // vip without the role gets it, a player outside vip who holds it loses it,
                    // and matching states change nothing.
                    if (hasMcGroup && !hasDiscordRole) {
                        // Assign role
                        guild.addRoleToMember(member, role).queue(
                            success -> plugin.getLogger().info("Assigned role " + role.getName() + " to " + player.getName()),
                            error -> plugin.getLogger().warning("Failed to assign role " + role.getName() + " to " + player.getName() + " (Check bot permissions hierarchy!)")
                        );
                    } else if (!hasMcGroup && hasDiscordRole) {
                        // Remove role
                        guild.removeRoleFromMember(member, role).queue(
                            success -> plugin.getLogger().info("Removed role " + role.getName() + " from " + player.getName()),
                            error -> plugin.getLogger().warning("Failed to remove role " + role.getName() + " from " + player.getName() + " (Check bot permissions hierarchy!)")
                        );
                    }
                }, error -> {
                    // Member might not be in this guild, ignore or log if needed
                });
            } catch (Exception e) {
               // Ignore invalid role IDs
            }
        }
    }

    // Called on unlink to remove all roles mapped
    public void removeAllMappedRoles(String discordIdStr) {
        // Works from the Discord ID alone, so the player need not be online; without a JDA
        // instance or a roles section nothing is removed.
        JDA jda = plugin.getDiscordBot().getJda();
        if (jda == null) return;

        try {
            long discordId = Long.parseLong(discordIdStr);
            ConfigurationSection rolesSection = plugin.getConfig().getConfigurationSection("features.role-sync.roles");
            if (rolesSection == null) return;

            for (String key : rolesSection.getKeys(false)) {
                String roleId = rolesSection.getString(key);
                if (roleId.equals("YOUR_ROLE_ID")) continue;

                try {
                    Role role = jda.getRoleById(roleId);
                    if (role != null) {
                        Guild guild = role.getGuild();
                        guild.retrieveMemberById(discordId).queue(member -> {
                            // Removal is requested only when the member still holds the role;
                            // members who cannot be fetched from the role's guild are ignored.
                            if (member.getRoles().contains(role)) {
                                guild.removeRoleFromMember(member, role).queue();
                            }
                        }, err -> {});
                    }
                } catch (Exception e) {}
            }
        } catch (NumberFormatException e) {}
    }
}
