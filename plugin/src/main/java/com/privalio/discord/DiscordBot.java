/*
 * Connects the plugin to Discord: initialize reads the token and presence settings, builds a JDA
 * client with a fixed set of gateway intents, optionally points it at a custom REST base URL and
 * gateway, attaches six listeners, waits for the connection, registers slash commands and starts a
 * repeating presence refresh. The jda field is the shared state: registerSlashCommands,
 * updatePresence and shutdown each do nothing while it is null, and getJda hands it to the rest of
 * the plugin. initialize must run before the other methods have any effect, and shutdown closes
 * the connection.
 */
package com.privalio.discord;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.discord.listeners.DiscordButtonListener;
import com.privalio.discord.listeners.DiscordChatListener;
import com.privalio.discord.listeners.DiscordCommandListener;
import com.privalio.discord.listeners.DiscordConsoleListener;
import com.privalio.discord.listeners.DiscordCustomCommandListener;
import com.privalio.discord.listeners.DiscordLinkListener;
import com.privalio.libs.jda.api.JDA;
import com.privalio.libs.jda.api.JDABuilder;
import com.privalio.libs.jda.api.entities.Activity;
import com.privalio.libs.jda.api.entities.Guild;
import com.privalio.libs.jda.api.interactions.commands.OptionType;
import com.privalio.libs.jda.api.interactions.commands.build.Commands;
import com.privalio.libs.jda.api.requests.GatewayIntent;
import com.privalio.libs.jda.api.requests.RestConfig;
import com.privalio.libs.jda.api.utils.MemberCachePolicy;
import com.privalio.libs.jda.api.utils.SessionControllerAdapter;
import com.privalio.libs.jda.api.utils.cache.CacheFlag;
import com.privalio.utils.PAPIUtil;

import java.util.EnumSet;

import org.bukkit.Bukkit;

public class DiscordBot {
    private final PrivaLio plugin;
    private final ConfigManager configManager;
    /**
     * Null until build() succeeds in initialize, so a skipped or failed start leaves the bot inert
     * rather than throwing in the other methods.
     */
    private JDA jda;

