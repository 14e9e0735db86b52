/*
 * Models a pointing pattern as two identical field sets built by the inner Layout class: the
 * primary pattern, and a secondary pattern whose names are prefixed "Secondary ". Between them sit
 * the pattern number, comments and a has-secondary flag. All of these form this element's property
 * list, so loading and saving handle them in one pass after the parent's own handling. Getters
 * expose each stored value, and setNumber keeps the number field in step with the parent's number.
 * listproFileWriter writes a short summary of the primary layout.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.model.PatternSpecification;
import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.StringUtils;

import java.io.IOException;

import org.jdom2.Element;

/**
 * An HST pointing pattern: its layout (type, shape, purpose, number of points, point and line
 * spacing in arcsec, sides angle and orient in degrees, coordinate frame, centering) and, when it
 * has one, the layout of its secondary pattern, repeated at each of its points.
 */
public class HstPatternSpecification extends PatternSpecification {

    /** The fields of one layout; those of the secondary pattern have names starting with "Secondary ". */
    private class Layout {
        final ConstrainedString fPatternType;
        final ConstrainedString fShape;
        final ConstrainedString fPurpose;
        final ConstrainedInt fNumberOfPoints;
        final ConstrainedDouble fPointSpacing;
        final ConstrainedDouble fLineSpacing;
        final ConstrainedDouble fSidesAngle;
        final ConstrainedString fCoordinateFrame;
        final ConstrainedDouble fOrient;
        final CosiBooleanField fCenterPattern;

        /**
         * Each field's container is the owning pattern, not the Layout, so both layouts' twenty
         * fields belong to this pattern. The prefix keeps their names apart, as in "Point Spacing"
         * versus "Secondary Point Spacing".
         */
        Layout(String pPrefix) {
            HstPatternSpecification p = HstPatternSpecification.this;
            fPatternType = new ConstrainedString(p, pPrefix + "Pattern Type");
            fShape = new ConstrainedString(p, pPrefix + "Shape");
            fPurpose = new ConstrainedString(p, pPrefix + "Purpose");
            // The number of points ranges from 1 to 999, the spacings are non-negative, the sides
            // angle runs 0 to 180 and the orient runs -360 to 360.
            fNumberOfPoints = new ConstrainedInt(p, pPrefix + "Number of Points", null, 1, 999);
            fPointSpacing = new ConstrainedDouble(p, pPrefix + "Point Spacing", null, 0, Double.MAX_VALUE);
            fLineSpacing = new ConstrainedDouble(p, pPrefix + "Line Spacing", null, 0, Double.MAX_VALUE);
            fSidesAngle = new ConstrainedDouble(p, pPrefix + "Angle Between Sides", null, 0, 180);
            // Only these two coordinate frames are offered.
            fCoordinateFrame = new ConstrainedString(p, pPrefix + "Coordinate Frame", null, new String[] { "POS-TARG", "CELESTIAL" });
            fOrient = new ConstrainedDouble(p, pPrefix + "Pattern Orient", null, -360, 360);
            fCenterPattern = new CosiBooleanField(p, pPrefix + "Center Pattern", false);
        }

        /**
         * This method builds a new array on each call, and the constructor's property list keeps
         * its order.
         */
        TinaField[] getFields() {
            return new TinaField[] { fPatternType, fShape, fPurpose, fNumberOfPoints, fPointSpacing, fLineSpacing, fSidesAngle,
                    fCoordinateFrame, fOrient, fCenterPattern };
        }
    }

    private final Layout fPrimary = new Layout("");
    private final ConstrainedString fComments = new ConstrainedString(this, "Comments");
    /**
     * The flag is off by default, yet the secondary layout's fields are in the property list and
     * are read and written either way.
     */
    private final CosiBooleanField fHasSubpattern = new CosiBooleanField(this, "Secondary Pattern", false);
    private final Layout fSecondary = new Layout("Secondary ");

    public HstPatternSpecification() {
        // Passing null makes the other constructor skip DOM loading.
        this(null);
    }

