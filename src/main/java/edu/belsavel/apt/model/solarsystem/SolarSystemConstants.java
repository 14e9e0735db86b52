package edu.belsavel.apt.model.solarsystem;

/**
 * Names of the standard solar system bodies.
 */
public class SolarSystemConstants {

    /** The bodies a Level 1 "STD=" may name. */
    public enum LVL1_STD_TARGET {
        /**
         * The names are in upper case, as getStdBody returns them.
         */
        SUN, MERCURY, VENUS, EARTH, MARS, JUPITER, SATURN, URANUS, NEPTUNE, PLUTO
    }

    /** The standard bodies that go with Level 1 EARTH. */
    public enum EARTH_STD_TARGET {
        MOON, HUBBLE
    }
}
