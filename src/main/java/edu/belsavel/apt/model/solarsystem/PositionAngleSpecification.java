package edu.belsavel.apt.model.solarsystem;

import java.util.Map;

/**
 * A point given by its distance and position angle from the body of the level above, measured from a
 * reference axis (TYPE=POS_ANGLE, RAD, ANG, REF, R_RAD, R_ANG, EPOCH).
 */
public class PositionAngleSpecification extends MovingTargetSpecification {

    /**
     * The getters return null for an absent key or a value that is not a number.
     */
    public PositionAngleSpecification(Map<String, String> values) {
        super(values);
    }

    public Double getRadius() {
        return getDouble("RAD");
    }

    public Double getPosAngle() {
        return getDouble("ANG");
    }

    /** The reference axis in upper case, for example "NORTH" or "SUN". */
    public String getRefAxis() {
        // The value is upper-cased so that "north" and "NORTH" compare equal. It is null when REF
        // is absent.
        return getValue("REF") == null ? null : getValue("REF").toUpperCase();
    }

    public Double getRadiusRate() {
        return getDouble("R_RAD");
    }

    public Double getPosAngleRate() {
        return getDouble("R_ANG");
    }
}