    public HstPatternSpecification(Element pElement) {
        // The property list is the number, ten primary fields, comments, the flag, then ten
        // secondary fields, 23 in all. It must be set before initializeFromDom so the read covers
        // every field.
        setProperties((TinaField[]) ArrayUtils.addArrays(new TinaField[] { fNumber }, new Object[][] { fPrimary.getFields(),
                { fComments, fHasSubpattern }, fSecondary.getFields() }));
        if (pElement != null) {
            initializeFromDom(pElement);
        }
    }

    public String getPatternType() {
        return fPrimary.fPatternType.get();
    }

    public String getShape() {
        return fPrimary.fShape.get();
    }

    public String getPurpose() {
        return fPrimary.fPurpose.get();
    }

    public Integer getNumberOfPoints() {
        return fPrimary.fNumberOfPoints.get();
    }

    public Double getPointSpacing() {
        return fPrimary.fPointSpacing.get();
    }

    public Double getLineSpacing() {
        return fPrimary.fLineSpacing.get();
    }

    public Double getSidesAngle() {
        return fPrimary.fSidesAngle.get();
    }

    public String getCoordinateFrame() {
        return fPrimary.fCoordinateFrame.get();
    }

    public Double getOrient() {
        return fPrimary.fOrient.get();
    }

    public Boolean getCenterPattern() {
        return fPrimary.fCenterPattern.get();
    }

    public String getComments() {
        return fComments.get();
    }

    public boolean getHasSubpattern() {
        // A null flag reads as false, so callers get a plain boolean.
        return Boolean.TRUE.equals(fHasSubpattern.get());
    }

    public String getSecondaryPatternType() {
        return fSecondary.fPatternType.get();
    }

    public String getSecondaryShape() {
        return fSecondary.fShape.get();
    }

    public String getSecondaryPurpose() {
        return fSecondary.fPurpose.get();
    }

    public Integer getSecondaryNumberOfPoints() {
        return fSecondary.fNumberOfPoints.get();
    }

    public Double getSecondaryPointSpacing() {
        return fSecondary.fPointSpacing.get();
    }

    public Double getSecondaryLineSpacing() {
        return fSecondary.fLineSpacing.get();
    }

    public Double getSecondarySidesAngle() {
        return fSecondary.fSidesAngle.get();
    }

    public String getSecondaryCoordinateFrame() {
        return fSecondary.fCoordinateFrame.get();
    }

    public Double getSecondaryOrient() {
        return fSecondary.fOrient.get();
    }

    public Boolean getSecondaryCenterPattern() {
        return fSecondary.fCenterPattern.get();
    }

    public int setNumber(int pNumber) {
        // The field is updated first, then the parent's setNumber runs and its return value is
        // passed on unchanged.
        fNumber.setValue(pNumber);
        return super.setNumber(pNumber);
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        // All properties are read from the same element the parent read, not from a child.
        readFields(pElement, getProperties());
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, getProperties());
    }

    /** Writes the pattern's block of the Patterns section of the listing. */
    public void listproFileWriter(ExportListpro pOut) throws IOException {
        StringBuffer text = new StringBuffer();
        // For pattern 2 of type "LINE" the block begins "Pattern 2: LINE" and a line separator. On
        // the next line %-6s and %-10s pad the point count and point spacing on the right so the
        // labels after them line up.
        text.append(String.format("Pattern %s: %s%n", fNumber.getValueAsString(), fPrimary.fPatternType.getValueAsString()));
        text.append(String.format("    Number of Points: %-6s Point Spacing: %-10s Coordinate Frame: %s%n",
                fPrimary.fNumberOfPoints.getValueAsString(), fPrimary.fPointSpacing.getValueAsString(),
                fPrimary.fCoordinateFrame.getValueAsString()));
        // The Comments row appears only when comments are specified, built by getColumnatedStrings
        // from an empty cell, the label and the text.
        if (fComments.isSpecified()) {
            text.append(StringUtils.getColumnatedStrings(new String[] { "", "Comments:", fComments.get() }, new int[] { 3, 9, 100 }));
        }
        pOut.write(text.toString());
    }
}
