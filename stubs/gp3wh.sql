-- STAND-IN for the GP3WH Oracle warehouse; the real one is not reachable here.
-- H2 in Oracle mode (URL options MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE), run after src/main/resources/schema.sql.
-- It holds only the source tables and columns that the program's SQL names, Oracle's TO_DATE rule
-- and the landing procedure p_symedex_luodi.

create table nav_event (
    key_nav_sequence number(18),
    key_ref_fund number(18),
    neve_fund_code varchar2(20),
    id_neve_nav_date date,
    neve_creation_date date,
    neve_validity_status varchar2(1)
);

create table ref_fund (
    key_ref_fund number(18),
    id_fnd_code varchar2(20),
    fnd_end_validity date
);

create table t_fund_set_logs (
    fnd_code varchar2(20),
    fdate varchar2(8),
    log_type varchar2(2),
    update_time date
);

create table t_fund_set_log_qd (
    fnd_code varchar2(20),
    fdate varchar2(8),
    update_time date
);

create table dz_ld_fundblog (
    fundcode varchar2(20),
    maxkey number(18)
);

-- Oracle's TO_DATE for the elements YYYY MM DD HH24 MI SS: punctuation in the input may differ from
-- the format's, or be left out where every digit is given ('2026-12-1210:30:00' is 10:30).
-- Missing elements are this year, this month, day 1, 00:00:00.
create alias to_date as $$
import java.sql.*;
import java.time.*;
@CODE
Timestamp toDate(String s, String format) throws SQLException {
    if (s == null) {
        return null;
    }
    String[] elements = {"YYYY", "MM", "DD", "HH24", "MI", "SS"};
    int[] values = {LocalDate.now().getYear(), LocalDate.now().getMonthValue(), 1, 0, 0, 0};
    String f = format.toUpperCase();
    int i = 0, p = 0;
    while (i < f.length()) {
        int k = 0;
        while (k < elements.length && !f.startsWith(elements[k], i)) {
            k++;
        }
        if (k == elements.length) {
            if (Character.isLetterOrDigit(f.charAt(i))) {
                throw new SQLException("TO_DATE: format not supported: " + format);
            }
            i++;
            continue;
        }
        i += elements[k].length();
        while (p < s.length() && !Character.isLetterOrDigit(s.charAt(p))) {
            p++;
        }
        int start = p;
        while (p < s.length() && p - start < (k == 0 ? 4 : 2) && Character.isDigit(s.charAt(p))) {
            p++;
        }
        if (p == start) {
            throw new SQLException("TO_DATE: '" + s + "' does not match " + format);
        }
        values[k] = Integer.parseInt(s.substring(start, p));
    }
    if (!s.substring(p).trim().isEmpty()) {
        throw new SQLException("TO_DATE: format ends before the input '" + s + "'");
    }
    return Timestamp.valueOf(LocalDateTime.of(values[0], values[1], values[2], values[3], values[4], values[5]));
}
$$;

-- Landing of one fund: its MAXKEY in DZ_LD_FUNDBLOG becomes the highest KEY_NAV_SEQUENCE of its NAV
-- events. A fund code with neither a NAV event nor a set log is an error.
create alias p_symedex_luodi as $$
import java.sql.*;
@CODE
void luodi(Connection con, String fundcode, String fdate, String luodiflag) throws SQLException {
    PreparedStatement ps = con.prepareStatement("select max(key_nav_sequence),"
            + " (select count(*) from t_fund_set_logs where fnd_code = ?) from nav_event where neve_fund_code = ?");
    ps.setString(1, fundcode);
    ps.setString(2, fundcode);
    ResultSet rs = ps.executeQuery();
    rs.next();
    long maxkey = rs.getLong(1);
    if (rs.wasNull()) {
        if (rs.getInt(2) == 0) {
            throw new SQLException("p_symedex_luodi: unknown fund " + fundcode);
        }
        return;
    }
    ps = con.prepareStatement("merge into dz_ld_fundblog key (fundcode) values (?, ?)");
    ps.setString(1, fundcode);
    ps.setLong(2, maxkey);
    ps.executeUpdate();
}
$$;
