/*
 * Formats a millisecond timestamp as a weekday, day and month label, and puts "Today " or
 * "Yesterday " in its place when the timestamp falls on the current or the previous calendar day.
 */
package dalrebex.partner.Models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {

    private static DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM");
    static Date today = new Date();

    public static String convertDateToString(Long value) {
        // Today is read at each call, so the labels move on at midnight.
        today = new Date();

        String dateToday = dateFormat.format(today);

        String date = dateFormat.format(value);
        if (dateToday.equals(date)) {
            date = "Today ";
        }

        Long oneDayInMillisecond = (long)1 * 24 * 60 * 60 * 1000;/* Days*hours*minutes*seconds*milliseconds */

        // Subtracting 24 hours from now and formatting gives yesterday's label. Once date already
        // reads "Today ", this check can't match it.
        String dateYesterday = dateFormat.format(today.getTime() - oneDayInMillisecond);
        if (dateYesterday.equals(date)) {
            date = "Yesterday ";
        }

        return date;
    }

}
