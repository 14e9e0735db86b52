package edu.belsavel.apt.model.solarsystem;

import java.util.Map;

/**
 * A point given in planetocentric coordinates of the body of the level above (TYPE=PCENTRIC, LONG, LAT,
 * RAD, R_LONG, R_LAT, R_RAD, EPOCH).
 */
public class PlanetocentricSpecification extends MovingTargetSpecification {

    /**
     * EPOCH comes from getEpoch. The getters return null for an absent key or a value that is not
     * a number.
     */
    public PlanetocentricSpecification(Map<String, String> values) {
        super(values);
    }

    public Double getLongitude() {
        return getDouble("LONG");
    }

    public Double getLatitude() {
        return getDouble("LAT");
    }

    /**
     * This level has RAD, where the planetographic level has ALT.
     */
    public Double getRadius() {
        return getDouble("RAD");
    }

    public Double getLongRate() {
        return getDouble("R_LONG");
    }

    public Double getLatRate() {
        return getDouble("R_LAT");
    }

    public Double getRadiusRate() {
        return getDouble("R_RAD");
    }
}
