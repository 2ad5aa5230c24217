/*
 * Runs one server and one Discord side from a single Env started for the whole class, and checks
 * the plugin's Discord work: two-factor login, suggestions, the chat and console bridges,
 * performance alerts, role sync, the bot's slash commands and custom commands. Each check sends a
 * command to one side and waits for a matching line in the output of the server or of Discord. The
 * output size is taken first, so only newer lines count. All tests share one plugin instance, so
 * reset frees the users and config after each test.
 */
package com.privalio;

import static com.privalio.Env.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privalio.database.DatabaseManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The jobs that go through Discord, and their error paths, on one server and one Discord. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DiscordJobsTest {

    private Env env;

    @BeforeAll
    void start() throws Exception {
        // Settings are passed as path and value pairs. One-second role-sync and alert intervals
        // keep the waits short. A TPS threshold of 0.0 and a RAM threshold of 100.0 percent keep
        // alerts quiet until performanceAlerts changes them.
        env = new Env("discord-jobs", true, "discord.activity-type", "WATCHING",
                "features.role-sync.enabled", true, "features.role-sync.roles.vip", VIP,
                "features.role-sync.sync-interval-seconds", 1,
                "features.performance-alerts.discord.alert-channel-id", ALERTS,
                "features.performance-alerts.discord.check-interval-seconds", 1,
                "features.performance-alerts.discord.tps-threshold", 0.0,
                "features.performance-alerts.discord.ram-threshold-percent", 100.0);
        await(env.discord::output, 0, "bot commands global"); // the slash commands are registered after onEnable
    }

    @AfterAll
    void stop() {
        env.close();
    }

    /** Frees the three Discord users and rereads config.yml, undoing the settings a test changed live. */
    @AfterEach
    void reset() {
        DatabaseManager db = env.plugin.getDatabaseManager();
        for (String user : List.of(ALICE, BOB, CAROL)) {
            // Each lookup is joined, so every unlink has finished before the reload. A user with
            // no link gives null and is skipped.
            UUID uuid = db.getMinecraftUuid(user).join();
            if (uuid != null) {
                db.unlinkAccount(uuid).join();
            }
        }
        // The reload reply is awaited so the next test does not start against settings that are
        // still changing.
        env.server("privalio reload", "reloaded");
    }

    private void set(String path, Object value) {
        // This changes only the in-memory config, which the plugin reads on its next use. reset's
        // reload discards it, and bot calls saveConfig when a value must survive a reload.
        env.plugin.getConfig().set(path, value);
    }

    private void reply(String name, String command, String key) {
        String line = env.as(name, command, "");
        // The expected text comes from the message key in config, so the check follows
        // config.yml's wording and does not hard-code it.
        assertTrue(line.contains(env.msg(key)), line);
    }

    /** The first server line from index from that contains text. */
    private String seen(int from, String text) {
        // The output is searched from index from, so lines printed before the action being checked
        // cannot satisfy the wait.
        return await(env.server::output, from, text);
    }

    private String say(String user, String channel, String text, String expected) {
        return env.discord("say " + user + " " + channel + " " + text, expected);
    }

    private String slash(String user, String channel, String command, String expected) {
        return env.discord("slash " + user + " " + channel + " " + command, expected);
    }

    /** Clicks the button on the message that the line shows; returns the bot's answer. */
    private String click(String user, String line, String button) {
        // The message is named by the id taken from the msg field of the given line, and the wait
        // ends at the bot's interaction answer.
        return env.discord("click " + user + " " + id(line, "msg") + " " + button, "interaction-");
    }

    /** Runs /two-factor, checks the player's reply and returns the DM that has the button. */
    private String twoFactor(String name, String key, String button) {
        // The Discord output size is taken before the command, so the await matches only a DM
        // caused by this call and not one left by an earlier test.
        int from = env.discord.output().size();
        reply(name, "two-factor", key);
        return await(env.discord::output, from, button + " \"");
    }

    private String chat(String text) {
        int from = env.discord.output().size();
        env.server("chat Cole " + text, null);
        // Matching the full text after the bold player name tells this message apart from earlier
        // chat lines by the same player.
        return await(env.discord::output, from, "content=\"**Cole**: " + text + "\"");
    }

    /** Joins from the address and returns the login request DM. */
    private String login(String name, String address) {
        int from = env.discord.output().size();
        env.server("join " + name + " " + address, "joined the game");
        // The join must finish on the server before the plugin sends the approval DM that this
        // waits for.
        return await(env.discord::output, from, "login_2fa_approve \"");
    }

    /** /two-factor DMs the linked player's Discord user yes/no buttons; not linked, 2fa off, linking off. */
    @Test
    void twoFactorCommand() {
        env.server("join Tess 10.1.0.1", "joined the game");
        // Tess is not linked yet, so /two-factor answers with the not-linked message.
        reply("Tess", "two-factor", "account-linking.unlink-not-linked");
        // Bob redeems Tess's in-game code, so the DM checked below must go to Bob's Discord id.
        slash(BOB, LINK, "link code=" + env.code("Tess"), "now linked to Tess.");
        String dm = twoFactor("Tess", "account-linking.2fa-enable-request", "enable_2fa_yes");
        assertTrue(dm.contains("dm=" + BOB + " ") && dm.contains("embed[title=\"Two-factor login\" description=\"Turn on "
                + "two-factor login for your Minecraft account?\"] buttons[enable_2fa_yes \"Yes\", enable_2fa_no \"No\"]"), dm);
        set("features.account-linking.2fa.enabled", false);
        // With 2FA turned off in config, the command gives the 2FA-disabled reply even though Tess
        // is linked.
        reply("Tess", "two-factor", "account-linking.2fa-disabled");
        set("features.account-linking.enabled", false);
        // With 2FA and linking both off, the reply is link-disabled, so the linking check wins.
        reply("Tess", "two-factor", "account-linking.link-disabled");
    }

    /** /suggest posts the embed through the webhook, with two reactions; usage, no or failing webhook, cooldown, off. */
    @Test
    void suggest() {
        String url = env.discord.webhookUrl("suggestions"), key = "features.suggestions.discord.webhook-url";
        env.server("join Sam", "joined the game");
        reply("Sam", "suggest", "suggestions.usage");
        set(key, "");
        // An empty webhook URL, and below one with a stray x appended, both give the failed
        // message. The success that follows shows that a failed attempt starts no cooldown.
        reply("Sam", "suggest more cats", "suggestions.failed");
        set(key, url + "x");
        reply("Sam", "suggest more cats", "suggestions.failed");
        set(key, url);
        int from = env.discord.output().size();
        reply("Sam", "suggest more cats", "suggestions.success");
        // The webhook posts under the player's name, and the embed holds the suggestion text.
        String post = await(env.discord::output, from, "webhook suggestions as \"Sam\"");
        assertTrue(post.contains("embed[title=\"Suggestion from Sam\" description=\"more cats\" footer=\"React to vote\"]"), post);
        // Both vote reactions must be added to the message that was just posted, named by its msg
        // id.
        await(env.discord::output, from, "msg=" + id(post, "msg") + " emoji=✅");
        await(env.discord::output, from, "msg=" + id(post, "msg") + " emoji=❌");
        String wait = env.as("Sam", "suggest again", "");
        // The cooldown reply accepts 60 or 59 seconds, which allows one second to tick between the
        // post and the retry.
        assertTrue(wait.contains(env.msg("suggestions.cooldown")) && wait.matches(".* (60|59) seconds.*"), wait);
        set("features.suggestions.enabled", false);
        reply("Sam", "suggest again", "suggestions.disabled");
    }

    /** Chat goes through the chat webhook; without a webhook URL or when it fails, the bot posts it. */
    @Test
    void chatToDiscord() {
        env.server("join Cole", "joined the game");
        set("features.chat-bridge.discord.webhook-name", "MC {player}");
        // The {player} part of webhook-name is filled in, so Cole's message is sent as "MC Cole".
        String key = "features.chat-bridge.discord.webhook-url", line = chat("hook");
        assertTrue(line.startsWith("webhook chat as \"MC Cole\" message ch=" + CHAT), line);
        set(key, "YOUR_WEBHOOK_URL");
        // The config text YOUR_WEBHOOK_URL counts as no webhook, so the bot posts the line in the
        // chat channel itself.
        assertTrue((line = chat("unset")).startsWith("bot message ch=" + CHAT), line);
        set(key, env.discord.webhookUrl("chat") + "x");
        // A webhook URL that fails also falls back to a bot message in the same channel.
        assertTrue((line = chat("failing")).startsWith("bot message ch=" + CHAT), line);
    }

    /** A new address asks on Discord and freezes the player; approve, same address, deny, timeout, quit. */
    @Test
    void twoFactorLogin() {
        env.link("Tom", "10.2.0.1", BOB);
        // Clicking yes in the DM turns on 2FA for Tom. The quit is needed so that the next join is
        // a fresh login.
        click(BOB, twoFactor("Tom", "account-linking.2fa-enable-request", "enable_2fa_yes"), "enable_2fa_yes");
        env.server("quit Tom", "left the game");
        String ask = login("Tom", "10.2.0.2");
        assertTrue(ask.contains("dm=" + BOB + " ") && ask.contains("field \"Address\"=\"10.2.0.2\"] buttons[login_2fa_approve "
                + "\"Approve\", login_2fa_deny \"Deny\"]"), ask);
        for (String act : "move interact break place click drop pickup damage".split(" ")) {
            // While approval is pending, every listed action must come back cancelled.
            assertTrue(env.server("act Tom " + act, "[act Tom " + act + "]").endsWith("cancelled"), act);
        }
        reply("Tom", "link", "account-linking.2fa-required");
        int from = env.server.output().size();
        // Chat from a frozen player only sends him the 2FA-required message; the next line checks
        // that "psst" never reaches the server output.
        assertTrue(env.server("chat Tom psst", "[to Tom]").contains(env.msg("account-linking.2fa-required")));
        assertTrue(after(env.server::output, from, "psst", 0).isEmpty());

        from = env.server.output().size();
        assertTrue(click(BOB, ask, "login_2fa_approve").contains("description=\"Login approved.\""));
        // After approval the player is told that he is verified, and the move that follows must be
        // allowed.
        seen(from, env.msg("account-linking.2fa-verified"));
        assertTrue(env.server("act Tom move", "[act Tom move]").endsWith("allowed"));
        env.server("quit Tom", "left the game");
        from = env.discord.output().size();
        env.server("join Tom 10.2.0.2", "joined the game");
        // Rejoining from the address just approved sends no new request within 1500 ms and leaves
        // the player free to move.
        assertTrue(after(env.discord::output, from, "login_2fa", 1500).isEmpty());
        assertTrue(env.server("act Tom move", "[act Tom move]").endsWith("allowed"));

        env.server("quit Tom", "left the game");
        from = env.server.output().size();
        click(BOB, login("Tom", "10.2.0.3"), "login_2fa_deny");
        // A denied request kicks the player with the denied message.
        assertTrue(seen(from, "[kick Tom]").contains(env.msg("account-linking.2fa-kick-denied")));
        set("features.account-linking.2fa.verification-timeout-seconds", 1);
        from = env.server.output().size();
        login("Tom", "10.2.0.4");
        // With a one-second timeout, an unanswered request kicks the player with the timeout
        // message.
        assertTrue(seen(from, "[kick Tom]").contains(env.msg("account-linking.2fa-timeout")));
        set("features.account-linking.2fa.verification-timeout-seconds", 120);
        ask = login("Tom", "10.2.0.5");
        env.server("quit Tom", "left the game");
        // Tom quits before anyone answers, so the later click reports that the request has
        // expired.
        assertTrue(click(BOB, ask, "login_2fa_approve").contains("description=\"This request has expired.\""));
    }

    /** Console lines reach the webhook in ``` blocks under 2000 characters; admins' messages in its channel run. */
    @Test
    void consoleMirror() {
        int from = env.discord.output().size(), s = env.server.output().size();
        // Two 900-character lines are each checked to arrive inside a fenced webhook message,
        // whichever message carries them.
        String a = "a".repeat(900), b = "b".repeat(900);
        env.server("say " + a, null);
        env.server("say " + b, null);
        for (String text : List.of(a, b)) {
            String line = await(env.discord::output, from, "[Console Command]: /say " + text);
            assertTrue(line.startsWith("webhook console ") && line.contains("content=\"```\\n[")
                    && line.endsWith("```\""), line);
        }
        say(BOB, CONSOLE, "say ignored", null);
        say(ALICE, GENERAL, "say ignored", null);
        // Only Alice's message in the console channel runs: Bob's there and Alice's in general
        // must not. The after call then checks that no "ignored" line reached the server.
        say(ALICE, CONSOLE, "say ran", null);
        seen(s, "[broadcast] [CONSOLE] ran");
        assertTrue(after(env.server::output, s, "ignored", 300).isEmpty());
    }

    /** TPS under or RAM over the threshold posts an alert embed in the alert channel, once per cooldown. */
    @Test
    void performanceAlerts() {
        String p = "features.performance-alerts.discord.";
        int from = env.discord.output().size();
        set(p + "alert-cooldown-seconds", 3600);
        set(p + "tps-threshold", 30.0);
        // Minecraft's TPS never rises above 20, so a threshold of 30.0 trips on the next
        // one-second check.
        String alert = await(env.discord::output, from, "ch=" + ALERTS);
        assertTrue(alert.matches(".*embed\\[title=\"Performance alert\" field \"TPS\"=\"[\\d.,]+\" "
                + "field \"RAM\"=\"[\\d.,]+%\" field \"Players\"=\"\\d+\" footer=\"PrivaLio performance monitor\"].*"), alert);
        from = env.discord.output().size();
        // The 3600-second cooldown holds back a second alert for 2500 ms, although the checks run
        // every second.
        assertTrue(after(env.discord::output, from, "ch=" + ALERTS, 2500).isEmpty());
        set(p + "tps-threshold", 0.0);
        set(p + "ram-threshold-percent", 0.0);
        set(p + "alert-cooldown-seconds", 0);
        // A RAM threshold of 0 percent trips at once, and a cooldown of 0 lets the alert through
        // again.
        await(env.discord::output, from, "ch=" + ALERTS);
    }

    /** A linked member gets the mapped role on link, follows the group every interval, loses it on unlink. */
    @Test
    void roleSync() {
        // Rita is put in the vip group before linking, which is the group that role-sync.roles.vip
        // maps to the VIP role.
        env.server("group Rita vip", "groups");
        int from = env.discord.output().size();
        env.link("Rita", "10.4.0.1", CAROL);
        String role = " user=" + CAROL + " carol role=" + VIP + " VIP";
        await(env.discord::output, from, "bot role-added" + role);
        from = env.discord.output().size();
        // Clearing Rita's groups removes the role on the next one-second sync, and re-adding vip
        // restores it.
        env.server("group Rita", "groups");
        await(env.discord::output, from, "bot role-removed" + role);
        env.server("group Rita vip", "groups");
        await(env.discord::output, from, "bot role-added" + role);
        from = env.discord.output().size();
        // Unlinking removes the synced role straight away, without waiting for the sync interval.
        reply("Rita", "unlink", "account-linking.unlink-success");
        await(env.discord::output, from, "bot role-removed" + role);
    }

    /** The bot logs in, registers the slash commands and sets its activity, with placeholders on reload. */
    @Test
    void bot() {
        await(env.discord::output, 0, "bot commands guild=100000000000000001: none");
        await(env.discord::output, 0, "bot commands global: /link-setup, /profile(user:user), /link(code:string!), "
                + "/cmd(command:string!)");
        await(env.discord::output, 0, "bot presence status=online activity=WATCHING \"Minecraft\"");
        set("discord.activity-type", "LISTENING");
        set("discord.status", "%privalio_linked%Cats");
        // The values are saved to config.yml because the reload rereads the file and would
        // otherwise drop them.
        env.plugin.saveConfig();
        int from = env.discord.output().size();
        env.server("privalio reload", "reloaded");
        await(env.discord::output, from, "activity=LISTENING \"Cats\"");
    }

    /** /link-setup posts the link button, deleting the earlier one; no permission, channel unset or unknown, off. */
    @Test
    void linkSetup() {
        String old = null;
        // The link message is posted twice, so on the second pass the first message must be
        // reported as deleted.
        for (int i = 0; i < 2; i++) {
            int from = env.discord.output().size();
            slash(ALICE, GENERAL, "link-setup", "description=\"The link message was posted.\"");
            String post = await(env.discord::output, from, "buttons[link_modal \"Link account\"]");
            assertTrue(post.startsWith("bot message ch=" + LINK) && post.contains("embed[title=\"Link your account\""), post);
            if (old != null) {
                assertTrue(await(env.discord::output, from, old).contains("deleted"));
            }
            old = id(post, "msg");
        }
        // Each case holds the caller, the channel id to set (null keeps the current one) and the
        // expected reply. Bob lacks permission, "" is unset and the last id is a channel that does
        // not exist.
        String[][] cases = {{BOB, null, "You do not have permission to use this."},
            {ALICE, "", "Set features.account-linking.discord.link-channel-id in config.yml first."},
            {ALICE, "399999999999999999", "The link channel was not found."}};
        for (String[] c : cases) {
            if (c[1] != null) {
                set("features.account-linking.discord.link-channel-id", c[1]);
            }
            slash(c[0], GENERAL, "link-setup", "description=\"" + c[2] + "\"");
        }
        set("features.account-linking.enabled", false);
        slash(ALICE, GENERAL, "link-setup", "description=\"Account linking is disabled.\"");
    }

    /** The link button's modal links the code's player; used, expired or foreign codes, a linked user, linking off. */
    @Test
    void linkFromDiscord() {
        env.server("join Lia 10.5.0.1", "joined the game");
        String code = env.code("Lia");
        int from = env.discord.output().size();
        slash(ALICE, GENERAL, "link-setup", "was posted");
        String button = id(await(env.discord::output, from, "buttons[link_modal"), "msg");
        // The button opens a modal in the link channel with a single code input.
        env.discord("click " + BOB + " " + button + " link_modal", "bot modal ch=" + LINK + " #link user=" + BOB
                + " id=link_modal title=\"Link your account\" inputs=code_input");
        int s = env.server.output().size();
        env.discord("submit " + BOB + " " + LINK + " link_modal code_input=" + code,
                "embed[title=\"Account linked\" description=\"bob is now linked to Lia.\"]");
        // The server output shows the link event fired with the player name and the Discord tag.
        seen(s, "Link event called: Lia -> bob");

        String invalid = "That code is invalid or has expired.";
        // The code was used up by Bob's link, so Carol gets the invalid-code reply.
        slash(CAROL, LINK, "link code=" + code, invalid);
        env.server("join Lou 10.5.0.2", "joined the game");
        // Bob is already linked to Lia, so a second code is refused for him.
        slash(BOB, LINK, "link code=" + env.code("Lou"), "description=\"Your Discord account is already linked");
        set("features.account-linking.discord.code-expiry-minutes", 0);
        // An expiry of 0 minutes makes the new code expire at once, so it reads as invalid.
        slash(CAROL, LINK, "link code=" + env.code("Lou"), invalid);
        long later = System.currentTimeMillis() + 60_000;
        env.plugin.getDatabaseManager().createLinkCode(UUID.randomUUID(), "GHOST1", later, "").join();
        // GHOST1 is still valid for 60 seconds but belongs to a random UUID with no player, which
        // gives the generic error.
        slash(CAROL, LINK, "link code=GHOST1", "description=\"Something went wrong. Please try again.\"");
        set("features.account-linking.enabled", false);
        // With linking off, this reply comes as plain content rather than an embed.
        slash(CAROL, LINK, "link code=GHOST1", "content=\"Account linking is disabled.\"");
    }

    /** /profile shows the linked player of the caller or of the given user; not linked, disabled. */
    @Test
    void profile() {
        env.link("Pia", "10.6.0.1", BOB);
        // The expected UUID is the offline-mode one that Bukkit derives from "OfflinePlayer:" plus
        // the name.
        String fields = "field \"Name\"=\"Pia\" field \"UUID\"=\""
                + UUID.nameUUIDFromBytes("OfflinePlayer:Pia".getBytes(StandardCharsets.UTF_8)) + "\" field \"Discord\"=\"bob\"";
        // The caller's own profile and a lookup of another user both give the same private embed
        // for Pia.
        for (String command : List.of(BOB + " " + GENERAL + " profile", ALICE + " " + GENERAL + " profile user=" + BOB)) {
            String line = env.discord("slash " + command, "interaction-reply");
            assertTrue(line.contains("ephemeral=true") && line.contains("embed[title=\"Minecraft profile\"")
                    && line.contains(fields), line);
        }
        slash(CAROL, GENERAL, "profile", "description=\"This user has no linked Minecraft account.\"");
        set("features.profile.enabled", false);
        slash(BOB, GENERAL, "profile", "description=\"Profiles are disabled.\"");
    }

    /** /cmd runs a console command for an administrator; unknown command warning, non-admin, execution off. */
    @Test
    void cmd() {
        int s = env.server.output().size();
        slash(ALICE, CONSOLE, "cmd command=say via slash", "description=\"The command was run.\"");
        seen(s, "[broadcast] [CONSOLE] via slash");
        // A command the server does not know still runs through, but the reply says the server did
        // not accept it.
        slash(ALICE, CONSOLE, "cmd command=nosuchcommand", "the server did not accept it.\"");
        slash(BOB, CONSOLE, "cmd command=say no", "description=\"Only administrators can run console commands.\"");
        set("features.console-mirror.execute-commands", false);
        slash(ALICE, CONSOLE, "cmd command=say no", "description=\"Console commands from Discord are disabled.\"");
        // The line "[CONSOLE] no" never appears, so neither refused /cmd ran on the server.
        assertTrue(after(env.server::output, s, "[CONSOLE] no", 0).isEmpty());
    }

    /** A message in the chat channel is broadcast with minecraft.format; other channels are not. */
    @Test
    void chatFromDiscord() {
        set("features.chat-bridge.minecraft.format", "&7{user} ({user_id}): {message}");
        int s = env.server.output().size();
        say(BOB, GENERAL, "not bridged", null);
        say(BOB, CHAT, "hi game", null);
        // The & codes become § codes, and {user} and {user_id} are filled in with Bob's name and
        // id.
        assertEquals("[broadcast] §7bob (" + BOB + "): hi game", seen(s, "[broadcast] §7bob"));
        // A message in the general channel is never broadcast on the server.
        assertTrue(after(env.server::output, s, "not bridged", 300).isEmpty());
    }

    /** Prefix plus a configured name gets its text or embed reply with placeholders; an unknown name none. */
    @Test
    void customCommands() {
        int from = env.discord.output().size();
        // The id of Bob's own "!nope" message is kept so that the last check can look for a bot
        // reply to it.
        String unknown = id(say(BOB, GENERAL, "!nope", "content=\"!nope\""), "msg");
        String text = say(BOB, GENERAL, "!players", "Players online");
        // The reply is threaded to Bob's message, and 20 is the server's player limit.
        assertTrue(text.matches("bot message ch=" + GENERAL + " .* reply-to=\\d+ content=\"Players online: \\d+/20\""), text);
        String embed = say(BOB, GENERAL, "!status", "embed[title=\"StandIn\"");
        assertTrue(embed.matches(".* reply-to=\\d+ embed\\[title=\"StandIn\" description=\"Players: \\d+/20"
                + "\\\\nTPS: [\\d.]+\\\\nRAM: \\d+ MB\" footer=\"stand-in \\(MC: 1.20.4\\)\"]"), embed);
        // An unknown command name gets no reply that points at Bob's message.
        assertTrue(after(env.discord::output, from, "reply-to=" + unknown, 300).isEmpty());
    }

    /** DM buttons: no cancels, yes stores and tells the player, disable yes turns it off, not linked. */
    @Test
    void twoFactorButtons() {
        env.link("Una", "10.3.0.1", CAROL);
        String dm = twoFactor("Una", "account-linking.2fa-enable-request", "enable_2fa_no");
        // Clicking no leaves 2FA off, and the bot confirms it.
        assertTrue(click(CAROL, dm, "enable_2fa_no").contains("description=\"Two-factor login was not turned on.\""));
        int s = env.server.output().size();
        dm = twoFactor("Una", "account-linking.2fa-enable-request", "enable_2fa_yes");
        assertTrue(click(CAROL, dm, "enable_2fa_yes").contains("description=\"Two-factor login is now on.\""));
        // Turning 2FA on is also announced to the player on the server, and turning it off below
        // is announced the same way.
        seen(s, env.msg("account-linking.2fa-enabled"));
        dm = twoFactor("Una", "account-linking.2fa-disable-request", "disable_2fa_yes");
        assertTrue(click(CAROL, dm, "disable_2fa_yes").contains("description=\"Two-factor login is now off.\""));
        seen(s, env.msg("account-linking.2fa-disabled-msg"));
        dm = twoFactor("Una", "account-linking.2fa-enable-request", "enable_2fa_yes");
        reply("Una", "unlink", "account-linking.unlink-success");
        // Una unlinks before clicking, so the late yes answers with a private not-linked reply.
        String line = click(CAROL, dm, "enable_2fa_yes");
        assertTrue(line.contains("interaction-reply") && line.contains("ephemeral=true")
                && line.contains("description=\"Your Discord account is not linked to a Minecraft account.\""), line);
    }
}
