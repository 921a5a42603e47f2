/*
 * Picks the funds due for a symedex run at a given time point and queues them as rows in
 * t_symedex_fundcode. Each method builds a SELECT for the time flag from NAV_EVENT (with REF_FUND
 * in the old variant) and t_fund_set_logs, wraps it in an INSERT that adds a sequence id, and runs
 * it on a connection from DBConnection_gp3. Each call opens that connection and closes it in
 * finally. The old variant also starts a SymedexManager thread after inserting. main chooses
 * between a manual manager run, a run for a given time point and a run for the current time.
 */
package symedex;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import util.Common;
import util.DBConnection_gp3;
import util.Logger;

/**
 * 自动落地主程序类
 */
public class AutoSymedex {
	Connection con;
	/**
	 * Logger named "Auto", shared by both preparation methods of an instance;
	 * PrepareFundCodeByTime_old closes it at the end of its run.
	 */
	Logger loger = Logger.getLogger("Auto");

	/**
	 * Older variant: it always uses the current clock time, and after a successful insert it
	 * starts a SymedexManager thread for that same time flag.
	 */
	public void PrepareFundCodeByTime_old() {
		// The branches below compare this value with strings such as "10:30", so a branch is
		// chosen only when it matches one of them exactly.
		String timeFlag = Common.getCurrentTimeFormatString();
		String strSQL = null;
		Statement st = null;
		Connection con = null;
		loger.info("AutoSymedex runing time:" + timeFlag);

		// 判断是否在落地时间进行
		if (Common.isSymedexTime(timeFlag)) {
			// Lower bound for neve_creation_date; ":00" is appended to it in the SQL. For example,
			// if it returned "10:00" for flag "10:30", events created today from 10:00:00 up to,
			// but not including, 10:30:00 would qualify.
			String nav_start_time = Common.getNavTimeBeforeTimeFlag(timeFlag);

			// 00:00全量落地 ----------------------------------------------------
			if (timeFlag.equals("00:00") || timeFlag.equals("24:00")) {
				// Full run: set logs updated from the start of yesterday until now (luodiflag '2',
				// priority '0'), plus funds whose NAV events carry a KEY_NAV_SEQUENCE above the
				// highest maxkey recorded for them in dz_ld_fundblog (luodiflag '0', priority
				// '1'). nvl turns a fund with no dz_ld_fundblog row into a comparison with 0, so
				// any of its events can qualify. Only still-valid funds (end validity 2199-12-31)
				// whose code matches H___00 or does not start with H are taken.
				strSQL = " select distinct fnd_code,fdate,'00:00' timeflag,'2' luodiflag,'0' priority,'' threadname,'0' status,sysdate last_time,'' des from t_fund_set_logs t where  log_type<>'0' and t.update_time between to_date(to_char(sysdate-1,'YYYY-MM-DD')||' 00:00:00','YYYY-MM-DD HH24:mi;ss') and sysdate "
						+ "  union all   "
						+ " SELECT distinct F.ID_FND_CODE fnd_code,''fdate,'00:00' timeflag,'0' luodiflag,'1' priority,''threadname,'0'status,sysdate last_time,''des FROM NAV_EVENT E, REF_FUND F WHERE E.KEY_REF_FUND=F.KEY_REF_FUND  AND   ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  and e.KEY_NAV_SEQUENCE>( select nvl(max(t.maxkey),0) from dz_ld_fundblog t where t.fundcode=f.id_fnd_code) "
						+ "  and (f.id_fnd_code like 'H___00' or f.id_fnd_code not like 'H%')  and f.fnd_end_validity=date'2199-12-31'"
						+ "and e.neve_creation_date>=to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ nav_start_time + ":00','yyyy-mm-dd hh24:mi:ss')";

			} else if (timeFlag.equals("10:00") || timeFlag.equals("10:30")
					|| timeFlag.equals("11:00") || timeFlag.equals("12:00")
					|| timeFlag.equals("12:30") || timeFlag.equals("13:00")
					|| timeFlag.equals("13:30") || timeFlag.equals("14:00")
					|| timeFlag.equals("14:30") || timeFlag.equals("20:30")
			) {

				// 估值表重跑 ----------------------------------------------------

				strSQL = " SELECT distinct F.ID_FND_CODE fnd_code,''fdate,'"
						+ timeFlag
						+ "' timeflag,'0' luodiflag,'0' priority,''threadname,'0'status,sysdate last_time,''des FROM NAV_EVENT E, REF_FUND F WHERE E.KEY_REF_FUND=F.KEY_REF_FUND"
						+ "  AND   ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  and e.KEY_NAV_SEQUENCE>( "
						+ " select nvl(max(t.maxkey),0) from dz_ld_fundblog t where t.fundcode=f.id_fnd_code) "
						+ " and (f.id_fnd_code like 'H___00' or f.id_fnd_code not like 'H%')  and f.fnd_end_validity=date'2199-12-31'"
						+ "and e.neve_creation_date>=to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ nav_start_time + ":00','yyyy-mm-dd hh24:mi:ss')"
						+ " and e.neve_creation_date<to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ timeFlag + ":00','yyyy-mm-dd hh24:mi:ss')";

			} else if (timeFlag.equals("11:30")) {

				// 中午小部分动态落地 --------------------
				strSQL = " select distinct fnd_code,to_char(fdate),'"
						+ timeFlag
						+ "' timeflag,'1' luodiflag,'0' priority,'' threadname,'0' status,sysdate last_time,'' des from t_fund_set_logs t where  log_type<>'0' and "
						+ "t.update_time >= to_date(to_char(sysdate,'YYYY-MM-DD')||' 09:30:00','YYYY-MM-DD HH24:mi;ss') "
						+ "and t.update_time <  to_date(to_char(sysdate,'YYYY-MM-DD')||' 11:30:00','YYYY-MM-DD HH24:mi;ss')"
						+

						"  union all "
						+
						"   SELECT distinct F.ID_FND_CODE fnd_code,''fdate,'"
						+ timeFlag
						+ "' timeflag,'0' luodiflag,'1' priority,''threadname,'0'status,sysdate last_time,''des FROM NAV_EVENT E, REF_FUND F WHERE E.KEY_REF_FUND=F.KEY_REF_FUND"
						+ "  AND   ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  and e.KEY_NAV_SEQUENCE>( "
						+ "select nvl(max(t.maxkey),0) from dz_ld_fundblog t where t.fundcode=f.id_fnd_code)  "
						+ " and (f.id_fnd_code like 'H___00' or f.id_fnd_code not like 'H%')  and f.fnd_end_validity=date'2199-12-31'"
						+ " and e.neve_creation_date>=to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ nav_start_time + ":00','yyyy-mm-dd hh24:mi:ss')"
						+ " and e.neve_creation_date<to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ timeFlag + ":00','yyyy-mm-dd hh24:mi:ss')";;
			} else if (timeFlag.equals("15:30")) {

				// 下午小部分动态落地 ---------------------
				strSQL = " select distinct fnd_code,to_char(fdate),'"
						+ timeFlag
						+ "' timeflag,'1' luodiflag,'0' priority,'' threadname,'0' status,sysdate last_time,'' des from t_fund_set_logs t where  log_type<>'0' and "
						+ "t.update_time >= to_date(to_char(sysdate,'YYYY-MM-DD')||' 11:30:00','YYYY-MM-DD HH24:mi;ss') "
						+ "and t.update_time <  to_date(to_char(sysdate,'YYYY-MM-DD')||' 15:30:00','YYYY-MM-DD HH24:mi;ss')"
						+ "  union all " +
						"   SELECT distinct F.ID_FND_CODE fnd_code,''fdate,'"
						+ timeFlag
						+ "' timeflag,'0' luodiflag,'1' priority,''threadname,'0'status,sysdate last_time,''des FROM NAV_EVENT E, REF_FUND F WHERE E.KEY_REF_FUND=F.KEY_REF_FUND"
						+ "  AND   ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  and e.KEY_NAV_SEQUENCE>( "
						+ "select nvl(max(t.maxkey),0) from dz_ld_fundblog t where t.fundcode=f.id_fnd_code)  "
						+ " and (f.id_fnd_code like 'H___00' or f.id_fnd_code not like 'H%')  and f.fnd_end_validity=date'2199-12-31'"
						+ " and e.neve_creation_date>=to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ nav_start_time + ":00','yyyy-mm-dd hh24:mi:ss')"
						+ " and e.neve_creation_date<to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ timeFlag + ":00','yyyy-mm-dd hh24:mi:ss')";

			}

			// 1、从db查询基金代码 --------------------------
			con = DBConnection_gp3.connectDB();

			// 将需要落地的基金存放入数据库
			try {

				// Each row of the chosen SELECT is inserted with a new seq_symedex_fundcode_id
				// value as its first column, followed by the SELECT's columns in order.
				strSQL = "insert into t_symedex_fundcode select seq_symedex_fundcode_id.nextval, z.* from ("
						+ strSQL + ")z";

				loger.info("strSQL:" + strSQL);
				st = con.createStatement();
				st.execute(strSQL);
				// 检查落地基金是否存在――由线程处理
				SymedexManager luodimanager = new SymedexManager(timeFlag);
				// Reached only when the insert returns without an SQLException. The thread keeps
				// running after this method returns and after the connection below is closed.
				new Thread(luodimanager).start();

			} catch (SQLException e) {

				// Only the message is logged and the method returns normally, so the caller cannot
				// tell that the insert failed.
				loger.error("PrepareFundCodeByTime SQLException:"
						+ e.getMessage());

			} finally {

				// close con
				try {
					// Errors on close are swallowed so the statement close below still runs.
					if (con != null)
						con.close();
					con = null;
				} catch (Exception e) {
				}
				// The statement is closed in its own try, so a failure while closing the
				// connection does not stop this step.
				try {
					if (st != null)
						st.close();
					st = null;
				} catch (Exception e) {
				}

				// The shared logger is closed at the end of every run that reaches the database
				// step.
				loger.close();

			}

		}
	}

