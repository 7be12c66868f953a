package com.alroria.maha;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text for times, percentages and byte counts: a time is m:ss, or h:mm:ss from one hour on
 * (65 s gives "1:05", 3725 s gives "1:02:05").
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A time in milliseconds, as m:ss or h:mm:ss (whole seconds, rounded down).
     */
    static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /**
     * A time in seconds, as m:ss or h:mm:ss.
     */
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * The share of part in whole, in whole percent with the sign: 90 of 180 gives "50%".
     */
    static String formatPercent(int part, int whole) {
        return (part * 100L / whole) + "%";
    }

    /**
     * Fills a format with one byte count (%1$s), as a size such as "1.5 MB".
     */
    static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Fills a format with the bytes done (%1$s) and the total (%2$s), as sizes such as "1.5 MB".
     */
    static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * A byte count in kilobytes (1024 bytes), so that a progress bar's int holds any file size.
     */
    static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
