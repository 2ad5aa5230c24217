/*
 * Runs the plugin twice on one data folder. The first run passes an unknown feature key and a
 * removed feature section, then checks the language files and config written at enable, a link
 * command, a chat broadcast and a stop that logs the shutdown lines with no error line. The second
 * run starts over a config.yml and a lang/de.yml that no longer parse, and checks that each is
 * kept once as a numbered broken copy and read back with its bundled values.
 */
package com.privalio;

import static com.privalio.Env.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privalio.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Start and stop on their own data folder: a first start, a stop, and a start over broken files. */
class LifecycleTest {

    /** Enable writes config and languages, drops unknown and adds missing keys, runs without a token; disable closes. */
    @Test
    void enableAndDisable() throws Exception {
        File data;
        // Setting "features.profile" to null drops that section from the written config.yml, so
        // the later read of features.profile.enabled as true shows that missing keys are added
        // back; "features.old" is a key the bundled file does not have.
        try (Env env = new Env("lifecycle", false, "features.old.enabled", true, "features.profile", null,
                "features.chat-bridge.enabled", true, "features.console-mirror.enabled", true)) {
            // The folder is kept outside the try block so the second start can reuse it after the
            // first server is closed.
            data = env.data;
            // Index 0 scans the whole log, since these lines are printed while the plugin is being
            // enabled inside the Env constructor.
            await(env.server::output, 0, "Discord bot token not set");
            await(env.server::output, 0, "PrivaLio has been enabled successfully!");
            for (String lang : List.of("en", "tr", "az", "de", "ru")) {
                assertTrue(new File(data, "lang/" + lang + ".yml").isFile(), lang);
            }
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            assertFalse(config.contains("features.old"));
            assertTrue(config.getBoolean("features.profile.enabled"));
            env.server("join Dan", null);
            env.as("Dan", "link", env.msg("account-linking.link-generated"));
            env.server("chat Dan hello", "[broadcast] <Dan> hello");
            // The server is stopped inside the block so the shutdown lines can be awaited on its
            // output before Env closes it.
            env.server.stop();
            await(env.server::output, 0, "PrivaLio - Shutdown completed.");
            await(env.server::output, 0, "PrivaLio has been disabled.");
            // A wait of 0 reads the output at once, and the empty list means no line of the whole
            // run contained " ERROR]".
            assertEquals(List.of(), after(env.server::output, 0, " ERROR]", 0));
        }
        // The flow sequence is never closed, so the YAML no longer parses; the next line leaves a
        // flow mapping open in the same way.
        Files.writeString(new File(data, "config.yml").toPath(), "settings:\n  language: [de\n");
        Files.writeString(new File(data, "lang/de.yml").toPath(), "general: {prefix: \"x\"\n");
        // data is plugins/PrivaLio, so two parents up is the server folder that Env created under
        // target/env/lifecycle.
        StandInServer server = StandInServer.start(data.getParentFile().getParentFile());
        try {
            server.enable(getClass().getClassLoader());
            await(server::output, 0, "PrivaLio has been enabled successfully!");
            // One numbered broken copy means the unreadable text was kept aside once, as the first
            // run left none behind.
            assertEquals(1, data.list((d, n) -> n.matches("config-broken-\\d+\\.yml")).length);
            assertEquals(1, new File(data, "lang").list((d, n) -> n.matches("de-broken-\\d+\\.yml")).length);
            assertEquals("en", YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getString("settings.language"));
            // The prefix comes back as stored in the file, with & colour codes instead of the §
            // form that players see.
            assertEquals("&8[&9PrivaLio&8] &7",
                    YamlConfiguration.loadConfiguration(new File(data, "lang/de.yml")).getString("general.prefix"));
        } finally {
            server.stop();
        }
    }
}