	/**
	 * 按时间点筛选需要落地的基金并写入数据库
	 */
	public void PrepareFundCodeByTime(String timeFlag) {

		// 采用外部的时间点，否则根据当前时间向前取值
		if (timeFlag == null) {
			// A supplied flag lets main rerun a specific time slot; otherwise the slot is taken
			// from the clock.
			timeFlag = Common.getCurrentTimeFormatString();
		}
		String strSQL = null;
		Statement st = null;
		Connection con = null;
		loger.info("AutoSymedex runing time:" + timeFlag);

		// A flag rejected by Common.isSymedexTime does nothing beyond the log line above, and no
		// connection is opened.
		if (Common.isSymedexTime(timeFlag)) {
			// 判断是否在落地时间进行
			String nav_start_time = Common.getNavTimeBeforeTimeFlag(timeFlag);

			// 00:00全量落地
			if (timeFlag.equals("00:00") || timeFlag.equals("24:00")) {
				// Full run. The first part takes NAV events created since the start of yesterday
				// for NAV dates up to yesterday, with status R or Y. It skips any fund and date
				// that already has a T_FUND_SET_LOGS row (log_type not '4') or a T_FUND_SET_LOG_QD
				// row updated after the event was created. The second part adds set logs with
				// log_type other than '3' or '4' that were updated from the start of yesterday
				// until now. Every row gets timeflag 'manual', and the real time point goes into
				// des.
				strSQL = "SELECT distinct e.neve_fund_code fnd_code, to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') fdate,'manual' timeflag,'0' luodiflag,'2' priority,''threadname,'0'status,sysdate last_time,'"
						+ timeFlag
						+ "' des FROM NAV_EVENT E WHERE  "
						+ " ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  "
						+ " and (e.neve_fund_code like 'H___00' or e.neve_fund_code not like 'H%') and  e.neve_validity_status in('R','Y') "
						+ "and e.neve_creation_date>=to_date(to_char(sysdate-1,'yyyy-mm-dd')||' 00:00:00','yyyy-mm-dd hh24:mi:ss')"
						+ " and not exists("
						+ "select 1 from T_FUND_SET_LOGS where  log_type <>'4' and fnd_code=e.neve_fund_code and fdate=to_char(e.ID_NEVE_NAV_DATE,'yyyymmdd') and update_time>e.neve_creation_date"
						+ ")and not exists("
						+ " select 1  from T_FUND_SET_LOG_QD where fnd_code = e.neve_fund_code  and fdate = to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') and update_time>e.neve_creation_date )"
						+ "  union all "
						+ " select distinct fnd_code,to_char(fdate)fdate,'"
						+ "manual"
						+ "' timeflag,'2' luodiflag,'3' priority,'' threadname,'0' status,sysdate last_time,'"
						+ timeFlag
						+ "' des from t_fund_set_logs t where  log_type not in('4','3') and "
						+ "t.update_time between to_date(to_char(sysdate-1,'YYYY-MM-DD')||' 00:00:00','YYYY-MM-DD HH24:mi;ss') and sysdate ";

			}
			else if (timeFlag.equals("10:00") || timeFlag.equals("10:30")
					|| timeFlag.equals("11:00") || timeFlag.equals("12:00")
					|| timeFlag.equals("12:30") || timeFlag.equals("13:00")
					|| timeFlag.equals("13:30") || timeFlag.equals("14:00")
					|| timeFlag.equals("14:30")
					|| timeFlag.equals("15:00")
			) {

				// Intraday slot: NAV events created today from the start time up to, but not
				// including, the slot time, with the same exclusions as the full run. For example,
				// flag "12:00" with a start time of "11:00" covers creations from 11:00:00 to just
				// before 12:00:00.
				strSQL = "   SELECT distinct e.neve_fund_code fnd_code, to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') to_fdate,'manual' timeflag,'0' luodiflag,'2' priority,''threadname,'0'status,sysdate last_time,'"
						+ timeFlag
						+ "' des FROM NAV_EVENT E  WHERE "
						+ " ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  "
						+ " and (e.neve_fund_code like 'H___00' or e.neve_fund_code not like 'H%') and  e.neve_validity_status in('R','Y') "
						+ " and e.neve_creation_date>=to_date(to_char(sysdate,'yyyy-mm-dd')||' "
						+ nav_start_time
						+ ":00','yyyy-mm-dd hh24:mi:ss')"
						+ " and e.neve_creation_date<to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ timeFlag
						+ ":00','yyyy-mm-dd hh24:mi:ss')"
						// 剔除估值创建后已有设置日志的基金
						+ " and not exists("
						+ " select 1 from T_FUND_SET_LOGS where  log_type <> '4' and fnd_code=e.neve_fund_code and fdate=to_char(e.ID_NEVE_NAV_DATE,'yyyymmdd') and update_time>e.neve_creation_date"
						+ ")"
						+ "and not exists("
						+ " select 1  from T_FUND_SET_LOG_QD where fnd_code = e.neve_fund_code  and fdate = to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') and update_time>e.neve_creation_date )";
				;

			}
			else if (timeFlag.equals("11:30")) {
				// Same NAV event part as the intraday slots, plus set logs updated today from
				// 09:30 up to 11:30 (luodiflag '1', priority '3').
				strSQL = "  SELECT distinct e.neve_fund_code fnd_code, to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') to_fdate,'manual' timeflag,'0' luodiflag,'2' priority,''threadname,'0'status,sysdate last_time,'"
						+ timeFlag
						+ "'des FROM NAV_EVENT E WHERE  "
						+ " ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  "
						+ " and (e.neve_fund_code like 'H___00' or e.neve_fund_code not like 'H%') and  e.neve_validity_status in('R','Y') "
						+ " and e.neve_creation_date>=to_date(to_char(sysdate,'yyyy-mm-dd')||' "
						+ nav_start_time
						+ ":00','yyyy-mm-dd hh24:mi:ss')"
						+ " and e.neve_creation_date<to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ timeFlag
						+ ":00','yyyy-mm-dd hh24:mi:ss')"
						+

						" and not exists("
						+ " select 1 from T_FUND_SET_LOGS where  log_type <> '4' and fnd_code=e.neve_fund_code and fdate=to_char(e.ID_NEVE_NAV_DATE,'yyyymmdd') and update_time>e.neve_creation_date"
						+ ")"
						+
						"and not exists("
						+ " select 1  from T_FUND_SET_LOG_QD where fnd_code = e.neve_fund_code  and fdate = to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') and update_time>e.neve_creation_date )"
						+

						"  union all "
						+

						" select distinct fnd_code,to_char(fdate),'"
						+ "manual"
						+ "' timeflag,'1' luodiflag,'3' priority,'' threadname,'0' status,sysdate last_time,'"
						+ timeFlag
						+ "' des from t_fund_set_logs t where  log_type not in('4','3') and "
						+
						"t.update_time >= to_date(to_char(sysdate,'YYYY-MM-DD')||' 09:30:00','YYYY-MM-DD HH24:mi;ss') "
						+ "and t.update_time <  to_date(to_char(sysdate,'YYYY-MM-DD')||' 11:30:00','YYYY-MM-DD HH24:mi;ss')";;

			} else if (timeFlag.equals("15:30")) {

				// Same as the 11:30 slot, but the set-log part covers 11:30 up to 15:30. Because
				// both windows use >= and <, a log updated at exactly 11:30:00 falls only in this
				// one.
				strSQL = "  SELECT distinct e.neve_fund_code fnd_code, to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') to_fdate,'manual' timeflag,'0' luodiflag,'2' priority,''threadname,'0'status,sysdate last_time,'"
						+ timeFlag
						+ "'des FROM NAV_EVENT E  WHERE "
						+ " ID_NEVE_NAV_DATE <= TO_DATE(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') -1  "
						+ " and (e.neve_fund_code like 'H___00' or e.neve_fund_code not like 'H%') and  e.neve_validity_status in('R','Y') "
						+ " and e.neve_creation_date>=to_date(to_char(sysdate,'yyyy-mm-dd')||' "
						+ nav_start_time
						+ ":00','yyyy-mm-dd hh24:mi:ss')"
						+ " and e.neve_creation_date<to_date(to_char(sysdate,'yyyy-mm-dd')||'"
						+ timeFlag
						+ ":00','yyyy-mm-dd hh24:mi:ss')"
						+

						" and not exists("
						+ " select 1 from T_FUND_SET_LOGS where  log_type <> '4' and fnd_code=e.neve_fund_code and fdate=to_char(e.ID_NEVE_NAV_DATE,'yyyymmdd') and update_time>e.neve_creation_date"
						+ ")"
						+
						"and not exists("
						+ " select 1  from T_FUND_SET_LOG_QD where fnd_code = e.neve_fund_code  and fdate = to_char(e.ID_NEVE_NAV_DATE, 'yyyymmdd') and update_time>e.neve_creation_date )"
						+

						"  union all  " +

						" select distinct fnd_code,to_char(fdate),'"
						+ "manual"
						+ "' timeflag,'1' luodiflag,'3' priority,'' threadname,'0' status,sysdate last_time,'"
						+ timeFlag
						+ "' des from t_fund_set_logs t where  log_type not in('4','3') and "
						+
						"t.update_time >= to_date(to_char(sysdate,'YYYY-MM-DD')||' 11:30:00','YYYY-MM-DD HH24:mi;ss') "
						+ "and t.update_time <  to_date(to_char(sysdate,'YYYY-MM-DD')||' 15:30:00','YYYY-MM-DD HH24:mi;ss')";
				;

			}

			// Logs the bare SELECT before it is wrapped; the full INSERT is logged after wrapping.
			loger.info("SelectSQL:" + strSQL);

			// 1、从db查询基金代码 --------------------------
			con = DBConnection_gp3.connectDB();

			// 将需要落地的基金存放入数据库
			try {

				// The chosen SELECT is wrapped so each returned row is inserted with a new id from
				// seq_symedex_fundcode_id as its first column. Every branch's column list must
				// therefore follow the remaining column order of t_symedex_fundcode: code, date,
				// timeflag, luodiflag, priority, thread name, status, last time, des.
				strSQL = "insert into t_symedex_fundcode select seq_symedex_fundcode_id.nextval, z.* from ("
						+ strSQL + ")z";

				loger.info("strSQL:" + strSQL);
				st = con.createStatement();
				// Unlike the old variant, no SymedexManager thread is started here; main starts
				// one only for the manual argument.
				st.execute(strSQL);


			} catch (SQLException e) {

				loger.error("PrepareFundCodeByTime SQLException:"
						+ e.getMessage());
				// The failure is logged and printed, and the method still returns normally, so
				// main finishes without any other signal.
				e.printStackTrace();

			} finally {

				// close con
				try {
					// Close failures are ignored so the statement close below still runs.
					if (con != null)
						con.close();
					con = null;
				} catch (Exception e) {
				}
				// The statement is closed separately, so a failed connection close does not skip
				// it.
				try {
					if (st != null)
						st.close();
					st = null;
				} catch (Exception e) {
				}

			}

		}
	}

