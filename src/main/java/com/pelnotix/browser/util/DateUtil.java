/*
 * Turns millisecond timestamps into display text. formatDisplayDate labels today and yesterday
 * with the first two entries of a string array resource, and falls back to formatDate's month-day
 * pattern for any other day. isSameDay compares year and day-of-year in the default calendar and
 * time zone.
 */
package com.pelnotix.browser.util;

import android.content.Context;

import com.pelnotix.browser.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间处理
 */
public class DateUtil {

    /**
     * 把时间戳转换成规定格式
     */
    public static String formatDate(long date) {
        // A new formatter is built on each call, with the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern("MM月dd日"); // 可根据需要格式化日期
        return dateFormat.format(date);
    }

    public static String formatDisplayDate(Context context, long date) {
        // The array needs at least two entries: index 0 for today and index 1 for yesterday.
        String tabDayItemStr[] = context.getResources().getStringArray(R.array.day_list_item);
        // 特殊形式 今日 昨日 月份日
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int newsDay = calendar.get(Calendar.DAY_OF_YEAR);
        // 当前时间年天数
        Calendar curCalendar = Calendar.getInstance();
        curCalendar.setTimeInMillis(System.currentTimeMillis());
        int nowDay = curCalendar.get(Calendar.DAY_OF_YEAR);
        // Both days must fall in the same calendar year. For example, Dec 31 viewed on Jan 1 gives
        // nowDay 1, which is less than newsDay 365, so it falls through to the month-day form.
        if (nowDay >= newsDay && calendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)) {
            switch (nowDay - newsDay) {
                case 0:
                    return tabDayItemStr[0];
                case 1:
                    // Here nowDay - newsDay is always 1.
                    return tabDayItemStr[nowDay - newsDay];
                default:
                    break;
            }
        }
        return formatDate(date);
    }


    /**
     * 判断2个时间是否在同一天
     */
    public static boolean isSameDay(long time1, long time2) {
        // Compares local calendar days, the days formatDisplayDate names.
        Calendar day1 = Calendar.getInstance();
        day1.setTimeInMillis(time1);
        Calendar day2 = Calendar.getInstance();
        day2.setTimeInMillis(time2);
        return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
    }
}
