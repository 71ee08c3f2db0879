/*
 * Wraps one JDBC connection, opened in the constructor from the url, user and password of the
 * classpath resource /db.properties, and forwards the IConn calls to it. The connection stays open
 * until close; executeUpdate makes and closes a plain Statement on each call, while the statement
 * from prepareStatement is left for the caller to close.
 */
package ai.dao;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * A JDBC connection to the MariaDB server named in db.properties (url, user, password).
 */
public class Conn implements IConn
{
    private final Connection connection;

    /**
     * SneakyThrows lets an IOException from loading the properties, or an SQLException from
     * connecting, leave the constructor without a throws clause.
     */
    @SneakyThrows
    public Conn()
    {
        Properties settings = new Properties();
        try (InputStream in = Conn.class.getResourceAsStream("/db.properties"))
        {
            settings.load(in);
        }
        connection = DriverManager.getConnection(settings.getProperty("url"),
                settings.getProperty("user"), settings.getProperty("password"));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return connection.prepareStatement(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        // The statement is closed by try-with-resources once the row count has been returned.
        try (Statement statement = connection.createStatement())
        {
            return statement.executeUpdate(sql);
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public void commit() throws SQLException
    {
        connection.commit();
    }

    @Override
    public void close() throws SQLException
    {
        connection.close();
    }
}
