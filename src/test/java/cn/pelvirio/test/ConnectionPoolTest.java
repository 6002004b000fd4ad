/*
 * Tests the pool against a live database. Checked-out connections run queries, and closing returns
 * a connection once and leaves it open. Concurrent threads never share a connection, growth stops
 * at the ceiling with null, and a classpath without settings is reported. Connections are compared
 * through unwrap, which the proxy forwards to the pooled connection.
 */
package cn.pelvirio.test;

import cn.pelvirio.db.DataBaseUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The pool is one static instance for the run, so each test gives back all it took. The sizes
 * come from src/test/resources/db.properties: 2 at first, at most 4, growing by 1.
 */
public class ConnectionPoolTest {
    @Test
    public void testGetConnectionFromPool() throws Exception {
        Connection connection = DataBaseUtils.getConnection();
        assertNotNull(connection);
        // The query runs through the proxy on the pooled connection, and 6 * 7 gives a known 42 to
        // check.
        ResultSet resultSet = connection.createStatement().executeQuery("SELECT 6 * 7");
        assertTrue(resultSet.next());
        assertEquals(42, resultSet.getInt(1));
        connection.close();
    }

    @Test
    public void testCloseGivesConnectionBack() throws Exception {
        Connection connection = DataBaseUtils.getConnection();
        // The pooled connection itself, kept to compare against later checkouts.
        Connection real = connection.unwrap(Connection.class);
        connection.close();
        connection.close(); // JDBC allows a second close; it must not give the connection back twice
        assertFalse(real.isClosed());

        // Takes all the pool will give: the closed connection is among them, and only once.
        List<Connection> taken = new ArrayList<Connection>();
        Set<Connection> reals = new HashSet<Connection>();
        Connection again;
        // Draining also grows the pool to its ceiling, so every connection it holds is seen.
        while ((again = DataBaseUtils.getConnection()) != null) {
            taken.add(again);
            assertTrue("handed out twice", reals.add(again.unwrap(Connection.class)));
        }
        assertTrue("the closed connection never came back", reals.contains(real));
        for (Connection c : taken) {
            c.close();
        }
    }

    @Test
    public void testThreadsNeverShareAConnection() throws Exception {
        // As many threads as the ceiling: each always gets a connection no other thread holds.
        final Set<Connection> inUse = Collections.synchronizedSet(new HashSet<Connection>());
        final List<Throwable> faults = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < 2000; i++) {
                            // Each thread holds at most one connection and at most four exist, so
                            // this never answers null.
                            Connection connection = DataBaseUtils.getConnection();
                            Connection real = connection.unwrap(Connection.class);
                            assertTrue("handed to two threads", inUse.add(real));
                            // Removed before close, because once closed another thread may take
                            // the same connection at once.
                            inUse.remove(real);
                            connection.close();
                        }
                    } catch (Throwable e) {
                        // An assertion error thrown in a worker would not fail the test, so errors
                        // are gathered and checked after join.
                        faults.add(e);
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(Collections.emptyList(), faults);
    }

    @Test
    public void testGrowsToMaximumThenAnswersNull() throws Exception {
        List<Connection> taken = new ArrayList<Connection>();
        Connection connection;
        while ((connection = DataBaseUtils.getConnection()) != null) {
            taken.add(connection);
        }
        // Two from the first batch plus two opened one at a time reach the ceiling of 4.
        assertEquals(4, taken.size());

        taken.remove(0).close();
        connection = DataBaseUtils.getConnection();
        assertNotNull(connection);
        taken.add(connection);
        for (Connection c : taken) {
            c.close();
        }
    }

    @Test
    public void testMissingSettingsFileIsReported() throws Exception {
        // A fresh loader whose classpath root holds no db.properties runs the static block again.
        File root = Files.createTempDirectory("no-settings").toFile();
        URL classes = DataBaseUtils.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent sits above the system loader, so the project's classes load afresh and their
        // static blocks run again. getResource("/") then finds the empty directory first.
        ClassLoader loader = new URLClassLoader(new URL[]{root.toURI().toURL(), classes},
                ClassLoader.getSystemClassLoader().getParent());
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // printStackTrace in the static block writes to System.err, which is captured here and
        // restored in finally.
        System.setErr(new PrintStream(err, true));
        try {
            Object connection = loader.loadClass(DataBaseUtils.class.getName()).getMethod("getConnection").invoke(null);
            // The failed setup leaves this copy's pool empty with a ceiling of 0, so getConnection
            // answers null.
            assertNull(connection);
        } finally {
            System.setErr(stderr);
        }
        String report = err.toString();
        assertTrue(report, report.contains("InitException: " + new File(root, "db.properties").getPath()));
        // The message joins the path and the text with no space, so the two parts are checked
        // separately.
        assertTrue(report, report.contains("does not exist!"));
    }
}
