/*
 * Computes six daily times in the order fajr, sunrise, dhuhr, asr, sunset (maghrib) and isha from
 * a date and coordinates. julianDate gives the day number, and sunPosition turns it into solar
 * declination and equation of time. hourAngle then converts a sun angle below the horizon into
 * hours before or after solar noon. No time zone is added, so results are decimal UTC hours, and
 * they aren't wrapped, so they can fall below 0 or above 24.
 */
package com.alvazo.salat;

/**
 * Prayer-time engine.
 * Fajr/Isha angles, Isha minutes and Asr factor are fed from the chosen calculation method.
 */
public class PrayerCalc {

    // ---- degree-based trig ----
    static double dsin(double d){ return Math.sin(Math.toRadians(d)); }
    static double dcos(double d){ return Math.cos(Math.toRadians(d)); }
    static double dtan(double d){ return Math.tan(Math.toRadians(d)); }
    static double dasin(double x){ return Math.toDegrees(Math.asin(x)); }
    static double dacos(double x){ return Math.toDegrees(Math.acos(x)); }
    static double datan2(double y,double x){ return Math.toDegrees(Math.atan2(y,x)); }
    static double dacot(double x){ return Math.toDegrees(Math.atan(1.0/x)); }

    /**
     * Wraps any finite angle into [0, 360). For example, -30 gives -30 - 360·(-1) = 330.
     */
    static double fixAngle(double a){ a = a - 360.0*Math.floor(a/360.0); return a<0? a+360.0 : a; }
    static double fixHour(double a){ a = a - 24.0*Math.floor(a/24.0); return a<0? a+24.0 : a; }

    static double julianDate(int year,int month,int day){
        int y=year, m=month;
        // January and February count as months 13 and 14 of the previous year. B is the Gregorian
        // correction. For 2000-01-01: y=1999, m=13, A=19, B=-13, giving 2452653 + 428 + 1 - 13 -
        // 1524.5 = 2451544.5.
        if (m<=2){ y-=1; m+=12; }
        double A=Math.floor(y/100.0);
        double B=2-A+Math.floor(A/4.0);
        return Math.floor(365.25*(y+4716))+Math.floor(30.6001*(m+1))+day+B-1524.5;
    }

    /** returns {decl, eqt} */
    static double[] sunPosition(double jd){
        // D counts days from the reference Julian date. g and q are the mean anomaly and mean
        // longitude in degrees, and L is the ecliptic longitude.
        double D=jd-2451545.0;
        double g=fixAngle(357.529+0.98560028*D);
        double q=fixAngle(280.459+0.98564736*D);
        double L=fixAngle(q+1.915*dsin(g)+0.020*dsin(2*g));
        double e=23.439-0.00000036*D;
        double decl=dasin(dsin(e)*dsin(L));
        double RA=datan2(dcos(e)*dsin(L), dcos(L))/15.0;
        RA=fixHour(RA);
        // Both terms are in hours, 15 degrees per hour. The difference is the equation of time
        // used to shift solar noon, brought within -12 to 12 hours since q and RA wrap apart.
        double eqt=fixHour(q/15.0-RA+12.0)-12.0;
        return new double[]{decl, eqt};
    }

    static double hourAngle(double angle,double decl,double lat){
        // A positive angle means a depression below the horizon, since its sine is negated.
        // Sunrise uses 0.833, and asr passes a negative angle to get an altitude above the
        // horizon.
        double v=(-dsin(angle)-dsin(decl)*dsin(lat))/(dcos(decl)*dcos(lat));
        if (v>1.0 || v<-1.0) return Double.NaN; // sun never reaches this angle today
        return dacos(v)/15.0;
    }

    /**
     * Computes 6 prayer times for the given calendar date.
     * Returns hours as double, or NaN where a time can't be computed.
     * offsets = per-prayer minute adjustments (fajr..isha), may be null.
     */
    public static double[] times(int year,int month,int day,
                                 double lat,double lng,
                                 double fajrAngle,double ishaAngle,int ishaMinutes,
                                 int asrFactor, int[] offsets){
        double[] out = new double[]{Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN};
        try {
            // Moves the day number by the longitude's share of a day, e.g. lng 30 subtracts 30/360
            // ≈ 0.083 days.
            double jd = julianDate(year,month,day) - lng/(15.0*24.0);
            double[] sp = sunPosition(jd);
            double decl=sp[0];
            double eqt=sp[1];
            // Solar noon in UTC. For lng=31.2 and eqt=0.1 it is 12 - 2.08 - 0.1 = 9.82.
            double noon = 12.0 - lng/15.0 - eqt;

            double rise  = hourAngle(0.833, decl, lat);                 // sunrise
            double fajr  = hourAngle(fajrAngle, decl, lat);
            double Z     = lat-decl;
            // The asr altitude is the arc-cotangent of the shadow factor plus tan of the noon
            // zenith distance |lat - decl|. asrFactor 1 or 2 selects the shadow length.
            double asrA  = dacot(asrFactor + dtan(Math.abs(Z)));
            double asr   = hourAngle(-asrA, decl, lat);

            out[0] = Double.isNaN(fajr)?Double.NaN:noon - fajr;
            out[1] = Double.isNaN(rise)?Double.NaN:noon - rise;
            // Dhuhr is set one minute after solar noon and is never NaN.
            out[2] = noon + 1.0/60.0;
            out[3] = Double.isNaN(asr)?Double.NaN:noon + asr;
            out[4] = Double.isNaN(rise)?Double.NaN:noon + rise;
            if (ishaMinutes>0) {
                // fixed minutes after sunset (maghrib)
                out[5] = Double.isNaN(out[4])?Double.NaN:out[4] + ishaMinutes/60.0;
            } else {
                double isha = hourAngle(ishaAngle, decl, lat);
                out[5] = Double.isNaN(isha)?Double.NaN:noon + isha;
            }

            // apply per-prayer offsets (minutes)
            if (offsets!=null) {
                // Only as many prayers as the array has entries get an offset, so {2} shifts fajr
                // alone by 2/60 hours. NaN times stay NaN.
                for (int i=0;i<6 && i<offsets.length;i++) {
                    if (!Double.isNaN(out[i])) out[i] += offsets[i]/60.0;
                }
            }
        } catch(Throwable ignored){}
        return out;
    }
}
