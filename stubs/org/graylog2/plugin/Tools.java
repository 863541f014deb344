package org.graylog2.plugin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Stand-in for the host server's time helpers.
 */
public final class Tools {
    private Tools() {
    }

    public static DateTime nowUTC() {
        return DateTime.now(DateTimeZone.UTC);
    }

    public static String getISO8601String(DateTime time) {
        return ISODateTimeFormat.dateTime().print(time);
    }
}
