package gov.nasa.gsfc.sea.science;

/*
 * Stand-in for the source model of a third-party gov.nasa.gsfc.sea.science.Target (not served by
 * any registry): the catalog's V magnitude, NaN when the catalog gives none.
 */
public class SourceModel {

    private final double fMagnitude;

    public SourceModel(double magnitude) {
        fMagnitude = magnitude;
    }

    public double getMagnitude() {
        return fMagnitude;
    }
}
