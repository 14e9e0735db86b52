package edu.belsavel.apt.model.solarsystem;

import java.util.Map;

import edu.belsavel.util.coords.Coords;

/**
 * A satellite of the body of the level above, given by its orbital elements (TYPE=SAT, A, EPOCH, N,
 * L, E, I, O, W, O_RATE, W_RATE) and optionally the RA and Dec of its parent's pole (RAP, DECP).
 */
public class SatelliteSpecification extends MovingTargetSpecification {

    /**
     * The getters return null for an absent key or a value that is not a number.
     */
    public SatelliteSpecification(Map<String, String> values) {
        super(values);
    }

    public Double getA() {
        return getDouble("A");
    }

    public Double getN() {
        return getDouble("N");
    }

    public Double getL() {
        return getDouble("L");
    }

    public Double getE() {
        return getDouble("E");
    }

    public Double getI() {
        return getDouble("I");
    }

    public Double getO() {
        return getDouble("O");
    }

    public Double getW() {
        return getDouble("W");
    }

    public Double getORate() {
        return getDouble("O_RATE");
    }

    public Double getWRate() {
        return getDouble("W_RATE");
    }

    /** The RAP/DECP position (degrees or sexagesimal); null when either is absent or bad. */
    public Coords getParentPos() {
        // The two values are joined as "RAP, DECP" for Coords.parse, so RAP=268.05 and DECP=64.49
        // give "268.05, 64.49". The joined text is parsed only when both are present.
        return getValue("RAP") == null || getValue("DECP") == null ? null : Coords.parse(getValue("RAP") + ", " + getValue("DECP"));
    }
}
