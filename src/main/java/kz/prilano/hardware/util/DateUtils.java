/*
 * Converts between date strings and Date values, always in UTC, through a lazily created shared
 * instance.
 */
package kz.prilano.hardware.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateUtils {
    private static DateUtils instance = null;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }

        return instance;
    }

    private DateUtils() {
    }

    /**
     * The pattern is chosen by whether the string ends in Z and by its trimmed length: 13 or 15
     * characters with Z, or 12 or 14 without. Any other length throws RuntimeException. The Z test
     * and the parse both use the untrimmed string.
     */
    public Date stringToDate(String stringDate) throws ParseException {
        SimpleDateFormat dateF;
        if (stringDate.endsWith("Z")) {
            if (stringDate.trim().length() == 13) {
                // A two-digit year is resolved by SimpleDateFormat into the century window around
                // the time the formatter was created.
                dateF = new SimpleDateFormat("yyMMddHHmmss'Z'");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            } else {
                if (stringDate.trim().length() != 15) {
                    throw new RuntimeException("Bad time format: " + stringDate);
                }

                dateF = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            }
        } else if (stringDate.trim().length() == 12) {
            dateF = new SimpleDateFormat("yyMMddHHmmss");
            dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        } else {
            if (stringDate.trim().length() != 14) {
                throw new RuntimeException("Bad time format: " + stringDate);
            }

            dateF = new SimpleDateFormat("yyyyMMddHHmmss");
            dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        }

        return dateF.parse(stringDate);
    }

    /**
     * The caller supplies the pattern. The result is rendered in UTC regardless of the default
     * time zone.
     */
    public String dateToString(Date date, String format) throws ParseException {
        SimpleDateFormat dateF = new SimpleDateFormat(format);
        dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        return dateF.format(date);
    }
}
