/*
 * Holds the value that marks manual mode and time helpers built on a fixed, comma-separated
 * schedule of HH:mm slots, with current times formatted by a shared SimpleDateFormat.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Common {
    public static final String MANUAL_SYMEDEX_FLAG="manual";

    private static SimpleDateFormat sdf =  new SimpleDateFormat("HH:mm");

    public static String Symedex_Time_Flag="10:00,10:30,11:00,11:30,13:00,13:30,14:00,14:30,15:00,15:30,00:00,24:00";


    public static String getCurrentTimeFormatString() {
        return sdf.format(new Date());
    }

    public static boolean isSymedexTime(){
        return isSymedexTime(getCurrentTimeFormatString());
    }

    public static boolean isSymedexTime(String timeString){
        // This is a substring test on the whole schedule, so "13:00" is true and "12:00" is false.
        return Symedex_Time_Flag.contains(timeString);
    }

    public static boolean isRepeatSymedexTime(String timeFlag){
        return  timeFlag.equals("11:30")||timeFlag.equals("15:30")||timeFlag.equals("00:00")||timeFlag.equals("24:00");
    }

    /**
     * Returns the slot before timeFlag: "10:30" gives "10:00", the first slot gives "05:00",
     * "00:00" gives "15:30", "24:00" skips back two to "15:30", and an unknown flag gives null.
     */
    public static String getNavTimeBeforeTimeFlag(String timeFlag){
        String[] timeStr = Symedex_Time_Flag.split(",");
        int nlen = timeStr.length-1;
        for(int i=0;i<=nlen;i++){
            if(timeStr[i].equals(timeFlag)){
                if(i==0)
                    return "05:00";
                else if(i==nlen){
                    return timeStr[i-2];
                }else {
                    return timeStr[i-1];
                }
            }
        }
        return null;
    }

    public static void main(String[] args) {
        System.out.println(Math.abs(-2));
    }
}
