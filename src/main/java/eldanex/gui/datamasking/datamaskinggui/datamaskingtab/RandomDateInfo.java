/*
 * Holds the lower date, the upper date and a time zone id for random date masking, each starting
 * from DefaultValues. toMap writes the dates as Date.toString text. fromMap parses them back with
 * a pattern in that layout, applying the time zone named in the map when one is present.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.pmw.tinylog.Logger;

public class RandomDateInfo implements DMConfigurationInfo {
    /**
     * Lower end of the random range.
     */
    Date randomInfDate;
    /**
     * Upper end of the random range.
     */
    Date randomSupDate;
    /**
     * Zone id as text; fromMap passes the map's value for this key to TimeZone.getTimeZone.
     */
    String timezoneRandomDate;

    // Constructor
    public RandomDateInfo() {
        randomInfDate = DefaultValues.RANDOM_INF_DATE;
        randomSupDate = DefaultValues.RANDOM_SUP_DATE;
        timezoneRandomDate = DefaultValues.TIMEZONE_RANDOM_DATE;
    }

    // Getters and Setters for randomInfDate, randomSupDate, and timezoneRandomDate
    public Date getRandomInfDate() {
        return randomInfDate;
    }

    public void setRandomInfDate(Date randomInfDate) {
        this.randomInfDate = randomInfDate;
    }

    public Date getRandomSupDate() {
        return randomSupDate;
    }

    public void setRandomSupDate(Date randomSupDate) {
        this.randomSupDate = randomSupDate;
    }

    public String getTimezoneRandomDate() {
        return timezoneRandomDate;
    }

    public void setTimezoneRandomDate(String timezoneRandomDate) {
        this.timezoneRandomDate = timezoneRandomDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RandomDateInfo)) return false;

        RandomDateInfo that = (RandomDateInfo) o;

        // equals is called on this object's fields, so each of the three must be non-null.
        return randomInfDate.equals(that.randomInfDate) && randomSupDate.equals(that.randomSupDate) && timezoneRandomDate.equals(that.timezoneRandomDate);
    }

    @Override
    public void fromMap(Map map) {
        Object randomInfDate = map.get("randomInfDate");
        Object randomSupDate = map.get("randomSupDate");
        Object timezoneDate = map.get("timezoneRandomDate");

        // Date Format
        SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);

        if (timezoneDate != null) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
            sdf.setTimeZone(TimeZone.getTimeZone((String) timezoneDate));
        }

        if (randomInfDate != null) {
            try {
                // Text that fails to parse is logged and the current date is kept. A value that is
                // not a String fails the cast instead.
                Date date = sdf.parse((String) randomInfDate);
                setRandomInfDate(date);
            } catch (ParseException p) {
                Logger.error(p);
            }
        }

        if (randomSupDate != null) {
            try {
                Date date = sdf.parse((String) randomSupDate);
                setRandomSupDate(date);
            } catch (ParseException p) {
                Logger.error(p);
            }
        }
    }

    /**
     * Writes this configuration into the given map.
     *
     * @param map the map to populate.
     */
    @Override
    public void toMap(Map map) {
        // Date.toString renders in the JVM default time zone, not in timezoneRandomDate.
        map.put("randomInfDate", getRandomInfDate().toString());
        map.put("randomSupDate", getRandomSupDate().toString());
        map.put("timezoneRandomDate", getTimezoneRandomDate());
    }
}
