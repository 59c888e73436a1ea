package com.talmedex.nfc_app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates and times as the punch history keeps them: date yyyy.MM.dd (the per-day queries compare
 * it), time HH:mm:ss. The server sends its date as yyyy-MM-dd and its time as HH:mm:ss.
 */
public class DateTimeUtils {
    private static final String HISTORY_DATE = "yyyy.MM.dd";
    private static final String TIME = "HH:mm:ss";

    public static String getCurrentDate() {
        return new SimpleDateFormat(HISTORY_DATE).format(new Date());
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    /**
     * The server's date as a history date; a value that does not parse is kept as it is.
     */
    public static String formatDate(String serverDate) {
        return convert(serverDate, "yyyy-MM-dd", HISTORY_DATE);
    }

    /**
     * The server's time as a history time; a value that does not parse is kept as it is.
     */
    public static String formatTime(String serverTime) {
        return convert(serverTime, TIME, TIME);
    }

    private static String convert(String value, String from, String to) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(value));
        } catch (ParseException e) {
            return value;
        }
    }
}
