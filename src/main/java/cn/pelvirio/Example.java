package cn.pelvirio;

import cn.pelvirio.db.DataBaseUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Example {
    public static void main(String[] args) throws Exception {
        // Two connections from the pool on the one database: one writes, the other reads.
        Connection writer = DataBaseUtils.getConnection();
        Connection reader = DataBaseUtils.getConnection();

        // The table is created without IF NOT EXISTS, so a database that already holds fruit makes
        // this run fail.
        writer.createStatement().execute("CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20))");
        PreparedStatement insert = writer.prepareStatement("INSERT INTO fruit VALUES (?, ?)");
        String[] names = {"apple", "pear", "plum"};
        for (int i = 0; i < names.length; i++) {
            // Ids start at 1, so apple, pear and plum get ids 1, 2 and 3.
            insert.setInt(1, i + 1);
            insert.setString(2, names[i]);
            insert.executeUpdate();
        }

        // Ordering by id prints the rows in insert order: 1 apple, 2 pear, 3 plum.
        ResultSet resultSet = reader.createStatement().executeQuery("SELECT id, name FROM fruit ORDER BY id");
        while (resultSet.next()) {
            System.out.println(resultSet.getInt("id") + " " + resultSet.getString("name"));
        }

        // close() gives both back, so the next borrow takes the writer's connection again.
        writer.close();
        reader.close();
        Connection again = DataBaseUtils.getConnection();
        again.close();
    }
}
