/*
 * Keeps one JDBC connection pool, set up from db.properties in the classpath root directory when
 * the class is initialised. The static block opens the first batch of connections. getConnection
 * takes the oldest idle connection, growing the pool by step when none is idle and the ceiling is
 * not reached. It wraps the connection in a proxy whose close puts it back at the tail. Checkouts
 * and returns share the instance lock, because the idle list is a plain LinkedList.
 */
package cn.pelvirio.db;

import cn.pelvirio.exception.InitException;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

public class ConnectionPool {

	private ConnectionPool() {
    }

    private static class Holder {
        private static final ConnectionPool INSTANCE = new ConnectionPool();
    }

    public static ConnectionPool getInstance() {
        return Holder.INSTANCE;
    }


    private static LinkedList<Connection> pool = new LinkedList<Connection>();
    private static String driver;
    private static String url;
    private static String username;
    private static String password;
    private static int initConnectionSize;
    private static int maxConnectionSize;
    private static int step;
    /**
     * Counts connections opened so far, idle or handed out. Its initialiser sits above the static
     * block so it runs first; placed below, it would reset the count the block just raised.
     */
    private static int size = 0;


    static {
        try {
            // The classpath root URL is cut to its path, from its first slash on so that it stays
            // absolute, and percent-decoded, so db.properties is looked up in that directory.
            String path = ConnectionPool.class.getResource("/").toString();
            path = path.substring(path.indexOf('/'));
            path = URLDecoder.decode(path, "utf-8");
            path += "db.properties";
            Properties properties = new Properties();
            File file = new File(path);
            if (!file.exists()){
                throw new InitException(path + "does not exist!");
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            properties.load(fileInputStream);
            fileInputStream.close();
            driver = properties.getProperty("driver");
            url = properties.getProperty("url");
            username = properties.getProperty("username");
            password = properties.getProperty("password");

            initConnectionSize = Integer.valueOf(properties.getProperty("initConnectionSize"));
            maxConnectionSize = Integer.valueOf(properties.getProperty("maxConnectionSize"));
            step = Integer.valueOf(properties.getProperty("step"));

            Class.forName(driver);
            addConnectionToPool(initConnectionSize);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Opens up to count connections and stops early once size reaches maxConnectionSize. A
     * connection that fails to open is printed and skipped, so fewer than count may be added.
     */
    private static void addConnectionToPool(int count){
        for (int i = 0; i < count; i++) {
            try {
                if (size >= maxConnectionSize){
                    System.out.println("Connection Pool reached maximum number!");
                    return;
                }
                Connection connection = DriverManager.getConnection(url,username,password);
                System.out.println("Create Connection:" + connection);
                pool.add(connection);
                size++;
                System.out.println("The size of Connection Pool is " + size + " now!");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized Connection getConnection(){
        // With init 2, max 4 and step 1, the third call while all are out opens one, the fourth
        // opens another, and the fifth finds size at 4, opens none and gets null.
        if (pool.size() == 0){
            if (size < maxConnectionSize){
                addConnectionToPool(step);
            }
        }
        if (pool.size() > 0) {
            final Connection connection = pool.removeFirst();
            System.out.println("Using Connection:" + connection);

            // close() on the proxy returns the connection to the pool instead of closing it
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), connection.getClass().getInterfaces(), new InvocationHandler() {
                // Belongs to one proxy, and each checkout makes a new proxy, so only that
                // checkout's first close returns the connection.
                private boolean closed;

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Any method named close, in any letter case, puts the real connection back at
                    // the tail instead of closing it, once; a second close does nothing.
                    if (!method.getName().equalsIgnoreCase("close")){
                        return method.invoke(connection,args);
                    }else {
                        // The same lock as getConnection, so a return cannot interleave with a
                        // checkout on the list.
                        synchronized (ConnectionPool.this) {
                            if (!closed) {
                                closed = true;
                                pool.addLast(connection);
                                System.out.println("Recycle connection:" + connection);
                            }
                        }
                        return null;
                    }
                }
            });
        } else {
            System.out.println("Connection Pool busying!");
            // Callers must check for null, since there is no waiting or retry.
            return null;
        }
    }
}
