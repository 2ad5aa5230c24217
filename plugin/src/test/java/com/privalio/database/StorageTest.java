package com.privalio.database;

import static org.junit.jupiter.api.Assertions.*;

import com.privalio.PrivaLio;
import com.privalio.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The storage rules, run by each subclass against its database through the enabled plugin. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class StorageTest {

    private StandInServer server;
    private DatabaseManager db;

    /** Starts the database if needed and returns the config.yml text selecting it. */
    abstract String databaseConfig(File dir) throws Exception;

    /**
     * Does nothing by default, which is all SQLite needs; MariaDbStorageTest ends its process
     * here.
     */
    void stopDatabase() throws Exception {
    }

    @BeforeAll
    void enable() throws Exception {
        // Each subclass gets its own folder under target, named after its class.
        Path dir = Path.of("target", getClass().getSimpleName());
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        File dataFolder = dir.resolve("plugins/PrivaLio").toFile();
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(), databaseConfig(dir.toFile()));
        server = StandInServer.start(dir.toFile());
        db = ((PrivaLio) server.enable(getClass().getClassLoader())).getDatabaseManager();
    }

    @AfterAll
    void disable() throws Exception {
        if (server != null) {
            server.stop();
        }
        stopDatabase();
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        // A result that does not arrive within 10 s throws a TimeoutException and fails the test.
        return future.get(10, TimeUnit.SECONDS);
    }

    private static String newDiscordId() {
        // A nanoTime value is used so that each test links a Discord id of its own.
        return String.valueOf(System.nanoTime());
    }

    @Test
    void codeExpiresIsReplacedAndDeleted() throws Exception {
        UUID uuid = UUID.randomUUID();
        long now = System.currentTimeMillis();
        assertTrue(get(db.createLinkCode(uuid, "OLD" + now, now + 60_000, "10.0.0.1")));
        assertEquals(uuid, get(db.getUuidFromCode("OLD" + now)));
        // A second code for the same UUID replaces OLD, and its expiry of now - 1 ms is already
        // past, so both lookups below return null.
        assertTrue(get(db.createLinkCode(uuid, "NEW" + now, now - 1, "10.0.0.1")));
        assertNull(get(db.getUuidFromCode("OLD" + now)), "replaced");
        assertNull(get(db.getUuidFromCode("NEW" + now)), "expired");
        assertTrue(get(db.createLinkCode(uuid, "DEL" + now, now + 60_000, "10.0.0.1")));
        get(db.deleteLinkCode(uuid));
        assertNull(get(db.getUuidFromCode("DEL" + now)));
    }

    @Test
    void discordIdLinksOnce() throws Exception {
        UUID uuid = UUID.randomUUID(), other = UUID.randomUUID();
        String discordId = newDiscordId();
        assertFalse(get(db.isDiscordLinked(discordId)));
        // The last argument is the address, left empty here;
        // antiAltMatchesLinkedAndTwoFactorAddresses shows an empty address is never matched.
        assertTrue(get(db.linkAccount(uuid, "Steve", discordId, "steve", "")));
        assertTrue(get(db.isLinked(uuid)));
        assertTrue(get(db.isDiscordLinked(discordId)));
        assertEquals(uuid, get(db.getMinecraftUuid(discordId)));
        assertEquals(discordId, get(db.getDiscordId(uuid)));
        assertEquals("steve", get(db.getDiscordTag(uuid)));
        // A Discord id that is already linked cannot be linked to a second UUID: the call returns
        // false and writes nothing.
        assertFalse(get(db.linkAccount(other, "Alex", discordId, "alex", "")));
        assertFalse(get(db.isLinked(other)));
    }

    @Test
    void unlinkRemovesTheLinkAndItsTwoFactorState() throws Exception {
        UUID uuid = UUID.randomUUID();
        String discordId = newDiscordId();
        get(db.linkAccount(uuid, "Steve", discordId, "steve", ""));
        get(db.set2faEnabled(uuid, true));
        assertTrue(get(db.unlinkAccount(uuid)));
        assertFalse(get(db.isLinked(uuid)));
        assertNull(get(db.getDiscordId(uuid)));
        assertNull(get(db.getMinecraftUuid(discordId)));
        // Unlinking is true only while a link exists, so a second unlink returns false.
        assertFalse(get(db.unlinkAccount(uuid)));
        get(db.linkAccount(uuid, "Steve", discordId, "steve", ""));
        // Linking again starts with 2FA off, which shows that the earlier unlink removed the 2FA
        // setting along with the link.
        assertFalse(get(db.is2faEnabled(uuid)));
    }

    @Test
    void twoFactorSettingAndSession() throws Exception {
        UUID uuid = UUID.randomUUID();
        get(db.linkAccount(uuid, "Steve", newDiscordId(), "steve", ""));
        assertFalse(get(db.is2faEnabled(uuid)));
        assertNull(get(db.get2faLastIp(uuid)));
        // A player who never verified reads 0, not null.
        assertEquals(0L, get(db.get2faVerifiedAt(uuid)));
        assertTrue(get(db.set2faEnabled(uuid, true)));
        assertTrue(get(db.is2faEnabled(uuid)));
        long before = System.currentTimeMillis();
        assertTrue(get(db.update2faSession(uuid, "10.1.0.1")));
        assertEquals("10.1.0.1", get(db.get2faLastIp(uuid)));
        long verifiedAt = get(db.get2faVerifiedAt(uuid));
        // The stored verification time lies between the clock read before the call and the clock
        // now.
        assertTrue(verifiedAt >= before && verifiedAt <= System.currentTimeMillis());
        assertTrue(get(db.set2faEnabled(uuid, false)));
        assertFalse(get(db.is2faEnabled(uuid)));
    }

    @Test
    void rewardClaimsCountUpPerType() throws Exception {
        UUID uuid = UUID.randomUUID();
        assertEquals(0, get(db.getRewardClaims(uuid, "link")));
        get(db.addRewardClaim(uuid, "link"));
        get(db.addRewardClaim(uuid, "link"));
        assertEquals(2, get(db.getRewardClaims(uuid, "link")));
        // Claims are counted per type: two "link" claims leave "boost" at 0.
        assertEquals(0, get(db.getRewardClaims(uuid, "boost")));
    }

    @Test
    void antiAltMatchesLinkedAndTwoFactorAddresses() throws Exception {
        UUID uuid = UUID.randomUUID();
        get(db.createLinkCode(uuid, "ALT" + System.nanoTime(), System.currentTimeMillis() + 60_000, "10.2.0.1"));
        get(db.linkAccount(uuid, "Steve", newDiscordId(), "steve", ""));
        get(db.linkAccount(UUID.randomUUID(), "Alex", newDiscordId(), "alex", ""));
        // The address stored with the player's link code counts once the player is linked.
        assertTrue(get(db.isIpBanned("10.2.0.1")), "the address of the player's /link code");
        assertFalse(get(db.isIpBanned("10.2.0.2")));
        get(db.update2faSession(uuid, "10.2.0.2"));
        assertTrue(get(db.isIpBanned("10.2.0.2")));
        assertFalse(get(db.isIpBanned("")), "linked from Discord without an address");
    }
}
