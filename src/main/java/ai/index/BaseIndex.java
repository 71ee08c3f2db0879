package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

/**
 * The base of the index classes: opens their connections and closes what they used.
 */
public abstract class BaseIndex implements IIndex
{
    /**
     * Opens a new connection, which the caller closes.
     */
    public static IConn getCurrentConn()
    {
        return new Conn();
    }

    /**
     * Closes each result set, statement or connection given, skipping nulls. Errors are printed.
     */
    public static void closeConnection(AutoCloseable... resources)
    {
        for (AutoCloseable resource : resources)
        {
            try
            {
                if (resource != null)
                {
                    resource.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
