package edu.belsavel.ocm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A science instrument and its configurations, as the instrument data lists them.
 */
public class Instrument {

    /**
     * One configuration of an instrument and the values legal with it, by the name of the exposure
     * field they go in: "Mode", "Aperture", "Spectral Element" and "Optional Parameters".
     */
    public static class Config {

        private final String fName;
        /**
         * Each list is kept as given, not copied, so later changes to it show through.
         */
        private final Map<String, List<String>> fLegalValues = new HashMap<String, List<String>>();

        public Config(String pName) {
            fName = pName;
        }

        public String getName() {
            return fName;
        }

        /** The legal values of that field; empty when the data names none. */
        public List<String> getLegalValues(String pField) {
            List<String> values = fLegalValues.get(pField);
            // The shared empty list cannot be modified, so callers must not add to it.
            return values == null ? Collections.<String>emptyList() : values;
        }

        public void setLegalValues(String pField, List<String> pValues) {
            // This replaces any earlier list for the same field.
            fLegalValues.put(pField, pValues);
        }
    }

    private final String fName;
    private final List<Config> fConfigs = new ArrayList<Config>();

    public Instrument(String pName) {
        fName = pName;
    }

    public String getName() {
        return fName;
    }

    public List<Config> getConfigs() {
        // This is the live list: the reader adds configs to it directly.
        return fConfigs;
    }
}
