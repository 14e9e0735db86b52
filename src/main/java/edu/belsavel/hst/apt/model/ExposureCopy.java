/*
 * Holds the layout values of one sub-exposure as six fields registered as its properties, so
 * reading from XML and writing to XML both go through the same property list. The exposure columns
 * of a listing row (target, number, configuration, aperture and the rest) come from the parent
 * ExposureSpecification, while the .prop line uses only the sub-exposure's own fields. Built from
 * an element, the fields are filled at once; built from null, they stay unspecified until
 * initializeFromDom is called.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.StringUtils;

import java.io.IOException;
import java.io.Writer;

import org.jdom2.Element;

/**
 * One sub-exposure of an exposure as the Orbit Planner laid it out: its pattern positions, its
 * iteration and CR-SPLIT numbers, its orbit and its actual duration in seconds.
 */
public class ExposureCopy extends AbstractTinaDocumentElement {

    private final ConstrainedInt fPrimaryPatternPosition = new ConstrainedInt(this, "Primary Pattern Position");
    private final ConstrainedInt fSecondaryPatternPosition = new ConstrainedInt(this, "Secondary Pattern Position");
    private final ConstrainedInt fCopyNumber = new ConstrainedInt(this, "Copy Number");
    private final ConstrainedInt fSplitNumber = new ConstrainedInt(this, "Split Number");
    private final ConstrainedInt fOrbitNumber = new ConstrainedInt(this, "Orbit Number");
    private final ConstrainedDouble fActualDuration = new ConstrainedDouble(this, "Actual Duration");

    public ExposureCopy(Element pElement) {
        // The properties must be registered before the element is read below, because
        // initializeFromDom reads the fields through getProperties().
        setProperties(new TinaField[] { fPrimaryPatternPosition, fSecondaryPatternPosition, fCopyNumber, fSplitNumber, fOrbitNumber,
                fActualDuration });
        if (pElement != null) {
            initializeFromDom(pElement);
        }
    }

    public void initializeFromDom(Element pElement) {
        // The base class reads its part of the element first, then each registered field reads its
        // saved value.
        super.initializeFromDom(pElement);
        readFields(pElement, getProperties());
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        // Writes the same property list that initializeFromDom reads, so a saved sub-exposure
        // reads back with the same fields.
        writeFields(pElement, getProperties());
    }

    public ExposureSpecification getExposureSpec() {
        // The cast throws ClassCastException if the parent is anything other than an
        // ExposureSpecification.
        return (ExposureSpecification) getParent();
    }

    public Integer getPrimaryPatternPosition() {
        return fPrimaryPatternPosition.get();
    }

    public Integer getSecondaryPatternPosition() {
        return fSecondaryPatternPosition.get();
    }

    public Integer getCopyNumber() {
        return fCopyNumber.get();
    }

    public Integer getSplitNumber() {
        return fSplitNumber.get();
    }

    public Integer getOrbitNumber() {
        return fOrbitNumber.get();
    }

    /** The actual duration; null when not given. */
    public HstTime getActualTime() {
        // An actual duration of 300 gives an HstTime of 300 seconds; an unspecified duration gives
        // null rather than zero.
        return fActualDuration.isSpecified() ? new HstTime(fActualDuration.get(), HstTime.SECS) : null;
    }

    /** Writes the sub-exposure's row of the listing's Sub Exposures table. */
    public void listproFileWriter(ExportListpro pOut) throws IOException {
        ExposureSpecification exposure = getExposureSpec();
        // An unspecified duration leaves this column blank instead of printing a number.
        String duration = fActualDuration.isSpecified() ? ExposureSpecification.formatSeconds(fActualDuration.get()) : "";
        // Needs a parent exposure, since seven of the thirteen columns are read from it.
        String[] columns = { exposure.getTargetName(), exposure.getNumber(), exposure.getConfig(), exposure.getOpmode(), exposure.getAperture(),
                exposure.getSpectralElementsAsString(), exposure.getWavelength(), fPrimaryPatternPosition.getValueAsString(),
                fSecondaryPatternPosition.getValueAsString(), fCopyNumber.getValueAsString(), fSplitNumber.getValueAsString(),
                fOrbitNumber.getValueAsString(), duration };
        // The widths pair with the columns by index, so the target name gets 19 characters and the
        // duration gets 10; a column added or moved needs its width changed at the same index.
        pOut.write(StringUtils.getColumnatedStrings(columns, new int[] { 19, 5, 8, 7, 8, 8, 5, 12, 12, 10, 10, 7, 10 }).toString());
    }

    /** Writes the sub-exposure's line of the .prop file. */
    public void propFileWriter(Writer pOut) throws IOException {
        // %22s right-aligns "Sub_Exposure" in 22 characters, and the line always ends in \n. The
        // pattern position prints as primary/secondary, so positions 2 and 1 give
        // "Pattern_Position 2/1".
        pOut.write(String.format("%22s: Orbit %s, Duration %s, Iteration %s, CR-SPLIT %s, Pattern_Position %s/%s\n", "Sub_Exposure",
                fOrbitNumber.getValueAsString(), fActualDuration.isSpecified() ? ExposureSpecification.formatSeconds(fActualDuration.get()) : "",
                fCopyNumber.getValueAsString(), fSplitNumber.getValueAsString(), fPrimaryPatternPosition.getValueAsString(),
                fSecondaryPatternPosition.getValueAsString()));
    }

    public String toString() {
        // Labelled by the copy number, the value that the .prop line calls Iteration, so copy 3
        // shows as "Sub-exposure 3".
        return "Sub-exposure " + fCopyNumber.getValueAsString();
    }
}
