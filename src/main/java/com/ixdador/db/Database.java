/*
 * Opens a pooled SQLite data source in the plugin's data folder and creates the schema once,
 * during connect. The pool is null until connect assigns it, so getConnection works only after
 * connect has run, while close does nothing in that case. Schema creation logs failures instead of
 * throwing them, so connect returns normally even when the tables could not be created.
 */
package com.ixdador.db;

import com.ixdador.IxdaDor;
import com.ixdador.config.ConfigManager;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manages the SQLite database lifecycle and schema creation.
 */
public class Database implements AutoCloseable {
    private final IxdaDor plugin;
    private final ConfigManager configManager;
    /**
     * Assigned only by connect.
     */
    private HikariDataSource dataSource;

    public Database(IxdaDor plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Creates the data folder first so SQLite can create the database file there; database.file
     * (default guarantee.db) is resolved relative to that folder.
     */
    public void connect() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        String fileName = configManager.getConfig().getString("database.file", "guarantee.db");
        File dbFile = new File(plugin.getDataFolder(), fileName);
        String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        // At most 4 pooled connections to the one SQLite file.
        config.setMaximumPoolSize(4);
        config.setPoolName("GuaranteePool");
        config.setConnectionTestQuery("SELECT 1");
        // Passes database.busy_timeout_ms (default 5000) as a driver property, as a string because
        // data source properties are set as text.
        config.addDataSourceProperty("busy_timeout", String.valueOf(configManager.getInt("database.busy_timeout_ms", 5000)));

        // Building a HikariDataSource starts the pool immediately, so the schema step that follows
        // can borrow a connection.
        dataSource = new HikariDataSource(config);
        initializeSchema();
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * A single pooled connection runs every statement and is closed (returned to the pool) by
     * try-with-resources.
     */
    private void initializeSchema() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // In SQLite, foreign_keys and synchronous are per-connection settings and apply to
            // this connection; WAL journal mode is stored in the database file and persists.
            statement.execute("PRAGMA foreign_keys=ON");
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");

            statement.execute("CREATE TABLE IF NOT EXISTS player_meta (" +
                    "uuid TEXT PRIMARY KEY," +
                    "name TEXT NOT NULL," +
                    "total_playtime_seconds INTEGER NOT NULL DEFAULT 0," +
                    "orphaned INTEGER NOT NULL DEFAULT 0," +
                    "last_request_at INTEGER NOT NULL DEFAULT 0," +
                    "last_gamemode TEXT," +
                    "updated_at INTEGER NOT NULL" +
                    ")");

            // player_uuid is the primary key, so each player has at most one guarantor row; the
            // index speeds up lookups by guarantor.
            statement.execute("CREATE TABLE IF NOT EXISTS guarantees (" +
                    "player_uuid TEXT PRIMARY KEY," +
                    "guarantor_uuid TEXT NOT NULL," +
                    "created_at INTEGER NOT NULL" +
                    ")");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_guarantees_guarantor ON guarantees(guarantor_uuid)");

            // The composite key allows only one pending request per requester and target pair.
            statement.execute("CREATE TABLE IF NOT EXISTS guarantee_requests (" +
                    "requester_uuid TEXT NOT NULL," +
                    "target_uuid TEXT NOT NULL," +
                    "created_at INTEGER NOT NULL," +
                    "PRIMARY KEY (requester_uuid, target_uuid)" +
                    ")");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_requests_target ON guarantee_requests(target_uuid)");

            // expires_at is nullable, unlike the other timestamps.
            statement.execute("CREATE TABLE IF NOT EXISTS bans (" +
                    "uuid TEXT PRIMARY KEY," +
                    "reason TEXT," +
                    "created_at INTEGER NOT NULL," +
                    "expires_at INTEGER" +
                    ")");

            // CREATE TABLE IF NOT EXISTS leaves an existing player_meta unchanged, so these ALTERs
            // add the columns to tables that lack them; the SQLException raised when a column is
            // already there is ignored.
            try {
                statement.execute("ALTER TABLE player_meta ADD COLUMN last_request_at INTEGER NOT NULL DEFAULT 0");
            } catch (SQLException ignored) {
                // Column already exists.
            }
            try {
                statement.execute("ALTER TABLE player_meta ADD COLUMN last_gamemode TEXT");
            } catch (SQLException ignored) {
                // Column already exists.
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Database initialization failed: " + ex.getMessage());
        }
    }

    @Override
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
