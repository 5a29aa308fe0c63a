/*
 * Converts between "yyyy-MM-dd HH:mm:ss" strings, epoch milliseconds or seconds, Date and
 * Calendar, and renders the results as Chinese labels. Most parsing goes through getTime(String),
 * which returns 0 when a parse fails. Most formatting goes through getDate, getHourMin and
 * getMonthDay. daysBetween builds on stringToDate, and the message-time labels divide its
 * millisecond result by one day. The week-range methods find Monday and Sunday with a fixed day
 * offset per weekday, while the month-range methods shift a GMT+8 calendar and snap it to the
 * month's first or last instant. Permutation and combination helpers join elements with commas
 * through getStrFromList. No state is shared between calls.
 */
package com.sysavan.biggerteaching.util;

import android.util.Log;

import com.blankj.utilcode.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * <p>desc：时间工具类<p>
 */
public class TimeUtil {

  /**
   * Date转yyyy-MM-dd格式的字符串
   */
  public static String dateToString(Date time, int type) {
    // The pattern keeps only the calendar date in the device's default time zone, so an instant at
    // 2018-08-01 15:30 becomes "2018-08-01".
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    return formatter.format(time);
  }

  /**
   * 给出指定的年和周，取得当前周的周一
   *
   * @param year 指定的年份
   * @param week 指定的周
   * @return String 周一
   */
  public static String getStartDayOfWeekNo(int year, int week) {
    // The calendar starts at the current instant with the day of week forced to Monday and the
    // year replaced. Setting WEEK_OF_YEAR then moves it to that week's Monday, with week numbering
    // taken from the default locale. MONTH is zero-based, hence the +1, and nothing is
    // zero-padded, so a result looks like "2018-8-6".
    Calendar cal = getCalendarFormYear(year);
    cal.set(Calendar.WEEK_OF_YEAR, week);
    return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(
        Calendar.DAY_OF_MONTH);
  }

  /**
   * 给出指定的年和周，取得当前周的周日
   *
   * @param year 指定的年份
   * @param week 指定的周
   * @return String 周日
   */
  public static String getEndDayOfWeekNo(int year, int week) {
    Calendar cal = getCalendarFormYear(year);
    cal.set(Calendar.WEEK_OF_YEAR, week);
    // Adding to DAY_OF_WEEK moves the date by whole days, so six days after the Monday is that
    // week's Sunday, rolling into the next month or year when needed.
    cal.add(Calendar.DAY_OF_WEEK, 6);
    return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(
        Calendar.DAY_OF_MONTH);
  }

  /**
   * 把星期设为周一，将时间设置为指定年
   *
   * @return 返回指定年的日历
   */
  private static Calendar getCalendarFormYear(int year) {
    // Only the day of week and the year change here; the time of day and the current week number
    // stay until the caller sets WEEK_OF_YEAR.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    cal.set(Calendar.YEAR, year);
    return cal;
  }

