package edu.belsavel.apt.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.CosiDerivedProperty;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.coords.Coords;

/**
 * A target outside the solar system: names, category and description keywords, a position (one of
 * equatorial, region or offset, chosen by the position type), proper motion, parallax, radial
 * velocity or redshift. In Phase I only provisional coordinates are entered.
 */
public abstract class FixedTarget extends NumberedTarget {

    /** Help topics shared by the fixed-target fields. */
    public enum HelpTags {
        /**
         * toString gives the help topic, not the constant name.
         */
        PROPERMOTION_TAG("FTAR_ProperMotion"), PARALLAX_TAG("FTAR_Parallax"), RAD_VELOCITY_TAG("FTAR_RV_Z"), EPOCH_TAG("FTAR_Epoch");

        private final String fTag;

        HelpTags(String tag) {
            fTag = tag;
        }

        public String toString() {
            return fTag;
        }
    }

    /** Description keywords; the text form is the list's, e.g. "[QSO, QUASAR]". */
    public static class DescriptionField extends AbstractTinaField<List<String>> {

        public DescriptionField(TinaDocumentElement container, String name) {
            super(container, name);
        }

        protected List<String> parse(String text) {
            List<String> result = new ArrayList<String>();
            // Strips one leading "[" and one trailing "]", then drops blank keywords: "[QSO, ,
            // QUASAR]" gives [QSO, QUASAR], and "" gives an empty list.
            for (String keyword : text.replaceAll("^\\[|\\]$", "").split(",")) {
                if (keyword.trim().length() > 0) {
                    result.add(keyword.trim());
                }
            }
            return result;
        }

        /** The keywords; empty when unset. */
        public List<String> getKeywords() {
            List<String> keywords = getValue();
            return keywords == null ? Collections.<String>emptyList() : keywords;
        }
    }

    /**
     * Proper motion in RA and Dec, each a value with its units. An RA value in "sec/yr" is in
     * seconds of time; the others are angles.
     */
    public static class ProperMotion {

        public final ConstrainedDouble fRAPMValue;
        public final ConstrainedString fRAPMUnits;
        public final ConstrainedDouble fDecPMValue;
        public final ConstrainedString fDecPMUnits;

        ProperMotion(TinaDocumentElement container) {
            fRAPMValue = new ConstrainedDouble(container, "RA PM");
            // Only RA may be given in seconds of time; Dec offers angle units alone.
            fRAPMUnits = new ConstrainedString(container, "RA PM Units", "mas/yr", new String[] {"mas/yr", "arcsec/yr", "sec/yr"});
            fDecPMValue = new ConstrainedDouble(container, "Dec PM");
            fDecPMUnits = new ConstrainedString(container, "Dec PM Units", "mas/yr", new String[] {"mas/yr", "arcsec/yr"});
        }

        /** The value in arcseconds (of angle, or of time for "sec/yr") per year; null when unset. */
        private static Double perYear(ConstrainedDouble value, ConstrainedString units) {
            Double v = value.getValue();
            // 250 mas/yr gives 0.25. Any other units, including unset units, pass the value
            // through unchanged.
            return v == null ? null : "mas/yr".equals(units.getValue()) ? v / 1000 : v;
        }

        TinaField[] getFields() {
            // This order is also the order the fields are saved and read in.
            return new TinaField[] {fRAPMValue, fRAPMUnits, fDecPMValue, fDecPMUnits};
        }
    }

    public static final String EQUATORIAL = "Equatorial";
    public static final String REGION = "Region";
    public static final String OFFSET = "Offset";

    protected final ConstrainedString fProvisionalCoordinates = new ConstrainedString(this, "Provisional Coordinates");
    /** The target categories (of fixed and generic targets). */
    public static final String[] sCategories = {"STAR", "EXT-STAR", "STELLAR CLUSTER", "EXT-CLUSTER", "GALAXY",
        "CLUSTER OF GALAXIES", "ISM", "EXT-MEDIUM", "UNIDENTIFIED", "CALIBRATION"};

    protected final ConstrainedString fCategory = new ConstrainedString(this, "Category", null, sCategories);
    protected final DescriptionField fDescription = new DescriptionField(this, "Description");
    protected final ConstrainedString fAltName1 = new ConstrainedString(this, "Alternate Name 1");
    protected final ConstrainedString fAltName2 = new ConstrainedString(this, "Alternate Name 2");
    /**
     * Unset defaults to Equatorial; getPosition also falls back to equatorial for any other value.
     */
    protected final ConstrainedString fPositionType = new ConstrainedString(this, "Position Type", EQUATORIAL, new String[] {EQUATORIAL, REGION, OFFSET});
    protected final ProperMotion fProperMotion = new ProperMotion(this);
    protected final ConstrainedDouble fEpoch = new ConstrainedDouble(this, "Epoch");
    protected final ConstrainedDouble fParallax = new ConstrainedDouble(this, "Annual Parallax");
    protected final ConstrainedDouble fRadVel = new ConstrainedDouble(this, "Radial Velocity");
    protected final ConstrainedDouble fRedshift = new ConstrainedDouble(this, "Redshift");

