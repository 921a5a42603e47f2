/*
 * Opens a new JDBC connection on every connectDB call, using the driver and URL from the
 * gp3.driver and gp3.url system properties, or built-in defaults. Any failure is printed and turns
 * into a null return, which callers must check. main opens up to 1000 connections, keeps each one
 * open and times each, and stops at the first null.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

public class DBConnection_gp3 {
    static final String sDBDriver = System.getProperty("gp3.driver", "oracle.jdbc.driver.OracleDriver");
    /**
     * Setting the gp3.url system property overrides this default URL.
     */
    static final String sConnStr = System.getProperty("gp3.url", "jdbc:oracle:thin:@172.22.132.80:1521:GP3WH");
    static final String username="OWB_DWH";
    static final String password="YOUR_DB_PASSWORD";
     public static Connection connectDB() {
        Connection conn = null;
        try {
            // Loads the driver class so DriverManager can find it before getConnection.
            Class.forName(sDBDriver);
            conn = DriverManager.getConnection(sConnStr,username,password);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        if (conn == null) {
            System.out.println("It's a null pointer");
        }
        return conn;
    }

    public static void main(String[] args) {
        int maxCon = 1000;
        ArrayList<Connection> lst = new ArrayList<Connection>(maxCon);
        long t1;
        Connection testCon;
        System.out.println("start....");
        for (int i = 0; i < maxCon; ++i) {
            t1 = System.nanoTime();
            testCon = connectDB();
            System.out.println("i="+i+" conn: "+testCon);
            // Stops at the first failed connection; the connections opened before it stay open in
            // the list.
            if (testCon == null) {
                break;
            }
            lst.add(testCon);

            long t2 = System.nanoTime();
            System.out.println(i+" get conn cost: " + (t2 - t1 ) / 1000000 + " ms");
        }
        System.out.println("the end!!!!!!");
    }

}
