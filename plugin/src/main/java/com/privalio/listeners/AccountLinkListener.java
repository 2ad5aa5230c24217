/*
 * Enforces 2FA on login for linked players and freezes them until the request is resolved. On
 * join, after four chained database lookups, a player whose IP matches the last verified IP within
 * the session window passes, and anyone else is sent to AccountLinkManager for verification, which
 * marks them pending. While that mark exists, handlers at the lowest priority cancel chat,
 * commands, interactions, block changes, inventory clicks, item drops and pickups, damage taken or
 * dealt, and undo any change of position. On quit the mark is cleared, so the pending kick task
 * finds nothing.
 */
package com.privalio.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles player events for account linking.
 */
public class AccountLinkListener implements Listener {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    public AccountLinkListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    /**
     * Runs at monitor priority, after other join handlers, and does nothing when account linking
     * is disabled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The IP is read on the event thread before the async chain and captured by the callbacks
        // below.
        String currentIp = player.getAddress().getAddress().getHostAddress();
        
        // Both 2fa.enabled and 2fa.require-on-login must be true; otherwise joins never trigger
        // verification.
        if (configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled") && configManager.getFeatureSettingBoolean("account-linking", "2fa.require-on-login")) {
                        // Each lookup starts only after the previous one completes, and the chain
                        // stops when a player is unlinked or has 2FA off.
                        databaseManager.isLinked(uuid).thenAcceptAsync(isLinked -> {
                if (isLinked) {
                    databaseManager.is2faEnabled(uuid).thenAcceptAsync(isEnabled -> {
                        if (isEnabled) {
                            databaseManager.get2faLastIp(uuid).thenAcceptAsync(lastIp -> {
                                databaseManager.get2faVerifiedAt(uuid).thenAcceptAsync(verifiedAt -> {
                                    // Example: a verification 3 hours ago gives 10,800,000 ms
                                    // elapsed.
                                    long timeSinceLastVerify = System.currentTimeMillis() - verifiedAt;
                                    long sessionHours = plugin.getConfigManager().getFeatureSettingLong("account-linking", "2fa.session-hours");
                                    // A missing or non-positive session length falls back to 24
                                    // hours.
                                    if (sessionHours <= 0) sessionHours = 24;
                                    // Example: 24 hours gives 24 * 3600 * 1000 = 86,400,000 ms.
                                    long sessionTimeMs = sessionHours * 60L * 60L * 1000L;
                                    
                                    // Both conditions are required, so a new IP, an expired
                                    // session, or no stored IP (equals on null is false) leads to
                                    // a new verification.
                                    if (currentIp.equals(lastIp) && timeSinceLastVerify < sessionTimeMs) {
                                        // Valid session
                                    } else {
                                        plugin.getAccountLinkManager().send2faVerification(uuid, currentIp);
                                    }
                                });
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Lowest priority lets these handlers cancel first, so later handlers already see the event
     * blocked.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        Player player = event.getPlayer();
        if (plugin.getAccountLinkManager().isPending2fa(player.getUniqueId())) {
            // Only a change of X, Y or Z is reverted, so looking around in place is still allowed.
            if (event.getFrom().getX() != event.getTo().getX() || event.getFrom().getY() != event.getTo().getY() || event.getFrom().getZ() != event.getTo().getZ()) {
                event.setTo(event.getFrom());
            }
        }
    }

    /**
     * Chat events arrive off the main thread, which relies on the pending map being concurrent; a
     * cancelled message is also skipped by the chat bridge, which checks for cancellation.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        Player player = event.getPlayer();
        if (plugin.getAccountLinkManager().isPending2fa(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(configManager.getMessage("account-linking.2fa-required"));
        }
    }

    /**
     * Every command is blocked while pending and the player is told why.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        UUID uuid = event.getPlayer().getUniqueId();
        if (plugin.getAccountLinkManager().isPending2fa(uuid)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(configManager.getMessage("account-linking.2fa-required"));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        UUID uuid = event.getPlayer().getUniqueId();
        if (plugin.getAccountLinkManager().isPending2fa(uuid)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        UUID uuid = event.getPlayer().getUniqueId();
        if (plugin.getAccountLinkManager().isPending2fa(uuid)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        UUID uuid = event.getPlayer().getUniqueId();
        if (plugin.getAccountLinkManager().isPending2fa(uuid)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        // Inventory clicks name a HumanEntity rather than a Player, so its id is used directly.
        UUID uuid = event.getWhoClicked().getUniqueId();
        if (plugin.getAccountLinkManager().isPending2fa(uuid)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        if (plugin.getAccountLinkManager().isPending2fa(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        // Only players are checked; pickups by other entities are never affected.
        if (event.getEntity() instanceof Player player && plugin.getAccountLinkManager().isPending2fa(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        // Prevents any damage to a player who is waiting for approval.
        if (event.getEntity() instanceof Player player && plugin.getAccountLinkManager().isPending2fa(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        // Checks the attacker, so a pending player cannot hurt other entities.
        if (event.getDamager() instanceof Player player && plugin.getAccountLinkManager().isPending2fa(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) return;

        if (plugin.getAccountLinkManager().isPending2fa(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs even when 2FA is turned off, so a mark left from earlier is still cleared on quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) return;
        
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        if (plugin.getAccountLinkManager().isPending2fa(uuid)) {
            plugin.getAccountLinkManager().removePending2fa(uuid);
        }
    }
}
