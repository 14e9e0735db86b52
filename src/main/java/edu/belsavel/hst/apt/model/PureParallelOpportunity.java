package edu.belsavel.hst.apt.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A pure-parallel opportunity: a prime observation whose time a pure-parallel proposal may share.
 * It is read from an opportunity-server record or from a line of the export format, whose
 * comma-separated fields are: ID, target description (without commas), RA and Dec (degrees),
 * visibilities ("orbit:duration", joined by ';'), readouts of each visibility ("start-end" pairs
 * joined by ' '; the visibilities joined by ';') and pad (seconds).
 */
public class PureParallelOpportunity {

    /** The keys of a server record, in the order of the line's fields. */
    public static final String[] RECORD_KEYS = {"ID", "TARGET", "RA", "DEC", "VISIBILITIES", "READOUTS", "PAD"};

    private String fID;
    private String fTarget;
    private double fRA;
    private double fDec;
    private int fPad;
    private List<Visibility> fVisibilities;

    /**
     * Every key must be present. A missing key leaves a null field, which set cannot parse.
     */
    public PureParallelOpportunity(Map<String, String> record) {
        String[] fields = new String[RECORD_KEYS.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = record.get(RECORD_KEYS[i]);
        }
        set(fields);
    }

    public PureParallelOpportunity(String line) {
        importFromString(line);
    }

    /**
     * Takes all values from a line of the export format.
     *
     * @throws IllegalArgumentException for a line that is not one
     */
    public void importFromString(String line) {
        // The limit -1 keeps trailing empty fields, so a line whose last fields are empty still
        // counts seven. A comma in the target makes eight fields, and the line is refused.
        String[] fields = line.split(",", -1);
        if (fields.length != RECORD_KEYS.length) {
            throw new IllegalArgumentException("Not an opportunity line: " + line);
        }
        set(fields);
    }

    /**
     * Everything is parsed before any field is assigned, so bad input throws and leaves an
     * existing opportunity unchanged.
     */
    private void set(String[] fields) {
        double ra = Double.parseDouble(fields[2].trim());
        double dec = Double.parseDouble(fields[3].trim());
        int pad = Integer.parseInt(fields[6].trim());
        List<Visibility> visibilities = new ArrayList<Visibility>();
        // The i-th readout group goes with the i-th visibility. A visibility with no group gets no
        // readouts, and extra groups are ignored.
        String[] readouts = fields[5].split(";", -1);
        // An empty field means no visibilities. Splitting it would give one empty text, which
        // Visibility cannot parse.
        if (!fields[4].trim().isEmpty()) {
            // "12:2400;13:2350" with readouts "0-300 900-1200;" gives two visibilities, the second
            // without readouts.
            String[] texts = fields[4].split(";");
            for (int i = 0; i < texts.length; i++) {
                visibilities.add(new Visibility(texts[i], i < readouts.length ? readouts[i] : ""));
            }
        }
        fID = fields[0].trim();
        fTarget = fields[1].trim();
        fRA = ra;
        fDec = dec;
        fPad = pad;
        fVisibilities = visibilities;
    }

    public String getID() {
        return fID;
    }

    /** The visibilities, one an orbit, in order. */
    public List<Visibility> getVisibilities() {
        return fVisibilities;
    }

    /** This opportunity as a line of the export format. */
    public String exportToString() {
        List<String> visibilities = new ArrayList<String>();
        List<String> readouts = new ArrayList<String>();
        for (Visibility visibility : fVisibilities) {
            visibilities.add(visibility.fOrbitNumber + ":" + visibility.fDuration);
            List<String> pairs = new ArrayList<String>();
            for (Readout readout : visibility.fReadouts) {
                pairs.add(readout.fStartTime + "-" + readout.fEndTime);
            }
            readouts.add(String.join(" ", pairs));
        }
        return String.join(",", fID, fTarget, String.valueOf(fRA), String.valueOf(fDec), String.join(";", visibilities),
                String.join(";", readouts), String.valueOf(fPad));
    }

    /** Opportunities are the same when their IDs are. */
    public boolean equals(Object other) {
        // Only the ID counts, so two opportunities with the same ID and other values are equal;
        // hashCode agrees.
        return other instanceof PureParallelOpportunity && fID.equals(((PureParallelOpportunity) other).fID);
    }

    public int hashCode() {
        return fID.hashCode();
    }

    /** One orbit's visibility of the opportunity, with the prime's readouts in it. */
    public class Visibility {

        private final int fOrbitNumber;
        private final int fDuration;
        private final List<Readout> fReadouts = new ArrayList<Readout>();

        /**
         * "5:1800" with "0-300 600-900" gives orbit 5, 1800 seconds and two readouts. Blank
         * readout text gives none.
         */
        Visibility(String text, String readouts) {
            String[] parts = text.split(":");
            fOrbitNumber = Integer.parseInt(parts[0].trim());
            fDuration = Integer.parseInt(parts[1].trim());
            for (String pair : readouts.trim().split("\\s+")) {
                if (!pair.isEmpty()) {
                    // '-' is only the separator, so a negative start cannot be written.
                    String[] times = pair.split("-");
                    fReadouts.add(new Readout(Integer.parseInt(times[0]), Integer.parseInt(times[1])));
                }
            }
        }

        public int getOrbitNumber() {
            return fOrbitNumber;
        }

        /** The visible time, in seconds. */
        public int getDuration() {
            return fDuration;
        }

        /** The opportunity's pad, in seconds. */
        public int getPad() {
            return fPad;
        }

        public List<Readout> getReadouts() {
            return fReadouts;
        }
    }

    /** A readout of the prime instrument within a visibility, in seconds from its start. */
    public static class Readout {

        private final int fStartTime;
        private final int fEndTime;

        Readout(int startTime, int endTime) {
            fStartTime = startTime;
            fEndTime = endTime;
        }

        public int getStartTime() {
            return fStartTime;
        }

        public int getEndTime() {
            return fEndTime;
        }
    }
}
