package edu.belsavel.apt.model.solarsystem;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import edu.belsavel.tina.TinaConstants;

/**
 * One level of a solar system target, parsed from its text: comma-separated KEY=VALUE items, where
 * "STD=BODY" names a standard body and "TYPE=..." gives any other kind. A "-" in a key reads as "_".
 */
public abstract class MovingTargetSpecification {

    /**
     * Keys are in the form parseValues makes them (upper case, "_" for "-"), and the getters look
     * up that form.
     */
    private final Map<String, String> fValues;

    protected MovingTargetSpecification(Map<String, String> values) {
        fValues = values;
    }

    /** The items of a level text, keys in upper case with "_" for "-"; empty for null text. */
    public static Map<String, String> parseValues(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (text != null) {
            // Items split on commas and newlines. An item with no '=' or starting with '=' is
            // skipped. Only the first '=' splits, so a value may hold '='. A repeated key keeps
            // its last value. For example, "a=1.5, pole-lat=3" gives {A=1.5, POLE_LAT=3}.
            for (String item : text.split("[,\\n]")) {
                int eq = item.indexOf('=');
                if (eq > 0) {
                    values.put(item.substring(0, eq).trim().toUpperCase().replace('-', '_'), item.substring(eq + 1).trim());
                }
            }
        }
        return values;
    }

    /** The kind of a level text: "STD", the TYPE value in upper case, or null. */
    public static String getType(String text) {
        Map<String, String> values = parseValues(text);
        // TYPE takes precedence when both TYPE and STD are present.
        if (values.containsKey("TYPE")) {
            return values.get("TYPE").toUpperCase();
        }
        return values.containsKey("STD") ? "STD" : null;
    }

    /** The specification for a level text, or null when it is empty or of no known type. */
    public static MovingTargetSpecification parse(String text) {
        String type = getType(text);
        Map<String, String> values = parseValues(text);
        // The type is compared in upper case, so the TYPE value's own case does not matter.
        if ("STD".equals(type)) {
            return new StandardTargetSpecification(values);
        } else if ("COMET".equals(type)) {
            return new CometSpecification(values);
        } else if ("ASTEROID".equals(type)) {
            return new AsteroidSpecification(values);
        } else if ("PGRAPHIC".equals(type)) {
            return new PlanetographicSpecification(values);
        } else if ("PCENTRIC".equals(type)) {
            return new PlanetocentricSpecification(values);
        } else if ("POS_ANGLE".equals(type)) {
            return new PositionAngleSpecification(values);
        } else if ("MAGNETO".equals(type) || "TORUS".equals(type)) {
            return new MagnetoOrTorusSpecification(values);
        } else if ("SAT".equals(type)) {
            return new SatelliteSpecification(values);
        }
        return null;
    }

    /** The EPOCH item; null for a standard body or when absent or bad. */
    public Date getEpoch() {
        return getDate("EPOCH");
    }

    protected String getValue(String key) {
        return fValues.get(key);
    }

    /** The item as a number; null when absent or not a number. */
    protected Double getDouble(String key) {
        try {
            // A value such as "abc" gives null rather than an exception.
            return fValues.containsKey(key) ? Double.valueOf(fValues.get(key)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The item as a date, "dd-MMM-yyyy" with an optional ":HH:mm:ss"; null when absent or bad. */
    protected Date getDate(String key) {
        String text = fValues.get(key);
        if (text == null) {
            return null;
        }
        // More than 11 characters means a time follows the "dd-MMM-yyyy" part. The character at
        // index 11 is dropped and replaced by a space before the full format parses it.
        DateFormat format = text.length() > 11 ? TinaConstants.sDateFormatFull : TinaConstants.sDateFormat;
        try {
            // The formats are shared DateFormat instances, which are not thread-safe, so each
            // parse holds the instance's lock.
            synchronized (format) {
                return format.parse(text.length() > 11 ? text.substring(0, 11) + " " + text.substring(12) : text);
            }
        } catch (ParseException e) {
            return null;
        }
    }
}
