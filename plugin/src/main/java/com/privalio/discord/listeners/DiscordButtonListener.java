/*
 * Answers Discord button clicks: the link button opens a modal asking for a link code, and the 2FA
 * buttons confirm or cancel turning two-factor on or off, or approve or deny a pending login. The
 * 2FA handlers first resolve the clicker's Discord id to a linked Minecraft UUID through
 * DatabaseManager. In the async callbacks they then edit the prompt into a result embed with its
 * buttons removed, update the database or the pending-login set held by AccountLinkManager, and
 * notify or kick the online player. Button ids are the contract between these handlers and the
 * messages that carry the buttons.
 */
package com.privalio.discord.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;
import com.privalio.libs.jda.api.EmbedBuilder;
import com.privalio.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.privalio.libs.jda.api.hooks.ListenerAdapter;
import com.privalio.libs.jda.api.interactions.components.text.TextInput;
import com.privalio.libs.jda.api.interactions.components.text.TextInputStyle;
import com.privalio.libs.jda.api.interactions.modals.Modal;

import java.awt.Color;

import org.bukkit.entity.Player;

public class DiscordButtonListener extends ListenerAdapter {
    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    public DiscordButtonListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Buttons without a custom id, such as URL buttons, have a null id and are ignored.
        String buttonId = event.getButton().getId();
        if (buttonId == null) return;

        // The modal reuses the id link_modal, and the text input id code_input is the key under
        // which a submission carries the code. The code must be 4 to 10 characters, so Discord
        // rejects a 3-character entry before it is submitted. This branch does not return, but no
        // 2FA id below equals link_modal, so nothing else runs.
        if (buttonId.equals("link_modal")) {
            String title = configManager.getDiscordRawMessage("discord.link-modal-title");
            String label = configManager.getDiscordRawMessage("discord.link-modal-input-label");
            String placeholder = configManager.getDiscordRawMessage("discord.link-modal-input-placeholder");

            TextInput codeInput = TextInput.create("code_input", label, TextInputStyle.SHORT)
                    .setPlaceholder(placeholder)
                    .setRequired(true)
                    .setMinLength(4)
                    .setMaxLength(10)
                    .build();

            Modal modal = Modal.create("link_modal", title)
                    .addActionRow(codeInput)
                    .build();

            event.replyModal(modal).queue();
        }
        
