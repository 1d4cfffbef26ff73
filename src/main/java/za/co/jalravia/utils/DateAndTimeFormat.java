package za.co.jalravia.utils;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats dates with the device's date and time settings.
 */
public class DateAndTimeFormat {
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;

    public DateAndTimeFormat(Context context) {
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public String date(Date date) {
        return dateFormat.format(date);
    }

    /**
     * The date, a space and the time, e.g. "3/5/2014 8:30 AM".
     */
    public String dateAndTime(Date date) {
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}
