package com.privalio;

import static com.privalio.Env.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privalio.events.PrivaLioLinkEvent;
import com.privalio.events.PrivaLioUnlinkEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The server-side jobs on one server with Discord; the test class also listens as a plugin. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerJobsTest implements Listener {

    /**
     * Config paths that linkCommand changes at runtime through plugin.getConfig() and then
     * restores.
     */
    private static final String ANTI_ALT = "features.account-linking.discord.strict-security.anti-alt.enabled",
            EXPIRY = "features.account-linking.discord.code-expiry-minutes";
    /**
     * A copy-on-write list, because the handlers add to it on the server thread while developerApi
     * streams it from the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private HttpServer versions;
    private Env env;

    @BeforeAll
    void start() throws Exception {
        // Port 0 binds any free port, and the update-checker URL below is built from the port
        // actually bound.
        versions = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        versions.createContext("/", x -> {
            // The length 5 is the byte count of "9.9.9", and this context answers every path,
            // including /version.
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("9.9.9".getBytes());
            x.close();
        });
        versions.start();
        // The reward commands are "say" lines, so each reward run shows up in the output as a
        // console broadcast with the player name filled in.
        env = new Env("server-jobs", true,
                "features.update-checker.url", "http://127.0.0.1:" + versions.getAddress().getPort() + "/version",
                "commands.link.aliases", List.of("connect"), "commands.two-factor.name", "tfa",
                "features.rewards.link-rewards.enabled", true, "features.rewards.link-rewards.commands", List.of("say linked {player}"),
                "features.rewards.boost-rewards.enabled", true, "features.rewards.boost-rewards.commands", List.of("say boosted {player}"));
        // Registering under env.plugin lets the two handlers receive the plugin's events.
        Bukkit.getPluginManager().registerEvents(this, env.plugin);
    }

    @AfterAll
    void stop() {
        env.close();
        versions.stop(0);
    }

    @EventHandler
    public void onLink(PrivaLioLinkEvent e) {
        // The thread name is recorded so developerApi can check that the event was fired on
        // "Server thread".
        events.add("link " + e.getPlayerName() + " " + e.getDiscordId() + " " + e.getDiscordTag() + " " + Thread.currentThread().getName());
    }

    @EventHandler
    public void onUnlink(PrivaLioUnlinkEvent e) {
        events.add("unlink " + e.getPlayerName() + " " + e.getDiscordId() + " " + e.getDiscordTag() + " " + Thread.currentThread().getName());
    }

    /**
     * The index is taken before the command so that the event log line, which may come after the
     * reply, is searched for only from this unlink onwards.
     */
    private void unlink(String name) {
        int from = env.server.output().size();
        env.server("as " + name + " unlink", "[to " + name + "] " + env.msg("account-linking.unlink-success"));
        await(env.server::output, from, "Unlink event called: " + name + " -> ");
    }

    /**
     * Unlike getConfig().set, this changes the file on disk, which the plugin only reads again on
     * /privalio reload.
     */
    private static void edit(File file, String path, Object value) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
    }

    /** settings.language picks lang/<code>.yml, an unknown code falls back to en; the prefix and § colours. */
    @Test
    void language() {
        // Ada is not linked, so /unlink answers with the not-linked message in whichever language
        // is current.
        env.server("join Ada", null);
        try {
            // The language is set on the loaded config without a reload, and the very next reply
            // already uses the German file.
            env.plugin.getConfig().set("settings.language", "de");
            env.as("Ada", "unlink", "§8[§9PrivaLio§8] §7§cDein Konto ist nicht verknüpft.");
            // No language file exists for "xx", so the reply falls back to English.
            env.plugin.getConfig().set("settings.language", "xx");
            env.as("Ada", "unlink", "§8[§9PrivaLio§8] §7§cYour account is not linked.");
        } finally {
            env.plugin.getConfig().set("settings.language", "en");
        }
    }

    /** /privalio reload reads config.yml and the languages again and refreshes the presence; no privalio.admin: no-permission. */
    @Test
    void reload() throws Exception {
        env.server("op Oli", null);
        env.server("join Oli", null);
        env.server("join Pat", null);
        // Pat was never opped, so he lacks privalio.admin and gets no-permission.
        env.as("Pat", "privalio reload", env.msg("general.no-permission"));
        File config = new File(env.data, "config.yml");
        edit(config, "settings.language", "tr");
        edit(config, "discord.status", "Reloaded");
        edit(new File(env.data, "lang/tr.yml"), "general.reload-success", "&aYeniden!");
        // The Discord index is taken before the reload so that only a presence update sent by this
        // reload can match.
        int from = env.discord.output().size();
        try {
            env.as("Oli", "privalio reload", "§8[§9PrivaLio§8] §7§aYeniden!");
            await(env.discord::output, from, "activity=PLAYING \"Reloaded\"");
        } finally {
            // Only the language is put back; discord.status stays "Reloaded" in the file for later
            // reloads.
            edit(config, "settings.language", "en");
            env.server("privalio reload", "Configuration and languages reloaded.");
        }
    }

    /** commands.* name and aliases become commands, without "privalio:" entries. */
    @Test
    void commandNames() {
        env.server("join Quin", null);
        env.as("Quin", "connect", env.msg("account-linking.link-generated"));
        // tfa is the renamed two-factor command, and for a player with no link it replies with the
        // unlink-not-linked message.
        env.as("Quin", "tfa", env.msg("account-linking.unlink-not-linked"));
        env.as("Quin", "two-factor", "Unknown command: two-factor");
        // Neither the old command name nor the namespaced "privalio:" form is registered as a
        // command.
        env.as("Quin", "privalio:link", "Unknown command: privalio:link");
    }

    /** /link gives a code that links on Discord; then link-already-linked; console: player-only; anti-alt; expiry. */
    @Test
    void linkCommand() {
        env.server("join Finn 10.0.0.7", null);
        env.link("Finn", "127.0.0.1", CAROL);
        env.as("Finn", "link", env.msg("account-linking.link-already-linked"));
        // Run from the console with no player, /link answers player-only.
        env.server("link", env.msg("general.player-only"));
        env.plugin.getConfig().set(ANTI_ALT, true);
        try {
            env.server("join Gus 10.0.0.7", null);
            env.server("join Hal 10.0.0.8", null);
            // A single index serves both absence checks below, so each one covers the whole
            // anti-alt section.
            int from = env.server.output().size();
            env.server("as Gus link", "[to Gus] " + env.msg("account-linking.anti-alt-banned"));
            // Besides the banned reply, no link code reaches Gus within 300 ms.
            assertEquals(List.of(), after(env.server::output, from, "[to Gus] " + env.msg("account-linking.link-generated"), 300));
            env.plugin.getConfig().set(EXPIRY, 0);
            env.discord("slash " + BOB + " " + LINK + " link code=" + env.code("Hal"), "invalid or has expired");
            assertEquals(List.of(), after(env.server::output, from, "[to Hal] " + env.msg("account-linking.anti-alt-banned"), 300));
        } finally {
            env.plugin.getConfig().set(ANTI_ALT, false);
            env.plugin.getConfig().set(EXPIRY, 10);
        }
        unlink("Finn");
    }

    /** /unlink removes the link, answers unlink-success and fires the unlink event; then unlink-not-linked. */
    @Test
    void unlinkCommand() {
        env.link("Eve", "127.0.0.1", CAROL);
        unlink("Eve");
        env.as("Eve", "unlink", env.msg("account-linking.unlink-not-linked"));
    }

    /** /unlink <player> drops the player's pending 2FA; not linked or unknown: unlink-player-not-linked; no permission. */
    @Test
    void unlinkOthers() {
        env.server("op Ivy", null);
        env.server("join Ivy", null);
        env.link("Hana", "127.0.0.1", BOB);
        int from = env.discord.output().size(), at = env.server.output().size();
        env.server("as Hana tfa", "[to Hana] " + env.msg("account-linking.2fa-enable-request"));
        // The enable_2fa_yes button's message id is read from the "msg=" field of the Discord
        // line, and BOB clicks it.
        env.discord("click " + BOB + " " + id(await(env.discord::output, from, "enable_2fa_yes"), "msg") + " enable_2fa_yes", null);
        await(env.server::output, at, "[to Hana] " + env.msg("account-linking.2fa-enabled"));
        env.server("quit Hana", null);
        from = env.discord.output().size();
        // Rejoining from a new address sends a login approval to Discord, and until it is
        // approved, the move attempt below is cancelled.
        env.server("join Hana 10.0.0.9", null);
        await(env.discord::output, from, "login_2fa_approve");
        assertEquals("[act Hana move] cancelled", env.server("act Hana move", "[act Hana move]"));
        at = env.server.output().size();
        // msg stops at the first placeholder, so the expected reply is that text with the name and
        // its §a colour code after it.
        env.as("Ivy", "unlink Hana", env.msg("account-linking.unlink-admin-success") + "Hana§a.");
        // "bob" is the Discord tag of BOB as it appears in the event log line.
        await(env.server::output, at, "Unlink event called: Hana -> bob");
        // After the admin unlink, the pending login approval no longer holds Hana, and her move is
        // allowed.
        assertEquals("[act Hana move] allowed", env.server("act Hana move", "[act Hana move]"));
        env.as("Ivy", "unlink Hana", env.msg("account-linking.unlink-player-not-linked"));
        env.as("Ivy", "unlink Nobody", env.msg("account-linking.unlink-player-not-linked"));
        // Hana is not an op, so running /unlink on another player gives no-permission.
        env.as("Hana", "unlink Ivy", env.msg("general.no-permission"));
    }

    /** The three placeholders of the player, asked until they read expected (the cache fills asynchronously on join). */
    private void papi(String name, String expected) {
        String line, want = "[papi " + name + "] " + expected;
        // Each pass sends the placeholders and takes the first reply, waiting 50 ms between
        // passes; after 15 s the last reply is asserted, so a value that never settles fails with
        // what was actually read.
        for (long end = System.currentTimeMillis() + 15_000; ; sleep(50)) {
            line = env.server("papi " + name + " %privalio_linked% %privalio_discord_tag% %privalio_discord_id%", "[papi ");
            if (line.equals(want) || System.currentTimeMillis() > end) {
                break;
            }
        }
        assertEquals(want, line);
    }

    /** %privalio_linked%, %privalio_discord_tag%, %privalio_discord_id% follow link, quit and join, unlink. */
    @Test
    void placeholders() {
        env.server("join Jon", null);
        // An unlinked player reads "no", and both the tag and the id read "Not linked".
        papi("Jon", "no Not linked Not linked");
        env.link("Jon", "127.0.0.1", BOB);
        papi("Jon", "yes bob " + BOB);
        // Quitting and joining again checks that the values are loaded back after a rejoin, not
        // only kept from the link.
        env.server("quit Jon", null);
        env.server("join Jon", null);
        papi("Jon", "yes bob " + BOB);
        unlink("Jon");
        papi("Jon", "no Not linked Not linked");
    }

    /** Link and unlink call PrivaLioLinkEvent / PrivaLioUnlinkEvent on the main thread for other plugins; logged. */
    @Test
    void developerApi() {
        env.link("Kim", "127.0.0.1", ALICE);
        unlink("Kim");
        // Filtering on " Kim " keeps out events from the other tests that share the listener; the
        // list also checks the order, link before unlink.
        assertEquals(List.of("link Kim " + ALICE + " alice Server thread", "unlink Kim " + ALICE + " alice Server thread"),
                events.stream().filter(e -> e.contains(" Kim ")).toList());
    }

    /** A newer version at update-checker.url is logged and told to privalio.admin players on join only. */
    @Test
    void updateCheck() {
        // The check runs during enable, so the scan starts from index 0 and finds the version that
        // the local stub serves.
        await(env.server::output, 0, "New version: 9.9.9");
        env.server("op Max", null);
        // Max is an op, so he is told about the update when he joins; Ned below is not.
        env.server("join Max", "[to Max] " + env.msg("general.update-available") + "9.9.9");
        int from = env.server.output().size();
        env.server("join Ned", null);
        // Nothing at all is sent to Ned within 500 ms of his join.
        assertEquals(List.of(), after(env.server::output, from, "[to Ned]", 500));
    }

    /** Link rewards run from the console up to max-claims, then max-claims-reached; boost rewards once on boost and on link. */
    @Test
    void rewards() {
        int from = env.server.output().size();
        // Linking runs "say linked {player}" from the console as "say linked Lou" and tells Lou
        // about the link reward.
        env.link("Lou", "127.0.0.1", CAROL);
        await(env.server::output, from, "[broadcast] [CONSOLE] linked Lou");
        await(env.server::output, from, "[to Lou] " + env.msg("rewards.link-reward"));
        from = env.server.output().size();
        env.discord("boost " + CAROL, null);
        await(env.server::output, from, "[broadcast] [CONSOLE] boosted Lou");
        await(env.server::output, from, "[to Lou] " + env.msg("rewards.boost-reward"));
        // Exactly one boost reward run shows up in the 500 ms after the boost.
        assertEquals(1, after(env.server::output, from, "boosted Lou", 500).size());
        unlink("Lou");
        from = env.server.output().size();
        // CAROL has boosted, so linking Mia to the same Discord user runs the boost reward at link
        // time.
        env.link("Mia", "127.0.0.1", CAROL);
        await(env.server::output, from, "[broadcast] [CONSOLE] boosted Mia");
        unlink("Mia");
        from = env.server.output().size();
        // Lou links again, this time with another Discord user, and gets max-claims-reached while
        // the link reward command is not run again, so the count follows the player rather than
        // the Discord user.
        env.link("Lou", "127.0.0.1", BOB);
        await(env.server::output, from, "[to Lou] " + env.msg("rewards.max-claims-reached"));
        assertEquals(List.of(), after(env.server::output, from, "linked Lou", 500));
        unlink("Lou");
    }
}
