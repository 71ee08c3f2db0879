package ai.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A database connection as the index classes use it.
 */
public interface IConn extends AutoCloseable
{
    PreparedStatement prepareStatement(String sql) throws SQLException;

    /**
     * Runs the SQL as given and returns the number of rows it changed.
     */
    int executeUpdate(String sql) throws SQLException;

    void setAutoCommit(boolean autoCommit) throws SQLException;

    void commit() throws SQLException;

    @Override
    void close() throws SQLException;
}