    /**
     * Reads the config manager from the plugin once, so the plugin's ConfigManager must already
     * exist when this object is created.
     */
    public DiscordBot(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Blocks the calling thread in awaitReady until the session is ready. Any exception, including
     * a rejected token or an interrupted wait, is logged and leaves the bot without slash commands
     * or presence updates.
     */
    public void initialize() {
        try {
            String token = configManager.getDiscordToken();
            // A null token or the literal YOUR_BOT_TOKEN_HERE ends startup here with a warning,
            // and jda stays null.
            if (token == null || token.equals("YOUR_BOT_TOKEN_HERE")) {
                plugin.getLogger().warning("Discord bot token not set. Discord features will be disabled.");
                return;
            }

            // Privileged intents must also be enabled for the bot in the Discord Developer Portal
            EnumSet<GatewayIntent> intents = EnumSet.of(
                    GatewayIntent.GUILD_MESSAGES,
                    GatewayIntent.GUILD_MESSAGE_REACTIONS,
                    GatewayIntent.MESSAGE_CONTENT,
                    GatewayIntent.GUILD_MEMBERS,
                    GatewayIntent.GUILD_PRESENCES,
                    GatewayIntent.GUILD_EMOJIS_AND_STICKERS,
                    GatewayIntent.GUILD_MESSAGE_TYPING,
                    GatewayIntent.DIRECT_MESSAGES,
                    GatewayIntent.DIRECT_MESSAGE_REACTIONS,
                    GatewayIntent.DIRECT_MESSAGE_TYPING
            );

            // Member caching for ALL works because GUILD_MEMBERS is in the intent set. The
            // scheduled-event and voice-state caches are switched off, which matches the absence
            // of their intents from the set.
            JDABuilder builder = JDABuilder.createDefault(token, intents)
                    .disableCache(CacheFlag.SCHEDULED_EVENTS, CacheFlag.VOICE_STATE)
                    .setMemberCachePolicy(MemberCachePolicy.ALL);

            // Another Discord API and gateway than Discord's own, when set
            String apiUrl = plugin.getConfig().getString("discord.api-url", "");
            // The gateway override is installed only inside the api-url branch, so gateway-url
            // alone changes nothing. If api-url is set and gateway-url is empty, getGateway
            // returns an empty string.
            String gatewayUrl = plugin.getConfig().getString("discord.gateway-url", "");
            if (apiUrl != null && !apiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }

            String status = configManager.getDiscordStatus();
            String activityType = configManager.getDiscordActivityType();

            // The type is matched case-insensitively, so "watching" and "WATCHING" behave alike;
            // PLAYING and any unrecognised value, such as "STREAMING", fall through to playing.
            // The status text is used raw here, and placeholders are only resolved later by
            // updatePresence.
            switch (activityType.toUpperCase()) {
                case "WATCHING":
                    builder.setActivity(Activity.watching(status));
                    break;
                case "LISTENING":
                    builder.setActivity(Activity.listening(status));
                    break;
                case "COMPETING":
                    builder.setActivity(Activity.competing(status));
                    break;
                case "PLAYING":
                default:
                    builder.setActivity(Activity.playing(status));
                    break;
            }

            // Listeners are added before build so they receive events from the first session; each
            // reads the managers it needs in its own constructor.
            builder.addEventListeners(new DiscordCommandListener(plugin));
            builder.addEventListeners(new DiscordLinkListener(plugin));
            builder.addEventListeners(new DiscordChatListener(plugin));
            builder.addEventListeners(new DiscordCustomCommandListener(plugin));
            builder.addEventListeners(new DiscordButtonListener(plugin));
            builder.addEventListeners(new DiscordConsoleListener(plugin));

            // awaitReady makes the guild cache available before registerSlashCommands walks
            // jda.getGuilds().
            this.jda = builder.build();
            this.jda.awaitReady();
            plugin.getLogger().info("Discord bot connected successfully as " + jda.getSelfUser().getAsTag());

            // Commands are registered only after the bot is ready, and the presence timer starts
            // after that. The first refresh comes one period after startup and replaces the raw
            // builder status with the resolved one.
            registerSlashCommands();

            // Schedule periodic presence updates every 30 seconds (600 ticks)
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updatePresence, 600L, 600L);

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize Discord bot: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The global command list is replaced as a whole, so any global command not listed here is
     * removed. Requests are only queued, so the log line below means they were submitted, not that
     * Discord accepted them.
     */
    private void registerSlashCommands() {
        if (jda == null) return;

        try {
            // First, clear commands from all guilds to ensure they don't remain as old guild-bound commands
            for (Guild guild : jda.getGuilds()) {
                // Calling updateCommands without adding anything replaces the guild's command list
                // with an empty one.
                guild.updateCommands().queue();
            }

            // Then register only global commands
            jda.updateCommands().addCommands(
                    Commands.slash("link-setup", "Start the Discord account linking flow"),
                    Commands.slash("profile", "View a user's Minecraft profile")
                            .addOption(OptionType.USER, "user", "The Discord user", false),
                    Commands.slash("link", "Link your Minecraft account with a code")
                            .addOption(OptionType.STRING, "code", "The code from /link in game", true),
                    Commands.slash("cmd", "Run a server console command")
                            .addOption(OptionType.STRING, "command", "The command to run", true)
            ).queue();
            plugin.getLogger().info("Slash commands registered successfully and guild commands cleared");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to register slash commands: " + e.getMessage());
        }
    }

    /**
     * Runs on a Bukkit async thread from the timer. The status text passes through
     * PAPIUtil.setPlaceholders with no player before being set, and the activity-type mapping
     * matches initialize.
     */
    public void updatePresence() {
        if (jda == null) return;
        String status = PAPIUtil.setPlaceholders(null, configManager.getDiscordStatus());
        String activityType = configManager.getDiscordActivityType();

        switch (activityType.toUpperCase()) {
            case "WATCHING":
                jda.getPresence().setActivity(Activity.watching(status));
                break;
            case "LISTENING":
                jda.getPresence().setActivity(Activity.listening(status));
                break;
            case "COMPETING":
                jda.getPresence().setActivity(Activity.competing(status));
                break;
            case "PLAYING":
            default:
                jda.getPresence().setActivity(Activity.playing(status));
                break;
        }
    }

    public JDA getJda() {
        return jda;
    }

    /**
     * shutdownNow closes the connection without waiting for queued requests. The half-second sleep
     * gives it time to close before unloading continues, and an interrupt during the sleep is
     * re-flagged on the thread.
     */
    public void shutdown() {
        if (jda != null) {
            jda.shutdownNow();
            try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            plugin.getLogger().info("Discord bot shut down");
        }
    }
}
