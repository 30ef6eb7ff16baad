package com.alvazo.salat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrayerCalcTest {
    static final double MINUTE = 1.0 / 60.0;

    static double[] cairo(int y, int m, int d) {
        return PrayerCalc.times(y, m, d, 30.0444, 31.2357, 19.5, 17.5, 0, 1, null);
    }

    @Test
    public void cairoMatchesThePublishedTimetable() {
        // Cairo, 22 March 2025, as published in the Egyptian press: fajr 4:31, dhuhr 12:03, local
        // time UTC+2. A 22 March is also where the equation of time used to wrap a whole day.
        double[] t = cairo(2025, 3, 22);
        assertEquals(4 + 31 * MINUTE - 2, t[0], 2 * MINUTE);
        assertEquals(12 + 3 * MINUTE - 2, t[2], 2 * MINUTE);
    }

    @Test
    public void timesAroundTheMarchEquinoxStayOnTheirDay() {
        double before = cairo(2026, 3, 20)[2], after = cairo(2026, 3, 23)[2];
        assertEquals(before, cairo(2026, 3, 21)[2], MINUTE);
        assertEquals(after, cairo(2026, 3, 22)[2], MINUTE);
        assertEquals(cairo(2026, 3, 20)[0], cairo(2026, 3, 21)[0], 2 * MINUTE);
    }
}
