package com.privalio;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.privalio.stubs.discord.DiscordStandIn;
import com.privalio.stubs.server.StandInServer;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;

/** PrivaLio enabled in the stand-in server, with the Discord stand-in when asked, as the job tests drive them. */
final class Env implements AutoCloseable {

    static final String ALICE = "200000000000000002", BOB = "200000000000000003", CAROL = "200000000000000004";
    static final String CHAT = "300000000000000001", LINK = "300000000000000002", CONSOLE = "300000000000000003",
            ALERTS = "300000000000000004", GENERAL = "300000000000000006", VIP = "400000000000000004";

    final File data;
    final DiscordStandIn discord;
    final StandInServer server;
    final PrivaLio plugin;

    /**
     * @param settings path, value pairs set in config.yml over the bundled one; a path "file:NAME" writes the
     *                 value as the text of data folder file NAME instead
     */
    Env(String name, boolean withDiscord, Object... settings) throws Exception {
        File dir = new File("target/env/" + name);
        if (dir.exists()) {
            try (var files = Files.walk(dir.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        data = new File(dir, "plugins/PrivaLio");
        data.mkdirs();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        discord = withDiscord ? DiscordStandIn.start(null) : null;
        if (discord != null) {
            set(config, "discord.token", "standin-bot-token", "discord.api-url", discord.apiUrl(),
                    "discord.gateway-url", discord.gatewayUrl(),
                    "features.account-linking.discord.link-channel-id", LINK,
                    "features.chat-bridge.enabled", true, "features.chat-bridge.discord.chat-channel-id", CHAT,
                    "features.chat-bridge.discord.webhook-url", discord.webhookUrl("chat"),
                    "features.console-mirror.enabled", true, "features.console-mirror.execute-commands", true,
                    "features.console-mirror.discord.webhook-url", discord.webhookUrl("console"),
                    "features.console-mirror.discord.channel-id", CONSOLE,
                    "features.suggestions.discord.webhook-url", discord.webhookUrl("suggestions"));
        }
        set(config, settings);
        config.save(new File(data, "config.yml"));
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i].toString().startsWith("file:")) {
                File file = new File(data, settings[i].toString().substring(5));
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), settings[i + 1].toString());
            }
        }
        server = StandInServer.start(dir);
        plugin = (PrivaLio) server.enable(getClass().getClassLoader());
    }

    private static void set(YamlConfiguration config, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (!pairs[i].toString().startsWith("file:")) {
                config.set(pairs[i].toString(), pairs[i + 1]);
            }
        }
    }

    /** The message of a language key as a player gets it, up to its first placeholder. */
    String msg(String key) {
        return plugin.getConfigManager().getMessage(key).split("\\{")[0];
    }

    /** Runs a server console line; returns the first line printed from then on that contains expected. */
    String server(String line, String expected) {
        int from = server.output().size();
        server.console(line);
        return expected == null ? null : await(server::output, from, expected);
    }

    /** Plays a Discord user's console line; returns the first Discord line from then on that contains expected. */
    String discord(String line, String expected) {
        int from = discord.output().size();
        discord.command(line);
        return expected == null ? null : await(discord::output, from, expected);
    }

    /** The player runs the command line; returns the first message from then on that the player gets containing expected. */
    String as(String name, String command, String expected) {
        return server("as " + name + " " + command, "[to " + name + "] " + expected);
    }

    /** The online player's /link code, checked to be code-length letters and digits. */
    String code(String name) {
        String reply = "[to " + name + "] " + msg("account-linking.link-generated");
        String code = server("as " + name + " link", reply).substring(reply.length()).split("§")[0];
        assertTrue(code.matches("[A-Z0-9]{6}"), code);
        return code;
    }

    /** Joins the player from the address unless online, links it to the Discord user with its /link code and Discord's /link, up to the logged link event. */
    void link(String name, String address, String user) {
        server("join " + name + " " + address, null);
        String code = code(name);
        int from = server.output().size();
        discord("slash " + user + " " + LINK + " link code=" + code, "now linked to " + name + ".");
        await(server::output, from, "Link event called: " + name + " -> ");
    }

    /** Waits up to 15 s for a line at or after index from that contains text. */
    static String await(Supplier<List<String>> output, int from, String text) {
        long end = System.currentTimeMillis() + 15_000;
        List<String> lines;
        do {
            lines = output.get();
            for (int i = from; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    return lines.get(i);
                }
            }
            sleep(25);
        } while (System.currentTimeMillis() < end);
        return fail("No line with \"" + text + "\" after line " + from + " in:\n"
                + String.join("\n", lines.subList(Math.min(from, lines.size()), lines.size())));
    }

    /** The lines at or after index from that contain text, after waiting ms milliseconds. */
    static List<String> after(Supplier<List<String>> output, int from, String text, long ms) {
        sleep(ms);
        List<String> lines = output.get();
        return lines.subList(Math.min(from, lines.size()), lines.size()).stream().filter(l -> l.contains(text)).toList();
    }

    /** The value after key= in a printed line, e.g. id(line, "msg"). */
    static String id(String line, String key) {
        return line.split(" " + key + "=")[1].split(" ")[0];
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop();
        if (discord != null) {
            discord.stop();
        }
    }
}
