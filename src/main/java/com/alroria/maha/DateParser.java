/*
 * Static helper that drops a leading day name and then tries each RFC 822 pattern strictly, in
 * turn.
 */
package com.alroria.maha;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads RSS dates (RFC 822), such as "Tue, 10 Jun 2003 04:00:00 GMT" or
 * "10 Jun 03 04:00 +0200": the day name and the seconds may be left out, the year has four digits
 * or RFC 822's two, the zone is a name or an offset. The day name is skipped, so a feed's wrong
 * day name does not lose the date.
 */
final class DateParser {

    // "yy" reads exactly two digits as a year near now and any other count of digits as written.
    private static final String[] PATTERNS = {
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z",
    };

    private DateParser() {
    }

    /**
     * The date, or null when the text is not an RFC 822 date (the callers then show the text as
     * it is).
     */
    static Date parse(String text) {
        // Without a comma, indexOf gives -1 and the whole text is kept. With one, "Tue, 10 Jun
        // 2003 04:00:00 GMT" becomes "10 Jun 2003 04:00:00 GMT". A null text throws
        // NullPointerException.
        String trimmed = text.substring(text.indexOf(',') + 1).trim();
        for (String pattern : PATTERNS) {
            // A fresh format is made for each try because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // Trailing text rejects a pattern. For example, "10 Jun 03 04:00 +0200" fails the
            // first pattern and matches the second.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
