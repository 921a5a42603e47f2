/*
 * Immutable holder for one t_symedex_fundcode row; landing workers pass its fund code, date and
 * flag to the landing procedure and write the outcome back by its id.
 */
package symedex;

/**
 * 待落地基金: t_symedex_fundcode 的一行
 */
public class FundCode {
    private final String id;
    private final String fundcode;
    private final String fdate;
    private final String luodiflag;
    /**
     * Timeflag and des have no getter, so no code here reads them back.
     */
    private final String timeflag;
    private final String des;

    public FundCode(String id, String fundcode, String fdate, String luodiflag, String timeflag, String des) {
        this.id = id;
        this.fundcode = fundcode;
        this.fdate = fdate;
        this.luodiflag = luodiflag;
        this.timeflag = timeflag;
        this.des = des;
    }

    public String getId() {
        return id;
    }

    public String getFundcode() {
        return fundcode;
    }

    public String getFdate() {
        return fdate;
    }

    public String getLuodiflag() {
        return luodiflag;
    }
}
