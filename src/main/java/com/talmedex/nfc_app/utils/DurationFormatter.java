/*
 * Turns a millisecond span into "N seconds" below one minute, or whole "N minutes" from then on,
 * using localized unit words.
 */
package com.talmedex.nfc_app.utils;

import android.content.Context;

import com.talmedex.nfc_app.R;

public class DurationFormatter {

    public static String formatElapsedTime(Context context, long millis) {
        int seconds = (int) millis / 1000;
        int minutes = seconds / 60;

        // For example, 59999 ms gives 59 seconds, and 125000 ms gives 125 seconds, shown as "2
        // minutes" with the remaining 5 seconds dropped.
        if (seconds < 60) {
            return seconds + " " + context.getString(R.string.common_seconds);
        } else {
            return minutes + " " + context.getString(R.string.common_minutes);
        }
    }

}
