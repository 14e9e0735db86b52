/*
 * Reads the orbital elements of a comet level from its parsed KEY=VALUE items, which
 * MovingTargetSpecification.parse hands over when TYPE is COMET. Each getter looks up one
 * upper-case key.
 */
package edu.belsavel.apt.model.solarsystem;

import java.util.Date;
import java.util.Map;

/**
 * A Level 1 comet given by its orbital elements (TYPE=COMET, Q, E, I, O, W, T, EQUINOX, EPOCH, A1-A3).
 */
public class CometSpecification extends MovingTargetSpecification {

    public CometSpecification(Map<String, String> values) {
        super(values);
    }

    /**
     * getDouble gives null when the key is absent or its value is not a number, so "Q=abc" yields
     * null.
     */
    public Double getQ() {
        return getDouble("Q");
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

    /**
     * The value is read as "dd-MMM-yyyy" with an optional ":HH:mm:ss" part; it is null when absent
     * or unparsable.
     */
    public Date getT() {
        return getDate("T");
    }

    /**
     * Returned as given, not upper-cased.
     */
    public String getEquinox() {
        return getValue("EQUINOX");
    }

    public Double getA1() {
        return getDouble("A1");
    }

    public Double getA2() {
        return getDouble("A2");
    }

    public Double getA3() {
        return getDouble("A3");
    }
}
