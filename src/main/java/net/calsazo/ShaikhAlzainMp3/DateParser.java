package net.calsazo.ShaikhAlzainMp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates that podcast feeds give: RFC 822 dates as RSS uses them, with or
 * without the day name and seconds, and ISO 8601 dates.
 */
public final class DateParser {

    /**
     * The order matters, and the longer RFC 822 forms come first, because parse(String) can accept
     * a matching prefix and ignore the rest. For example, a date without seconds fails the first
     * two forms and matches the third.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * @return the date, or null when the text is in none of the known forms
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            // A new formatter is made for each attempt, because SimpleDateFormat is not
            // thread-safe. Locale.US lets English day and month names parse on any device, and
            // strict mode rejects out-of-range fields instead of rolling them over.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
