package edu.belsavel.apt.model.solarsystem;

import java.util.Map;

/**
 * A point given in planetographic coordinates of the body of the level above (TYPE=PGRAPHIC, LONG, LAT,
 * ALT, R_LONG, R_LAT, R_ALT, EPOCH).
 */
public class PlanetographicSpecification extends MovingTargetSpecification {

    /**
     * EPOCH comes from getEpoch. The getters return null for an absent key or a value that is not
     * a number.
     */
    public PlanetographicSpecification(Map<String, String> values) {
        super(values);
    }

    public Double getLongitude() {
        return getDouble("LONG");
    }

    public Double getLatitude() {
        return getDouble("LAT");
    }

    /**
     * This level has ALT, where the planetocentric level has RAD.
     */
    public Double getAltitude() {
        return getDouble("ALT");
    }

    public Double getLongRate() {
        return getDouble("R_LONG");
    }

    public Double getLatRate() {
        return getDouble("R_LAT");
    }

    public Double getAltitudeRate() {
        return getDouble("R_ALT");
    }
}
