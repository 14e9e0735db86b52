package gov.nasa.gsfc.sea.science;

/*
 * Stand-in for the third-party gov.nasa.gsfc.sea.science.Target (not served by any registry): a
 * catalog entry with its name, J2000 position in degrees and source model.
 */
public class Target {

    private final String fName;
    private final double fRaDegrees;
    private final double fDecDegrees;
    private final SourceModel fModel;

    public Target(String name, double raDegrees, double decDegrees, SourceModel model) {
        fName = name;
        fRaDegrees = raDegrees;
        fDecDegrees = decDegrees;
        fModel = model;
    }

    public String getName() {
        return fName;
    }

    public double getRaDegrees() {
        return fRaDegrees;
    }

    public double getDecDegrees() {
        return fDecDegrees;
    }

    public SourceModel getModel() {
        return fModel;
    }
}
