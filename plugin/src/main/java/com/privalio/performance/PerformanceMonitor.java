/*
 * Watches server health on a repeating main-thread task and posts a Discord embed when tick rate
 * or heap use crosses configured limits. initialize reads the alert channel from the
 * performance-alerts settings and schedules checkPerformance only when a real channel ID is set.
 * Each check samples TPS and memory and calls sendPerformanceAlert, which builds the embed from
 * config text and queues it through the bot's JDA instance. lastAlertTime, shared between runs,
 * throttles alerts, and shutdown cancels the task using the ID saved by initialize.
 */
package com.privalio.performance;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.libs.jda.api.EmbedBuilder;
import com.privalio.libs.jda.api.entities.channel.concrete.TextChannel;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicLong;

public class PerformanceMonitor {

    private final PrivaLio plugin;
    private final ConfigManager configManager;
    /**
     * Epoch milliseconds of the last alert; starting at 0 means the first breach after startup is
     * not held back by the cooldown.
     */
    private final AtomicLong lastAlertTime;
    /**
     * Stays 0 when initialize returns early, which shutdown uses to skip cancelling.
     */
    private int taskId;

    public PerformanceMonitor(PrivaLio plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.lastAlertTime = new AtomicLong(0);
    }

    public void initialize() {
        String channelId = configManager.getDiscordSetting("performance-alerts", "alert-channel-id");
        // The placeholder value counts as unset, so no task is scheduled and checks never run.
        if (channelId == null || channelId.equals("YOUR_ALERT_CHANNEL_ID")) {
            plugin.getLogger().warning("Performance alert channel ID not set. Performance monitoring disabled.");
            return;
        }

        // Start monitoring task
        int checkInterval = configManager.getDiscordSettingInt("performance-alerts", "check-interval-seconds");
        // Seconds become ticks at 20 per second, so a 30-second interval gives a 600-tick delay
        // and period; runTaskTimer runs the checks on the main server thread.
        taskId = plugin.getServer().getScheduler().runTaskTimer(plugin, this::checkPerformance,
                checkInterval * 20L, checkInterval * 20L).getTaskId();
        plugin.getLogger().info("Performance monitor initialized");
    }

    private void checkPerformance() {
        // Check TPS
        double tps = plugin.getServer().getTPS()[0];
        double tpsThreshold = configManager.getDiscordSettingDouble("performance-alerts", "tps-threshold");

        // Check RAM
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Used heap is total minus free, measured against the JVM maximum: with a 4096 MB max and
        // 3072 MB in use this gives 75.0.
        double ramPercent = usedMemory * 100.0 / maxMemory;
        double ramThreshold = configManager.getDiscordSettingDouble("performance-alerts", "ram-threshold-percent");

        // Check cooldown
        long cooldown = configManager.getDiscordSettingLong("performance-alerts", "alert-cooldown-seconds") * 1000;
        long currentTime = System.currentTimeMillis();

        // Either breach is enough, but an alert only goes out once more than the cooldown has
        // passed since the stored timestamp, which is then moved to now.
        if ((tps < tpsThreshold || ramPercent > ramThreshold) && (currentTime - lastAlertTime.get()) > cooldown) {
            sendPerformanceAlert(tps, ramPercent);
            lastAlertTime.set(currentTime);
        }
    }

    private void sendPerformanceAlert(double tps, double ramPercent) {
        String channelId = configManager.getDiscordSetting("performance-alerts", "alert-channel-id");
        TextChannel channel = plugin.getDiscordBot().getJda().getTextChannelById(channelId);
        // An unknown or uncached channel ID ends the alert silently.
        if (channel == null) return;

        // The configured integer is read as an RGB value, so 16711680 (0xFF0000) gives red.
        int color = configManager.getDiscordSettingInt("performance-alerts", "embed-color");
        String title = configManager.getDiscordSetting("performance-alerts", "embed-title");

        // Get field titles and footer from config
        String fieldTps = configManager.getDiscordRawMessage("discord.performance-field-tps");
        String fieldRam = configManager.getDiscordRawMessage("discord.performance-field-ram");
        String fieldPlayers = configManager.getDiscordRawMessage("discord.performance-field-players");
        String footer = configManager.getDiscordRawMessage("discord.performance-footer");

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(title)
                .setColor(new Color(color))
                .addField(fieldTps, String.format("%.2f", tps), true)
                .addField(fieldRam, String.format("%.2f%%", ramPercent), true)
                .addField(fieldPlayers, String.valueOf(plugin.getServer().getOnlinePlayers().size()), true)
                .setFooter(footer);

        channel.sendMessageEmbeds(embed.build()).queue();
    }

    public void shutdown() {
        if (taskId != 0) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
        plugin.getLogger().info("Performance monitor shut down");
    }
}
