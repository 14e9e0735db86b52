package edu.belsavel.apt.model.solarsystem;

import java.util.Map;

/**
 * A Level 1 asteroid given by its orbital elements (TYPE=ASTEROID, A, E, I, O, W, M, EPOCH, EQUINOX).
 */
public class AsteroidSpecification extends MovingTargetSpecification {

    /**
     * Every getter returns null when its key is absent or its value is not a number.
     */
    public AsteroidSpecification(Map<String, String> values) {
        super(values);
    }

    public Double getA() {
        return getDouble("A");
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

    public Double getM() {
        return getDouble("M");
    }

    /**
     * EQUINOX is kept as text and never parsed as a number.
     */
    public String getEquinox() {
        return getValue("EQUINOX");
    }
}
