package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.model.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * The internal targets an exposure may name instead of a target of the proposal: the Earth, the
 * anti-Sun and orbit-pole directions, and the calibration lamps and frames (these last are
 * {@link InternalPredefinedTarget}s: they need no pointing at all).
 */
public class PredefinedTarget implements Target {

    /**
     * Must be declared before the constants. Static initializers run in text order, and each
     * constructor adds to this list.
     */
    private static final List<PredefinedTarget> sAll = new ArrayList<PredefinedTarget>();

    public static final PredefinedTarget EARTHCALIB = new PredefinedTarget("EARTH-CALIB");
    public static final PredefinedTarget DARKEARTHCALIB = new PredefinedTarget("DARK-EARTH-CALIB");
    public static final PredefinedTarget ANTISUN = new PredefinedTarget("ANTI-SUN");
    public static final PredefinedTarget ORBITPOLE = new PredefinedTarget("ORBIT-POLE");
    public static final PredefinedTarget ORBITPOLENORTH = new PredefinedTarget("ORBIT-POLE-NORTH");
    public static final PredefinedTarget ORBITPOLESOUTH = new PredefinedTarget("ORBIT-POLE-SOUTH");
    public static final PredefinedTarget ANY = new PredefinedTarget("ANY");
    public static final PredefinedTarget NONE = new InternalPredefinedTarget("NONE");
    public static final PredefinedTarget BIAS = new InternalPredefinedTarget("BIAS");
    public static final PredefinedTarget CCDFLAT = new InternalPredefinedTarget("CCDFLAT");
    public static final PredefinedTarget DARK = new InternalPredefinedTarget("DARK");
    public static final PredefinedTarget DEUTERIUM = new InternalPredefinedTarget("DEUTERIUM");
    public static final PredefinedTarget TUNGSTEN = new InternalPredefinedTarget("TUNGSTEN");
    public static final PredefinedTarget WAVE = new InternalPredefinedTarget("WAVE");
    public static final PredefinedTarget INTFLAT = new InternalPredefinedTarget("INTFLAT");
    public static final PredefinedTarget KSPOTS = new InternalPredefinedTarget("KSPOTS");
    public static final PredefinedTarget UVFLAT = new InternalPredefinedTarget("UVFLAT");
    public static final PredefinedTarget VISFLAT = new InternalPredefinedTarget("VISFLAT");

    /** A lamp or detector frame inside the instrument. */
    public static class InternalPredefinedTarget extends PredefinedTarget {

        /**
         * Private, so the set of internal targets is the constants declared above.
         */
        private InternalPredefinedTarget(String name) {
            super(name);
        }
    }

    private final String fName;

    /**
     * Every instance, internal ones included, registers itself here so that forName can find it.
     */
    private PredefinedTarget(String name) {
        fName = name;
        sAll.add(this);
    }

    /** The target name as an exposure gives it. */
    public String getName() {
        return fName;
    }

    public boolean isInternal() {
        return true;
    }

    /** The predefined target of that name, or null. */
    public static PredefinedTarget forName(String name) {
        for (PredefinedTarget target : sAll) {
            // The match is exact and case-sensitive. A null name matches nothing and gives null.
            if (target.fName.equals(name)) {
                return target;
            }
        }
        return null;
    }

    public String toString() {
        return fName;
    }
}
