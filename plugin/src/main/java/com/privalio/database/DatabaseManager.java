/*
 * Persists account links, one-time link codes, two-factor state and reward claims, either in a
 * SQLite file in the plugin folder or in a MySQL database chosen by config, through a Hikari pool.
 * initialize must run first: it builds the worker executor and the connection pool and creates the
 * three tables, and close shuts both. Each public method hands its work to run on the worker
 * executor and returns a CompletableFuture. first reads one value from the first row, update
 * reports whether any row changed, and both bind their parameters in order through prepare.
 */
package com.privalio.database;

import com.privalio.PrivaLio;
import com.privalio.config.ConfigManager;
import com.privalio.libs.hikari.HikariConfig;
import com.privalio.libs.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores links, link codes, 2FA state and reward claims in SQLite (default) or MySQL.
 * Every call runs on the database executor; an SQL error is logged and answers false / null / 0.
 */
public class DatabaseManager {

    /**
     * IF NOT EXISTS lets initialize run against a database that already has the tables. A link is
     * keyed by player UUID and its discord_id is UNIQUE, so each side holds at most one link. Link
     * codes allow one row per player and each code once. Reward claims have no key, so every claim
     * is its own row and getRewardClaims counts them.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS privalio_links (uuid VARCHAR(36) NOT NULL PRIMARY KEY, player_name VARCHAR(16),"
                    + " discord_id VARCHAR(32) NOT NULL UNIQUE, discord_tag VARCHAR(64), ip_address VARCHAR(45),"
                    + " linked_at BIGINT NOT NULL, twofa_enabled INT NOT NULL DEFAULT 0, twofa_last_ip VARCHAR(45),"
                    + " twofa_verified_at BIGINT NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS privalio_link_codes (uuid VARCHAR(36) NOT NULL PRIMARY KEY,"
                    + " code VARCHAR(32) NOT NULL UNIQUE, expires_at BIGINT NOT NULL, ip_address VARCHAR(45))",
            "CREATE TABLE IF NOT EXISTS privalio_reward_claims (uuid VARCHAR(36) NOT NULL, reward_type VARCHAR(16) NOT NULL,"
                    + " claimed_at BIGINT NOT NULL)"
    };

    private final PrivaLio plugin;
    /**
     * Both fields stay null until initialize runs. If opening the database fails, dataSource stays
     * null, and getConnection in run then throws inside its try, so every call answers its
     * fallback.
     */
    private HikariDataSource dataSource;
    private ExecutorService executor;

