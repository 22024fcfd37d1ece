/*
 * Pins three CommonUtils date rules: the under-one-day window, the strict later-than test on
 * "yyyy-MM-dd HH:mm:ss" strings, and the two display formats under a fixed default zone, where
 * text that cannot be parsed gives an empty string.
 */
package com.app.papplite;

import static org.junit.Assert.*;

import com.app.papplite.util.CommonUtils;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

/** CommonUtils' date rules that session routing and the chat times rest on. */
public class CommonUtilsDateTest extends AppTest {

    @Test
    public void isLessThanOneDayCountsWholeDays() {
        Date start = new Date(1_700_000_000_000L);
        long minute = 60_000L;
        // 1439 minutes is one short of a day, so it is inside the window, while 1440 is exactly a
        // day and falls outside.
        assertTrue(CommonUtils.isLessThanOneDay(start, new Date(start.getTime() + 1439 * minute)));
        assertFalse(CommonUtils.isLessThanOneDay(start, new Date(start.getTime() + 1440 * minute)));
        // An end 3000 minutes before the start still counts as less than a day.
        assertTrue(CommonUtils.isLessThanOneDay(start, new Date(start.getTime() - 3000 * minute)));
    }

    @Test
    public void isStartDateAfterIsStrict() {
        assertTrue(CommonUtils.isStartDateAfter("2024-01-02 00:00:00", "2024-01-01 23:59:59"));
        assertFalse(CommonUtils.isStartDateAfter("2024-01-01 10:00:00", "2024-01-01 10:00:00"));
    }

    @Test
    public void displayFormatsUseDefaultZone() {
        TimeZone saved = TimeZone.getDefault();
        // A fixed offset keeps the expected strings independent of the machine, and the finally
        // block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            // 18:30 read as UTC plus 5:30 is midnight of the next day, printed with a two-digit
            // year and AM/PM.
            assertEquals("01/16/24 12:00 AM", CommonUtils.convertUtcToLocal("2024-01-15 18:30:00"));
            // The date stays as written: shifting 23:30 by 5:30 would have moved it to the next
            // day.
            assertEquals("01/15/2024", CommonUtils.formatDateForDisplay("2024-01-15 23:30:00"));
            assertEquals("", CommonUtils.convertUtcToLocal("15/01/2024"));
            assertEquals("", CommonUtils.formatDateForDisplay("yesterday"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
