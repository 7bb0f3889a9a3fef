package com.qualario.wear.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

public class WUtils {
    /**
     * Formats the date as month and year only, in the context's locale.
     */
    public static String getYearAndMonth(Context context, long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    /*
    파라미터에 따라서 6 x 7 테이블을 구성
    유효한 값은 날자 값이고, 그렇지 않은 경우에는 -1을 넣는다.
    파라미터 y, m 은 년도와 월
    startDay : 첫째 날이 일요일인가 아니면 월요일인가 / Calendar.MONDAY 이면 월요일, 그 외에는 일요일
     */
    public static int[][] getTable(int y, int m, int startDay) {
        // Example: the 1st falls on a Wednesday, so DAY_OF_WEEK is 4 and begin_position is 3. With
        // a Sunday start the row reads -1,-1,-1,1,2,3,4. With a Monday start it is 2. A Sunday 1st
        // with a Monday start wraps to 6.
        Calendar cal = Calendar.getInstance();

        // m is zero-based, as in Calendar. Only the date fields matter, and the time of day stays
        // current.
        cal.set(y, m, 1);
        int max_day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int begin_position = (cal.get(Calendar.DAY_OF_WEEK)) - 1;
        if (startDay == Calendar.MONDAY) { // 월요일이 시작일
            begin_position--;
            if (begin_position < 0)
                begin_position = 6;
        }

        int days = 1;
        int[][] rv = new int[6][7];
        // 42 cells always fit a month: the worst case is 6 leading blanks plus 31 days, which is
        // 37.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                // Leading blanks count down to 0 before day 1 goes in. Every cell after the last
                // day is -1.
                if (begin_position <= 0 && days <= max_day) {
                    rv[i][j] = days++;
                } else {
                    rv[i][j] = -1;
                    begin_position--;
                }
            }
        }

        return rv;
    }
}
