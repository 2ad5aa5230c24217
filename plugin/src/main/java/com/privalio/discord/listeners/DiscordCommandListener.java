/*
 * Handles the bot's slash commands: link-setup posts the account-link button in the configured
 * channel, profile shows the Minecraft account linked to a Discord user, and cmd runs a console
 * command for administrators. Feature toggles and message embeds come from ConfigManager. Linked
 * accounts are looked up asynchronously through DatabaseManager, and replies are sent from the
 * lookup callback. The link-setup post carries the button id link_modal, which
 * DiscordButtonListener turns into a modal.
 */
package com.privalio.discord.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;
import com.privalio.libs.jda.api.EmbedBuilder;
import com.privalio.libs.jda.api.Permission;
import com.privalio.libs.jda.api.entities.Message;
import com.privalio.libs.jda.api.entities.MessageEmbed;
import com.privalio.libs.jda.api.entities.User;
import com.privalio.libs.jda.api.entities.channel.concrete.TextChannel;
import com.privalio.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import com.privalio.libs.jda.api.hooks.ListenerAdapter;
import com.privalio.libs.jda.api.interactions.components.buttons.Button;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;

public class DiscordCommandListener extends ListenerAdapter {
    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    public DiscordCommandListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        String command = event.getName();

        // Only link-setup, profile and cmd are dispatched here; this listener ignores any other
        // command name.
        switch (command) {
            case "link-setup":
                handleLinkSetupCommand(event);
                break;
            case "profile":
                handleProfileCommand(event);
                break;
            case "cmd":
                handleCmdCommand(event);
                break;
        }
    }

    /**
     * Refuses unless the console-mirror feature and its execute-commands setting are both on and
     * the caller holds Administrator; otherwise the command runs as the console.
     */
    private void handleCmdCommand(SlashCommandInteractionEvent event) {
        if (!plugin.getConfigManager().isFeatureEnabled("console-mirror") || !plugin.getConfigManager().getFeatureSettingBoolean("console-mirror", "execute-commands")) {
            event.replyEmbeds(configManager.getDiscordEmbed("console-mirror.feature-disabled", null))
                 .setEphemeral(true)
                 .queue();
            return;
        }
        if (!event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            event.replyEmbeds(configManager.getDiscordEmbed("console-mirror.no-permission", null))
                 .setEphemeral(true)
                 .queue();
            return;
        }
        String commandToExecute = event.getOption("command").getAsString();
        
        // dispatchCommand runs on the server thread, and the reply is sent from inside that task,
        // so the interaction is answered only after the command returns. A false result, for
        // example from an unknown command, maps to the warning embed.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            boolean success = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), commandToExecute);
            if (success) {
                event.replyEmbeds(configManager.getDiscordEmbed("console-mirror.success", null))
                     .setEphemeral(true)
                     .queue();
            } else {
                event.replyEmbeds(configManager.getDiscordEmbed("console-mirror.warning", null))
                     .setEphemeral(true)
                     .queue();
            }
        });
    }

    /**
     * Requires the account-linking feature and an Administrator caller, then replaces this bot's
     * earlier link posts in the configured channel with a fresh embed and button.
     */
    private void handleLinkSetupCommand(SlashCommandInteractionEvent event) {
        if (!configManager.isFeatureEnabled("account-linking")) {
            event.replyEmbeds(configManager.getDiscordEmbed("link-disabled", null))
                 .setEphemeral(true)
                 .queue();
            return;
        }

        // getMember is null when the command is used outside a guild, and that case is treated as
        // lacking permission.
        if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            event.replyEmbeds(configManager.getDiscordEmbed("no-permission", null)).setEphemeral(true).queue();
            return;
        }

        // The reply is deferred as ephemeral because the history fetch and the new post can
        // outlast Discord's initial response window; every later message goes through the hook.
        event.deferReply(true).queue();

        String channelId = configManager.getDiscordSetting("account-linking", "link-channel-id");
        if (channelId == null || channelId.isEmpty()) {
            event.getHook().sendMessageEmbeds(configManager.getDiscordEmbed("setup.link-channel-not-configured", null))
                 .setEphemeral(true).queue();
            return;
        }

        TextChannel linkChannel = event.getJDA().getTextChannelById(channelId);
        if (linkChannel == null) {
            event.getHook().sendMessageEmbeds(configManager.getDiscordEmbed("setup.link-channel-not-found", null))
                 .setEphemeral(true).queue();
            return;
        }

        String buttonText = configManager.getDiscordRawMessage("discord.link-setup-button");
        MessageEmbed embed = configManager.getDiscordEmbed("link-setup-embed", null);
        
        // Remove earlier link buttons posted by this bot before sending a new one
        linkChannel.getIterableHistory().takeAsync(50).thenAccept(messages -> {
            // Only the 50 most recent messages are scanned, so older link posts stay. A message is
            // chosen only if this bot wrote it and its first action row holds a button with id
            // link_modal.
            List<Message> toDelete = new ArrayList<>();
            for (Message msg : messages) {
                if (msg.getAuthor().getId().equals(event.getJDA().getSelfUser().getId()) && !msg.getActionRows().isEmpty()) {
                    if (msg.getActionRows().get(0).getButtons().stream().anyMatch(b -> "link_modal".equals(b.getId()))) {
                        toDelete.add(msg);
                    }
                }
            }
            
            if (!toDelete.isEmpty()) {
                // A single message is deleted directly. Several are passed to purgeMessages, which
                // takes a list and deletes in bulk where possible.
                if (toDelete.size() == 1) {
                    toDelete.get(0).delete().queue();
                } else {
                    linkChannel.purgeMessages(toDelete);
                }
            }
            
            // The new post is sent without waiting for the deletions to finish, and the admin
            // learns the outcome through the deferred hook.
            linkChannel.sendMessageEmbeds(embed)
                    .addActionRow(Button.primary("link_modal", buttonText))
                    .queue(
                            success -> event.getHook().sendMessageEmbeds(configManager.getDiscordEmbed("setup.success", null)).setEphemeral(true).queue(),
                            failure -> event.getHook().sendMessageEmbeds(configManager.getDiscordEmbed("setup.failed", null)).setEphemeral(true).queue()
                    );
        }).exceptionally(failure -> {
            // Reached when the history fetch fails or the callback above throws, so the admin
            // still gets the failure embed.
            event.getHook().sendMessageEmbeds(configManager.getDiscordEmbed("setup.failed", null)).setEphemeral(true).queue();
            return null;
        });
    }

    private void handleProfileCommand(SlashCommandInteractionEvent event) {
        if (!configManager.isFeatureEnabled("profile")) {
            event.replyEmbeds(configManager.getDiscordEmbed("profile-disabled", null)).setEphemeral(true).queue();
            return;
        }

        User user = event.getUser();
        // With no user option, the caller's own profile is shown.
        if (event.getOption("user") != null) {
            user = event.getOption("user").getAsUser();
        }

        String discordId = user.getId();
        // A final copy is needed because user may be reassigned above, and the lambda can capture
        // only effectively final variables.
        User finalUser = user;

        databaseManager.getMinecraftUuid(discordId).thenAcceptAsync(uuid -> {
            if (uuid == null) {
                event.replyEmbeds(configManager.getDiscordEmbed("profile-not-linked", null))
                     .setEphemeral(true).queue();
                return;
            }

            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(uuid);
            String playerName = offlinePlayer.getName();
            String uuidString = uuid.toString();

            MessageEmbed baseEmbed = configManager.getDiscordEmbed("profile-embed", offlinePlayer);
            EmbedBuilder builder = new EmbedBuilder(baseEmbed);
            
            // getName can be null for a UUID the server has never seen, hence the "Unknown"
            // fallback. The three fields are inline so they sit side by side.
            builder.addField(configManager.getDiscordRawMessage("discord.profile-field-name"), playerName != null ? playerName : "Unknown", true);
            builder.addField(configManager.getDiscordRawMessage("discord.profile-field-uuid"), uuidString, true);
            builder.addField(configManager.getDiscordRawMessage("discord.profile-field-discord"), finalUser.getName(), true);

            event.replyEmbeds(builder.build()).setEphemeral(true).queue();
        });
    }
}
