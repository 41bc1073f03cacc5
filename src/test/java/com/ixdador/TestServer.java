package com.ixdador;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import standin.StandinServer;

/**
 * Starts the stand-in server in-process with IxdaDor loaded from its own plugin.yml, as the console
 * does, and drives it with console lines. Settings are dotted config paths and values written over
 * the bundled config.yml before enable.
 */
final class TestServer implements AutoCloseable {
    final Path dataFolder;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final StandinServer server;
    private int read;
    private boolean stopped;

    TestServer(Path root, String standins, Object... settings) throws IOException {
        dataFolder = root.resolve("plugins/IxdaDor");
        if (settings.length > 0) {
            writeConfig(settings);
        }
        server = new StandinServer(root.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
        for (String name : standins.split(" ")) {
            if (!name.isEmpty()) {
                server.loadStandin(name);
            }
        }
        server.loadPlugin(TestServer.class.getClassLoader());
    }

    static TestServer start(Path root, String standins, Object... settings) throws IOException {
        TestServer server = new TestServer(root, standins, settings);
        server.enable();
        return server;
    }

    void enable() {
        server.enablePlugins();
    }

    /**
     * Runs the lines and returns what they printed.
     */
    synchronized String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        String all = buffer.toString(StandardCharsets.UTF_8);
        String output = all.substring(read);
        read = all.length();
        return output;
    }

    /**
     * Joins both players and makes the first the guarantor of the second.
     */
    void guarantee(String guarantor, String player) {
        run("join " + guarantor, "join " + player, player + ": /guarantee request " + guarantor,
                guarantor + ": /guarantee accept " + player);
    }

    /**
     * Runs one statement on the plug-in's SQLite file and returns the first column of the first
     * row, or null.
     */
    String sql(String statement, Object... params) throws SQLException {
        String url = "jdbc:sqlite:" + dataFolder.resolve("guarantee.db").toAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                prepared.setObject(i + 1, params[i]);
            }
            if (!prepared.execute()) {
                return null;
            }
            try (ResultSet rs = prepared.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Stops the server, so the asynchronous audit writes are finished, and returns the audit log.
     */
    String auditLog() throws IOException {
        close();
        return Files.readString(dataFolder.resolve("logs/guarantee.log"));
    }

    static String uuid(String name) {
        return StandinServer.offlineUuid(name).toString();
    }

    @SuppressWarnings("unchecked")
    private void writeConfig(Object... settings) throws IOException {
        Yaml yaml = new Yaml();
        Map<String, Object> config;
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = yaml.load(in);
        }
        for (int i = 0; i < settings.length; i += 2) {
            String[] keys = ((String) settings[i]).split("\\.");
            Map<String, Object> section = config;
            for (int k = 0; k < keys.length - 1; k++) {
                section = (Map<String, Object>) section.computeIfAbsent(keys[k], key -> new LinkedHashMap<>());
            }
            section.put(keys[keys.length - 1], settings[i + 1]);
        }
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), yaml.dump(config));
    }

    @Override
    public synchronized void close() {
        if (!stopped) {
            stopped = true;
            server.stop();
        }
    }
}
