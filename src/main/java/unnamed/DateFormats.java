/*
 * Holds one shared pair of "yyyy-MM-dd HH:mm:ss" formats, one fixed to GMT and one in the device's
 * default zone, created eagerly when the class loads; only the GMT one is exposed.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateFormats {

    private static DateFormats instance = new DateFormats();

    public static DateFormats getInstance() {
        return instance;
    }

    private SimpleDateFormat utcFormat, localFormat;

    private DateFormats () {
        utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        localFormat.setTimeZone(TimeZone.getDefault());
    }

    public SimpleDateFormat getUtcFormat() {
        return utcFormat;
    }
}
