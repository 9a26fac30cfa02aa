// Stand-in for the platform class kd.bos.xdb.util.DateUtil: date formats.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public final class DateUtil {

    private DateUtil() {
    }

    /** A new format per call, as SimpleDateFormat is not thread-safe. */
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
