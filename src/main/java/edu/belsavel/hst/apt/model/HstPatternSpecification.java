package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.model.PatternSpecification;
import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.StringUtils;

import java.io.IOException;

import org.jdom2.Element;

/**
 * An HST pointing pattern: its type, number of points, point spacing (arcsec) and coordinate frame.
 */
public class HstPatternSpecification extends PatternSpecification {

    private final ConstrainedString fPatternType = new ConstrainedString(this, "Pattern Type");
    private final ConstrainedInt fNumberOfPoints = new ConstrainedInt(this, "Number of Points", null, 1, 999);
    private final ConstrainedDouble fPointSpacing = new ConstrainedDouble(this, "Point Spacing", null, 0, Double.MAX_VALUE);
    private final ConstrainedString fCoordinateFrame = new ConstrainedString(this, "Coordinate Frame", null, new String[] { "POS-TARG", "CELESTIAL" });
    private final ConstrainedString fComments = new ConstrainedString(this, "Comments");

    public HstPatternSpecification() {
        this(null);
    }

    public HstPatternSpecification(Element pElement) {
        setProperties(new TinaField[] { fNumber, fPatternType, fNumberOfPoints, fPointSpacing, fCoordinateFrame, fComments });
        if (pElement != null) {
            initializeFromDom(pElement);
        }
    }

    public Integer getNumber() {
        return fNumber.get();
    }

    public int setNumber(int pNumber) {
        fNumber.setValue(pNumber);
        return super.setNumber(pNumber);
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        readFields(pElement, getProperties());
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, getProperties());
    }

    /** Writes the pattern's block of the Patterns section of the listing. */
    public void listproFileWriter(ExportListpro pOut) throws IOException {
        StringBuffer text = new StringBuffer();
        text.append(String.format("Pattern %s: %s%n", fNumber.getValueAsString(), fPatternType.getValueAsString()));
        text.append(String.format("    Number of Points: %-6s Point Spacing: %-10s Coordinate Frame: %s%n",
                fNumberOfPoints.getValueAsString(), fPointSpacing.getValueAsString(), fCoordinateFrame.getValueAsString()));
        if (fComments.isSpecified()) {
            text.append(StringUtils.getColumnatedStrings(new String[] { "", "Comments:", fComments.get() }, new int[] { 3, 9, 100 }));
        }
        pOut.write(text.toString());
    }
}
