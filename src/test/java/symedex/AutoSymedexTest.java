/*
 * Checks which funds AutoSymedex.main writes to t_symedex_fundcode for a given time point, seeding
 * nav_event and the set-log tables of a freshly reset database with times relative to today. Every
 * expected row carries timeflag manual, status 0 and the time point in des.
 */
package symedex;

import static org.junit.Assert.assertEquals;
import static symedex.Gp3.at;
import static symedex.Gp3.day;
import static symedex.Gp3.exec;
import static symedex.Gp3.rows;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * 按时间点采集: AutoSymedex.main 把待落地基金写入 t_symedex_fundcode
 */
public class AutoSymedexTest {
    /**
     * Column order fixes the pipe-joined form
     * fundcode|fdate|timeflag|luodiflag|priority|status|des compared below.
     */
    private static final String SELECT = "select fundcode, fdate, timeflag, luodiflag, priority, status, des"
            + " from t_symedex_fundcode order by fundcode";
    private Connection con;

    @Before
    public void setUp() throws Exception {
        con = Gp3.reset();
    }

    private void nav(String code, Timestamp navDate, Timestamp created, String status) throws Exception {
        exec(con, "insert into nav_event (key_nav_sequence, neve_fund_code, id_neve_nav_date, neve_creation_date,"
                + " neve_validity_status) values (?, ?, ?, ?, ?)", 1, code, navDate, created, status);
    }

    private void setLog(String code, String logType, Timestamp updated) throws Exception {
        exec(con, "insert into t_fund_set_logs values (?, ?, ?, ?)", code, day(1), logType, updated);
    }

    @Test
    public void intradayTakesNavEventsOfItsWindowAtCollectionPointsOnly() throws Exception {
        nav("F01", at(1, 0, 0), at(0, 10, 0), "Y");
        nav("F02", at(1, 0, 0), at(0, 10, 29), "R");
        nav("F03", at(1, 0, 0), at(0, 10, 30), "Y");
        nav("F04", at(1, 0, 0), at(0, 9, 59), "Y");
        nav("H12300", at(1, 0, 0), at(0, 10, 15), "Y");
        nav("H12345", at(1, 0, 0), at(0, 10, 15), "Y");
        nav("F05", at(1, 0, 0), at(0, 10, 15), "N");
        nav("F06", at(0, 0, 0), at(0, 10, 15), "Y");
        nav("F07", at(1, 0, 0), at(0, 10, 15), "Y");
        setLog("F07", "1", at(0, 10, 20));
        nav("F08", at(1, 0, 0), at(0, 10, 15), "Y");
        setLog("F08", "4", at(0, 10, 20));
        nav("F09", at(1, 0, 0), at(0, 10, 15), "Y");
        exec(con, "insert into t_fund_set_log_qd values (?, ?, ?)", "F09", day(1), at(0, 10, 20));
        nav("F10", at(1, 0, 0), at(0, 10, 15), "Y");
        setLog("F10", "1", at(0, 10, 10));

        AutoSymedex.main(new String[]{"09:00"});
        assertEquals(Collections.emptyList(), rows(con, SELECT));

        // By the expected rows, 09:00 adds nothing, and 10:30 keeps creation times from 10:00 up
        // to but not including 10:30 (F01 at 10:00 and F02 at 10:29 in, F04 at 9:59 and F03 at
        // 10:30 out), drops status N and today's navDate, keeps H12300 but not H12345, and drops
        // F07 and F09 whose type 1 or qd logs come after creation, while F08 (type 4) and F10 (log
        // before creation) stay.
        AutoSymedex.main(new String[]{"10:30"});
        String d = day(1);
        assertEquals(Arrays.asList(
                "F01|" + d + "|manual|0|2|0|10:30",
                "F02|" + d + "|manual|0|2|0|10:30",
                "F08|" + d + "|manual|0|2|0|10:30",
                "F10|" + d + "|manual|0|2|0|10:30",
                "H12300|" + d + "|manual|0|2|0|10:30"), rows(con, SELECT));
    }

    @Test
    public void at1130SetLogsFrom0930AreAdded() throws Exception {
        // At 11:30 set logs join with luodiflag 1 and priority 3: S01 (type 1, 9:30) is kept,
        // while S02 (type 3), S03 (at 11:30) and S04 (9:29) are not.
        nav("F01", at(1, 0, 0), at(0, 11, 10), "Y");
        setLog("S01", "1", at(0, 9, 30));
        setLog("S02", "3", at(0, 10, 0));
        setLog("S03", "2", at(0, 11, 30));
        setLog("S04", "1", at(0, 9, 29));

        AutoSymedex.main(new String[]{"11:30"});
        String d = day(1);
        assertEquals(Arrays.asList(
                "F01|" + d + "|manual|0|2|0|11:30",
                "S01|" + d + "|manual|1|3|0|11:30"), rows(con, SELECT));
    }

    @Test
    public void fullRunAt0000TakesSinceYesterday() throws Exception {
        // At 00:00 the window is yesterday: F01 created yesterday 08:00 and S01 logged yesterday
        // noon are kept, S02 (type 4) and items from two days ago at 23:59 are not, and S01
        // carries luodiflag 2 with its set-log fdate.
        nav("F01", at(2, 0, 0), at(1, 8, 0), "Y");
        nav("F02", at(2, 0, 0), at(2, 23, 59), "Y");
        setLog("S01", "1", at(1, 12, 0));
        setLog("S02", "4", at(1, 12, 0));
        setLog("S03", "2", at(2, 23, 59));

        AutoSymedex.main(new String[]{"00:00"});
        assertEquals(Arrays.asList(
                "F01|" + day(2) + "|manual|0|2|0|00:00",
                "S01|" + day(1) + "|manual|2|3|0|00:00"), rows(con, SELECT));
    }
}
