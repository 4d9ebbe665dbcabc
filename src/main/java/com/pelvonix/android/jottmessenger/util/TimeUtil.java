/*
 * Formats timestamps and date strings for chat lists, message details and profiles, and computes
 * ages and hours left from birthdays and expiry times. getFormattedChatTime picks a format by
 * checking, in order, whether a stamp is in the future, today (isDateToday) or within six days
 * (isDateThisWeek). The age helpers chain: isUserUnderThirteen calls getAge(String), which parses
 * the parts and hands off to getAge(LocalDate). The two DateFormat fields are static and shared by
 * every caller. The other converters build their own formats per call.
 */
package com.pelvonix.android.jottmessenger.util;

import android.text.TextUtils;

import com.pelvonix.android.jottmessenger.model.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.droidparts.util.L;
import org.joda.time.LocalDate;
import org.joda.time.Years;

public class TimeUtil {

    /**
     * Equals 518,400,000, which fits in an int, so the int arithmetic does not overflow before
     * widening to long.
     */
    private static final long SIX_DAYS_IN_MILLI_SECONDS = 6 * 24 * 60 * 60 * 1000;
    /**
     * Uses the default locale, so the am/pm marker follows the device language.
     */
    private static final DateFormat CHAT_TIME_FORMAT = new SimpleDateFormat("h:mm a");
    private static final DateFormat CHAT_DATE_FORMAT = new SimpleDateFormat("MM/dd/yy", Locale.US);