    public DatabaseManager(PrivaLio plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        ConfigManager config = plugin.getConfigManager();
        boolean mysql = config.getDatabaseType().equalsIgnoreCase("mysql");
        // Example: MySQL with a pool size of 0 gives max(1, 0) = 1 thread. The connection pool is
        // given the same size, so each worker thread can hold one connection at once.
        int threads = mysql ? Math.max(1, config.getDatabasePoolSize("mysql")) : 1; // SQLite: one writer at a time
        executor = Executors.newFixedThreadPool(threads, r -> {
            Thread thread = new Thread(r, "PrivaLio-Database");
            thread.setDaemon(true);
            return thread;
        });
        try {
            HikariConfig hikari = new HikariConfig();
            hikari.setPoolName("PrivaLio");
            hikari.setMaximumPoolSize(threads);
            if (mysql) {
                hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
                hikari.setJdbcUrl("jdbc:mysql://" + config.getDatabaseHost("mysql") + ":" + config.getDatabasePort("mysql")
                        + "/" + config.getDatabaseName("mysql"));
                hikari.setUsername(config.getDatabaseUsername("mysql"));
                hikari.setPassword(config.getDatabasePassword("mysql"));
            } else {
                hikari.setDriverClassName("org.sqlite.JDBC");
                // The absolute path keeps database.db in the plugin's data folder whatever the
                // server's working directory is.
                hikari.setJdbcUrl("jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db").getAbsolutePath());
            }
            dataSource = new HikariDataSource(hikari);
            // The tables are created on one borrowed connection, and an SQL error here lands in
            // the same catch as a failed pool start.
            try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
                for (String sql : TABLES) {
                    st.executeUpdate(sql);
                }
            }
            plugin.getLogger().info("Database ready (" + (mysql ? "mysql" : "sqlite") + ")");
        } catch (Exception e) {
            plugin.getLogger().severe("Could not open the database: " + e.getMessage());
        }
    }

    public void close() {
        if (executor != null) {
            executor.shutdown();
        }
        if (dataSource != null) {
            dataSource.close();
        }
    }

    public CompletableFuture<Boolean> isLinked(UUID uuid) {
        // The lambda runs only when a row exists, so a found row gives true and no row gives the
        // false fallback.
        return first(false, rs -> true, "SELECT 1 FROM privalio_links WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Boolean> isDiscordLinked(String discordId) {
        return first(false, rs -> true, "SELECT 1 FROM privalio_links WHERE discord_id = ?", discordId);
    }

    public CompletableFuture<String> getDiscordId(UUID uuid) {
        return first(null, rs -> rs.getString(1), "SELECT discord_id FROM privalio_links WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<String> getDiscordTag(UUID uuid) {
        return first(null, rs -> rs.getString(1), "SELECT discord_tag FROM privalio_links WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<UUID> getMinecraftUuid(String discordId) {
        // A stored uuid that does not parse throws inside run's try, is logged, and answers null
        // like a missing link.
        return first(null, rs -> UUID.fromString(rs.getString(1)), "SELECT uuid FROM privalio_links WHERE discord_id = ?", discordId);
    }

    /** An empty address (linked from Discord) falls back to the address the player's link code was made from. */
    public CompletableFuture<Boolean> linkAccount(UUID uuid, String playerName, String discordId, String discordTag, String ipAddress) {
        // Example: an address of '' or null makes NULLIF yield NULL, so COALESCE takes the
        // ip_address from the player's code row, or '' when there is no code row. A second link
        // for the same UUID or Discord id breaks a key; the error is logged and the answer is
        // false.
        return update("INSERT INTO privalio_links (uuid, player_name, discord_id, discord_tag, ip_address, linked_at) VALUES (?, ?, ?, ?,"
                        + " COALESCE(NULLIF(?, ''), (SELECT ip_address FROM privalio_link_codes WHERE uuid = ?), ''), ?)",
                uuid.toString(), playerName, discordId, discordTag, ipAddress, uuid.toString(), System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> unlinkAccount(UUID uuid) {
        return update("DELETE FROM privalio_links WHERE uuid = ?", uuid.toString());
    }

    /** Replaces the player's earlier code and drops expired ones. */
    public CompletableFuture<Boolean> createLinkCode(UUID uuid, String code, long expiresAtMillis, String ipAddress) {
        return run(false, c -> {
            // Deleting first frees the uuid primary key for the insert below. The same statement
            // clears any player's expired codes, and both statements share the one connection from
            // run.
            execute(c, "DELETE FROM privalio_link_codes WHERE uuid = ? OR expires_at < ?", uuid.toString(), System.currentTimeMillis());
            // A code already held by another player's row breaks the UNIQUE key, so the insert
            // fails and the answer is false.
            return execute(c, "INSERT INTO privalio_link_codes (uuid, code, expires_at, ip_address) VALUES (?, ?, ?, ?)",
                    uuid.toString(), code, expiresAtMillis, ipAddress) > 0;
        });
    }

    public CompletableFuture<UUID> getUuidFromCode(String code) {
        // Codes past their expiry are not matched even while their rows still exist.
        return first(null, rs -> UUID.fromString(rs.getString(1)),
                "SELECT uuid FROM privalio_link_codes WHERE code = ? AND expires_at > ?", code, System.currentTimeMillis());
    }

    public CompletableFuture<Void> deleteLinkCode(UUID uuid) {
        return update("DELETE FROM privalio_link_codes WHERE uuid = ?", uuid.toString()).thenApply(done -> null);
    }

    public CompletableFuture<Boolean> is2faEnabled(UUID uuid) {
        return first(false, rs -> rs.getInt(1) != 0, "SELECT twofa_enabled FROM privalio_links WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Boolean> set2faEnabled(UUID uuid, boolean enabled) {
        return update("UPDATE privalio_links SET twofa_enabled = ? WHERE uuid = ?", enabled ? 1 : 0, uuid.toString());
    }

    public CompletableFuture<Boolean> update2faSession(UUID uuid, String ip) {
        return update("UPDATE privalio_links SET twofa_last_ip = ?, twofa_verified_at = ? WHERE uuid = ?",
                ip, System.currentTimeMillis(), uuid.toString());
    }

    public CompletableFuture<String> get2faLastIp(UUID uuid) {
        return first(null, rs -> rs.getString(1), "SELECT twofa_last_ip FROM privalio_links WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Long> get2faVerifiedAt(UUID uuid) {
        // Zero stands both for no link row and for a link that was never verified, because the
        // column defaults to 0.
        return first(0L, rs -> rs.getLong(1), "SELECT twofa_verified_at FROM privalio_links WHERE uuid = ?", uuid.toString());
    }

    /** True when a linked account already uses this address (linked from it, or last verified 2FA from it). */
    public CompletableFuture<Boolean> isIpBanned(String ip) {
        // linkAccount can store '' as ip_address, so without this guard an empty address would
        // match every such row.
        if (ip == null || ip.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        return first(false, rs -> true, "SELECT 1 FROM privalio_links WHERE ip_address = ? OR twofa_last_ip = ?", ip, ip);
    }

    public CompletableFuture<Integer> getRewardClaims(UUID uuid, String type) {
        // COUNT(*) always returns one row, so 0 comes back either when there are no claims or when
        // an error occurs.
        return first(0, rs -> rs.getInt(1),
                "SELECT COUNT(*) FROM privalio_reward_claims WHERE uuid = ? AND reward_type = ?", uuid.toString(), type);
    }

    public CompletableFuture<Void> addRewardClaim(UUID uuid, String type) {
        return update("INSERT INTO privalio_reward_claims (uuid, reward_type, claimed_at) VALUES (?, ?, ?)",
                uuid.toString(), type, System.currentTimeMillis()).thenApply(done -> null);
    }

    /**
     * Work and Row exist because the java.util.function types cannot throw the checked
     * SQLException.
     */
    private interface Work<T> {
        T apply(Connection c) throws SQLException;
    }

    private interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private <T> CompletableFuture<T> run(T fallback, Work<T> work) {
        // The task runs on the database executor rather than the common pool, so the thread count
        // set in initialize bounds how many queries run at once.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection c = dataSource.getConnection()) {
                return work.apply(c);
            } catch (Exception e) {
                plugin.getLogger().warning("Database error: " + e.getMessage());
                return fallback;
            }
        }, executor);
    }

    /** The first row's value, or the fallback when there is none. */
    private <T> CompletableFuture<T> first(T fallback, Row<T> row, String sql, Object... params) {
        return run(fallback, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return rs.next() ? row.read(rs) : fallback;
            }
        });
    }

    /** True when a row changed. */
    private CompletableFuture<Boolean> update(String sql, Object... params) {
        // Example: an UPDATE on a UUID with no link row changes 0 rows and answers false.
        return run(false, c -> execute(c, sql, params) > 0);
    }

    private static int execute(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameter indexes start at 1, so params[0] binds the first ?; setObject picks the
        // SQL type from each value's Java type.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
