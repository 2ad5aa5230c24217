/*
 * Issues one-time account link codes stored through the database, posts the Discord link button,
 * and sends direct messages asking players to confirm 2FA changes or approve a login. The
 * pending2fa map is the shared state: send2faVerification adds a player, a scheduled task kicks
 * them if they are still present when the timeout ends, and other code reads or clears the entry
 * through isPending2fa and removePending2fa. Settings are read from the config on every call, so
 * changes take effect without rebuilding this object.
 */
package com.privalio.link;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;
import com.privalio.libs.jda.api.EmbedBuilder;
import com.privalio.libs.jda.api.entities.channel.concrete.TextChannel;
import com.privalio.libs.jda.api.interactions.components.buttons.Button;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class AccountLinkManager {

    /**
     * One shared generator serves every link code.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;
    /**
     * Only key presence matters (the value is always true); a concurrent map is used because
     * entries are added from async callbacks and read or removed from other threads, such as the
     * scheduler task and the chat event.
     */
    private final Map<UUID, Boolean> pending2fa;

    public AccountLinkManager(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
        this.pending2fa = new ConcurrentHashMap<>();
    }

    /**
     * Only logs; nothing has to be prepared before the other methods are used.
     */
    public void initialize() {
        plugin.getLogger().info("Account link manager initialized");
    }

    /**
     * Runs on the common async pool and completes with the code, or with null when the IP is
     * banned under anti-alt, the database insert reports failure, or any exception is thrown,
     * since all exceptions are caught inside the task.
     */
    public CompletableFuture<String> generateLinkCode(UUID uuid, String playerName, String ipAddress) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                int codeLength = configManager.getDiscordSettingInt("account-linking", "code-length");
                int expiryMinutes = configManager.getDiscordSettingInt("account-linking", "code-expiry-minutes");
                
                String code = generateRandomCode(codeLength);
                // Example: an expiry of 10 minutes gives 10 * 60 * 1000 = 600000 ms added to the
                // current time.
                long expiryTime = System.currentTimeMillis() + (expiryMinutes * 60 * 1000L);

                if (configManager.getDiscordSettingBoolean("account-linking", "strict-security.anti-alt.enabled")) {
                    // join blocks this pool thread until the ban lookup finishes, so no code is
                    // stored for a banned IP.
                    if (databaseManager.isIpBanned(ipAddress).join()) {
                        var player = plugin.getServer().getPlayer(uuid);
                        if (player != null) {
                            player.sendMessage(configManager.getMessage("account-linking.anti-alt-banned"));
                        }
                        return null;
                    }
                }

                // A false result from the insert means the code was not saved, so it is not handed
                // out.
                if (!databaseManager.createLinkCode(uuid, code, expiryTime, ipAddress).join()) {
                    plugin.getLogger().warning("Failed to create link code for " + playerName);
                    return null;
                }

                return code;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to generate link code: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Each character is drawn uniformly from 36 letters and digits, so a length of 6 gives 36^6 =
     * 2,176,782,336 possible codes; a length of zero or less yields an empty string.
     */
    private String generateRandomCode(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return code.toString();
    }

    /**
     * Returns silently when the bot is not connected or the channel id matches no text channel;
     * the button carries the id "link_modal" in the interaction it produces.
     */
    public void sendLinkMessage(String channelId) {
        if (plugin.getDiscordBot().getJda() == null) return;
        TextChannel channel = plugin.getDiscordBot().getJda().getTextChannelById(channelId);
        if (channel == null) return;

        String message = configManager.getDiscordSetting("account-linking", "discord.link-message");
        String buttonText = configManager.getDiscordSetting("account-linking", "discord.link-button-text");

        channel.sendMessage(message).setActionRow(
             Button.primary("link_modal", buttonText)
        ).queue();
    }

    /**
     * Does nothing for players with no linked Discord id or when the bot is absent; otherwise it
     * opens a direct message and sends the configured embed with yes and no buttons.
     */
    public void send2faSetup(UUID uuid, boolean enabling) {
        databaseManager.getDiscordId(uuid).thenAcceptAsync(discordId -> {
            if (discordId == null || plugin.getDiscordBot().getJda() == null) return;
            
            plugin.getDiscordBot().getJda().openPrivateChannelById(discordId).queue(channel -> {
                String key = enabling ? "2fa-setup-enable-message" : "2fa-setup-disable-message";
                var player = plugin.getServer().getOfflinePlayer(uuid);
                var baseEmbed = configManager.getDiscordEmbed(key, player);
                EmbedBuilder embed = new EmbedBuilder(baseEmbed);
                // Defaults apply only where the configured embed leaves them empty: green when
                // enabling, red when disabling, plus a configured title.
                if (baseEmbed.getColor() == null) embed.setColor(new java.awt.Color(enabling ? 0x2ECC71 : 0xE74C3C));
                if (baseEmbed.getTitle() == null) {
                    embed.setTitle(configManager.getDiscordRawMessage("discord.2fa-embed-title-setup"));
                }

                // Example: enabling yields button ids "enable_2fa_yes" and "enable_2fa_no".
                String action = enabling ? "enable_2fa" : "disable_2fa";
                String btnYes = configManager.getDiscordRawMessage("discord.2fa-button-yes");
                String btnNo = configManager.getDiscordRawMessage("discord.2fa-button-no");

                channel.sendMessageEmbeds(embed.build()).addActionRow(
                    Button.success(action + "_yes", btnYes),
                    Button.danger(action + "_no", btnNo)
                ).queue();
            });
        });
    }

    /**
     * Returns at once when login 2FA is off, and a player without a linked Discord id is never
     * marked pending.
     */
    public void send2faVerification(UUID uuid, String ip) {
        if (!configManager.getFeatureSettingBoolean("account-linking", "2fa.enabled")) {
            return;
        }
        databaseManager.getDiscordId(uuid).thenAcceptAsync(discordId -> {
            if (discordId == null) return;

            // Without a bot (no token) no request can be sent, yet the player is held and kicked at the timeout
            if (plugin.getDiscordBot().getJda() != null) plugin.getDiscordBot().getJda().openPrivateChannelById(discordId).queue(channel -> {
                var player = plugin.getServer().getOfflinePlayer(uuid);
                var baseEmbed = configManager.getDiscordEmbed("2fa-login-message", player);
                EmbedBuilder embed = new EmbedBuilder(baseEmbed);
                if (baseEmbed.getColor() == null) embed.setColor(new java.awt.Color(0xE67E22)); // Warning color
                if (baseEmbed.getTitle() == null) embed.setTitle(configManager.getDiscordRawMessage("discord.2fa-embed-title-login"));
                
                String fieldIp = configManager.getDiscordRawMessage("discord.2fa-embed-field-ip");
                // The field shows the IP address the login came from so the owner can judge the
                // request.
                embed.addField(fieldIp, ip, false);

                String btnApprove = configManager.getDiscordRawMessage("discord.2fa-button-approve");
                String btnDeny = configManager.getDiscordRawMessage("discord.2fa-button-deny");

                channel.sendMessageEmbeds(embed.build()).addActionRow(
                    Button.success("login_2fa_approve", btnApprove),
                    Button.danger("login_2fa_deny", btnDeny)
                ).queue();
            });

            // The mark is set right after the message is queued, before Discord confirms delivery.
            pending2fa.put(uuid, true);
            // Seconds become ms, then ticks at 50 ms each: 60 seconds gives 60000 ms and 1200
            // ticks.
            long timeout = configManager.getFeatureSettingLong("account-linking", "2fa.verification-timeout-seconds") * 1000L;

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // A kick happens only if the entry is still present, so removing it before the
                // timeout cancels the kick; an offline player is simply dropped from the map.
                if (pending2fa.containsKey(uuid)) {
                    pending2fa.remove(uuid);
                    var player = plugin.getServer().getPlayer(uuid);
                    if (player != null) {
                        player.kickPlayer(configManager.getMessage("account-linking.2fa-timeout"));
                    }
                }
            }, timeout / 50L);
        });
    }

    public boolean isPending2fa(UUID uuid) {
        return pending2fa.containsKey(uuid);
    }

    public void removePending2fa(UUID uuid) {
        pending2fa.remove(uuid);
    }
}