    /**
     * All three positions always exist, and switching the type keeps the fields of the others in
     * memory.
     */
    protected final EquatorialPosition fEquatorialPosition = new EquatorialPosition(this);
    protected final RegionPosition fRegionPosition = new RegionPosition(this);
    protected final OffsetPosition fOffsetPosition = new OffsetPosition(this);

    /** The current position (tracked): the one of the position type. */
    protected final CosiDerivedProperty<TargetPosition> fPosition = CosiDerivedProperty.createProperty("Position", fEquatorialPosition,
            new Calculator<TargetPosition>() {
                public TargetPosition calculate() {
                    return getPosition();
                }
            });

    protected FixedTarget() {
        add(fEquatorialPosition, false);
        add(fRegionPosition, false);
        add(fOffsetPosition, false);
        // Called during construction, so a subclass override of configurePositionProperties runs
        // before that subclass's own fields are set.
        configurePositionProperties();
    }

    private TargetPosition[] getPositions() {
        return new TargetPosition[] {fEquatorialPosition, fRegionPosition, fOffsetPosition};
    }

    public String getPositionType() {
        return fPositionType.getValue();
    }

    /** "Equatorial", "Region" or "Offset". */
    public void setPositionType(String type) {
        fPositionType.setValue(type);
    }

    public TargetPosition getPosition() {
        String type = getPositionType();
        // Null or any unknown type selects the equatorial position.
        return REGION.equals(type) ? fRegionPosition : OFFSET.equals(type) ? fOffsetPosition : fEquatorialPosition;
    }

    public boolean isOffsetPosition() {
        return OFFSET.equals(getPositionType());
    }

    public boolean isEquatorialPosition() {
        return EQUATORIAL.equals(getPositionType());
    }

    /** Sets the displayed fields of each position, for instance whether it shows a reference frame. */
    public void configurePositionProperties() {
        for (TargetPosition position : getPositions()) {
            position.configureProperties();
        }
    }

    /** True when the positions have a reference frame. */
    public boolean useReferenceFrame() {
        return false;
    }

    /** The position's reference frame, or null for offset positions and targets without frames. */
    public String getReferenceFrame() {
        // Offset positions have no frame of their own, so null is returned for them even when
        // frames are used.
        return useReferenceFrame() && !isOffsetPosition() ? getPosition().getReferenceFrame() : null;
    }

    /** True when the reference frame is not one of those offered (it names another source). */
    public boolean isOtherReferenceFrame() {
        return getReferenceFrame() != null && getPosition().isOtherReferenceFrame();
    }

    /** The position's coordinates, else those of the provisional coordinates text; may be null. */
    public Coords getCoordinates() {
        Coords coords = getPosition().getCoordinates();
        // Falls back to the provisional coordinates text when the current position yields no
        // coordinates.
        return coords != null ? coords : Coords.parse(fProvisionalCoordinates.getValue());
    }

    /** Sets the equatorial position and the provisional coordinates. */
    public void setCoordinates(Coords coords) {
        // The position type is left unchanged, so a region or offset target keeps returning its
        // own coordinates from getCoordinates. The coords argument must not be null.
        fEquatorialPosition.setCoordinates(coords);
        fProvisionalCoordinates.setValue(coords.toString());
    }

    /** The target that an offset position is taken from; null for other positions. */
    public FixedTarget getOffsetFromTarget() {
        return isOffsetPosition() ? fOffsetPosition.getTarget() : null;
    }

    /** Makes the RA and Dec uncertainties of an equatorial position required. */
    public void setUncertaintyRequired(boolean required) {
        // Uncertainties become required only while the equatorial position is current; otherwise
        // the requirement is cleared.
        fEquatorialPosition.setUncertaintyRequired(required && getPosition() == fEquatorialPosition);
    }

    public String getCategory() {
        return fCategory.getValue();
    }

    public List<String> getDescription() {
        return fDescription.getKeywords();
    }

    public String getAlternateName1() {
        return fAltName1.getValue();
    }

    public String getAlternateName2() {
        return fAltName2.getValue();
    }

    public Double getRadialVelocity() {
        return fRadVel.getValue();
    }

    public String getRadialVelocityAsString() {
        return fRadVel.getValueAsString();
    }

    public Double getRedshift() {
        return fRedshift.getValue();
    }

    public String getRedshiftAsString() {
        return fRedshift.getValueAsString();
    }

