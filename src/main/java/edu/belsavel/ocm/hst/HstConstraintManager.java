/*
 * Reads the instrument data once into a lazily made singleton and serves it. The constructor reads
 * the resource line by line. It skips blank lines and '#' lines, starts a new Instrument on each
 * "INSTRUMENT name" line, and treats every other line as a config of the latest instrument. A
 * config line is split on '|' into the config name and four fields. Each config is added both to
 * its instrument's list and to a name map kept in file order, and the lookup methods read that
 * map. A failure reading the resource leaves getInstance as an UncheckedIOException.
 */
package edu.belsavel.ocm.hst;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import edu.belsavel.ocm.Instrument;

/**
 * The HST instrument data: the instruments, their configs and the values legal with each config,
 * read once from the instruments.txt resource.
 */
public class HstConstraintManager {

    /** The fields of a config line after the config name, in file order. */
    private static final String[] FIELDS = { "Mode", "Aperture", "Spectral Element", "Optional Parameters" };

    private static HstConstraintManager sInstance;

    private final Vector<Instrument> fInstruments = new Vector<Instrument>();
    private final Map<String, Instrument.Config> fConfigs = new LinkedHashMap<String, Instrument.Config>();

    /**
     * The method is synchronized, so two threads making the first call at once still build only
     * one instance and read the file once.
     */
    public static synchronized HstConstraintManager getInstance() {
        if (sInstance == null) {
            sInstance = new HstConstraintManager();
        }
        return sInstance;
    }

    private HstConstraintManager() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                HstConstraintManager.class.getResourceAsStream("/edu/belsavel/ocm/instruments.txt"), StandardCharsets.UTF_8))) {
            Instrument instrument = null;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("INSTRUMENT ")) {
                    // The offset 11 skips the text "INSTRUMENT " including its trailing space; the
                    // rest, trimmed, is the instrument name.
                    instrument = new Instrument(line.substring(11).trim());
                    fInstruments.add(instrument);
                    continue;
                }
                // A limit of -1 keeps trailing empty fields. Lines may also have fewer parts:
                // "CFG|A|B" gives Mode ["A"] and Aperture ["B"], and Spectral Element and Optional
                // Parameters get empty lists through the length check below.
                String[] parts = line.split("\\|", -1);
                Instrument.Config config = new Instrument.Config(parts[0].trim());
                for (int i = 0; i < FIELDS.length; i++) {
                    String values = i + 1 < parts.length ? parts[i + 1].trim() : "";
                    // Values within a field are separated by whitespace. An empty field gets an
                    // empty ArrayList, and a non-empty one gets a fixed-size list from
                    // Arrays.asList.
                    config.setLegalValues(FIELDS[i], values.isEmpty() ? new ArrayList<String>() : Arrays.asList(values.split("\\s+")));
                }
                // Config lines must follow an INSTRUMENT line, because instrument is still null
                // before the first one.
                instrument.getConfigs().add(config);
                // If a config name repeats, the later config replaces the earlier one in the map
                // but keeps the first one's position in file order, while each instrument's list
                // still holds its own copy.
                fConfigs.put(config.getName(), config);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the live vector, so callers see and share the same list this manager holds.
     */
    public Vector<Instrument> getAllInstruments() {
        return fInstruments;
    }

    /** The names of all configs, in file order. */
    public List<String> getConfigNames() {
        // Returns a copy, so callers cannot change the map through it.
        return new ArrayList<String>(fConfigs.keySet());
    }

    /** The config of this name, or null. */
    public Instrument.Config getConfig(String pName) {
        return pName == null ? null : fConfigs.get(pName);
    }
}
