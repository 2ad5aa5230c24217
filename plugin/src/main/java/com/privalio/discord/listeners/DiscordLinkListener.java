/*
 * Links a Discord user to a Minecraft account and hands out link and boost rewards. The /link
 * slash command and the "link_modal" modal both feed a code into handleLinkRequest, which chains
 * asynchronous database steps: resolve the code to a player UUID, refuse an already-linked Discord
 * account, store the link, delete the code, then fire the link event, reply and grant rewards.
 * Boost rewards come from two paths: onGuildMemberUpdateBoostTime covers the start of a boost, and
 * onMessageReceived covers later boost messages from members already boosting.
 */
package com.privalio.discord.listeners;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.database.DatabaseManager;
import com.privalio.libs.jda.api.entities.Member;
import com.privalio.libs.jda.api.entities.MessageEmbed;
import com.privalio.libs.jda.api.entities.channel.ChannelType;
import com.privalio.libs.jda.api.events.guild.member.update.GuildMemberUpdateBoostTimeEvent;
import com.privalio.libs.jda.api.events.interaction.ModalInteractionEvent;
import com.privalio.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import com.privalio.libs.jda.api.events.message.MessageReceivedEvent;
import com.privalio.libs.jda.api.hooks.ListenerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class DiscordLinkListener extends ListenerAdapter {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    public DiscordLinkListener(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // The feature check here replies with a plain configured message; handleLinkRequest
        // repeats the check but answers with an embed.
        if (!event.getName().equals("link")) return;
        if (!configManager.isFeatureEnabled("account-linking")) {
            event.reply(configManager.getDiscordMessage("link-disabled")).setEphemeral(true).queue();
            return;
        }

        String code = event.getOption("code").getAsString();
        // Passing true keeps every reply in this flow visible only to the invoking user.
        handleLinkRequest(event, code, event.getUser().getId(), event.getUser().getName(), true);
    }

    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        if (!event.isFromType(ChannelType.TEXT)) return;
        if (event.getAuthor().isBot()) return;

        // Check if message is a boost message
        if (event.getMessage().getType().name().startsWith("GUILD_MEMBER_BOOST")) {
            // Handle boost reward of a further boost; the first one, which sets the boost time, is
            // rewarded by onGuildMemberUpdateBoostTime
            Member booster = event.getMember();
            // A boost time within one minute before the message marks a first boost, which
            // onGuildMemberUpdateBoostTime already rewards. A boost time two hours back passes and
            // is treated as a further boost; one 30 seconds back is skipped.
            if (booster == null || booster.getTimeBoosted() == null
                    || booster.getTimeBoosted().isAfter(event.getMessage().getTimeCreated().minusMinutes(1))) return;
            final String discordId = event.getAuthor().getId();
            // Only a Discord ID with a stored link resolves to a UUID; unlinked boosters get
            // nothing.
            databaseManager.getMinecraftUuid(discordId).thenAcceptAsync(uuid -> {
                if (uuid != null) {
                    plugin.getRewardManager().giveBoostReward(uuid);
                }
            });
        }
    }

    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        // Unlike the slash path there is no feature pre-check here, so a disabled feature is
        // answered by the embed inside handleLinkRequest.
        if (!event.getModalId().equals("link_modal")) return;
        String code = event.getValue("code_input").getAsString();
        handleLinkRequest(event, code, event.getUser().getId(), event.getUser().getName(), true);
    }

    /**
     * Each nested step starts only after the previous database future completes, and each failing
     * check sends one reply and stops the chain. The event object is kept as Object so replies and
     * the member lookup can be dispatched by its runtime type.
     */
    private void handleLinkRequest(Object eventContext, String code, String discordId, String discordTag, boolean ephemeral) {
        if (!configManager.isFeatureEnabled("account-linking")) {
            MessageEmbed embed = configManager.getDiscordEmbed("link-disabled", null);
            if (eventContext instanceof SlashCommandInteractionEvent slashEvent) {
                slashEvent.replyEmbeds(embed).setEphemeral(true).queue();
            } else if (eventContext instanceof ModalInteractionEvent modalEvent) {
                modalEvent.replyEmbeds(embed).setEphemeral(true).queue();
            } else if (eventContext instanceof MessageReceivedEvent messageEvent) {
                messageEvent.getMessage().replyEmbeds(embed).queue();
            }
            return;
        }
        
        // Validate link code
        databaseManager.getUuidFromCode(code).thenAcceptAsync(uuid -> {
            // A code with no stored player resolves to null.
            if (uuid == null) {
                sendLinkReply(eventContext, configManager.getDiscordEmbed("link-invalid", null), ephemeral);
                return;
            }

            // Check if Discord account is already linked
            databaseManager.isDiscordLinked(discordId).thenAcceptAsync(isLinked -> {
                // One Discord account may hold only one link, so a second link attempt is refused
                // before any write.
                if (isLinked) {
                    sendLinkReply(eventContext, configManager.getDiscordEmbed("link-already-linked", null), ephemeral);
                    return;
                }
                
                OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(uuid);
                String playerName = offlinePlayer.getName();

                // Bukkit can return a null name for a player the server has no record of, and the
                // link needs a name to store.
                if (playerName == null) {
                    sendLinkReply(eventContext, configManager.getDiscordEmbed("link-failed", offlinePlayer), ephemeral);
                    return;
                }

                // Link the accounts
                // Note: We don't have IP address here, so we'll pass empty string
                String ipAddress = "";
                databaseManager.linkAccount(uuid, playerName, discordId, discordTag, ipAddress).thenAcceptAsync(success -> {
                    if (success) {
                        // Delete the used link code
                        databaseManager.deleteLinkCode(uuid).thenRun(() -> {
                            // Runs only after the code is deleted, so the event, the success reply
                            // and the rewards all follow a completed link.
                            plugin.callLinkEvent(playerName, discordId, discordTag);

                            // Create placeholders map
                            Map<String, String> placeholders = new HashMap<>();
                            placeholders.put("player", playerName);
                            placeholders.put("discord_user", discordTag);

                            sendLinkReply(eventContext, configManager.getDiscordEmbed("link-success", offlinePlayer, placeholders), ephemeral);
                            
                            // Give linking reward
                            if(plugin.getRewardManager() != null) {
                                plugin.getRewardManager().giveLinkReward(uuid);

                                // Check if user is boosting and give boost reward
                                Member member = null;
                                // A member who is already boosting when linking receives the boost
                                // reward here as well, since the boost-time and boost-message
                                // paths only reward accounts that are already linked.
                                if (eventContext instanceof SlashCommandInteractionEvent slashEvent) {
                                    member = slashEvent.getMember();
                                } else if (eventContext instanceof ModalInteractionEvent modalEvent) {
                                    member = modalEvent.getMember();
                                } else if (eventContext instanceof MessageReceivedEvent messageEvent) {
                                    member = messageEvent.getMember();
                                }

                                if (member != null && member.getTimeBoosted() != null) {
                                    plugin.getRewardManager().giveBoostReward(uuid);
                                }
                            }
                        });
                    } else {
                        sendLinkReply(eventContext, configManager.getDiscordEmbed("link-failed", plugin.getServer().getOfflinePlayer(uuid)), ephemeral);
                    }
                });
            });
        });
    }

    /**
     * The ephemeral flag applies only to interaction replies; a plain message reply is always
     * visible in the channel.
     */
    private void sendLinkReply(Object eventContext, MessageEmbed embed, boolean ephemeral) {
        if (eventContext instanceof SlashCommandInteractionEvent slashEvent) {
            slashEvent.replyEmbeds(embed).setEphemeral(ephemeral).queue();
        } else if (eventContext instanceof ModalInteractionEvent modalEvent) {
            modalEvent.replyEmbeds(embed).setEphemeral(ephemeral).queue();
        } else if (eventContext instanceof MessageReceivedEvent messageEvent) {
            messageEvent.getMessage().replyEmbeds(embed).queue();
        }
    }

    @Override
    public void onGuildMemberUpdateBoostTime(GuildMemberUpdateBoostTimeEvent event) {
        if (!configManager.getFeatureSettingBoolean("rewards", "boost-rewards.enabled")) return;
        if (event.getUser().isBot()) return;
        
        // Check whether the member started boosting
        if (event.getOldTimeBoosted() == null && event.getNewTimeBoosted() != null) {
             // Only a change from no boost time to a set one counts, so ending a boost or a
             // changed boost time grants nothing.
             final String discordId = event.getUser().getId();
             databaseManager.getMinecraftUuid(discordId).thenAcceptAsync(uuid -> {
                 if (uuid != null) {
                     plugin.getRewardManager().giveBoostReward(uuid);
                 }
             });
        }
    }
}
