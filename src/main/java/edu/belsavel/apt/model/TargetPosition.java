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
import edu.belsavel.util.astropos.J2000Position;
import edu.belsavel.util.coords.Coords;

/**
 * The position of a fixed target, one kind per position type. Its displayed fields (a tracked
 * list) depend on the kind and on whether the target uses a reference frame.
 */
public abstract class TargetPosition extends AbstractTinaDocumentElement {

    /** An RA or Dec, read and written as sexagesimal text (a single number is degrees). */
    public static class CoordinateField extends AbstractTinaField<Angle> {

        private final boolean fRa;

        /**
         * fRa selects RA, read and written in hours, or Dec, in degrees.
         */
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
    /**
     * The cell that Propagator watches for this element's field list, so anything that reads
     * getProperties is told when setProperties replaces it.
     */
    private final Object fPropertiesCell = new Object();

    /** The position worked out by resolvePosition: RA and Dec in degrees, and cos(Dec). */
    public double RA;
    public double DEC;
    /**
     * Starts at 1 so that raSpan, called before any resolve, divides by 1 rather than 0.
     */
    public double cos_dec = 1;
    /** The RA and Dec uncertainties, or a region's half-sizes, in degrees of RA and of Dec. */
    public double unc1;
    public double unc2;
    /** The RA offset of an offset position in degrees; 0 for the others. */
    public double out_ra_off;
    private J2000Position fJ2000;

    protected TargetPosition(FixedTarget target) {
        fTarget = target;
    }

    /** Sets the displayed fields for the current settings of this position and its target. */
    public abstract void configureProperties();

    /** The position as the listing and the text proposal write it. */
    public abstract String getPositionString();

    public TinaField[] getProperties() {
        // Recorded before reading, so the caller depends on the list it gets.
        Propagator.noteRead(fPropertiesCell);
        return super.getProperties();
    }

    public void setProperties(TinaField[] properties) {
        super.setProperties(properties);
        // Announced only after the new list is in place, so dependents read the new list.
        Propagator.noteChange(fPropertiesCell);
    }

    /** The fields followed by the reference frame, when the target uses one. */
    protected TinaField[] withFrame(TinaField... fields) {
        if (!fTarget.useReferenceFrame()) {
            // The given array itself is returned, not a copy.
            return fields;
        }
        TinaField[] result = new TinaField[fields.length + 1];
        System.arraycopy(fields, 0, result, 0, fields.length);
        // The reference frame always comes last.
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

    /** True for a reference frame other than the offered ones. */
    public boolean isOtherReferenceFrame() {
        // A null frame does not count as another frame.
        return getReferenceFrame() != null && !fReferenceFrame.getLegalValuesList().contains(getReferenceFrame());
    }

    /** The plate of a GSC1 position; null for the other kinds. */
    public String getPlateId() {
        return null;
    }

    /**
     * Works out the public fields and the J2000 position. The coordinates are moved by the target's
     * proper motion from its epoch to pEpoch (a year; null: not moved); an offset position is taken
     * from pReference (null: the target it names). Without coordinates the values are 0.
     */
    public void resolvePosition(Double pEpoch, FixedTarget pReference) {
        // The target supplies both the epoch and the proper motion.
        resolve(pEpoch, getCoordinates(), fTarget);
    }

    /** Resolves these coordinates, which move with pMover's proper motion; subclasses add their sizes. */
    protected void resolve(Double pEpoch, Coords pCoords, FixedTarget pMover) {
        // Reset first, so a position without coordinates does not keep values from an earlier
        // resolve.
        RA = DEC = unc1 = unc2 = out_ra_off = 0;
        fJ2000 = new J2000Position(0, 0, 0, 0);
        if (pCoords != null) {
            // A missing epoch counts as 2000, so the J2000 position then gets no proper motion.
            double epoch = pMover.getEpoch() == null ? 2000 : pMover.getEpoch();
            // Moved from the target's epoch to 2000: epoch 1990 means 10 years.
            fJ2000 = moved(pCoords, pMover, 2000 - epoch);
            // A null pEpoch moves the coordinates by 0 years, leaving them as given.
            J2000Position at = moved(pCoords, pMover, pEpoch == null ? 0 : pEpoch - epoch);
            RA = at.RA_J2000;
            DEC = at.DEC_J2000;
        }
        // Worked out even without coordinates; DEC 0 then gives 1.
        cos_dec = Math.cos(Math.toRadians(DEC));
    }

    /** The coordinates moved for that many years, with the proper motion on the sky in arcsec a year. */
    private static J2000Position moved(Coords pCoords, FixedTarget pMover, double pYears) {
        // The 15 turns RA proper motion from seconds of time into arcseconds: 0.1 s a year is 1.5"
        // a year.
        double raPM = pMover.getRAPM() == null ? 0 : pMover.getRAPM() * 15;
        double decPM = pMover.getDecPM() == null ? 0 : pMover.getDecPM();
        // 3600 arcseconds a degree: 10 years at 1.5" a year adds 15", about 0.00417 degrees.
        double ra = pCoords.ra().inDegrees() + pYears * raPM / 3600;
        double dec = pCoords.dec().inDegrees() + pYears * decPM / 3600;
        // RA is wrapped into 0..360; Dec is not wrapped. The RA rate is scaled by cos(Dec) to give
        // motion on the sky.
        return new J2000Position((ra % 360 + 360) % 360, dec, raPM * Math.cos(Math.toRadians(dec)), decPM);
    }

    /** A size along RA in arcseconds (null: 0) in degrees of RA, once resolved. */
    protected double raSpan(Double pArcsec) {
        // Divided by cos(Dec), so an RA span widens toward the poles: 36" at Dec 60 gives 0.02
        // degrees.
        return pArcsec == null ? 0 : pArcsec / 3600 / cos_dec;
    }

    /** The J2000 position worked out by resolvePosition; null before. */
    public J2000Position getJ2000Position() {
        return fJ2000;
    }

    public String getPropFileReferenceFrame() {
        return fReferenceFrame.getValueAsString();
    }

    /** "RA=...H...M...S, DEC=...D...'...\"", with the suffixes after each; "" parts when unset. */
    protected String raDecText(String raSuffix, String decSuffix) {
        Angle ra = fRA.getValue();
        Angle dec = fDec.getValue();
        // An unset coordinate leaves its part empty, for example "RA=, DEC=".
        return "RA=" + (ra == null ? "" : Coords.format(ra, true, "H", "M", "S") + raSuffix)
                + ", DEC=" + (dec == null ? "" : Coords.format(dec, false, "D", "'", "\"") + decSuffix);
    }

    /** Writes the position line of the text proposal. */
    public void propFileWriter(FileWriter writer) throws IOException {
        writer.write("\n       Position: " + getPositionString());
    }

    public void setupHelpTagsHST() {
        for (TinaField field : getAllFields()) {
            // The help tag is named after the concrete subclass, so each position kind has its own
            // help page.
            field.setHelpSetAndTag("FTAR_" + getClass().getSimpleName(), HelpSets.PII_INSTR);
        }
    }

    protected void initializeDomElement(Element element) {
        // Writes every field, not only the displayed ones, so sizes of the other region type
        // survive a save.
        writeFields(element, getAllFields().toArray(new TinaField[0]));
    }

    public void initializeFromDom(Element element) {
        readFields(element, getAllFields().toArray(new TinaField[0]));
    }
}
