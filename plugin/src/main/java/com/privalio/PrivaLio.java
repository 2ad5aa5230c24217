/*
 * Plugin entry point. On enable it first rewrites config.yml so its keys match the bundled
 * defaults, then hooks the Vault permission service if one is available. It always builds the
 * database, player cache and Discord bot, and builds each other subsystem only when its feature
 * flag is on, keeping each one in a field that other classes read through the getters. Order
 * matters: the database is initialized before the cache, whose initialize already queries it, and
 * Vault is looked up before role sync, which needs it. reloadConfig repeats the config cleanup and
 * restarts the console mirror and performance monitor, and onDisable stops what was started,
 * closing the database last.
 */
package com.privalio;

import com.privalio.cache.PlayerCacheManager;
import com.privalio.chat.ChatBridgeManager;
import com.privalio.commands.CommandManager;
import com.privalio.config.ConfigManager;
import com.privalio.console.ConsoleManager;
import com.privalio.customcommands.CustomCommandManager;
import com.privalio.database.DatabaseManager;
import com.privalio.discord.DiscordBot;
import com.privalio.events.PrivaLioLinkEvent;
import com.privalio.events.PrivaLioUnlinkEvent;
import com.privalio.link.AccountLinkManager;
import com.privalio.listeners.AccountLinkListener;
import com.privalio.listeners.ChatBridgeListener;
import com.privalio.listeners.DeveloperAPIListener;
import com.privalio.listeners.UpdateCheckerListener;
import com.privalio.performance.PerformanceMonitor;
import com.privalio.placeholder.PrivaLioExpansion;
import com.privalio.rewards.RewardManager;
import com.privalio.rolesync.RoleSyncListener;
import com.privalio.rolesync.RoleSyncManager;
import com.privalio.utils.UpdateChecker;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class PrivaLio extends JavaPlugin {

    /**
     * Set as the very first step of onEnable, so getInstance returns null before that and this
     * plugin afterwards.
     */
    private static PrivaLio instance;
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private DiscordBot discordBot;
    /**
     * Fields for optional features are assigned only inside their feature branch, so they stay
     * null when the flag was off at enable time and callers of the getters must handle null.
     */
    private AccountLinkManager accountLinkManager;
    private ChatBridgeManager chatBridgeManager;
    private RewardManager rewardManager;
    private CustomCommandManager customCommandManager;
    private PerformanceMonitor performanceMonitor;
    private CommandManager commandManager;
    private PlayerCacheManager playerCacheManager;
    /**
     * Stays null when Vault is absent or no permission plugin registered a provider; role sync is
     * skipped in that case.
     */
    private Permission vaultPermission;
    private RoleSyncManager roleSyncManager;
    private ConsoleManager consoleManager;

    @Override
    public void onEnable() {
        // Assigned before any manager is built, so getInstance already works for the rest of
        // startup.
        instance = this;

        // Save default configuration
        saveDefaultConfig();

        // Drop keys from the user config that are no longer present in the internal defaults
        InputStream defaultStream = getResource("config.yml");
        // getResource returns null when the jar has no config.yml; pruning is then skipped, but
        // copying missing keys below still runs.
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // The first getConfig() call loads the file through the overridden reloadConfig, which
            // already prunes and saves once. getKeys(true) lists every nested path, sections
            // included, so a user file holding features.old.enabled is cleared of both
            // features.old and its child when the defaults lack features.old.
            for (String key : getConfig().getKeys(true)) {
                if (!defaultConfig.contains(key)) {
                    getConfig().set(key, null);
                }
            }
        }
        // Add missing default keys
        getConfig().options().copyDefaults(true);
        // With copyDefaults on, the save writes every default key the user file lacks, so the
        // saved file ends up with the same keys as the defaults and keeps the user's values where
        // they exist.
        saveConfig();

        // Initialize configuration manager
        configManager = new ConfigManager(this);
        
        // Try to hook into Vault
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            // rsp is null when Vault is loaded but nothing registered a Permission provider,
            // leaving vaultPermission null.
            RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
            if (rsp != null) {
                vaultPermission = rsp.getProvider();
                getLogger().info("Successfully hooked into Vault!");
            }
        }

        // Initialize database manager
        getLogger().info("Initializing database...");
        // The database must come before the cache, because PlayerCacheManager.initialize
        // immediately queries getDatabaseManager for every online player.
        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();

        // Initialize cache manager
        getLogger().info("Initializing cache manager...");
        playerCacheManager = new PlayerCacheManager(this);
        // Registers the cache listener and starts loading players who are already online, since no
        // join event fires for them.
        playerCacheManager.initialize();

        // Initialize Discord bot
        getLogger().info("Initializing Discord bot...");
        discordBot = new DiscordBot(this);
        // Created regardless of any feature flag, unlike the managers below.
        discordBot.initialize();

        // Initialize account linking system
        if (configManager.isFeatureEnabled("account-linking")) {
            getLogger().info("Enabling account linking...");
            accountLinkManager = new AccountLinkManager(this);
            accountLinkManager.initialize();

            // Register event listener
            Bukkit.getPluginManager().registerEvents(new AccountLinkListener(this), this);
        }

        // Initialize chat bridge
        if (configManager.isFeatureEnabled("chat-bridge")) {
            getLogger().info("Enabling chat bridge...");
            chatBridgeManager = new ChatBridgeManager(this);
            chatBridgeManager.initialize();

            // Register event listener
            Bukkit.getPluginManager().registerEvents(new ChatBridgeListener(this), this);
        }

        // Initialize reward system
        if (configManager.isFeatureEnabled("rewards")) {
            getLogger().info("Enabling reward system...");
            rewardManager = new RewardManager(this);
            rewardManager.initialize();
        }

        // Initialize PlaceholderAPI expansion
        if (configManager.isFeatureEnabled("placeholder-api")) {
            getLogger().info("Enabling PlaceholderAPI expansion...");
            // The flag alone is not enough: PlaceholderAPI must also be enabled. If it is not,
            // only a warning is logged and startup continues.
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                new PrivaLioExpansion(this).register();
            } else {
                getLogger().warning("PlaceholderAPI not found, skipping expansion registration.");
            }
        }

        // Initialize Developer API events
        if (configManager.isFeatureEnabled("developer-api")) {
            getLogger().info("Enabling developer API...");
            Bukkit.getPluginManager().registerEvents(new DeveloperAPIListener(this), this);
        }

        // Initialize custom commands
        if (configManager.isFeatureEnabled("custom-commands")) {
            getLogger().info("Enabling custom commands...");
            customCommandManager = new CustomCommandManager(this);
            customCommandManager.initialize();
        }

        // Initialize performance monitor
        if (configManager.isFeatureEnabled("performance-alerts")) {
            getLogger().info("Enabling performance monitoring...");
            performanceMonitor = new PerformanceMonitor(this);
            performanceMonitor.initialize();
        }

        // Initialize role sync
        if (configManager.isFeatureEnabled("role-sync")) {
            // Depends on the Vault lookup done earlier; without a provider neither the manager nor
            // its listener is created, so getRoleSyncManager returns null.
            if (vaultPermission != null) {
                getLogger().info("Enabling role synchronization...");
                roleSyncManager = new RoleSyncManager(this);
                roleSyncManager.initialize();
                Bukkit.getPluginManager().registerEvents(new RoleSyncListener(this), this);
            } else {
                getLogger().warning("Role sync is enabled but Vault is not installed or configured! Role sync will be disabled.");
            }
        }

        // Register commands
        getLogger().info("Registering commands...");
        commandManager = new CommandManager(this);
        // Built unconditionally, after all the optional managers have been assigned or left null.
        commandManager.initialize();

        // Initialize console mirror
        if (configManager.isFeatureEnabled("console-mirror")) {
            getLogger().info("Enabling console mirror...");
            consoleManager = new ConsoleManager(this);
            consoleManager.start();
            // The same instance is both started and registered as a listener; reloadConfig
            // registers only instances it creates itself, so this one is not registered twice.
            Bukkit.getPluginManager().registerEvents(consoleManager, this);
        }

        // Check for updates
        if (getConfig().getBoolean("features.update-checker.enabled", true)) {
            getLogger().info("Checking for updates...");
            new UpdateChecker(this).getVersion(version -> {
                // Plain string equality, so any difference counts. For example, a running 1.2.0
                // against a fetched 1.2.1 stores 1.2.1 in availableUpdateVersion, while equal
                // strings leave it null.
                if (!this.getDescription().getVersion().equals(version)) {
                    availableUpdateVersion = version;
                    getLogger().info("==========================================");
                    getLogger().info("A new version of PrivaLio is available!");
                    getLogger().info("Current version: " + this.getDescription().getVersion());
                    getLogger().info("New version: " + version);
                    getLogger().info("==========================================");
                } else {
                    getLogger().info("PrivaLio is up to date.");
                }
            });
            
            // Register update checker listener
            Bukkit.getPluginManager().registerEvents(new UpdateCheckerListener(this), this);
        }

        getLogger().info("PrivaLio has been enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Shutdown console mirror
        if (consoleManager != null) {
            // Managers never created because their feature was off are null and skipped; the
            // database is closed after the bot and the monitors that were started after it.
            consoleManager.stop();
        }

        // Shutdown performance monitor
        if (performanceMonitor != null) {
            performanceMonitor.shutdown();
        }

        // Shutdown Discord bot
        if (discordBot != null) {
            discordBot.shutdown();
        }

        // Close database connection
        if (databaseManager != null) {
            databaseManager.close();
        }

        getLogger().info("PrivaLio has been disabled.");
    }

    @Override
    public void reloadConfig() {
        // Validate config.yml before attempting to load it
        File configFile = new File(getDataFolder(), "config.yml");

        // A trial parse detects YAML syntax errors before Bukkit loads the file; when no file
        // exists nothing is checked and the defaults are used.
        if (configFile.exists()) {
            YamlConfiguration checkConfig = new YamlConfiguration();
            try {
                // Only InvalidConfigurationException triggers the backup; any other exception is
                // ignored, and super.reloadConfig then reads the same file.
                checkConfig.load(configFile);
            } catch (InvalidConfigurationException e) {
                // Config is broken! Backup it and generate a fresh default
                getLogger().severe("===========================================");
                getLogger().severe("CRITICAL ERROR: config.yml is broken!");
                getLogger().severe("It contains YAML syntax errors. A backup will be created");
                getLogger().severe("and a fresh default file will be generated.");
                getLogger().severe("===========================================");

                // The timestamp gives each failure its own backup, such as config-broken-<current
                // millis>.yml, and saveResource with replace set to true then writes the bundled
                // default in its place.
                File backup = new File(getDataFolder(), "config-broken-" + System.currentTimeMillis() + ".yml");
                configFile.renameTo(backup);
                saveResource("config.yml", true); // Generate a fresh default
            } catch (Exception e) {
                // Ignore other IO errors, let Bukkit handle them
            }
        }

        // Bukkit reloads the file and attaches the bundled config.yml as defaults, which the
        // pruning and copyDefaults below rely on.
        super.reloadConfig();
        // Drop keys from the user config that are no longer present in the internal defaults
        InputStream defaultStream = getResource("config.yml");
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // Same pruning as in onEnable; this copy also runs on the first getConfig() call
            // during enable.
            for (String key : getConfig().getKeys(true)) {
                if (!defaultConfig.contains(key)) {
                    getConfig().set(key, null);
                }
            }
        }
        // Add missing default keys
        getConfig().options().copyDefaults(true);
        saveConfig();
        
        // Refresh features
        if (consoleManager != null) {
            // Stopping first means the start below always runs on a stopped instance, and turning
            // the flag off leaves the mirror stopped while the instance is kept.
            consoleManager.stop();
        }
        // During the first getConfig() in onEnable, configManager is still null, so this refresh
        // and the one for the performance monitor are skipped there.
        if (configManager != null && configManager.isFeatureEnabled("console-mirror")) {
            if (consoleManager == null) {
                consoleManager = new ConsoleManager(this);
                // Registered only when this creates the instance, so an instance already
                // registered in onEnable does not get a second listener.
                Bukkit.getPluginManager().registerEvents(consoleManager, this);
            }
            consoleManager.start();
        }
        
        if (discordBot != null) {
            // The bot is not restarted on reload; only its presence is refreshed.
            discordBot.updatePresence();
        }
        
        if (performanceMonitor != null) {
            // Same stop-then-initialize pattern as the console mirror, reusing one instance across
            // reloads.
            performanceMonitor.shutdown();
        }
        if (configManager != null && configManager.isFeatureEnabled("performance-alerts")) {
            if (performanceMonitor == null) {
                performanceMonitor = new PerformanceMonitor(this);
            }
            performanceMonitor.initialize();
        }
    }

    public static PrivaLio getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }

    public ChatBridgeManager getChatBridgeManager() {
        return chatBridgeManager;
    }

    public RewardManager getRewardManager() {
        return rewardManager;
    }

    public CustomCommandManager getCustomCommandManager() {
        return customCommandManager;
    }

    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public void callLinkEvent(String playerName, String discordId, String discordTag) {
        // runTask runs the lambda on the main server thread on a later tick, so these methods may
        // be called from async callbacks while listeners still receive the event synchronously.
        // The caller returns before the event fires.
        Bukkit.getScheduler().runTask(this, () -> {
            PrivaLioLinkEvent event = new PrivaLioLinkEvent(playerName, discordId, discordTag);
            Bukkit.getPluginManager().callEvent(event);
        });
    }

    public void callUnlinkEvent(String playerName, String discordId, String discordTag) {
        Bukkit.getScheduler().runTask(this, () -> {
            PrivaLioUnlinkEvent event = new PrivaLioUnlinkEvent(playerName, discordId, discordTag);
            Bukkit.getPluginManager().callEvent(event);
        });
    }

    public Permission getVaultPermission() {
        return vaultPermission;
    }

    public PlayerCacheManager getPlayerCacheManager() {
        return playerCacheManager;
    }

    public RoleSyncManager getRoleSyncManager() {
        return roleSyncManager;
    }

    public ConsoleManager getConsoleManager() {
        return consoleManager;
    }

    /**
     * Holds the fetched version only when it differs from the running one; stays null when the
     * checker is disabled, has not answered yet, or reports the same version.
     */
    private String availableUpdateVersion = null;

    public String getAvailableUpdateVersion() {
        return availableUpdateVersion;
    }
}
