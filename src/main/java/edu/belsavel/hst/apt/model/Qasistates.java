package edu.belsavel.hst.apt.model;

/**
 * A QASISTATES requirement of an exposure (implementation only): the states of a science
 * instrument detector at the start and the end. Its text is "SI DETECTOR START END".
 */
public class Qasistates {

    private final String[] fParts;

    /**
     * Parts are split on runs of whitespace, and toString joins them with single spaces, so the
     * original spacing is not kept.
     */
    public Qasistates(String text) {
        fParts = text.trim().split("\\s+");
        // Exactly four parts are accepted.
        if (fParts.length != 4) {
            throw new IllegalArgumentException("Not SI DETECTOR START END: " + text);
        }
    }

    public String getSI() {
        return fParts[0];
    }

    public String getDetector() {
        return fParts[1];
    }

    public String getStart() {
        return fParts[2];
    }

    public String getEnd() {
        return fParts[3];
    }

    public String toString() {
        return String.join(" ", fParts);
    }
}
