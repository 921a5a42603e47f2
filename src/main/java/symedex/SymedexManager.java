/*
 * Runs one landing pass for a time flag: worker threads, one per pool slot, take funds from the
 * shared SymedexFundPool, call p_symedex_luodi and stamp each row with thread name and status,
 * while the calling thread keeps refilling the pool until it reports loading over. Workers are
 * then joined before the pool's connection is closed and the totals are logged.
 */
package symedex;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import util.DBConnection_gp3;
import util.Logger;

/**
 * 落地管理线程: 启动落地线程, 并不断向缓冲池填充待落地基金, 直到全部加载完毕
 */
public class SymedexManager implements Runnable {
    /**
     * 手工落地时加载为空后的等待
     */
    private static final long MANUAL_LOAD_PAUSE = 10000;

    private SymedexFundPool pool;
    private Logger loger = Logger.getLogger("System");

    public SymedexManager(String timeFlag) {
        pool = new SymedexFundPool(timeFlag);
    }

    public void run() {
        List<Thread> workers = new ArrayList<Thread>();
        // Workers start before the first load; each is named symedex-<flag>-<index>, and that name
        // is what gets written to threadname.
        for (int i = 0; i < pool.getMax_Pool_Size(); i++) {
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    symedex();
                }
            }, "symedex-" + pool.getFETCH_FUND_FLAG() + "-" + i);
            workers.add(worker);
            worker.start();
        }

        boolean filled = false;
        while (!pool.isLoadFundOver()) {
            int fillCount = pool.getTotal_Fill_Count();
            pool.LoadFundToPool();
            // 未填充的一次是加载为空或等待取空; 上次也未填充时这次必是加载为空 (手工落地), 稍等再查
            boolean unfilled = pool.getTotal_Fill_Count() == fillCount;
            // Sleeps only after two unfilled passes in a row, or after an unfilled first pass
            // since filled starts false: for passes filled, unfilled, unfilled, the second goes
            // straight on and the third waits 10 s.
            if (unfilled && !filled && !pool.isLoadFundOver()) {
                try {
                    Thread.sleep(MANUAL_LOAD_PAUSE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            filled = !unfilled;
        }

        for (Thread worker : workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        pool.closeConnection();
        loger.info("symedex over! total fill:" + pool.getTotal_Fill_Count() + " total fetch:" + pool.getTotal_Fetch_Count());
        pool.closeloger();
        loger.close();
    }

    /**
     * 落地线程: 从缓冲池取基金, 调用落地过程, 并记录结果 (status 2 成功, 3 失败)
     */
    private void symedex() {
        String threadName = Thread.currentThread().getName();
        // Each worker opens its own connection; if that fails the worker just returns, leaving the
        // others to drain the pool.
        Connection con = DBConnection_gp3.connectDB();
        if (con == null) {
            loger.error(threadName + " connect gp3 failed!");
            return;
        }
        try {
            CallableStatement cs = con.prepareCall("{call p_symedex_luodi(?,?,?)}");
            PreparedStatement ps = con.prepareStatement("update t_symedex_fundcode set threadname=?,status=?,last_time=sysdate where id=?");
            FundCode fundCode;
            // 等待后返回的 null 表示再取, 加载完毕后的 null 表示结束
            while ((fundCode = pool.FetchFundFromPool()) != null || !pool.isLoadFundOver()) {
                // A null fetch before loading ends loops straight back with no pause of its own.
                if (fundCode == null) {
                    continue;
                }
                // Status stays 2 unless the call throws; a failing fund is logged and recorded as
                // 3 while the worker moves on to the next.
                int status = 2;
                try {
                    cs.setString(1, fundCode.getFundcode());
                    cs.setString(2, fundCode.getFdate());
                    cs.setString(3, fundCode.getLuodiflag());
                    cs.execute();
                } catch (SQLException e) {
                    status = 3;
                    loger.error(threadName + " symedex fund " + fundCode.getFundcode() + " id:" + fundCode.getId() + " failed:" + e.getMessage());
                }
                ps.setString(1, threadName);
                ps.setInt(2, status);
                ps.setString(3, fundCode.getId());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            loger.error(threadName + " SQLException:" + e.getMessage());
        } finally {
            try {
                con.close();
            } catch (SQLException e) {
            }
        }
    }
}
