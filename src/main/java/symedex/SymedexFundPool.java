/*
 * Buffers batches of FundCode rows read from t_symedex_fundcode and hands them out one at a time,
 * with LoadFundToPool as the filling side and FetchFundFromPool as the taking side. Both lock on
 * fund_Pool and use wait/notify: loading happens only when the pool is empty, and a fetch that
 * empties the pool notifies a waiting thread. Each load selects up to max_Pool_Size rows with
 * status 0 for LOAD_FUND_FLAG and marks each one status 1 as it is read. Batch size, and in manual
 * mode a stop time, come from t_symedex_param and are reread before every load after the first.
 * Once isLoadFundOver is set, a fetch on an empty pool returns null at once.
 */
package symedex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import util.Common;
import util.DBConnection_gp3;
import util.Logger;

public class SymedexFundPool {
    /**
     * 缓冲池大小
     */
    private int max_Pool_Size = 0;
    /**
     * Counts rows taken from the table across all batches, including rows read in a failed
     * attempt.
     */
    private int total_Load_Count = 0;
    /**
     * Counts items removed by FetchFundFromPool.
     */
    private int total_Fetch_Count = 0;
    /**
     * Stop time as HHmm digits with the colon removed; it is set only in manual mode.
     */
    private String manual_symedex_stoptime;
    /**
     * 套帐加载完毕
     */
    private boolean isLoadFundOver = false;
    /**
     * 拉取套帐标志
     */
    private final String LOAD_FUND_FLAG;
    /**
     * True when the flag equals Common.MANUAL_SYMEDEX_FLAG; it picks the parameter names and turns
     * on the stop-time checks.
     */
    private boolean isManualSymedex = false;
    /**
     * Counts LoadFundCode calls; the first call reuses the parameters read by the constructor.
     */
    private int loadCnt = 0;

    private Connection con;
    private PreparedStatement ps_param,ps_loadFundCode,ps_updateStatus;
    /**
     * Also serves as the monitor for wait/notify between the loading thread and fetching threads.
     */
    private List<FundCode> fund_Pool = Collections.synchronizedList(new ArrayList<FundCode>());
    private Logger loger;

    public SymedexFundPool(String load_Fund_flag) {
        LOAD_FUND_FLAG = load_Fund_flag;
        // The flag must not be null, because equals is called on it.
        isManualSymedex = load_Fund_flag.equals(Common.MANUAL_SYMEDEX_FLAG);
        loger = Logger.getLogger("System");
        loger.info("LOAD_FUND_FLAG:" + LOAD_FUND_FLAG);
        // Must run after isManualSymedex is set, because loadParam chooses parameter names by
        // mode.
        loadParam();//加载配置信息
    }

    public boolean isManualSymedex() {
        return isManualSymedex;
    }

