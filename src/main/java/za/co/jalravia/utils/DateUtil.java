package za.co.jalravia.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formats for the web service and for display. The service's dates are GMT, in the same
 * pattern that JSONUtil parses replies with.
 */
public class DateUtil {
    private static final String WS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private DateUtil() {
        super();
    }

    /**
     * A new format for dates sent to the web service, e.g. 2014-03-05T08:30:00 in GMT. A new
     * instance each call, since SimpleDateFormat is not thread safe.
     */
    public static DateFormat newWSDateFormat() {
        return gmt(WS_DATE_FORMAT);
    }

    /**
     * Formats in the device's time zone, in the web service pattern (report parameters).
     */
    public static String formatLocal(Date date) {
        return new SimpleDateFormat(WS_DATE_FORMAT).format(date);
    }

    /**
     * Formats in GMT, e.g. "Wed, 05 Mar 2014 08:30".
     */
    public static String formatAsGMT(Date date) {
        return gmt("EEE, dd MMM yyyy HH:mm").format(date);
    }

    /**
     * Formats in GMT, e.g. "2014-03-05 08:30:00".
     */
    public static String formatAsGMTSimple(Date date) {
        return gmt("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static DateFormat gmt(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }
}