    public Double getEpoch() {
        return fEpoch.getValue();
    }

    public String getEpochAsString() {
        return fEpoch.getValueAsString();
    }

    public Double getParallax() {
        return fParallax.getValue();
    }

    public String getParallaxAsString() {
        return fParallax.getValueAsString();
    }

    /** RA proper motion in seconds of time per year; null when unset. */
    public Double getRAPM() {
        Double pm = ProperMotion.perYear(fProperMotion.fRAPMValue, fProperMotion.fRAPMUnits);
        // Angle units are divided by 15 to get seconds of time, e.g. 150 mas/yr gives 0.15
        // arcsec/yr, then 0.01 s/yr. A value in "sec/yr" is left unchanged.
        return pm == null || "sec/yr".equals(getRAPMUnitsAsString()) ? pm : Double.valueOf(pm / 15);
    }

    /** Dec proper motion in arcseconds per year; null when unset. */
    public Double getDecPM() {
        return ProperMotion.perYear(fProperMotion.fDecPMValue, fProperMotion.fDecPMUnits);
    }

    /** RA proper motion in seconds of time per year; "" when unset. */
    public String getRAPMString() {
        return getRAPM() == null ? "" : String.valueOf(getRAPM());
    }

    /** Dec proper motion in arcseconds per year; "" when unset. */
    public String getDecPMString() {
        return getDecPM() == null ? "" : String.valueOf(getDecPM());
    }

    public String getRAPMValueAsString() {
        return fProperMotion.fRAPMValue.getValueAsString();
    }

    public String getRAPMUnitsAsString() {
        return fProperMotion.fRAPMUnits.getValueAsString();
    }

    public String getDecPMValueAsString() {
        return fProperMotion.fDecPMValue.getValueAsString();
    }

    public String getDecPMUnitsAsString() {
        return fProperMotion.fDecPMUnits.getValueAsString();
    }

    /** The units as target lists write them, e.g. "MAS/YR"; "" without a value. */
    public String getRAPMUnitsAsFriendlyString() {
        // Depends on whether the value is set, not the units, because the units field always has a
        // default.
        return fProperMotion.fRAPMValue.isSpecified() ? getRAPMUnitsAsString().toUpperCase() : "";
    }

    public String getDecPMUnitsAsFriendlyString() {
        return fProperMotion.fDecPMValue.isSpecified() ? getDecPMUnitsAsString().toUpperCase() : "";
    }

    /** The plate of a GSC1 position; null when not given. */
    public String getPlateId() {
        return fEquatorialPosition.getPlateId();
    }

    public Double getRaUncertaintyArcsec() {
        return fEquatorialPosition.fRAUncertainty.getValue();
    }

    public Double getDecUncertaintyArcsec() {
        return fEquatorialPosition.fDecUncertainty.getValue();
    }

    public Double getRaUncertaintyDegrees() {
        // 1.8" gives 0.0005 degrees.
        return getRaUncertaintyArcsec() == null ? null : getRaUncertaintyArcsec() / 3600;
    }

    public Double getDecUncertaintyDegrees() {
        return getDecUncertaintyArcsec() == null ? null : getDecUncertaintyArcsec() / 3600;
    }

    /** The alternate names, separated by ", "; null when there are none. */
    public String getAlternateNames() {
        String first = getAlternateName1();
        String second = getAlternateName2();
        // Both names unset gives null; only one set gives that name alone.
        return first == null ? second : second == null ? first : first + ", " + second;
    }

    protected String getDomName() {
        return "FixedTarget";
    }

    private TinaField[] getSavedFields() {
        List<TinaField> fields = new ArrayList<TinaField>();
        // Writing and reading both use this list, so their order cannot drift apart.
        Collections.addAll(fields, fProvisionalCoordinates, fCategory, fDescription, fAltName1, fAltName2, fPositionType, fEpoch,
                fParallax, fRadVel, fRedshift);
        Collections.addAll(fields, fProperMotion.getFields());
        return fields.toArray(new TinaField[fields.size()]);
    }

    /** Writes the fields and the current position (an element named after its class). */
    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);
        writeFields(element, getSavedFields());
        // Only the current position is saved; the fields of the other two are lost on save.
        element.addContent(getPosition().getDomElement());
    }

    public void initializeFromDom(Element element) {
        super.initializeFromDom(element);
        readFields(element, getSavedFields());
        for (TargetPosition position : getPositions()) {
            // Each position's element is found by its class's simple name, so renaming a position
            // class stops older files from reading. Every position present in the file is read,
            // not only the current one.
            Element child = element.getChild(position.getClass().getSimpleName());
            if (child != null) {
                position.initializeFromDom(child);
            }
        }
    }
}
