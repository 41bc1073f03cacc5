package com.ixdador.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Statement plumbing shared by the DAOs. Every value is bound as a parameter. An SQLException is
 * logged and the call returns its empty value (0, null, an empty list), since no caller handles
 * one.
 */
abstract class Dao {
    private static final Logger LOGGER = Logger.getLogger(Dao.class.getName());
    protected final Database database;

    protected Dao(Database database) {
        this.database = database;
    }

    protected int update(String sql, Object... params) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Database update failed: " + sql, ex);
            return 0;
        }
    }

    /**
     * The first column of every row, in the order the query gives.
     */
    protected List<String> queryColumn(String sql, Object... params) {
        return queryRows(sql, rs -> rs.getString(1), params);
    }

    protected String queryFirst(String sql, Object... params) {
        List<String> values = queryColumn(sql, params);
        return values.isEmpty() ? null : values.get(0);
    }

    protected List<UUID> queryUuids(String sql, Object... params) {
        List<UUID> uuids = new ArrayList<>();
        for (String value : queryColumn(sql, params)) {
            uuids.add(UUID.fromString(value));
        }
        return uuids;
    }

    /**
     * Runs a query whose rows the mapper turns into objects; a failure gives an empty list.
     */
    protected <T> List<T> queryRows(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = new ArrayList<>();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                rows.add(mapper.map(rs));
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Database query failed: " + sql, ex);
        }
        return rows;
    }

    private PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    protected interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
