/*
 * Mirrors server console output to a Discord webhook when the console-mirror feature is enabled.
 * start() attaches a Log4j appender to the root logger, and the appender pushes each rendered
 * event into a synchronized buffer. The ServerCommandEvent handler adds console commands to the
 * same buffer. An async repeating task drains the buffer, strips ANSI codes, packs lines into
 * chunks and posts each chunk as a code block through its own CompletableFuture. stop() detaches
 * the appender, cancels the task and flushes whatever is left.
 */
package com.privalio.console;

import com.privalio.PrivaLio;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerCommandEvent;

public class ConsoleManager implements Listener {
    private final PrivaLio plugin;

    private ConsoleAppender appender;
    /**
     * Shared by logging threads, the command handler and the async flush task, so every read or
     * write locks on it.
     */
    private final List<String> logBuffer = new ArrayList<>();
    /**
     * -1 means no task is scheduled, so stop() skips cancelTask when start() returned early or
     * stop() already ran.
     */
    private int taskId = -1;

    public ConsoleManager(PrivaLio plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // When the feature is off nothing is registered, which leaves appender null and taskId -1
        // for stop() to skip.
        if (!plugin.getConfigManager().isFeatureEnabled("console-mirror"))
            return;

        Logger rootLogger = (Logger) LogManager.getRootLogger();

        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("[%d{HH:mm:ss} %level]: %msg")
                .build();

        this.appender = new ConsoleAppender("PrivaLioConsoleAppender", layout, this);
        // The appender is started before it is attached, so it can handle the first event it
        // receives.
        this.appender.start();
        rootLogger.addAppender(appender);

        // Runs flushBuffer off the main thread after a 40-tick delay and then every 40 ticks.
        taskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::flushBuffer, 40L, 40L)
                .getTaskId();
    }

    public void stop() {
        if (appender != null) {
            Logger rootLogger = (Logger) LogManager.getRootLogger();
            rootLogger.removeAppender(appender);
            appender.stop();
            appender = null;
        }

        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }

        // The final flush sends lines buffered since the last timer run; it returns at once if the
        // buffer is empty.
        flushBuffer();
    }

    public void appendLog(String log) {
        synchronized (logBuffer) {
            logBuffer.add(log);
        }
    }

    /**
     * MONITOR priority runs after other handlers, so the cancellation check sees their final
     * decision.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        if (event.isCancelled())
            return;

        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        // Builds the same prefix shape as the appender's layout, so command lines match other
        // console lines.
        appendLog("[" + time + " INFO]: [Console Command]: /" + event.getCommand());
    }

    private void flushBuffer() {
        List<String> toSend;
        // Copying and clearing under the lock lets logging keep appending while the HTTP work runs
        // outside it.
        synchronized (logBuffer) {
            if (logBuffer.isEmpty())
                return;
            toSend = new ArrayList<>(logBuffer);
            logBuffer.clear();
        }

        String webhookUrl = plugin.getConfigManager().getDiscordSetting("console-mirror", "webhook-url");
        // Lines already drained are discarded when the URL is missing, empty or still the
        // placeholder.
        if (webhookUrl == null || webhookUrl.equals("YOUR_WEBHOOK_URL") || webhookUrl.isEmpty())
            return;

        StringBuilder combined = new StringBuilder();

        for (String line : toSend) {
            String cleanLine = line.replaceAll("\u001B\\[[;\\d]*m", ""); // Remove ANSI escape codes
            // The 10 leaves room for the newline and the 8 characters of code fences added later.
            // Example: with 1850 characters collected and a 50-character line, 1850 + 50 + 10 =
            // 1910 > 1900, so the 1850 are sent and the line starts a new chunk.
            if (combined.length() + cleanLine.length() + 10 > 1900) {
                sendToDiscord(webhookUrl, combined.toString());
                combined.setLength(0);
            }
            combined.append(cleanLine).append("\n");
        }

        if (combined.length() > 0) {
            sendToDiscord(webhookUrl, combined.toString());
        }
    }

    private void sendToDiscord(String webhookUrl, String content) {
        final String formattedContent = "```\n" + content + "\n```";

        CompletableFuture.runAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) URI.create(webhookUrl).toURL().openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);

                    // Backslashes are escaped first so the ones added for quotes and newlines are
                    // not doubled; carriage returns are removed.
                    String safeContent = formattedContent
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\t", "\\t")
                            .replace("\r", "");

                    String payload = "{\"content\":\"" + safeContent + "\"}";
                    byte[] body = payload.getBytes(StandardCharsets.UTF_8);

                    // The length is the UTF-8 byte count, which is larger than the character count
                    // for non-ASCII text.
                    connection.setFixedLengthStreamingMode(body.length);

                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }

                    // Non-2xx responses are logged as warnings, while exceptions such as timeouts
                    // are swallowed by the outer catch.
                    int responseCode = connection.getResponseCode();
                    if (responseCode < 200 || responseCode >= 300) {
                        plugin.getLogger().warning("Failed to send console log to Discord. HTTP: " + responseCode);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
        });
    }

    @Plugin(name = "PrivaLioConsoleAppender", category = "Core", elementType = "appender", printObject = true)
    public static class ConsoleAppender extends AbstractAppender {
        private final ConsoleManager manager;

        public ConsoleAppender(String name, Layout<?> layout, ConsoleManager manager) {
            // Passes no filter and no properties, and sets ignoreExceptions to true.
            super(name, null, layout, true, null);
            this.manager = manager;
        }

        @Override
        public void append(LogEvent event) {
            if (manager == null)
                return;
            // Renders the event with the layout given in start(); trim drops the surrounding
            // whitespace.
            String message = new String(getLayout().toByteArray(event), StandardCharsets.UTF_8);
            manager.appendLog(message.trim());
        }
    }
}
