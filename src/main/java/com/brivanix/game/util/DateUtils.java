package com.brivanix.game.util;

import com.brivanix.game.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the profile ("yyyy-MM-dd" birthdays) and the time labels of lists and chats, in the
 * default time zone.
 */
public class DateUtils {

    /** Zodiac sign that starts in each month, January first. */
    private static final int[] SIGNS = {R.string.zodiac_aquarius, R.string.zodiac_pisces,
            R.string.zodiac_aries, R.string.zodiac_taurus, R.string.zodiac_gemini,
            R.string.zodiac_cancer, R.string.zodiac_leo, R.string.zodiac_virgo,
            R.string.zodiac_libra, R.string.zodiac_scorpio, R.string.zodiac_sagittarius,
            R.string.zodiac_capricorn};
    /** Day of the month on which that sign starts. */
    private static final int[] SIGN_START = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * Parses "yyyy-MM-dd". A null or unreadable text gives today, so the result is never null.
     */
    public static Date parse(String text) {
        if (text != null) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
            } catch (ParseException e) {
            }
        }
        return new Date();
    }

    /**
     * Whole years from birthday to today; negative for a birthday after today.
     */
    public static int getAge(Date birthday) {
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    /**
     * The zodiac sign of the birthday, shown beside the age.
     */
    public static int getAgeLabelRes(Date birthday) {
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        int month = born.get(Calendar.MONTH);
        return born.get(Calendar.DAY_OF_MONTH) < SIGN_START[month] ? SIGNS[(month + 11) % 12] : SIGNS[month];
    }

    /**
     * The age for a "yyyy-MM-dd" birthday, 0 at least.
     */
    public static String formatAge(String birthday) {
        return String.valueOf(Math.max(0, getAge(parse(birthday))));
    }

    public static String formatDate(long millis) {
        return format("yyyy-MM-dd", millis);
    }

    public static boolean isSameDay(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "HH:mm" today, else "MM-dd HH:mm".
     */
    public static String formatTime(long millis) {
        return format(isToday(millis) ? "HH:mm" : "MM-dd HH:mm", millis);
    }

    /**
     * Chat list: "HH:mm" today, "MM-dd" this year, else "yyyy-MM-dd".
     */
    public static String formatListTime(long millis) {
        return format(isToday(millis) ? "HH:mm" : isThisYear(millis) ? "MM-dd" : "yyyy-MM-dd", millis);
    }

    /**
     * Time separator in a chat: "HH:mm" today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
     */
    public static String formatTimelineTime(long millis) {
        return format(isToday(millis) ? "HH:mm" : isThisYear(millis) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", millis);
    }

    private static boolean isToday(long millis) {
        return isSameDay(millis, System.currentTimeMillis());
    }

    private static boolean isThisYear(long millis) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) == year;
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
