package cn.pelvirio.test;

import cn.pelvirio.db.DataBaseUtils;

import java.sql.Connection;

import org.junit.Test;

public class ConnectionPoolTest {
    @Test
    public void testGetConnectionFromPool() throws Exception {
        // Takes one connection, then close on the proxy puts it back in the pool.
        Connection connection = DataBaseUtils.getConnection();
        connection.close();
    }

    @Test
    public void testSome() throws Exception {

    }
}
