package edu.belsavel.apt.model;

import java.io.FileWriter;
import java.io.IOException;

import org.jdom2.Element;

import edu.belsavel.CoSI.Propagator;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.coords.Coords;

/**
 * The position of a fixed target, one kind per position type. Its displayed fields (a tracked
 * list) depend on the kind and on whether the target uses a reference frame.
 */
public abstract class TargetPosition extends AbstractTinaDocumentElement {

    /** An RA or Dec, read and written as sexagesimal text (a single number is degrees). */
    public static class CoordinateField extends AbstractTinaField<Angle> {

        private final boolean fRa;

        public CoordinateField(TinaDocumentElement container, String name, boolean ra) {
            super(container, name);
            fRa = ra;
        }

        protected Angle parse(String text) {
            return Coords.parseAngle(text, fRa);
        }

        protected String format(Angle value) {
            return Coords.format(value, fRa, " ", " ", "");
        }
    }

    protected final FixedTarget fTarget;
    protected final CoordinateField fRA = new CoordinateField(this, "RA", true);
    protected final CoordinateField fDec = new CoordinateField(this, "Dec", false);
    protected final ConstrainedString fReferenceFrame = new ConstrainedString(this, "Reference Frame", "ICRS",
            new String[] {"ICRS", "GSC1", "GSC2"});
    private final Object fPropertiesCell = new Object();

    protected TargetPosition(FixedTarget target) {
        fTarget = target;
    }

    /** Sets the displayed fields for the current settings of this position and its target. */
    public abstract void configureProperties();

    /** The position as the listing and the text proposal write it. */
    public abstract String getPositionString();

    public TinaField[] getProperties() {
        Propagator.noteRead(fPropertiesCell);
        return super.getProperties();
    }

    public void setProperties(TinaField[] properties) {
        super.setProperties(properties);
        Propagator.noteChange(fPropertiesCell);
    }

    /** The fields followed by the reference frame, when the target uses one. */
    protected TinaField[] withFrame(TinaField... fields) {
        if (!fTarget.useReferenceFrame()) {
            return fields;
        }
        TinaField[] result = new TinaField[fields.length + 1];
        System.arraycopy(fields, 0, result, 0, fields.length);
        result[fields.length] = fReferenceFrame;
        return result;
    }

    /** The position, or null when the RA or the Dec is not given. */
    public Coords getCoordinates() {
        Angle ra = fRA.getValue();
        Angle dec = fDec.getValue();
        return ra == null || dec == null ? null : new Coords(ra, dec);
    }

    public void setCoordinates(Coords coords) {
        fRA.setValue(coords.ra());
        fDec.setValue(coords.dec());
    }

    public String getReferenceFrame() {
        return fReferenceFrame.getValue();
    }

    public String getPropFileReferenceFrame() {
        return fReferenceFrame.getValueAsString();
    }

    /** "RA=...H...M...S, DEC=...D...'...\"", with the suffixes after each; "" parts when unset. */
    protected String raDecText(String raSuffix, String decSuffix) {
        Angle ra = fRA.getValue();
        Angle dec = fDec.getValue();
        return "RA=" + (ra == null ? "" : Coords.format(ra, true, "H", "M", "S") + raSuffix)
                + ", DEC=" + (dec == null ? "" : Coords.format(dec, false, "D", "'", "\"") + decSuffix);
    }

    /** Writes the position line of the text proposal. */
    public void propFileWriter(FileWriter writer) throws IOException {
        writer.write("\n       Position: " + getPositionString());
    }

    public void setupHelpTagsHST() {
        for (TinaField field : getAllFields()) {
            field.setHelpSetAndTag("FTAR_" + getClass().getSimpleName(), HelpSets.PII_INSTR);
        }
    }

    protected void initializeDomElement(Element element) {
        writeFields(element, getAllFields().toArray(new TinaField[0]));
    }

    public void initializeFromDom(Element element) {
        readFields(element, getAllFields().toArray(new TinaField[0]));
    }
}
