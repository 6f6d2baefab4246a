/*
 * Turns a time into a short Chinese label. Within two calendar days either side of today it uses a
 * day word, otherwise month and day, with the year added when it differs, then HH:mm unless
 * shortDate is set. formatTimestamp and formatTimestampOption format a millisecond timestamp to
 * text and pass it to formatRelativeTime, so milliseconds are dropped. All parsing and formatting
 * use the default time zone.
 */
package com.jalnodex.tanmushenqi.recorder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {
  /**
   * 转换时间,获取相对日期加时分
   */
  public static String formatTimestamp(Long source) {
    return formatTimestampOption(source, false);
  }

  public static String formatTimestampOption(Long source, boolean shortDate) {
    // A null source throws NullPointerException on unboxing.
    String formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(source));
    return formatRelativeTime(formatted, shortDate);
  }

  public static String formatRelativeTime(String source, boolean shortDate) {
    //=============解析传入的时间=============
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date;
    try {
      date = sdf.parse(source);//得到传入的日期
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }

    //============获取当前时间，并转成需要的格式=================
    Date todayDate = new Date(System.currentTimeMillis());
    String today = sdf.format(todayDate);//将当前时间格式化

    // This date-only parser reads just the leading date and ignores the time after it, so both
    // values fall to midnight.
    sdf = new SimpleDateFormat("yyyy-MM-dd");
    //============得到整型的时间差=============
    Date sourceDay;
    try {
      sourceDay = sdf.parse(source);//传入的时间
      todayDate = sdf.parse(today);//当前的时间
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    // Both dates are cut to midnight, so the gap counts calendar days. Positive values are past
    // days, negative values are future days. Rounding keeps a 23 or 25 hour day from daylight
    // saving at one day.
    int dayGap = (int) Math.round((todayDate.getTime() - sourceDay.getTime()) / (24 * 60 * 60 * 1000.0));

    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);

    String day = "";
    if (dayGap == -2) {
      day = "后天";
    } else if (dayGap == -1) {
      day = "明天";
    } else if (dayGap == 0) {
      day = "今天";
    } else if (dayGap == 1) {
      day = "昨天";
    } else if (dayGap == 2) {
      day = "前天";
    } else if (date.getYear() != todayDate.getYear()) { //不是同年就显示年月日
      day = calendar.get(Calendar.YEAR) + "年" +
          (date.getMonth() + 1) + "月" + date.getDate() + "日";
    } else { //同年只显示月日
      day = (date.getMonth() + 1) + "月" + date.getDate() + "日";
    }
    if (shortDate) {
      return day;
    } else {
      String hour = Integer.toString(date.getHours());
      // Hours and minutes are zero-padded to two digits, so 9 and 5 give 09:05.
      hour = date.getHours() < 10?"0" + date.getHours():hour;
      String minute = Integer.toString(date.getMinutes());
      minute = date.getMinutes() < 10?"0" + date.getMinutes():minute;
      return day + " " + hour + ":" + minute;
    }
  }
}
