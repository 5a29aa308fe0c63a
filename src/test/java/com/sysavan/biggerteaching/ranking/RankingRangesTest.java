/*
 * Checks the date ranges that TimeUtil builds for the weekly and monthly rankings, each written as
 * a start and an end day joined by an underscore. Weeks run Monday to Sunday around the given day,
 * and months run from the first day to the last.
 */
package com.sysavan.biggerteaching.ranking;

import static org.junit.Assert.assertEquals;

import com.sysavan.biggerteaching.util.TimeUtil;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The week and month ranges the rankings (A19, A20) ask the server for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RankingRangesTest {

    @Test
    public void weeksRunMondayToSunday() {
        // A midweek day and the Sunday after it give the same range, and the following Monday
        // starts a new one, so the week ends on Sunday.
        assertEquals("2026-12-14_2026-12-20", TimeUtil.getTheDayInOneWeekStartEnd("2026-12-16", 1));
        assertEquals("2026-12-14_2026-12-20", TimeUtil.getTheDayInOneWeekStartEnd("2026-12-20", 1));
        assertEquals("2026-12-21_2026-12-27", TimeUtil.getTheDayInOneWeekStartEnd("2026-12-21", 1));
    }

    @Test
    public void monthsGoBackFromTheCurrentOne() {
        // Fixing the default zone keeps the instant built below on the same calendar day wherever
        // the test runs.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        Calendar day = Calendar.getInstance();
        // Noon keeps the instant well inside the day, so the milliseconds that set() leaves
        // untouched cannot push it into another date.
        day.set(2026, Calendar.MARCH, 10, 12, 0, 0);
        assertEquals("2026-03-01_2026-03-31", TimeUtil.getLastMonthTime(day.getTimeInMillis(), 0));
        // The second argument counts months back from the instant's own month: 0 is that month, -1
        // ends on the 28th of February, and -3 crosses into the previous year.
        assertEquals("2026-02-01_2026-02-28", TimeUtil.getLastMonthTime(day.getTimeInMillis(), -1));
        assertEquals("2025-12-01_2025-12-31", TimeUtil.getLastMonthTime(day.getTimeInMillis(), -3));
    }
}
