/*
 * Runs SymedexManager and SymedexFundPool against a freshly reset database, seeding thread-count
 * params and t_symedex_fundcode rows, then checks each row's status and thread name and what
 * landing wrote to dz_ld_fundblog.
 */
package symedex;

import static org.junit.Assert.assertEquals;
import static symedex.Gp3.at;
import static symedex.Gp3.day;
import static symedex.Gp3.exec;
import static symedex.Gp3.rows;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * 落地: SymedexManager 用缓冲池和落地线程调用 p_symedex_luodi 并记录结果
 */
public class SymedexManagerTest {
    private Connection con;

    @Before
    public void setUp() throws Exception {
        con = Gp3.reset();
    }

    /**
     * Ids come from the sequence, so after reset rows are numbered 1, 2, ... in insert order;
     * every row gets fdate yesterday, luodiflag 0, priority 2 and status 0.
     */
    private void fund(String code, String timeFlag) throws Exception {
        exec(con, "insert into t_symedex_fundcode (id, fundcode, fdate, timeflag, luodiflag, priority, status)"
                + " values (seq_symedex_fundcode_id.nextval, ?, ?, ?, ?, ?, ?)", code, day(1), timeFlag, "0", 2, 0);
    }

    /**
     * The timeout stops a run that never reaches loading over from hanging the suite.
     */
    @Test(timeout = 60000)
    public void autoModeLandsItsFundsInBatchesAndRecordsTheOutcome() throws Exception {
        exec(con, "insert into t_symedex_param values (?, ?, null)", "auto_symedex_threads", "2");
        exec(con, "insert into nav_event (key_nav_sequence, neve_fund_code) values (?, ?), (?, ?), (?, ?)",
                5, "F01", 7, "F01", 3, "F02");
        exec(con, "insert into t_fund_set_logs values (?, ?, ?, ?)", "S01", day(1), "1", at(0, 9, 0));
        fund("F01", "10:30");
        fund("F02", "10:30");
        fund("S01", "10:30");
        fund("X99", "10:30");
        fund("F01", "manual");

        new SymedexManager("10:30").run();
        // substr keeps the 14 characters of symedex-10:30-, dropping the worker index; X99, absent
        // from nav_event and set logs, ends as 3, while the manual row keeps status 0 and a null
        // thread name.
        assertEquals(Arrays.asList("1|F01|2|symedex-10:30-", "2|F02|2|symedex-10:30-", "3|S01|2|symedex-10:30-",
                "4|X99|3|symedex-10:30-", "5|F01|0|null"),
                rows(con, "select id, fundcode, status, substr(threadname, 1, 14) from t_symedex_fundcode order by id"));
        // Expected rows pair F01 with 7, the larger of its two sequences, and F02 with 3.
        assertEquals(Arrays.asList("F01|7", "F02|3"), rows(con, "select * from dz_ld_fundblog order by fundcode"));
    }

    @Test(timeout = 60000)
    public void manualModeEndsOnceItsStopTimeIsReachedWithoutLoading() throws Exception {
        exec(con, "insert into t_symedex_param values (?, ?, null), (?, ?, null)", "manual_symedex_threads", "2",
                "manual_symedex_stoptime", "00:00");
        fund("F01", "manual");

        new SymedexManager("manual").run();
        assertEquals(Arrays.asList("F01|0"), rows(con, "select fundcode, status from t_symedex_fundcode"));
    }

    @Test
    public void poolLoadsTheHighestPriorityRowsFirst() throws Exception {
        exec(con, "insert into t_symedex_param values (?, ?, null)", "auto_symedex_threads", "1");
        fund("F03", "10:30");
        fund("F02", "10:30");
        exec(con, "update t_symedex_fundcode set priority=? where fundcode=?", 3, "F03");

        SymedexFundPool pool = new SymedexFundPool("10:30");
        pool.LoadFundToPool();
        // F02 keeps priority 2 and F03 was raised to 3, so the lower number is fetched first.
        assertEquals("F02", pool.FetchFundFromPool().getFundcode());
    }

    @Test(timeout = 60000)
    public void withoutTheWarehouseAutoModeEndsAndLeavesItsFundsPending() throws Exception {
        fund("F01", "10:30");
        // In H2 exclusive mode new connections are rejected, so connections the run opens fail;
        // finally restores normal mode for the next reset.
        exec(con, "set exclusive 1");
        try {
            new SymedexManager("10:30").run();
        } finally {
            exec(con, "set exclusive 0");
        }
        assertEquals(Arrays.asList("F01|0"), rows(con, "select fundcode, status from t_symedex_fundcode"));
    }
}