	/**
	 * 
	 * 
	 * 自动落地入口程序 -不带参数执行标准落地采集,带参数则根据参数时间点采集
	 * 
	 */
	public static void main(String[] args) {
		// 不带参数执行标准落地采集,带参数则根据参数时间点采集

		AutoSymedex ld = null;

		// A single argument "manual" only starts SymedexManager and inserts nothing. A single
		// argument containing ':' is taken as the time point to collect for. No argument, or more
		// than one, uses the current time. Any other single argument is rejected.
		if (args.length == 1 && args[0].equals(Common.MANUAL_SYMEDEX_FLAG)) {
			// Manual mode: the manager thread is started with the manual flag constant, and no
			// rows are prepared in this run.
			SymedexManager luodimanager = new SymedexManager(args[0]);
			new Thread(luodimanager).start();
		} else if (args.length == 1 && args[0].contains(":")) {
			ld = new AutoSymedex();
			// The argument must equal one of the branch strings exactly, for example "11:30", or
			// no SELECT is chosen for it.
			ld.PrepareFundCodeByTime(args[0]);
		} else if (args.length != 1) {
			ld = new AutoSymedex();
			// Zero arguments, or two or more, fall back to the current clock time.
			ld.PrepareFundCodeByTime(null);
		} else {
			// Reached for a single argument that is neither the manual flag nor contains ':', for
			// example "abc"; nothing else is done.
			System.out.println("param input error!!!!");
		}

	}

}