    public static String getFormattedChatTime(long unixTimestamp) {
        long timestampMillis = unixTimestamp;
        // Short values are taken as seconds and converted to milliseconds
        if (String.valueOf(unixTimestamp).length() <= 12) {
            // A 10-digit value such as 1500000000 is multiplied to 1500000000000, while a 13-digit
            // millisecond value is left as is.
            timestampMillis = unixTimestamp * 1000;
        }
        String time;
        long diff = System.currentTimeMillis() - timestampMillis;
        // Future or current stamps show the current time rather than the stamp itself.
        if (diff <= 0) {
            time = CHAT_TIME_FORMAT.format(new Date());
        } else if (isDateToday(timestampMillis)) {
            time = CHAT_TIME_FORMAT.format(new Date(timestampMillis));
        } else if (isDateThisWeek(timestampMillis)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestampMillis);
            // Gives a short US weekday name such as "Mon".
            time = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestampMillis);
            // Stamps older than six days fall back to a numeric month/day/two-digit-year form.
            time = CHAT_DATE_FORMAT.format(cal.getTime());
        }
        return time;
    }

    /**
     * Returns true for any moment strictly after today's local midnight, including future moments,
     * which getFormattedChatTime screens out first.
     */
    public static boolean isDateToday(long milliSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliSeconds);
        Date getDate = cal.getTime();

        Date currentDate;
        cal.setTimeInMillis(System.currentTimeMillis());

        // Reuses the same Calendar, now set to the current time, and zeroes hour, minute and
        // second to get the start of today.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        currentDate = cal.getTime();

        return getDate.compareTo(currentDate) > 0;

    }

    /**
     * Counts elapsed time, not calendar weeks: a stamp 5 days 23 hours old returns true, 6 days 1
     * hour old returns false, and future stamps give a negative difference and return true.
     */
    public static boolean isDateThisWeek(long milliSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliSeconds);

        Calendar now = Calendar.getInstance();

        return (now.getTimeInMillis() - cal.getTimeInMillis()) <= SIX_DAYS_IN_MILLI_SECONDS;
    }

    public static String getMessageDetailsTime(long timestampMillis) {
        String time = CHAT_TIME_FORMAT.format(new Date(timestampMillis));
        // Strips a leading zero if the formatted hour has one.
        if (time.startsWith("0")) {
            time = time.substring(1);
        }
        // Lowercasing turns "3:05 PM" into "3:05 pm".
        return time.toLowerCase();
    }

    /**
     * Builds "weekday, month day-with-suffix, year" with full US English names, e.g. day 22
     * renders as "22nd".
     */
    public static String getMessageDetailsDate(long timestampMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestampMillis);
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) + ", " +
                cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " +
                cal.get(Calendar.DAY_OF_MONTH) + getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH))
                + ", " + cal.get(Calendar.YEAR);
    }

    private static String getDayOfMonthSuffix(int n) {
        // 11, 12 and 13 take "th" even though their last digits are 1 to 3.
        if (n >= 11 && n <= 13) {
            return "th";
        }
        // Other days go by last digit: 21 gives "st", 32 would give "nd", 24 gives "th".
        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    public static long getCurrentGMTTime() {
        // Epoch milliseconds do not depend on the time zone, so this equals the plain current time
        // in milliseconds.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
    }

    public static int getAge(String birthdayString) {
        // Returns -1 when ViewUtil.isEmpty reports the string empty, which callers comparing
        // against 13 treat as under age.
        if (ViewUtil.isEmpty(birthdayString)) {
            return -1;
        } else {
            // Expects "year-month-day"; fewer than three parts or non-numeric parts throw instead
            // of returning.
            String[] birthday = birthdayString.split("-");
            int year = Integer.valueOf(birthday[0]);
            int month = Integer.valueOf(birthday[1]);
            int day = Integer.valueOf(birthday[2]);

            return getAge(new LocalDate(year, month, day));
        }
    }

    public static int getAge(LocalDate birthday) {
        LocalDate now = new LocalDate();
        L.d("Now: %s", now.toString());
        L.d("Birthday: %s", birthday.toString());
        // Counts whole years only: a birthday one day short of its 13th anniversary gives 12.
        int age = Years.yearsBetween(birthday, now).getYears();
        L.d("Age: %d", age);
        return age;
    }

    public static String padSingleDigit(int value) {
        // Only 1 to 9 are padded, so 5 gives "05" while 0 stays "0" and negatives are unchanged.
        return (value > 0 && value < 10) ? "0" + value : String.valueOf(value);
    }

    public static long getLongTime(String secondsSince) {
        long value = 0;
        // Empty text and unparseable text both yield 0.
        if (!TextUtils.isEmpty(secondsSince))
            try {
                value = Long.valueOf(secondsSince);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return value;
    }

    /**
     * Reformats "yyyy-MM-dd" to "MM/dd/yyyy"; if parsing fails the current date is formatted
     * instead.
     */
    public static String getDateInMMDDYYYY(String string) {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();
        try {
            date = inputFormat.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputFormat.format(date);
    }

    /**
     * Produces full English month name, two-digit day and year; a parse failure formats the
     * current date.
     */
    public static String getDataInProfileMMDDYYYY(String string) {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        Date date = new Date();
        try {
            date = inputFormat.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputFormat.format(date).substring(0, 1).toUpperCase() + outputFormat.format(date).substring(1);
    }

    public static String getDateInProfileActivityMMDD(String string) {
        String birthday = "";
        // TextUtils.isEmpty covers null and "", both giving an empty result before any parsing.
        if (TextUtils.isEmpty(string))
            return birthday;

        // Input is month-day only, so "03-09" becomes "March 09".
        DateFormat inputFormat = new SimpleDateFormat("MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("MMMM dd", Locale.ENGLISH);
        Date date = new Date();
        try {
            date = inputFormat.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputFormat.format(date).substring(0, 1).toUpperCase() + outputFormat.format(date).substring(1);
    }

    public static boolean isUserUnderThirteen(String DOB) {
        User currentUser = UserPrefs.getInstance().getUser();
        // A null argument falls back to the stored user's birthday; an empty birthday makes getAge
        // return -1, so the result is true.
        if (DOB == null) {
            return TimeUtil.getAge(currentUser.birthday) < 13;
        } else {
            return TimeUtil.getAge(DOB) < 13;
        }
    }

    // Hours left until the given expiration (in seconds), rounded
    public static int getExpiration(long expirationSeconds) {
        // The +0.5 then int cast rounds: 5400 s left gives 1.5+0.5 = 2, 1700 s left gives 0.97 and
        // so 0, and -5400 s gives -1.0 and so -1.
        return (int) ((expirationSeconds - getCurrentGMTTime() / 1000) / 60.0 / 60 + 0.5);
    }
}