    /**
     * 填充套帐
     *
     * @return pool size
     */
    public int LoadFundToPool() {
        synchronized (fund_Pool) {
            // Loads only into an empty pool; a call made while items remain waits instead of
            // loading.
            if (fund_Pool.size() <= 0) {
                loger.info("start load fund , pool size:" + fund_Pool.size());
                fund_Pool.addAll(LoadFundCode());
                // In manual mode, an empty batch before the stop time leaves isLoadFundOver false
                // and notifies no one, so fetchers keep waiting until a later call loads rows or
                // passes the stop time.
                if (isManualSymedex()) {
                    if (fund_Pool.size() > 0) {
                        fund_Pool.notifyAll();
                    } else {
                        if (isOverManualSymedexTime()) {
                            isLoadFundOver = true;
                            fund_Pool.notifyAll();
                            loger.info("fund_pool is load over! total load Fund:" + total_Load_Count);
                        }
                    }
                } else {
                    // In auto mode the first empty batch ends loading, and notifyAll wakes
                    // fetchers so they see either new items or the finished flag.
                    if (fund_Pool.size() <= 0) {
                        isLoadFundOver = true;
                        loger.info("fund_pool is load over! total load Fund:" + total_Load_Count);
                    }
                    fund_Pool.notifyAll();
                }

            } else {
                try {
                    loger.info("LoadFundToPool waiting....");
                    // After waking, the method returns the current size without loading, so the
                    // caller is expected to call again.
                    fund_Pool.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return fund_Pool.size();
    }

    /**
     * Compares HHmm values as integers. With the current time "22:31" and a stop time of "2230",
     * 2231-2230 >= 0, so this is true. A bad stop time value yields false.
     */
    protected boolean isOverManualSymedexTime() {
        try {
            // The formatted time drops its colon, so "09:05" becomes 905; against a stop time of
            // 2230, 905-2230 is negative and the result is false.
            if (Integer.valueOf(Common.getCurrentTimeFormatString().replace(":", ""))
                    - Integer.valueOf(manual_symedex_stoptime)>=0) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * 从数据库加载一批待处理套帐,并标记为已加载
     *
     * @return List<FundCode> 套帐列表
     */
    private Collection<? extends FundCode> LoadFundCode() {
        // Parameters are refreshed before each batch after the first, so a changed batch size or
        // stop time applies to the next load.
        if(loadCnt>0){
            loadParam();//加载配置信息
        }
        loadCnt++;
        loger.info("第 "+loadCnt+" 次加载套帐,max_Pool_Size:"+ max_Pool_Size);
        List<FundCode> fundCodeList = new ArrayList<FundCode>(max_Pool_Size);
        ResultSet rs = null;
        int retryLoadCount=0;
        loger.info("start LoadFundCode ");
        long t1 = System.nanoTime();
        int id=0;
        // retryLoadCount is raised before the check, so at most two attempts run: counts 1 and 2
        // do work, and count 3 breaks out.
        do  {
            ++retryLoadCount;
            if (retryLoadCount >= 3){
                break;
            }
            // Once a manual run is past its stop time, no query is made and an empty list is
            // returned.
            if(isManualSymedex&&isOverManualSymedexTime()){
                break;
            }
                openConnection();
                if (con == null) {
                    continue;
                }
                try {
                    // Statements are prepared once and cached; closeConnection nulls them, so they
                    // are prepared again on the next connection.
                    if(ps_loadFundCode ==null) {
                        // The inner query orders by priority, and the outer rownum limit caps the
                        // batch at max_Pool_Size rows.
                        ps_loadFundCode = con.prepareStatement("select * from(" +
                                "select t.* from t_symedex_fundcode t where status=0 and timeflag=? order by priority" +
                                ")b where rownum<=?");
                    }
                    if(ps_updateStatus==null){
                        ps_updateStatus = con.prepareStatement("update t_symedex_fundcode set status=1,last_time=sysdate where id=?");
                    }
                    ps_loadFundCode.setString(1, LOAD_FUND_FLAG);
                    ps_loadFundCode.setInt(2, max_Pool_Size);
                    rs = ps_loadFundCode.executeQuery();
                    while (rs.next()) {
                        id=rs.getInt("id");
                        FundCode fundCode = new FundCode(
                                String.valueOf(id),
                                rs.getString("fundcode"),
                                rs.getString("fdate"),
                                rs.getString("luodiflag"),
                                this.LOAD_FUND_FLAG,
                                rs.getString("des"));
                        fundCodeList.add(fundCode);
                        // Each row is set to status 1 right after it is read, so the next load's
                        // status=0 query skips it.
                        ps_updateStatus.setInt(1,rs.getInt("id"));
                        ps_updateStatus.executeUpdate();
                        loger.info("current load fundcode id:"+id);
                        ++total_Load_Count;
                    }
                    loger.info("update success!!");
                } catch (SQLException e) {
                    loger.error("updateBeforeCall exception:"+e.getMessage());
                    closeConnection();
                    continue;
                }
            // A successful pass leaves the loop after one attempt.
            break;
        }while (true);
        loger.info(" LoadFundCode end " + " total_Load_Count:" + total_Load_Count+"  loadtimes:"+retryLoadCount+" cost time:"+((System.nanoTime()-t1)/1000000)+" ms");
        return fundCodeList;
    }

    private void loadParam() {
        // "20" is the batch size when the parameter row is missing.
        String pvalue = "20",pname="auto_symedex_threads";
        if(isManualSymedex){
            pname="manual_symedex_threads";
        }
        pvalue=loadParam(pname);
        if(pvalue==null){
            pvalue ="20";
        }
        try{
            // A value that does not parse leaves max_Pool_Size unchanged, which is 0 before the
            // first successful read.
            max_Pool_Size=Integer.parseInt(pvalue);
        }catch (Exception e){

        }
        if(isManualSymedex){
            pvalue = loadParam("manual_symedex_stoptime");
            // Colons are removed so "22:30" matches the HHmm integer form used in
            // isOverManualSymedexTime.
            manual_symedex_stoptime = (pvalue==null?"2230":pvalue.replace(":",""));
        }
    }

    /**
     * Returns pvalue from the first matching row, or null if no row matches or both attempts fail;
     * it also stamps that row's last_time.
     */
    private String loadParam(String pname){
        int loadCount = 0;
        loger.info("start loadParam: "+pname);
        Statement st = null;
        ResultSet rs = null;
        String pvalue = null;
        do {
            ++loadCount;
            // Same pattern as LoadFundCode: at most two attempts.
            if (loadCount >= 3){
                break;
            }
            openConnection();
            if (con == null) {
                continue;
            }
            try {
                st = con.createStatement();
                rs = st.executeQuery("select pvalue from t_symedex_param where pname='"+pname+"'");
                if(rs.next()){
                    pvalue=rs.getString(1);
                }
                //update the flag
                st.executeUpdate("update t_symedex_param set last_time=sysdate where pname='"+pname+"'");
            } catch (SQLException e) {
                loger.error("  loadParam exception:"+e.getMessage());
                closeConnection();
                continue;
            } finally {
                loger.info(" param ["+pname+"]  value is : "+pvalue);
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                }
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            break;
        }while (true);
        return  pvalue;
    }

    /**
     * 拉取套帐
     *
     * @return FundCode
     */
    public FundCode FetchFundFromPool() {//拉取
        synchronized (fund_Pool) {
            FundCode fundCode = null;
            if (fund_Pool.size() > 0) {//缓存池里有基金号码
                // Takes from the head, so items leave in the priority order they were loaded in.
                fundCode = fund_Pool.remove(0);
                ++total_Fetch_Count;
                loger.info("当前容量：" + fund_Pool.size());
                // When this take empties the pool, notify wakes one thread waiting on fund_Pool,
                // so a waiting loader can refill it.
                if (fund_Pool.size() <= 0) {//缓存池数量不足,发出填充请求
                    fund_Pool.notify();
                }
                return fundCode;
            } else if (isLoadFundOver()) {//所有套帐已被拉取
                return null;
            } else {
                try {
                    // After waking, control falls through to return null without retrying, so a
                    // null here does not by itself mean loading is over.
                    fund_Pool.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void openConnection() {
        try {
            loger.info("fundPool Start Open Connection!!");
            // The open connection is reused. connectDB can return null, and the callers then
            // count a failed attempt.
            if (con == null || con.isClosed()) {
                con = DBConnection_gp3.connectDB();
                loger.info("with the result: con " + con);
            }
        } catch (SQLException e) {
            closeConnection();
            loger.error("Open Connection Exception:"+e.getMessage());
        }
    }

    /**
     * Each statement and the connection are closed in separate try blocks, so one failure does not
     * skip the rest; every field is nulled either way.
     */
    public void closeConnection() {
        try {
            loger.info("start close ps_param!!");
            if(ps_param!=null)  {
                ps_param.close();
            }
            ps_param= null;
            loger.info("close success!");
        } catch (Exception e) {
            ps_param=null;
        }
        try {
            loger.info("start close ps_loadFundCode!!");
            if(ps_loadFundCode!=null)  {
                ps_loadFundCode.close();
            }
            ps_loadFundCode=null;
            loger.info("close success!");
        } catch (Exception e) {
            ps_loadFundCode=null;
        }
        try {
            loger.info("start close ps_updateStatus!!");
            if(ps_updateStatus!=null)  {
                ps_updateStatus.close();
            }
            ps_updateStatus=null;
            loger.info("close success!");
        } catch (Exception e) {
            ps_updateStatus=null;
        }
        try {
            loger.info("start close connection!!");
            if(con!=null)  {
                con.close();
            }
            con = null;
            loger.info("close success!");
        } catch (Exception e) {
            con = null;
        }
    }

    public void closeloger() {
        loger.close();
    }


    /**
     * Returns the load count, not the number fetched.
     */
    public int getTotal_Fill_Count() {
        return total_Load_Count;
    }

    public String getFETCH_FUND_FLAG() {
        return LOAD_FUND_FLAG;
    }

    public int getTotal_Fetch_Count() {
        return total_Fetch_Count;
    }

    public int getMax_Pool_Size() {
        return max_Pool_Size;
    }

    public boolean isLoadFundOver() {
        return isLoadFundOver;
    }
}