        // 2FA Interactions
        if (buttonId.equals("enable_2fa_yes")) {
            // Each id sets the two flags. The enable or disable prefix sets enabling, the yes or
            // no suffix sets confirmed, and the login approve or deny ids set approved.
            handle2faSetup(event, true, true);
        } else if (buttonId.equals("enable_2fa_no")) {
            handle2faSetup(event, true, false);
        } else if (buttonId.equals("disable_2fa_yes")) {
            handle2faSetup(event, false, true);
        } else if (buttonId.equals("disable_2fa_no")) {
            handle2faSetup(event, false, false);
        } else if (buttonId.equals("login_2fa_approve")) {
            handle2faLogin(event, true);
        } else if (buttonId.equals("login_2fa_deny")) {
            handle2faLogin(event, false);
        }
    }
    
    /**
     * Every reply is sent from the lookup callback. For disable_2fa_no, enabling and confirmed are
     * both false, so the message shows the disable-cancelled text and the database is not touched.
     */
    private void handle2faSetup(ButtonInteractionEvent event, boolean enabling, boolean confirmed) {
        String discordId = event.getUser().getId();
        databaseManager.getMinecraftUuid(discordId).thenAcceptAsync(uuid -> {
            if (uuid == null) {
                // With no linked account, an ephemeral reply is sent instead of an edit, so the
                // original prompt and its buttons stay in place.
                event.replyEmbeds(configManager.getDiscordEmbed("2fa-not-linked", null)).setEphemeral(true).queue();
                return;
            }
            
            if (!confirmed) {
                String cancelMsg = enabling ? 
                        configManager.getDiscordMessage("2fa-setup-enable-cancelled") :
                        configManager.getDiscordMessage("2fa-setup-disable-cancelled");
                // Editing the message that carries the button and clearing its components removes
                // the yes/no buttons, so the prompt cannot be answered twice; setContent("")
                // empties any text above the embed.
                event.editMessageEmbeds(new EmbedBuilder()
                        .setColor(new Color(15158332))
                        .setDescription(cancelMsg)
                        .build())
                        .setComponents()
                        .setContent("")
                        .queue();
                return;
            }
            
            // Only a confirmed choice reaches the database, and the stored flag becomes the value
            // of enabling: true for enable, false for disable.
            databaseManager.set2faEnabled(uuid, enabling).thenAcceptAsync(success -> {
                if (success) {
                    String successMsg = enabling ?
                            configManager.getDiscordMessage("2fa-setup-enable-success") :
                            configManager.getDiscordMessage("2fa-setup-disable-success");
                    
                    event.editMessageEmbeds(new EmbedBuilder()
                            .setColor(new Color(3066993))
                            .setDescription(successMsg)
                            .build())
                            .setComponents()
                            .setContent("")
                            .queue();
                            
                    // The in-game notice is sent only if the player is online on this server.
                    Player player = plugin.getServer().getPlayer(uuid);
                    if (player != null) {
                        player.sendMessage(enabling ? 
                                configManager.getMessage("account-linking.2fa-enabled") :
                                configManager.getMessage("account-linking.2fa-disabled-msg"));
                    }
                } else {
                    // On failure the prompt keeps its buttons, and the user gets an ephemeral
                    // failure embed instead.
                    event.replyEmbeds(configManager.getDiscordEmbed("2fa-setup-failed", plugin.getServer().getOfflinePlayer(uuid)))
                            .setEphemeral(true)
                            .queue();
                }
            });
        });
    }
    
    /**
     * A click is acted on only while the UUID is still pending in AccountLinkManager. Both
     * outcomes remove that entry, so any later click for the same login lands in the expired
     * branch.
     */
    private void handle2faLogin(ButtonInteractionEvent event, boolean approved) {
        String discordId = event.getUser().getId();
        databaseManager.getMinecraftUuid(discordId).thenAcceptAsync(uuid -> {
            if (uuid == null) {
                event.replyEmbeds(configManager.getDiscordEmbed("2fa-not-linked", null)).setEphemeral(true).queue();
                return;
            }
            
            // With no pending request, for example because it was already answered or cleared, the
            // prompt is edited to the expired text and loses its buttons.
            if (!plugin.getAccountLinkManager().isPending2fa(uuid)) {
                String expiredMsg = configManager.getDiscordMessage("2fa-login-expired");
                event.editMessageEmbeds(new EmbedBuilder()
                        .setColor(new Color(15105570))
                        .setDescription(expiredMsg)
                        .build())
                        .setComponents()
                        .setContent("")
                        .queue();
                return;
            }
            
            if (approved) {
                Player player = plugin.getServer().getPlayer(uuid);
                String ip = player != null ? player.getAddress().getAddress().getHostAddress() : "0.0.0.0";
                
                // The pending entry is removed and the prompt edited only once the session-update
                // future completes.
                databaseManager.update2faSession(uuid, ip).thenAcceptAsync(success -> {
                    plugin.getAccountLinkManager().removePending2fa(uuid);
                    
                    String approvedMsg = configManager.getDiscordMessage("2fa-login-approved");
                    event.editMessageEmbeds(new EmbedBuilder()
                            .setColor(new Color(3066993))
                            .setDescription(approvedMsg)
                            .build())
                            .setComponents()
                            .setContent("")
                            .queue();
                            
                    // player was captured before the database call, so the notice goes to the
                    // Player object that was online at click time.
                    if (player != null) {
                        player.sendMessage(configManager.getMessage("account-linking.2fa-verified"));
                    }
                });
            } else {
                // A denial clears the pending entry at once, with no database write.
                plugin.getAccountLinkManager().removePending2fa(uuid);
                
                String deniedMsg = configManager.getDiscordMessage("2fa-login-denied");
                event.editMessageEmbeds(new EmbedBuilder()
                        .setColor(new Color(15158332))
                        .setDescription(deniedMsg)
                        .build())
                        .setComponents()
                        .setContent("")
                        .queue();
                        
                Player player = plugin.getServer().getPlayer(uuid);
                if (player != null) {
                    // The kick is moved onto the main server thread because this callback runs on
                    // an async executor and Bukkit expects player kicks there.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.kickPlayer(configManager.getMessage("account-linking.2fa-kick-denied"));
                    });
                }
            }
        });
    }
}
