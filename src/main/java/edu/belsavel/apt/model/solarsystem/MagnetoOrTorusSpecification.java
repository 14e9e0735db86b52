package edu.belsavel.apt.model.solarsystem;

import java.util.Map;

/**
 * A point in the magnetic field or plasma torus of the body of the level above (TYPE=MAGNETO or
 * TYPE=TORUS, LONG, LAT, RAD, POLE_LAT, POLE_LONG, O_LAT, O_LONG, O_RAD).
 */
public class MagnetoOrTorusSpecification extends MovingTargetSpecification {

    /** The level's type, "MAGNETO" or "TORUS". */
    public final String TYPENAME;

    /**
     * The map must hold TYPE, which parse guarantees when it builds this class.
     */
    public MagnetoOrTorusSpecification(Map<String, String> values) {
        super(values);
        // TYPE is upper-cased once here, so "torus" and "TORUS" both give "TORUS".
        TYPENAME = getValue("TYPE").toUpperCase();
    }

    /**
     * The getters return null for an absent key or a value that is not a number.
     */
    public Double getLongitude() {
        return getDouble("LONG");
    }

    public Double getLatitude() {
        return getDouble("LAT");
    }

    public Double getRadius() {
        return getDouble("RAD");
    }

    public Double getPoleLatitude() {
        return getDouble("POLE_LAT");
    }

    public Double getPoleLongitude() {
        return getDouble("POLE_LONG");
    }

    public Double getOriginLatitude() {
        return getDouble("O_LAT");
    }

    public Double getOriginLongitude() {
        return getDouble("O_LONG");
    }

    public Double getOriginRadius() {
        return getDouble("O_RAD");
    }
}
