/*
 * Test helpers over the H2 database reached through DBConnection_gp3: reset empties it and reloads
 * the program schema and the script under stubs/, at and day build times relative to today, and
 * exec and rows run SQL.
 */
package symedex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import util.DBConnection_gp3;

/**
 * 测试用: gp3.url 指向的内存 H2, 载入本程序的表和 stubs/ 的 GP3WH 替身
 */
class Gp3 {
    static Connection reset() throws SQLException {
        Connection con = DBConnection_gp3.connectDB();
        // Dropping everything first means each test starts from empty tables and fresh sequences,
        // whatever the previous test left.
        con.createStatement().execute("drop all objects");
        con.createStatement().execute("runscript from 'src/main/resources/schema.sql'");
        con.createStatement().execute("runscript from 'stubs/gp3wh.sql'");
        return con;
    }

    /** daysAgo 天前的 hh:mm */
    static Timestamp at(int daysAgo, int hour, int minute) {
        // For example at(1, 10, 30) is yesterday at 10:30:00.0.
        return Timestamp.valueOf(LocalDate.now().minusDays(daysAgo).atTime(hour, minute));
    }

    /** daysAgo 天前的 yyyymmdd */
    static String day(int daysAgo) {
        // LocalDate prints ISO yyyy-MM-dd, so removing the dashes gives yyyymmdd.
        return LocalDate.now().minusDays(daysAgo).toString().replace("-", "");
    }

    static void exec(Connection con, String sql, Object... values) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, hence i + 1.
            ps.setObject(i + 1, values[i]);
        }
        ps.executeUpdate();
    }

    /** 每行的各列以 | 连接 */
    static List<String> rows(Connection con, String sql) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery(sql);
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                // A null column shows up as the text null, which tests compare against.
                row.append('|').append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
