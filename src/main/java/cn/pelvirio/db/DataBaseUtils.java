/*
 * Static shortcut to the shared pool's getConnection, which may answer null.
 */
package cn.pelvirio.db;

import java.sql.Connection;

public class DataBaseUtils {
    private static ConnectionPool pool = ConnectionPool.getInstance();
    public static Connection getConnection(){
        return pool.getConnection();
    }
}
