package com.torletra.maqamat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Prayer times computed on the device from the sun's position. */
final class PrayerCalc {
  private static final double D2R = Math.PI / 180.0;

  /**
   * These helpers take and return degrees.
   */
  private static double sin(double d) { return Math.sin(d * D2R); }
  private static double cos(double d) { return Math.cos(d * D2R); }
  private static double tan(double d) { return Math.tan(d * D2R); }
  private static double asin(double x) { return Math.asin(x) / D2R; }
  private static double acos(double x) { return Math.acos(x) / D2R; }

  /**
   * Wraps into [0, m): fix(-30, 360) = 330, fix(370, 360) = 10.
   */
  private static double fix(double a, double m) {
    double r = a - m * Math.floor(a / m);
    return r < 0 ? r + m : r;
  }

  /**
   * Julian day at 0h UT of a Gregorian date. January and February count as months 13 and 14 of the
   * year before; 2000-01-01 gives 2451544.5.
   */
  private static double julian(int y, int m, int d) {
    if (m <= 2) { y -= 1; m += 12; }
    int a = y / 100;
    int b = 2 - a + a / 4;
    return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
  }

  /** {declination in degrees, equation of time in hours}. */
  private static double[] sunPos(double jd) {
    // Days since 2451545.0, the J2000.0 epoch.
    double dd = jd - 2451545.0;
    double g = fix(357.529 + 0.98560028 * dd, 360);
    double q = fix(280.459 + 0.98564736 * dd, 360);
    double L = fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
    double e = 23.439 - 0.00000036 * dd;
    // atan2 keeps the right quadrant; dividing by 15 turns degrees into hours.
    double ra = Math.atan2(cos(e) * sin(L), cos(L)) / D2R / 15.0;
    ra = fix(ra, 24);
    double eqt = q / 15.0 - ra;
    double decl = asin(sin(e) * sin(L));
    return new double[]{decl, eqt};
  }

  /** Local solar noon, in hours. */
  private static double mid(double jd0, double t) {
    // Noon here is before the longitude and zone shift, which times adds through delta.
    return fix(12 - sunPos(jd0 + t)[1], 24);
  }

  /** One sun event: the hour at which it happens, or NaN. */
  private static double angleTime(double jd0, double lat, double angle,
                                  double t0, boolean ccw) {
    double decl = sunPos(jd0 + t0)[0];
    double num = -sin(angle) - sin(decl) * sin(lat);
    double den = cos(decl) * cos(lat);
    if (Math.abs(num / den) > 1) return Double.NaN;     // the sun never reaches this angle
    // ccw picks the event before noon; the hour angle moves 15 degrees per hour.
    return mid(jd0, t0) + (ccw ? -1 : 1) * acos(num / den) / 15.0;
  }

  /** Fajr, sunrise, dhuhr, asr, maghrib and isha in local hours, no rounding. */
  static double[] times(int year, int month, int day, double latitude, double longitude,
                        double timezone, String method, int asrShadow, boolean ishaPlus30) {
    double fajrAngle, ishaAngle, ishaMinutes = 0;
    switch (method) {
      // Isha here is maghrib plus ishaMinutes, so ishaAngle goes unused.
      case "makkah": fajrAngle = 18.5; ishaAngle = 17.5; ishaMinutes = 90; break;
      case "isna": fajrAngle = 15.0; ishaAngle = 15.0; break;
      case "karachi": fajrAngle = 18.0; ishaAngle = 18.0; break;
      case "mwl": fajrAngle = 18.0; ishaAngle = 17.0; break;
      default: fajrAngle = 19.5; ishaAngle = 17.5;
    }
    // Moves the day to the local meridian: longitude 30 subtracts 1/12 of a day.
    double jd = julian(year, month, day) - longitude / 360.0;
    // Only 2 selects the double-shadow rule; any other value means 1.
    double shadow = asrShadow == 2 ? 2 : 1;
    // Rough day fractions (fajr, sunrise, dhuhr, asr, maghrib, isha) refined twice: each pass
    // evaluates the sun at the previous estimate of its event.
    double[] t = {5.0 / 24, 6.0 / 24, 12.0 / 24, 13.0 / 24, 18.0 / 24, 18.0 / 24};
    for (int i = 0; i < 2; i++) {
      double decl = sunPos(jd + t[3])[0];
      // Altitude at which a shadow equals shadow times the object plus the noon shadow. It is
      // negated because angleTime counts positive angles below the horizon.
      double angle = -Math.atan(1.0 / (shadow + tan(Math.abs(latitude - decl)))) / D2R;
      t = new double[]{
          angleTime(jd, latitude, fajrAngle, t[0], true) / 24,
          angleTime(jd, latitude, 0.833, t[1], true) / 24,
          mid(jd, t[2]) / 24,
          angleTime(jd, latitude, angle, t[3], false) / 24,
          angleTime(jd, latitude, 0.833, t[4], false) / 24,
          ishaMinutes > 0 ? 0 : angleTime(jd, latitude, ishaAngle, t[5], false) / 24,
      };
    }
    // Solar to zone time: zone 2 at longitude 31.2 gives 2 - 2.08 = -0.08 h.
    double delta = timezone - longitude / 15.0;
    double[] h = new double[6];
    for (int i = 0; i < 6; i++) h[i] = t[i] * 24 + delta;
    h[2] += 1.0 / 60;                                   // hedge: keep dhuhr after high noon
    // With makkah and ishaPlus30, isha lands 120 minutes after maghrib.
    if (ishaMinutes > 0) h[5] = h[4] + (ishaMinutes + (ishaPlus30 ? 30 : 0)) / 60.0;
    return h;
  }

  /** Today's six event instants as epoch millis for the given zone; 0 where an event is missing. */
  static long[] day(int year, int month, int day, double latitude, double longitude,
                    String method, int asrShadow, boolean ishaPlus30, TimeZone tz) {
    Calendar cal = new GregorianCalendar(tz, Locale.US);
    cal.clear();
    cal.set(year, month - 1, day, 12, 0);
    // Offset taken at noon of that date, so that day's daylight-saving state applies.
    double offset = tz.getOffset(cal.getTimeInMillis()) / 3_600_000.0;
    double[] h = times(year, month, day, latitude, longitude, offset, method, asrShadow, ishaPlus30);
    long[] out = new long[6];
    for (int i = 0; i < 6; i++) {
      if (Double.isNaN(h[i])) continue;
      long ms = Math.round(h[i] * 3_600_000.0);
      cal.clear();
      // floorDiv and floorMod keep hours below 0 or past 24 on the right day: the lenient calendar
      // rolls minute -15 back to 23:45 of the day before.
      cal.set(year, month - 1, day, 0, (int) Math.floorDiv(ms, 60_000L));
      out[i] = cal.getTimeInMillis() + Math.floorMod(ms, 60_000L);
    }
    return out;
  }

  /** Index (0 fajr, 2 dhuhr, 3 asr, 4 maghrib, 5 isha; sunrise skipped) of the next event
   *  after now, or -1 when all of today's are gone. */
  static int next(long[] times, long now) {
    // Assumes ascending times. A 0 entry is never after now, so missing events are passed over.
    for (int i = 0; i < 6; i++) {
      if (i == 1) continue;
      if (times[i] > now) return i;
    }
    return -1;
  }
}