  /**
   * 获取指定日期所在星期的开始或结束时间
   *
   * @param type=0:开始时间 1:结束时间
   */
  public static String getTheDayInOneWeekStartOrEnd(String time, int type) {
    long timemill = 0;
    // Input longer than 11 characters is read as a full "yyyy-MM-dd HH:mm:ss" value; shorter input
    // is treated as a date and padded to midnight. A failed parse yields 0, which places the date
    // at the epoch.
    if (time.length() > 11) {
      timemill = getTime(time);
    } else {
      timemill = getTime(time + " 00:00:00");
    }
    SimpleDateFormat formatdateyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date = new Date(timemill);
    Calendar calendar = Calendar.getInstance();
    Calendar calendar1 = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    calendar.setTime(date);
    calendar1.setTime(date);
    calendar2.setTime(date);
    String monday = "", sunday = "";
    // Each case moves calendar1 back to Monday and calendar2 forward to Sunday, and the two
    // offsets always add up to 6. For example, Wednesday 2018-08-01 goes back 2 days to 2018-07-30
    // and forward 4 days to 2018-08-05.
    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -6);
        Date monday7 = calendar1.getTime();
        monday = formatdateyyyyMMdd.format(monday7);
        // On a Sunday, the input string itself is used as the Sunday end in whatever form it was
        // given, and the same holds for the Monday end on a Monday. Every other computed end is
        // formatted as plain yyyy-MM-dd.
        sunday = time;
        break;
      case Calendar.MONDAY:
        calendar2.add(Calendar.DAY_OF_YEAR, 6);
        Date sunday1 = calendar2.getTime();
        monday = time;
        sunday = formatdateyyyyMMdd.format(sunday1);
        break;
      case Calendar.TUESDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -1);
        calendar2.add(Calendar.DAY_OF_YEAR, 5);
        Date monday2 = calendar1.getTime();
        Date sunday2 = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(monday2);
        sunday = formatdateyyyyMMdd.format(sunday2);
        break;
      case Calendar.WEDNESDAY:

        calendar1.add(Calendar.DAY_OF_YEAR, -2);
        calendar2.add(Calendar.DAY_OF_YEAR, 4);
        Date monday3 = calendar1.getTime();
        Date sunday3 = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(monday3);
        sunday = formatdateyyyyMMdd.format(sunday3);
        break;
      case Calendar.THURSDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -3);
        calendar2.add(Calendar.DAY_OF_YEAR, 3);
        Date mondayofThu = calendar1.getTime();
        Date sundayofThu = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofThu);
        sunday = formatdateyyyyMMdd.format(sundayofThu);
        break;
      case Calendar.FRIDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -4);
        calendar2.add(Calendar.DAY_OF_YEAR, 2);
        Date mondayofFri = calendar1.getTime();
        Date sundayofFri = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofFri);
        sunday = formatdateyyyyMMdd.format(sundayofFri);
        break;
      case Calendar.SATURDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -5);
        calendar2.add(Calendar.DAY_OF_YEAR, 1);
        Date mondayofSta = calendar1.getTime();
        Date sundayofSta = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofSta);
        sunday = formatdateyyyyMMdd.format(sundayofSta);
        break;
    }
    // A type of 0 selects Monday; any other value selects Sunday.
    String result = type == 0 ? monday : sunday;
    return result;
  }

  /**
   * 当前日期加上指定天数
   */
  public static String plusDate(String time, int day) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date); //需要将date数据转移到Calender对象中操作
    // The count starts from the current moment, not from a parsed date, so with today at
    // 2018-08-01 a day value of 3 gives "2018-08-04" and -1 gives "2018-07-31".
    calendar.add(calendar.DATE, day);//整数往后推,负数往前移动
    date = calendar.getTime();
    return format.format(date);
  }

  /**
   * 3333-07-09 转成 7月9日
   */
  public static String changeTime(String data) {
    // substring(5) drops "yyyy-", and only the month's leading zero is stripped, so "2018-07-09"
    // becomes "7-09" and then "7月09日". The input needs at least five characters.
    String time = data.substring(5);
    if (time.startsWith("0")) {
      time = time.substring(1);
    }
    time = time.replace("-", "月");
    time = time + "日";
    return time;
  }

  public static String changeTime(String data, int format) {
    // The input must hold a date and a time separated by a single space; without the time part,
    // datas[1] throws. For example, "2018-07-09 14:05:33" gives "2018年7月09日  14:05", with two
    // spaces before the time.
    String[] datas = data.split(" ");
    String timeone = datas[0];
    String timetwo = datas[1];
    LogUtils.i("holy-->", "timeUtils-->", timeone);
    LogUtils.i("holy-->", "timeUtils--->", timetwo);
    String[] date = timeone.split("-");
    StringBuilder sb = new StringBuilder();
    sb.append(date[0] + "年");
    if (date[1].startsWith("0")) {
      sb.append(date[1].substring(1) + "月");
    } else {
      sb.append(date[1] + "月");
    }
    sb.append(date[2] + "日");
    // Keeps HH:mm, which requires the time part to have at least five characters.
    timetwo = timetwo.substring(0, 5);
    return sb.toString() + "  " + timetwo;
  }

  /**
   * 时间戳转成时间
   */
  public static String timedate(String time) {
    SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long lcc = Long.valueOf(time);
    // The input is a count of seconds and must fit in an int, otherwise parseInt throws
    // NumberFormatException. Multiplying by 1000L widens to long before the product is formed.
    int i = Integer.parseInt(time);
    String times = sdr.format(new Date(i * 1000L));
    return times;
  }

  /**
   * 获取当前系统时间
   */
  public static String getDate() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
    String str = sdf.format(curDate);

    return str;
  }

  /**
   * @param timeStr 字符串时间或2017-01-01格式
   * @return 转成date
   */

  public static Date stringToDate(String timeStr) {
    // Date-only input such as "2017-01-01" is padded to midnight so that the single full pattern
    // can parse it. A parse failure leaves null, which daysBetween checks for.
    if (timeStr.length() < 11) {
      timeStr = timeStr + " 00:00:00";
    }
    SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Date date = null;
    try {
      date = simpledateformat.parse(timeStr);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }

  public static String getDateStringByTimeSTamp(Long stamp) {
    // stamp is in seconds; a null stamp throws on unboxing.
    Date d = new Date(stamp * 1000);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(d);
  }

  /**
   * 毫秒转化
   */
  public static String getTime(long time) {

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // The long is boxed, and the Object overload of DateFormat.format treats a Number as epoch
    // milliseconds.
    return formatter.format(time);
  }

  /**
   * 变成2018.08.01
   */
  public static String getDate(long time, int type) {

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");

    // Produces dotted dates such as "2018.08.01"; getTheDayInOneWeekStartEnd() uses the same
    // pattern so that its two ends match.
    return formatter.format(time);
  }

  /**
   * 年月日
   */
  public static String getDate(long time) {

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    return formatter.format(time);
  }

  /**
   * 月日
   */
  public static String getMonthAndDay(long time) {
    SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
    return formatter.format(time);
  }

  /**
   * 毫秒转hh：mm：ss
   */
  public static String toHMS(long lo) {
    // Whole hours are not wrapped at 24, and %02d pads each part to at least two digits. For
    // example, 3,725,000 ms gives hour 1, min 2 and ss 5, which is "01:02:05"; 100 hours would
    // print as "100".
    long hour = lo / (1000 * 60 * 60);
    long min = lo % (1000 * 60 * 60) / (1000 * 60);
    long ss = lo % (1000 * 60) / 1000;
    String stringBuilder =
        String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" + String.format("%02d", ss);
    return stringBuilder;
  }

  public static String getWeek(long time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    int weekInt = 0;
    String week = "星期";
    weekInt = calendar.get(Calendar.DAY_OF_WEEK);
    // Calendar numbers the days from Sunday=1 to Saturday=7, so case 1 maps to 星期天 and case 2 to
    // 星期一.
    switch (weekInt) {
      case 1:
        week = "星期" + "天";
        break;
      case 2:
        week = "星期" + "一";
        break;
      case 3:
        week = "星期" + "二";
        break;
      case 4:
        week = "星期" + "三";
        break;
      case 5:
        week = "星期" + "四";
        break;
      case 6:
        week = "星期" + "五";
        break;
      case 7:
        week = "星期" + "六";
        break;
      default:
        break;
    }
    return week;
  }

  /**
   * 获取周
   */
  public static String getWeekTime(Date time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(time);
    int weekInt = 0;
    String week = "周";
    weekInt = calendar.get(Calendar.DAY_OF_WEEK);
    // Uses the same Sunday=1 numbering as getWeek, but with the shorter 周 prefix.
    switch (weekInt) {
      case 1:
        week = "周" + "天";
        break;
      case 2:
        week = "周" + "一";
        break;
      case 3:
        week = "周" + "二";
        break;
      case 4:
        week = "周" + "三";
        break;
      case 5:
        week = "周" + "四";
        break;
      case 6:
        week = "周" + "五";
        break;
      case 7:
        week = "周" + "六";
        break;
      default:
        break;
    }
    return week;
  }

  public static String getMonthDay(long time) {

    // Month and day keep their zero padding, for example "08月01日".
    SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");

    return formatter.format(time);
  }

  public static String getHourMin(long time) {

    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

    return formatter.format(time);
  }

  /**
   * 时间转换成毫秒
   */
  public static long getTime(String time) {
    // Parsing uses Locale.CHINA and the default time zone. On failure the method prints the trace
    // and returns 0, so callers cannot tell a failed parse from the epoch.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    long lt = 0;
    try {
      lt = format.parse(time).getTime();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return lt;
  }

  /**
   * 获取时间
   */
  public static String getNewsTime(long date) {
    SimpleDateFormat format = new SimpleDateFormat("dd");
    Date today = new Date(System.currentTimeMillis());
    Date current = new Date(date);
    // mm is the number of whole minutes since date. The buckets are: up to 300 gives 刚刚更新, 301–600
    // gives 5小时前, 601–1440 gives 10小时前, and more than 1440 gives 1天前. A future date gives a
    // negative mm and lands in the first bucket.
    int mm = (int) ((today.getTime() - current.getTime()) / (60000));//分钟
    if (mm <= 5 * 60) {
      return "刚刚更新";
    } else if (mm > 5 * 60 && mm <= 10 * 60) {
      return "5小时前";
    } else if (mm > 10 * 60 && mm <= 24 * 60) {
      return "10小时前";
    } else if (mm > 24 * 60) {
      return "1天前";
    }
    return "";
  }

  /**
   * 消息时间
   */
  public static String getMsgTime(String timeMillis) {
    // Midnight is appended, so timeMillis must be a plain "yyyy-MM-dd" date despite its name.
    long date = getTime(timeMillis + " 00:00:00");
    SimpleDateFormat format = new SimpleDateFormat("dd");
    Date today = new Date(System.currentTimeMillis());
    Date current = new Date(date);
    // day is the number of calendar days from the date to today, e.g. today the 12th and the date
    // the 10th of the same month gives 2.
    int day = (int) Math.round(daysBetween(getDate(date), getDate(today.getTime())) / (1000 * 60 * 60 * 24.0));
    // A future date (negative day) or a date three or more days back falls through to the
    // month-and-day form, for example "07月28日".
    switch (day) {
      case 0:
        return "今天";
      case 1:
        return "昨天";
      case 2:
        return "前天" + getHourMin(date);
      default:
        return getMonthDay(date);
    }
  }

  /**
   * 消息时间
   */
  public static String getMsgTime(long date) {
    SimpleDateFormat format = new SimpleDateFormat("dd");
    Date today = new Date(System.currentTimeMillis());
    Date current = new Date(date);
    // Same calendar-day difference as above; entries from today show only HH:mm.
    int day = (int) Math.round(daysBetween(getDate(date), getDate(today.getTime())) / (1000 * 60 * 60 * 24.0));
    // A date from today shows only HH:mm, for example "09:15", while yesterday shows "昨天 09:15".
    switch (day) {
      case 0:
        return getHourMin(date);
      case 1:
        return "昨天 " + getHourMin(date);
      case 2:
        return "前天 " + getHourMin(date);
      default:
        return getMonthDay(date);
    }
  }

  /**
   * Unix时间转换
   */
  public static String getUnixTime(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    // time is in seconds and is scaled to milliseconds. The slash pattern gives values such as
    // "2018/08/01 15:30:00".
    return format.format(new Date(time * 1000));
  }

  /**
   * The time is shifted by addDay calendar days, then the hour is set and the minute and second
   * are zeroed; the millisecond field keeps its original value. For example, 2018-08-01
   * 15:30:12.345 with addDay 1 and hour 9 gives 2018-08-02 09:00:00.345.
   */
  public static long getHourOfDay(long time, int addDay, int hour) {
    Calendar currentDate = Calendar.getInstance();
    currentDate.setTime(new Date(time)); //设置当前日期
    currentDate.add(Calendar.DAY_OF_YEAR, addDay); //在当前日期上加addDay天
    currentDate.set(Calendar.HOUR_OF_DAY, hour); //时
    currentDate.set(Calendar.MINUTE, 0); //分
    currentDate.set(Calendar.SECOND, 0); //秒
    return currentDate.getTime().getTime();
  }

  public static String getMinTimeType00(int minuteTime) {
    StringBuilder builder = new StringBuilder();
    if (minuteTime == 0) {
      return "00:00";
    } else {
      // The quotient by 60 becomes the first part and the remainder the second, each padded to two
      // digits. For example, 125 gives "02:05", while 6000 gives "100:00".
      String timeNum = String.valueOf(minuteTime / 60);
      if (timeNum.length() == 1) {
        builder.append("0");
        builder.append(timeNum);
      } else {
        builder.append(timeNum);
      }
      builder.append(":");
      timeNum = String.valueOf(minuteTime % 60);
      if (timeNum.length() == 1) {
        builder.append("0");
        builder.append(timeNum);
      } else {
        builder.append(timeNum);
      }
    }
    return builder.toString();
  }

  /**
   * 把时间转出Calendar
   *
   * @param time yyyy-MM-dd HH:mm:ss格式的时间
   */
  public static Calendar getCalender(String time) {
    Calendar cal = Calendar.getInstance();
    // A string that fails to parse gives a calendar set to the epoch, because getTime returns 0.
    cal.setTime(new Date(getTime(time)));
    return cal;
  }

  /**
   * 判断t1是否早于t2
   */
  public static boolean isBefore(long t1, long t2) {
    Calendar cal1 = Calendar.getInstance();
    cal1.setTime(new Date(t1));
    Calendar cal2 = Calendar.getInstance();
    cal2.setTime(new Date(t2));

    // Compares the instants themselves; equal times give false.
    return cal1.before(cal2) ? true : false;
  }

  /**
   * 判断该时间是否在该区间内
   */
  public static boolean isInDate(Date date, String startTime, String endTime) {
    // Only the time of day of date, in the default time zone, is compared. startTime and endTime
    // must be zero-padded "HH:mm:ss", because their fields are read at fixed positions, and a
    // range that wraps past midnight never matches.
    String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    String strHour = strDate.substring(11, 13);
    int intHour = Integer.parseInt(strHour);
    String strMin = strDate.substring(14, 16);
    int intMin = Integer.parseInt(strMin);
    String strSed = strDate.substring(17, 19);
    int intSed = Integer.parseInt(strSed);
    String starHour = startTime.substring(0, 2);
    int intStartHour = Integer.parseInt(starHour);
    String starMin = startTime.substring(3, 5);
    int intStartMin = Integer.parseInt(starMin);
    String starSed = startTime.substring(6, 8);
    int intStartSed = Integer.parseInt(starSed);
    String endHour = endTime.substring(0, 2);
    int intEndHour = Integer.parseInt(endHour);
    String endMin = endTime.substring(3, 5);
    int intEndMin = Integer.parseInt(endMin);
    String endSed = endTime.substring(6, 8);
    int intEndSed = Integer.parseInt(endSed);

    // The hour must lie between the start and end hours. The branches then accept a time strictly
    // inside the hours, a time at the start hour with the minutes in range, a time at the start
    // hour and minute with the seconds in range, or a time at the end hour with the minutes not
    // past the end. For example, 09:30:00 against 09:00:00–18:00:00 passes the second branch.
    if (intHour >= intStartHour && intHour <= intEndHour) {
      if (intHour > intStartHour && intHour < intEndHour) {
        return true;
      } else if (intHour == intStartHour && intMin >= intStartMin
          && (intHour < intEndHour || intMin <= intEndMin)) {
        return true;
      } else if (intHour == intStartHour && intMin == intStartMin
          && intSed >= intStartSed && intSed <= intEndSed) {
        return true;
      } else if (intHour >= intStartHour && intHour == intEndHour
          && intMin <= intEndMin) {
        return true;
      } else if (intHour >= intStartHour && intHour == intEndHour
          && intMin == intEndMin && intSed <= intEndSed) {
        return true;
      }
    }
    return false;
  }

  /**
   * 时间戳转换成时间
   *
   * @param lt
   */
  public static String stampToDate(String lt) {
    String res;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // lt is a count of milliseconds in decimal; non-numeric text makes the Long constructor throw
    // NumberFormatException.
    Long lcc = new Long(lt);
    res = simpleDateFormat.format(new Date(lcc));
    return res;
  }

  /**
   * Date转String的方法
   */

  public static String dateToString(Date time) {

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String ctime = formatter.format(time);
    return ctime;
  }

  /**
   * 计算两个日期相差的毫秒数
   */
  public static long daysBetween(String smdate, String bdate) {
    // The result is a count of milliseconds, not days. If either string fails to parse, the result
    // is 0.
    Date sd = stringToDate(smdate);
    Date bd = stringToDate(bdate);
    if (sd == null || bd == null) {
      return 0;
    }
    SimpleDateFormat formatterstartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      // Formatting and then re-parsing cuts both dates to whole seconds before the difference is
      // taken.
      sd = formatterstartTime.parse(formatterstartTime.format(sd));
      bd = formatterstartTime.parse(formatterstartTime.format(bd));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(sd);
    long time1 = cal.getTimeInMillis();
    cal.setTime(bd);
    long time2 = cal.getTimeInMillis();

    // The difference is positive when bdate is later. For example, "2018-08-01" to "2018-08-03"
    // gives 172,800,000 when no daylight-saving change falls between them.
    long between_days = (time2 - time1);

    return Long.parseLong(String.valueOf(between_days));
  }

  public static int stringDaysBetween(String smdate, String bdate)
      throws ParseException, ParseException {
    // Date-only strings are padded to midnight, as in stringToDate; parse errors propagate to the
    // caller instead of being swallowed.
    if (smdate.length() < 11) {
      smdate = smdate + " 00:00:00";
    }
    if (bdate.length() < 11) {
      bdate = bdate + " 00:00:00";
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Calendar cal = Calendar.getInstance();
    cal.setTime(sdf.parse(smdate));
    long time1 = cal.getTimeInMillis();
    cal.setTime(sdf.parse(bdate));
    long time2 = cal.getTimeInMillis();
    // Integer division truncates toward zero, so 36 hours gives 1 and -36 hours gives -1.
    long between_days = (time2 - time1) / (1000 * 3600 * 24);

    return Integer.parseInt(String.valueOf(between_days));
  }

  public static String getCurrent12MonthAfter(String createdate) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    try {
      Date d = format.parse(createdate);
      Calendar c = Calendar.getInstance();
      c.setTime(d);
      // Adding zero years leaves the date unchanged, so only the one-month step below has an
      // effect.
      c.add(Calendar.YEAR, 0);
      // Calendar clamps the day to the new month's length, so 2018-01-31 10:00:00 becomes
      // 2018-02-28 10:00:00. A parse failure returns an empty string.
      c.add(Calendar.MONTH, 1);
      return format.format(c.getTime());
    } catch (ParseException e) {
      e.printStackTrace();
      return "";
    }
  }

  public static int getCountData(long leaveTime) {
    // 计算时间差之 天 = 时间差 / (1000 * 60 * 60 * 24)
    long day = leaveTime / (1000 * 60 * 60 * 24);
    // Only a value above one day (86,400,000 ms, which fits in an int) returns a nonzero result:
    // the number of whole days, so 3 days and 5 hours gives 3. Exactly one day and every smaller
    // value reach the final return of 0.
    if (leaveTime > 1000 * 60 * 60 * 24) {
      return (int) day;
    } else if (1000 * 60 * 60 * 24 > leaveTime && leaveTime > 1000 * 60 * 60) {
      long hour = leaveTime / (1000 * 60 * 60);
    } else if (leaveTime < 1000 * 60 * 60) {
      long hour = leaveTime / (1000 * 60 * 60);
      if (hour > 0) {
        long min = leaveTime % (1000 * 60) * 60 / (1000 * 60);
      }
    }
    long hour = leaveTime / (1000 * 60 * 60);
    long min = leaveTime % (1000 * 60) * 60 / (1000 * 60);
    long secends = leaveTime % (1000 * 60 * 60) / 1000;
    long msie = leaveTime % 1000;
    return 00;
  }

  /**
   * 毫秒转时分
   */

  public static String getCountTimeByLong(long finishTime) {
    // Milliseconds are cut to whole seconds, then hours are taken first and minutes from the rest,
    // with leftover seconds dropped. For example, 7,500,000 ms is 7500 s, which is 2 hours plus
    // 300 s, or 5 minutes, giving "02时05分". Hours are not capped.
    int totalTime = (int) (finishTime / 1000);//秒
    int hour = 0, minute = 0;
    if (3600 <= totalTime) {
      hour = totalTime / 3600;
      totalTime = totalTime - hour * 3600;
    }
    if (60 <= totalTime) {
      minute = totalTime / 60;
      totalTime = totalTime - minute * 60;

    }
    StringBuilder stringBuilder = new StringBuilder();
    if (hour < 10) {
      stringBuilder.append("0").append(hour).append("时");
    } else {
      stringBuilder.append(hour).append("时");
    }
    if (minute < 10) {
      stringBuilder.append("0").append(minute).append("分");
    } else {
      stringBuilder.append(minute).append("分");
    }

    return stringBuilder.toString();

  }

  /**
   * 秒转分钟
   */
  public static String getMinUseS(int min) {
    // Seconds are cut to whole minutes, so 119 gives "1".
    if (min == 0) {
      return String.valueOf(0);
    } else {
      String minuteTime = String.valueOf(min / 60);
      return minuteTime;
    }
  }

  public static String getMinTime(int minuteTime) {
    StringBuilder builder = new StringBuilder();
    if (minuteTime == 0) {
      return "0分0秒";
    } else {
      // Minutes and seconds are not padded, so 125 gives "2分5秒".
      String timeNum = String.valueOf(minuteTime / 60);
      builder.append(timeNum + "分");
      timeNum = String.valueOf(minuteTime % 60);
      builder.append(timeNum + "秒");
    }
    return builder.toString();
  }

  public static Integer judgeByDataOfThisYearWeek(String date) {
    int timeYear = 0;
    int thisYear = 0;
    if (date != null) {
      timeYear = Integer.parseInt(date.substring(0, 4));
      long thisTime = System.currentTimeMillis();
      thisYear = Integer.parseInt(getDate(thisTime).substring(0, 4));
      LogUtils.i("holy-->", "year", "timeYear-->" + timeYear + "thisYear-->" + thisYear);
    }

    // date must be a "yyyy-MM-dd" string, because midnight is appended before parsing.
    long date1 = getTime(date + " 00:00:00");
    Date today = new Date(date1);
    Calendar calendar = Calendar.getInstance();
    calendar.setFirstDayOfWeek(Calendar.MONDAY);//设置周一为一周的首日
    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    // With weeks starting on Monday and at least seven days required in week 1, week 1 is the
    // first full Monday-to-Sunday week of the year. Days before it count in the previous year's
    // last week.
    calendar.setMinimalDaysInFirstWeek(7);//一年的第一周至少包含7天
    calendar.setTime(today);
    Integer week = calendar.get(Calendar.WEEK_OF_YEAR);
    // For a past year, 53 is subtracted for each year of difference. For example, week 10 of last
    // year gives 10 - 53 = -43, which places it before this year's week numbers.
    if (thisYear > timeYear) {

      int date2 = 53;//每年最多53周
      return week - (thisYear - timeYear) * date2;


    } else {

      return week;
    }
  }

  public static String getMinTime2(int minuteTime) {
    StringBuilder builder = new StringBuilder();
    if (minuteTime == 0) {
      // Same layout as getMinTime00 with a leading slash, so 0 gives "/00:00" and 125 gives
      // "/02:05".
      return "/00:00";
    } else {
      builder.append("/");
      String timeNum = String.valueOf(minuteTime / 60);
      LogUtils.i("holy-->", "time-->", "min->" + timeNum);
      if (timeNum.length() == 1) {
        builder.append("0");
        builder.append(timeNum);
      } else {
        builder.append(timeNum);
      }
      builder.append(":");
      timeNum = String.valueOf(minuteTime % 60);
      LogUtils.i("holy-->", "time--->", "ss->" + timeNum);
      if (timeNum.length() == 1) {
        builder.append("0");
        builder.append(timeNum);
      } else {
        builder.append(timeNum);
      }
    }
    return builder.toString();
  }

  /**
   * 获取指定日期所在星期的开始或结束时间
   */
  public static String getTheDayInOneWeekStartEnd(String time) {
    // time must be a plain "yyyy-MM-dd" date, because midnight is appended.
    long timemill = getTime(time + " 00:00:00");
    SimpleDateFormat formatdateyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date = new Date(timemill);
    Calendar calendar = Calendar.getInstance();
    Calendar calendar1 = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    calendar.setTime(date);
    calendar1.setTime(date);
    calendar2.setTime(date);
    String monday = "", sunday = "";
    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -6);
        Date monday7 = calendar1.getTime();
        monday = formatdateyyyyMMdd.format(monday7);
        sunday = time;
        break;
      case Calendar.MONDAY:
        calendar2.add(Calendar.DAY_OF_YEAR, 6);
        Date sunday1 = calendar2.getTime();
        monday = time;
        sunday = formatdateyyyyMMdd.format(sunday1);
        break;
      case Calendar.TUESDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -1);
        calendar2.add(Calendar.DAY_OF_YEAR, 5);
        Date monday2 = calendar1.getTime();
        Date sunday2 = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(monday2);
        sunday = formatdateyyyyMMdd.format(sunday2);
        break;
      case Calendar.WEDNESDAY:

        calendar1.add(Calendar.DAY_OF_YEAR, -2);
        calendar2.add(Calendar.DAY_OF_YEAR, 4);
        Date monday3 = calendar1.getTime();
        Date sunday3 = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(monday3);
        sunday = formatdateyyyyMMdd.format(sunday3);
        break;
      case Calendar.THURSDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -3);
        calendar2.add(Calendar.DAY_OF_YEAR, 3);
        Date mondayofThu = calendar1.getTime();
        Date sundayofThu = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofThu);
        sunday = formatdateyyyyMMdd.format(sundayofThu);
        break;
      case Calendar.FRIDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -4);
        calendar2.add(Calendar.DAY_OF_YEAR, 2);
        Date mondayofFri = calendar1.getTime();
        Date sundayofFri = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofFri);
        sunday = formatdateyyyyMMdd.format(sundayofFri);
        break;
      case Calendar.SATURDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -5);
        calendar2.add(Calendar.DAY_OF_YEAR, 1);
        Date mondayofSta = calendar1.getTime();
        Date sundayofSta = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofSta);
        sunday = formatdateyyyyMMdd.format(sundayofSta);
        break;
    }
    // The two dates are joined with "-", so the result contains five hyphens, for example
    // "2018-07-30-2018-08-05". The style overload can join with "_" instead.
    String result = monday + "-" + sunday;
    return result;
  }

  /**
   * 获取本周的开始和结束日期
   */
  public static String getTheDayInOneWeekStartEnd() {
    long timemill = System.currentTimeMillis();
    // The Sunday or Monday end is taken from this string, which uses the same dotted pattern as
    // formatter, so both ends read like "2018.07.30-2018.08.05".
    String time = getDate(timemill, 0);
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    Date date = new Date(timemill);
    Calendar calendar = Calendar.getInstance();
    Calendar calendar1 = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    calendar.setTime(date);
    calendar1.setTime(date);
    calendar2.setTime(date);
    String monday = "", sunday = "";
    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -6);
        Date monday7 = calendar1.getTime();
        monday = formatter.format(monday7);
        sunday = time;
        break;
      case Calendar.MONDAY:
        calendar2.add(Calendar.DAY_OF_YEAR, 6);
        Date sunday1 = calendar2.getTime();
        monday = time;
        sunday = formatter.format(sunday1);
        break;
      case Calendar.TUESDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -1);
        calendar2.add(Calendar.DAY_OF_YEAR, 5);
        Date monday2 = calendar1.getTime();
        Date sunday2 = calendar2.getTime();
        monday = formatter.format(monday2);
        sunday = formatter.format(sunday2);
        break;
      case Calendar.WEDNESDAY:

        calendar1.add(Calendar.DAY_OF_YEAR, -2);
        calendar2.add(Calendar.DAY_OF_YEAR, 4);
        Date monday3 = calendar1.getTime();
        Date sunday3 = calendar2.getTime();
        monday = formatter.format(monday3);
        sunday = formatter.format(sunday3);
        break;
      case Calendar.THURSDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -3);
        calendar2.add(Calendar.DAY_OF_YEAR, 3);
        Date mondayofThu = calendar1.getTime();
        Date sundayofThu = calendar2.getTime();
        monday = formatter.format(mondayofThu);
        sunday = formatter.format(sundayofThu);
        break;
      case Calendar.FRIDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -4);
        calendar2.add(Calendar.DAY_OF_YEAR, 2);
        Date mondayofFri = calendar1.getTime();
        Date sundayofFri = calendar2.getTime();
        monday = formatter.format(mondayofFri);
        sunday = formatter.format(sundayofFri);
        break;
      case Calendar.SATURDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -5);
        calendar2.add(Calendar.DAY_OF_YEAR, 1);
        Date mondayofSta = calendar1.getTime();
        Date sundayofSta = calendar2.getTime();
        monday = formatter.format(mondayofSta);
        sunday = formatter.format(sundayofSta);
        break;
    }
    String result = monday + "-" + sunday;
    return result;
  }


  /**
   * 获取指定日期所在星期的开始和结束时间
   *
   * @param style 1:用"_"连接，其他用"-"连接
   */
  public static String getTheDayInOneWeekStartEnd(String time, int style) {
    long timemill = 0;
    // Parsing and the weekday offsets follow getTheDayInOneWeekStartOrEnd; only the joining of the
    // two ends differs.
    if (time.length() > 11) {
      timemill = getTime(time);
    } else {
      timemill = getTime(time + " 00:00:00");
    }
    SimpleDateFormat formatdateyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date = new Date(timemill);
    Calendar calendar = Calendar.getInstance();
    Calendar calendar1 = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    calendar.setTime(date);
    calendar1.setTime(date);
    calendar2.setTime(date);
    String monday = "", sunday = "";
    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -6);
        Date monday7 = calendar1.getTime();
        monday = formatdateyyyyMMdd.format(monday7);
        sunday = time;
        break;
      case Calendar.MONDAY:
        calendar2.add(Calendar.DAY_OF_YEAR, 6);
        Date sunday1 = calendar2.getTime();
        monday = time;
        sunday = formatdateyyyyMMdd.format(sunday1);
        break;
      case Calendar.TUESDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -1);
        calendar2.add(Calendar.DAY_OF_YEAR, 5);
        Date monday2 = calendar1.getTime();
        Date sunday2 = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(monday2);
        sunday = formatdateyyyyMMdd.format(sunday2);
        break;
      case Calendar.WEDNESDAY:

        calendar1.add(Calendar.DAY_OF_YEAR, -2);
        calendar2.add(Calendar.DAY_OF_YEAR, 4);
        Date monday3 = calendar1.getTime();
        Date sunday3 = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(monday3);
        sunday = formatdateyyyyMMdd.format(sunday3);
        break;
      case Calendar.THURSDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -3);
        calendar2.add(Calendar.DAY_OF_YEAR, 3);
        Date mondayofThu = calendar1.getTime();
        Date sundayofThu = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofThu);
        sunday = formatdateyyyyMMdd.format(sundayofThu);
        break;
      case Calendar.FRIDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -4);
        calendar2.add(Calendar.DAY_OF_YEAR, 2);
        Date mondayofFri = calendar1.getTime();
        Date sundayofFri = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofFri);
        sunday = formatdateyyyyMMdd.format(sundayofFri);
        break;
      case Calendar.SATURDAY:
        calendar1.add(Calendar.DAY_OF_YEAR, -5);
        calendar2.add(Calendar.DAY_OF_YEAR, 1);
        Date mondayofSta = calendar1.getTime();
        Date sundayofSta = calendar2.getTime();
        monday = formatdateyyyyMMdd.format(mondayofSta);
        sunday = formatdateyyyyMMdd.format(sundayofSta);
        break;
    }
    String result = "0";
    // A style of 1 joins with "_", which can be split unambiguously. Any other value joins with
    // "-", which also appears inside each date.
    if (style == 1) {
      result = monday + "_" + sunday;
    } else {
      result = monday + "-" + sunday;
    }
    return result;
  }

  /**
   * 获取偏移后月份的开始和结束日期
   */
  public static String getLastMonthTime(Long stopLong, int type) {
    // type is a month offset, for example -1 for the month before stopLong. A stopLong in
    // mid-August 2018 with -1 gives "2018-07-01_2018-07-31".
    Long startLong = getLastMonthStartTime(stopLong, type);
    Long endLong = getLastMonthEndTime(stopLong, type);
    String time = getDate(startLong.longValue()) + "_" + getDate(endLong.longValue());
    return time;
  }

  /**
   * 获取开始的月份
   *
   * @param offset 偏移量
   */
  public static Long getLastMonthStartTime(Long stopTime, int offset) {
    Calendar calendar = Calendar.getInstance();
    // The zone is fixed before the instant is set, so the month boundary and midnight are those of
    // GMT+8, whatever the device's zone.
    calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
    calendar.setTimeInMillis(stopTime);
    //设置年
    calendar.add(Calendar.YEAR, 0);
    // 设置月份
    calendar.add(Calendar.MONTH, offset);
    //设置日期为本月的第一天
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    //设置时分秒
    calendar.set(Calendar.HOUR_OF_DAY, 0); //HOUR_OF_DAY 指示一天中的小时 24小时
    calendar.set(Calendar.MINUTE, 0); //分
    calendar.set(Calendar.SECOND, 0);  //秒
    calendar.set(Calendar.MILLISECOND, 0);//毫秒
    return calendar.getTimeInMillis();
  }

  /**
   * 获取结束月的月份
   */
  public static Long getLastMonthEndTime(Long stopTime, int offset) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
    calendar.setTimeInMillis(stopTime);
    //设置年
    calendar.add(Calendar.YEAR, 0);
    // 设置月份
    calendar.add(Calendar.MONTH, offset);
    //设置为本月最后一天
    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    //设置时分秒
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    return calendar.getTimeInMillis();
  }

  /**
   * 排列
   */
  public static Set<String> getArrange(List list, int n, Set<String> result,
      List temp) {
    // Builds every ordering of list recursively. temp is a path shared across all levels, and each
    // complete ordering is stored as a comma-joined string. n must equal list.size() plus the size
    // of any starting temp, because the trimming below depends on it.
    if (list == null) {
      return result;
    }
    if (result == null) {
      result = new HashSet<>();
    }
    if (temp == null) {
      temp = new ArrayList<>();
    }

    for (int i = 0; i < list.size(); i++) {
      // Before each new choice, temp is cut back to the prefix this level was called with, whose
      // length is n minus list.size(). Tracing [a,b] with n=2: "a,b" is recorded first, then temp
      // [a,b] is cut to empty before b is chosen, which yields "b,a".
      while (temp.size() > 0 && list.size() + temp.size() > n) {
        temp.remove(temp.size() - 1);
      }
      // Removal works on a copy, so the caller's list is left intact; this also keeps fixed-size
      // lists from Arrays.asList from throwing on remove.
      List clist = new ArrayList<>(list);
      temp.add(clist.get(i));
      clist.remove(i);

      if (clist.isEmpty()) {
        //这里不使用temp.toString(),这里输出结果可能会有重复,所以使用set
        result.add(getStrFromList(temp));
      } else {
        getArrange(clist, n, result, temp);
      }
    }
    return result;
  }

  /**
   * 组合
   */
  public static Set<String> getCombination(List list, Set<String> result) {
    // Records the current list, then recurses on each copy with one element removed, so every
    // non-empty subset is reached in its original order. The Set merges subsets reached by
    // different removal orders, giving 2^n - 1 entries for n distinct elements. An empty list
    // records nothing.
    if (list == null) {
      return result;
    }
    if (result == null) {
      result = new HashSet<>();
    }
    for (int i = 0; i < list.size(); i++) {
      List<String> clist = new ArrayList(list);
      result.add(getStrFromList(clist));
      List<String> tmpList = new ArrayList();
      clist.remove(i);
      tmpList.addAll(clist);
      getCombination(tmpList, result);
    }
    return result;
  }


  /**
   * 排列
   */
  public static void arragee() {
    // Collects every subset of the seven names, permutes each subset, and then keeps only the full
    // seven-name orderings that pass the position tests below.
    List<String> list = Arrays.asList("湖北", "湖南", "安徽", "江西", "江苏", "浙江", "福建");
    Set<String> result = new HashSet<>();
    getCombination(list, result);
    System.out.println("---->组合数 = " + result.size());//打印结果为 127

    Set<String> setResult = new HashSet<>();
    for (String str : result) {
      String[] strs = str.split(",");
      List<String> templist = Arrays.asList(strs);
      // Each subset string is split back into a list and all its orderings go into one shared set.
      // Only the seven-element orderings pass the length check later.
      getArrange(templist, templist.size(), setResult, null);
    }
    Iterator<String> it = setResult.iterator();
    ArrayList<String> list2 = new ArrayList<>();
    while (it.hasNext()) {
      list2.add(it.next());
    }
    Log.i("-->共", "" + list2.size());
    Map<Integer, List<String>> linghua = new LinkedHashMap<>();
    for (int i = 0; i < list2.size(); i++) {
      // list2 follows the HashSet's iteration order, so i, and the group numbers derived from it,
      // depend on hashing rather than on any ordering of the names.
      String[] stringArray = list2.get(i).split(",");
      if (stringArray.length == 7) {
        List<String> strings = new ArrayList<>();
        for (int j = 0; j < stringArray.length; j++) {
          strings.add(stringArray[j]);
        }
        // Keeps orderings with 江西 first or last and 江苏 in the third position (index 2).
        if ((strings.get(0).equals("江西") || strings.get(6).equals("江西")) && strings.get(2).equals("江苏")) {

          int zhejiang = -1;
          int anhui = -1;
          int fujian = -1;
          for (int j = 0; j < strings.size(); j++) {
            if (strings.get(j).equals("安徽")) {
              anhui = j;
            }
            if (strings.get(j).equals("福建")) {
              fujian = j;
            }
            if (strings.get(j).equals("浙江")) {
              zhejiang = j;
            }
          }
          // 浙江 must come more than two positions after 安徽, meaning at least two names between
          // them. For example, indexes 1 and 4 differ by 3. 福建 must then lie outside the span from
          // 安徽 to 浙江.
          if (zhejiang - anhui > 2) {
            if (fujian < anhui || fujian > zhejiang) {
              Log.i("-->第" + (i + 1) + "组", strings.toString());
              linghua.put(i, strings);
            }
          }
        }
      }
    }
  }

  /**
   * Joins the elements' string forms with commas and no trailing comma; null gives an empty
   * string.
   */
  public static String getStrFromList(List list) {
    StringBuffer sb = new StringBuffer();
    if (list == null) {
      return sb.toString();
    }
    for (int i = 0; i < list.size(); i++) {
      sb.append(list.get(i));
      if (i != list.size() - 1) {
        sb.append(",");
      }
    }
    return sb.toString();
  }


  public static String getTimeType(long finishTime) {
    // Every comparison is strict. Values above one day give 天, values strictly between one hour
    // and one day give 时, and values strictly between one minute and one hour give 分. Exactly one
    // day, hour or minute, and anything up to one minute, return null.
    if (finishTime > 1000 * 60 * 60 * 24) {
      return "天";
    } else if (finishTime < 1000 * 60 * 60 * 24 && finishTime > 1000 * 60 * 60) {
      return "时";
    } else if (finishTime < 1000 * 60 * 60 && finishTime > 1000 * 60) {
      return "分";
    } else {
      return null;
    }
  }
}
