/*
 * Stand-in for the third-party MOSS (moving object support system) ephemeris service (not served
 * by any registry). It runs in process on a request file "PREFIX.moss" of "KEY: value" lines
 * (TARGET, LEVEL_1..3, EPHEM_CENTER, START, END as dd-MMM-yyyy HH:mm:ss UTC, STEP such as "7 DAY",
 * SHOW_WINDOWS, one WINDOW line per window) and writes beside it PREFIX.ephem, the target's levels
 * and the ephemeris times from START to END by STEP, and, when SHOW_WINDOWS is true, PREFIX.windows,
 * the windows over the planning interval. It computes no positions.
 */
package gov.nasa.gsfc.moss;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MossService {

    /** Writes the products of the request; an incomplete request throws. */
    public static void process(File request) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        List<String> windows = new ArrayList<String>();
        for (String line : Files.readAllLines(request.toPath(), Charset.defaultCharset())) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("WINDOW")) {
                    windows.add(value);
                } else {
                    values.put(key, value);
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start;
        Date end;
        try {
            start = format.parse(String.valueOf(values.get("START")));
            end = format.parse(String.valueOf(values.get("END")));
        } catch (ParseException e) {
            throw new IOException("The MOSS request needs START and END dates.");
        }
        String[] step = String.valueOf(values.get("STEP")).split("\\s+");
        int field = step.length < 2 ? -1 : step[1].startsWith("MIN") ? Calendar.MINUTE : step[1].startsWith("HOUR") ? Calendar.HOUR
                : step[1].startsWith("DAY") ? Calendar.DATE : -1;
        if (field < 0 || !step[0].matches("[1-9][0-9]*") || end.before(start)) {
            throw new IOException("The MOSS request needs END after START and a STEP such as \"7 DAY\".");
        }
        String prefix = request.getName().replaceFirst("\\.moss$", "");
        StringBuilder ephem = new StringBuilder();
        for (String key : new String[] {"TARGET", "LEVEL_1", "LEVEL_2", "LEVEL_3", "EPHEM_CENTER", "STEP"}) {
            ephem.append("# ").append(key).append(": ").append(values.containsKey(key) ? values.get(key) : "").append('\n');
        }
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (time.setTime(start); !time.getTime().after(end); time.add(field, Integer.parseInt(step[0]))) {
            ephem.append(format.format(time.getTime())).append('\n');
        }
        write(new File(request.getParentFile(), prefix + ".ephem"), ephem);
        if ("true".equals(values.get("SHOW_WINDOWS"))) {
            StringBuilder text = new StringBuilder();
            for (String window : windows) {
                text.append(window).append(" FROM ").append(values.get("START")).append(" TO ").append(values.get("END")).append('\n');
            }
            write(new File(request.getParentFile(), prefix + ".windows"), text);
        }
    }

    private static void write(File file, CharSequence text) throws IOException {
        Writer out = new FileWriter(file);
        try {
            out.write(text.toString());
        } finally {
            out.close();
        }
    }
}
