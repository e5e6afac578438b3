package biz.teldeno.webmetrics.core.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final Log LOG = new Log();

    public static final int MILLISECONDS_IN_A_DAY = 86400000;

    /**
     * Returns the amount of time between now and the next N-hour M-minutes of the day.
     * example: hour = 04, minute = 00 (this tells us to figure out when then next
     *          4am is (could be in the future if it's before 4am now)
     *
     * @param hour the hour of the day in 24h format (eg: 0 = midnight, 13 = 1pm)
     * @param minute the minutes past the hour
     * @return long the amount in milliseconds between now and then
     */
    public static long calculateDelayUntil(int hour, int minute) {
        // Both calendars use the default time zone, so the target hour is local wall-clock time.
        Calendar now  = Calendar.getInstance();
        Calendar then = Calendar.getInstance();

        then.set(Calendar.HOUR_OF_DAY, hour);
        then.set(Calendar.MINUTE, minute);
        then.set(Calendar.SECOND, 0);
        then.set(Calendar.MILLISECOND, 0);

        // A target equal to now is not moved, so the delay is 0 rather than a full day. Calling at
        // 05:00 for 04:00 gives 23 hours.
        if(then.before(now)) {
            then.add(Calendar.DAY_OF_YEAR, 1); //add a day to it
        }

        // On a daylight saving change day the delay is 23 or 25 hours rather than 24, because the
        // day is added in calendar terms.
        long delay = then.getTimeInMillis()-now.getTimeInMillis();

        return delay;
    }


    /**
     * Midnight at the start of the current local day. Fields are cleared before any day shift so
     * the results stay on day boundaries.
     */
    public static Date today() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    public static Date yesterday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return cal.getTime();
    }

    public static Date tomorrow() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    /**
     * Counts from today's midnight, so daysFromNow(0) equals today() and negative values go back
     * in time.
     */
    public static Date daysFromNow(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTime();
    }

    /**
     * Adding years to Feb 29 lands on Feb 28 when the target year has no leap day.
     */
    public static Date yearsFromNow(int years) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.YEAR, years);
        return cal.getTime();
    }

    /**
     * Month arithmetic clamps to the last day of the month, so Jan 31 plus 1 month gives Feb 28 or
     * 29.
     */
    public static Date monthsFromNow(int months) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /**
     * Unlike daysFromNow, the current time of day is kept rather than cleared to midnight.
     */
    public static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal.getTime();
    }

    public static Date oneDayAfter(Date date) {
        // Adds exactly 24 hours, so across a daylight saving change the local clock time moves by
        // an hour.
        return new Date(date.getTime()+MILLISECONDS_IN_A_DAY);
    }

    public static Date minutesFromNow(int minutes) {
        // The multiplication is done in int; more than about 35,791 minutes overflows before the
        // widening to long.
        return new Date(System.currentTimeMillis() + minutes*60*1000);
    }

    public static Date secondsFromNow(int seconds) {
        // seconds*1000 is int arithmetic and overflows above about 2,147,483 seconds.
        return new Date(System.currentTimeMillis() + seconds*1000);
    }

    public static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes*60*1000);
    }

    public static Date hoursAgo(int hours) {
        // The multiplication is done in long, so large hour counts do not overflow.
        return new Date(System.currentTimeMillis() - hours*60L*60*1000);
    }

    /**
     * Returns the end of this week. (presumes Sunday is the end of the week)
     * @param startDate the date to get the end of that date's week
     * @return a date that is the end of the week of that the given date is in
     */
    public static Date getEndOfTheWeek(Date startDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);

        // The time of day is kept, so the result is the matching Sunday at the same clock time; a
        // Sunday returns itself.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch(dayOfWeek) {
            case Calendar.MONDAY:
                cal.add(Calendar.DAY_OF_YEAR, 6);
                break;
            case Calendar.TUESDAY:
                cal.add(Calendar.DAY_OF_YEAR, 5);
                break;
            case Calendar.WEDNESDAY:
                cal.add(Calendar.DAY_OF_YEAR, 4);
                break;
            case Calendar.THURSDAY:
                cal.add(Calendar.DAY_OF_YEAR, 3);
                break;
            case Calendar.FRIDAY:
                cal.add(Calendar.DAY_OF_YEAR, 2);
                break;
            case Calendar.SATURDAY:
                cal.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case Calendar.SUNDAY:
            default:
                cal.add(Calendar.DAY_OF_YEAR, 0);
                break;
        }
        return cal.getTime();
    }

    /**
     * Returns the Monday before the current week at the present time of day, with Monday as the
     * first day. On Wednesday it goes back 9 days, to the Monday two weeks back.
     */
    public static Date getStartOfPreviousWeek() {
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch(dayOfWeek) {
            case Calendar.MONDAY:
                cal.add(Calendar.DAY_OF_YEAR, -7); 
                break;
            case Calendar.TUESDAY:
                cal.add(Calendar.DAY_OF_YEAR, -8); 
                break;
            case Calendar.WEDNESDAY:
                cal.add(Calendar.DAY_OF_YEAR, -9); 
                break;
            case Calendar.THURSDAY:
                cal.add(Calendar.DAY_OF_YEAR, -10); 
                break;
            case Calendar.FRIDAY:
                cal.add(Calendar.DAY_OF_YEAR, -11); 
                break;
            case Calendar.SATURDAY:
                cal.add(Calendar.DAY_OF_YEAR, -12); 
                break;
            case Calendar.SUNDAY:
            default:
                cal.add(Calendar.DAY_OF_YEAR, -13); 
                break;
        }
        return cal.getTime();
    }

    /**
     * Returns the Sunday that closes the previous Monday-to-Sunday week, at the present time of
     * day. On a Sunday it goes back a full 7 days, not to the day itself.
     */
    public static Date getEndOfPreviousWeek() {
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch(dayOfWeek) {
            case Calendar.MONDAY:
                cal.add(Calendar.DAY_OF_YEAR, -1); 
                break;
            case Calendar.TUESDAY:
                cal.add(Calendar.DAY_OF_YEAR, -2); 
                break;
            case Calendar.WEDNESDAY:
                cal.add(Calendar.DAY_OF_YEAR, -3); 
                break;
            case Calendar.THURSDAY:
                cal.add(Calendar.DAY_OF_YEAR, -4); 
                break;
            case Calendar.FRIDAY:
                cal.add(Calendar.DAY_OF_YEAR, -5); 
                break;
            case Calendar.SATURDAY:
                cal.add(Calendar.DAY_OF_YEAR, -6); 
                break;
            case Calendar.SUNDAY:
            default:
                cal.add(Calendar.DAY_OF_YEAR, -7); 
                break;
        }
        return cal.getTime();
    }

    /**
     * Returns the number of days between two dates. By days is meant approximate units of 24 hours.
     * @param date1
     * @param date2
     * @return number of days apart
     */
    public static int numDaysApart(Date date1, Date date2) {
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        // The earlier date is always placed first, so the result is never negative and the order
        // of the arguments does not matter.
        if(date1.compareTo(date2) < 0) { //strictly less than
            startCal.setTime(date1);
            endCal.setTime(date2);
        } else if(date1.compareTo(date2) > 0) {
            startCal.setTime(date2);
            endCal.setTime(date1);
        } else { //equal
            return 0;
        }

        //Ok at this point we need to find the number of days apart in here
        long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
        // Integer division truncates, so 47 hours gives 1 day, and a short day at a daylight
        // saving change can give one less.
        int daysApart = (int) (diff / MILLISECONDS_IN_A_DAY);

        return daysApart;
    }

    public static Date minutesFrom(Date date, int minutes) {
        // minutes*60*1000 is int arithmetic and overflows above about 35,791 minutes.
        return new Date(date.getTime() + minutes*60*1000);
    }

    public static Date fromUnixTime(long timestamp) {
        Date date = new Date();
        // The argument is Unix seconds; 1000L keeps the multiplication in long.
        date.setTime(timestamp*1000L); //converting to milliseconds from seconds
        return date;
    }

    /**
     * True if 'date' is between or equal to start but before end. (exclusive of end)
     * just like SQL BETWEEN though in SQL BETWEEN is inclusive of both ends.
     * @param date date to search on
     * @param start start of the interval, inclusive
     * @param end end of the interval, exclusive
     * @return TRUE if the date falls inside of the specified interval
     */
    public static boolean between(Date date, Date start, Date end) {
        if(date.getTime() >= start.getTime() && date.getTime() < end.getTime()) {
            return true;
        } else {
            return false;
        } 
    }

    /**
     * Number of minutes until a certain time.
     * @param date 
     * @return number of minutes until this time 
     */
    public static int numMinutesUntil(Date date) {
        // The division is integer division before ceil, so the result truncates toward zero: 90
        // seconds ahead gives 1, 30 seconds behind gives 0.
        return (int) Math.ceil((date.getTime()-new Date().getTime())/60000);
    }

    /**
     * passed in Date -> Is that date in the past?
     * @param date the date to compare now() with.
     * @return true if it is in the past
     */
    public static boolean dateIsInPast(Date date) {
        return date.before(new Date());
    }

    /**
     * passed in Date -> Is that date less than 10 minutes in the future?
     *
     * @param date the date to compare now() with.
     * @return true if it is less than 10 minutes in the future
     */
    public static boolean dateIsLessThan10MinutesFromNow(Date date) {
        // A date already in the past also returns true.
        return date.before(minutesFromNow(10));
    }

    /**
     * Rounds the minutes up to the next multiple of X minutes and clears seconds and milliseconds,
     * ie, roundUp(2:05PM, 25) will round it to 2:25PM. A time on the full hour or already on a
     * multiple, such as 2:25PM, stays as-is.
     *
     * @param orig the date to (possibly) round up (to) (only works up to 60 minutes)
     * @param roundingMinutes the amount of minutes between 0 and 60 to round up to.
     * @return return the rounded up date
     */
    public static Date roundDateUp(Date orig, int roundingMinutes) {
        // 60 is allowed. A negative value is not rejected and gives an adjustment larger than the
        // value itself.
        if(roundingMinutes > 60) {
            throw new IllegalArgumentException("Rounding minutes must be less than 60 minutes.");
        }

        if(roundingMinutes == 0) {
            return orig; //nothing to do
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(orig);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);

        int minutes = cal.get(Calendar.MINUTE);
        int mod = minutes%roundingMinutes;
        // A time on the full hour, or already on a multiple of the step, is left alone.
        if(mod > 0) {
            // For example, 2:05 with 25 gives mod 5 and an adjustment of 20, which lands on 2:25.
            // The add may roll over into the next hour.
            int adjustment = (roundingMinutes-mod);

            //now add this to the minutes
            cal.add(Calendar.MINUTE, adjustment);
        }

        return cal.getTime();
    }
}
