/*
 * Extends FixedTarget with an HstFluxInformation child, chooses which fields a target shows from
 * the attached document's phase and pure-parallel setting, and writes the target as text in two
 * export layouts. Attaching a document through setTinaDocument, a phase change through
 * propagateEditingMode, and property changes on the region or offset position all lead into
 * setProperties. That method picks a field list, records in fFluxPropertiesIndex where the flux
 * columns go, and rebuilds the form cells. getColumnCount and getTinaFieldAt read that index to
 * splice the flux fields into the column sequence. Methods marked CosiConstraint set help tags,
 * the restricted-RA warning and the uncertainty requirement from document state.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.CoSI.collections.CosiList;
import edu.belsavel.apt.model.EquatorialPosition;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.OffsetPosition;
import edu.belsavel.apt.model.ProposalSpecification;
import edu.belsavel.apt.model.RegionPosition;
import edu.belsavel.apt.model.toolinterfaces.bot.BotFixedTarget;
import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpFixedTarget;
import edu.belsavel.hst.apt.view.HstFixedTargetFormBuilder;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.StringUtils;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public final class HstFixedTarget extends FixedTarget implements OpFixedTarget, BotFixedTarget {

    // registers the special form builder for this class
    static {
        FormFactory.registerFormBuilder(HstFixedTarget.class, new HstFixedTargetFormBuilder());
    }

    /**
     * Builds a target with a circular region position. The cast only holds because
     * setPositionType("Region") has just made the current position a RegionPosition.
     */
    public static HstFixedTarget newRegionTarget() {
        HstFixedTarget fixedTarget = new HstFixedTarget();
        fixedTarget.setPositionType("Region");
        ((RegionPosition)fixedTarget.getPosition()).setRegionType("Circular");
        return fixedTarget;
    }

    /**
     * Flux and magnitude data, added as a child in the constructor. Every magnitude and flux
     * accessor below delegates to it.
     */
    private final HstFluxInformation fFlux;

    protected final TinaField[] fPhaseIProperties;
    protected final TinaField[] fPhaseIIProperties1;
    protected final TinaField[] fPhaseIIMotionProperties;
    protected final TinaField[] fPhaseIIFinalProperties;
    protected TinaField[] fPhaseIIParallelProperties;

    protected final Constraint fPropertiesConstraint;

    // Flux Info; an index of -1 means the flux properties are not shown
    private int fFluxPropertiesIndex;
    /**
     * Fixed once in the constructor, so the flux column count never follows later changes to the
     * flux property array.
     */
    private final int fNumFluxProperties;

    /**
     * Read by matchesOpportunity; this class itself never adds to it.
     */
    protected final List<PureParallelOpportunity> fOpportunityMatches;

    /**
     * Sets help tags that do not depend on phase. The position objects must already exist, because
     * it calls setupHelpTagsHST on each of them.
     */
    private void setupFixedHelpTags() {
        fProvisionalCoordinates.setHelpSetAndTag("Provisional_Coordinates", HelpSets.CP);
        fCategory.setHelpSetAndTag("FTAR_Category", HelpSets.PII_INSTR);
        fComments.setHelpSetAndTag("FTAR_Comments", HelpSets.PII_INSTR);
        fAltName1.setHelpSetAndTag("FTAR_AlterName", HelpSets.PII_INSTR);
        fAltName2.setHelpSetAndTag("FTAR_AlterName", HelpSets.PII_INSTR);
        fProperMotion.fRAPMValue.setHelpSetAndTag(FixedTarget.HelpTags.PROPERMOTION_TAG.toString(), HelpSets.PII_INSTR);
        fProperMotion.fDecPMValue.setHelpSetAndTag(FixedTarget.HelpTags.PROPERMOTION_TAG.toString(), HelpSets.PII_INSTR);
        fParallax.setHelpSetAndTag(FixedTarget.HelpTags.PARALLAX_TAG.toString(), HelpSets.PII_INSTR);
        fRadVel.setHelpSetAndTag(FixedTarget.HelpTags.RAD_VELOCITY_TAG.toString(), HelpSets.PII_INSTR);
        fRedshift.setHelpSetAndTag(FixedTarget.HelpTags.RAD_VELOCITY_TAG.toString(), HelpSets.PII_INSTR);
        fPositionType.setHelpSetAndTag("FTAR_Pos", HelpSets.PII_INSTR);
        fEpoch.setHelpSetAndTag(FixedTarget.HelpTags.EPOCH_TAG.toString(), HelpSets.PII_INSTR);
        fEquatorialPosition.setupHelpTagsHST();
        fRegionPosition.setupHelpTagsHST();
        fOffsetPosition.setupHelpTagsHST();
    }

    /**
     * Number and name help tags depend on phase. If there is no document or no phase, it returns
     * without change, and a phase other than the two tested also leaves the tags as they were.
     */
    @CosiConstraint(priority=0)
    private void setupPhaseDependentHelpTags() {
        if (getTinaDocument() == null) return;
        if (getTinaDocument().getProposalPhase() == null) return;
        TinaDocument.ProposalPhase phase = getTinaDocument().getProposalPhase();
        if (phase == TinaDocument.ProposalPhase.PHASE1MODE) {
            fNumber.setHelpSetAndTag("TARGET_NUMBER", HelpSets.CP);
            fName.setHelpSetAndTag("TARGET_NAME", HelpSets.CP);
        } else if (phase == TinaDocument.ProposalPhase.PHASE2MODE) {
            fNumber.setHelpSetAndTag("FTAR_Num", HelpSets.PII_INSTR);
            fName.setHelpSetAndTag("FTAR_Name", HelpSets.PII_INSTR);
        }
    }

    public HstFixedTarget() {
        // fFlux must be created and added first, because fNumFluxProperties below reads its
        // property array through getFluxInformation.
        fFlux = new HstFluxInformation();
        add(fFlux, true);
        // Starts with the flux columns hidden until setProperties picks a layout.
        fFluxPropertiesIndex = -1;
        fPhaseIProperties = new TinaField[] {
                fNumber, fName, fProvisionalCoordinates};
        fPhaseIIProperties1 = new TinaField[] {
                fNumber, fName, fAltName1,
                fAltName2, fCategory, fDescription, fPositionType};
        fPhaseIIMotionProperties = new TinaField[] {
                fProperMotion.fRAPMValue, fProperMotion.fRAPMUnits,
                fProperMotion.fDecPMValue, fProperMotion.fDecPMUnits, fEpoch, fParallax};
        fPhaseIIFinalProperties = new TinaField[] {
                fRadVel, fRedshift, fComments};
        // Number and name, followed by the region's combined coordinates-and-radius field.
        fPhaseIIParallelProperties = (TinaField[])ArrayUtils.addArrays(new TinaField[] {
                fNumber, fName}, new TinaField[][] {
                fRegionPosition.getCoordinatesAndRadiusField()});
        fNumFluxProperties = getFluxInformation().getProperties().length;

        this.fOpportunityMatches = CosiList.vector();

        /*
         * Recomputes the displayed properties whenever a document is attached
         */
        fPropertiesConstraint = new Constraint(this, "Target Properties") {
            @Override
            public void run() {
                if (getTinaDocument() != null) {
                    setProperties();
                }
            }
        };
        Propagator.addConstraint(fPropertiesConstraint);

        // Equatorial is the default position type. A DOM load or newRegionTarget can replace it
        // afterward.
        setPositionType("Equatorial");

        setupFixedHelpTags();

        Cosi.completeInitialization(this, HstFixedTarget.class);
    }

    public HstFixedTarget(Element element) {
        // Runs the full default setup first. A null element gives a default target that still gets
        // the listeners below.
        this();
        if (element != null) initializeFromDom(element);

        // Only this constructor registers these listeners. When the region or offset position
        // reports a "Properties" change, the field layout is rebuilt, for example when the offset
        // position's shown fields change.
        fRegionPosition.addPropertyChangeListener("Properties", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setProperties();
            }
        });

        fOffsetPosition.addPropertyChangeListener("Properties", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setProperties();
            }
        });

        // Called again here, after the DOM data and listeners are in place, although this() has
        // already called it once.
        Cosi.completeInitialization(this, HstFixedTarget.class);
    }

    @Override
    public void propagateEditingMode(TinaDocument.ProposalPhase phase) {
        super.propagateEditingMode(phase);
        boolean isPhase1 = (phase == TinaDocument.ProposalPhase.PHASE1MODE);
        // Every phase other than PHASE1MODE, including null, gives the flux help tags the Phase II
        // set.
        fFlux.updateFluxHelpTags(isPhase1 ? TinaDocument.ProposalPhase.PHASE1MODE : TinaDocument.ProposalPhase.PHASE2MODE);
        setProperties();
        // Resets offset coordinates after the layout is rebuilt. This applies only when the
        // current position is an OffsetPosition.
        if (fPosition.get() instanceof OffsetPosition)
            ((OffsetPosition)fPosition.get()).resetCoordinates();
    }

    public String getFluxes() {
        return fFlux.getFluxes();
    }

    public void setFluxes(String fluxes) {
        fFlux.setFluxes(fluxes);
    }

    /**
     * Display label paired with getFluxes and setFluxes.
     */
    public String getFluxesPropertyName() {
        return "Other Fluxes";
    }

    protected void setProperties() {
        boolean isPhase1 = false;
        boolean isPureParallel = false;
        TinaDocument doc = getTinaDocument();
        if (doc != null) {
            isPhase1 = (doc.getProposalPhase() == TinaDocument.ProposalPhase.PHASE1MODE);
            isPureParallel = ((ProposalSpecification)getTinaDocument()).getProposalInformation().getPureParallelProposal();
        }
        if (isPhase1) {
            fFluxPropertiesIndex = fPhaseIProperties.length;
            setProperties(fPhaseIProperties);
            fFlux.setActive(true);
        } else if (isPureParallel) {
            // -1 hides the flux columns, and the flux object is turned off for pure-parallel
            // targets.
            fFluxPropertiesIndex = -1;
            setProperties(fPhaseIIParallelProperties);
            fFlux.setActive(false);
        } else {
            TinaField[] properties;
            // Offset positions leave out the motion fields, so the list runs fPhaseIIProperties1,
            // the position's fields, then fPhaseIIFinalProperties.
            if (isOffsetPosition()) {
                properties = (TinaField[])ArrayUtils.addArrays(fPhaseIIProperties1, new TinaField[][] {
                        fPosition.get().getProperties(), fPhaseIIFinalProperties});
            } else {
                properties = (TinaField[])ArrayUtils.addArrays(fPhaseIIProperties1, new TinaField[][] {
                        fPosition.get().getProperties(), fPhaseIIMotionProperties, fPhaseIIFinalProperties});
            }
            // The flux columns go where the RA proper-motion value sits, pushing the motion fields
            // after them. For an offset position that field is absent, indexOf returns -1, and the
            // flux columns are hidden even though fFlux stays active.
            fFluxPropertiesIndex = Arrays.asList(properties).indexOf(fProperMotion.fRAPMValue);
            setProperties(properties);
            fFlux.setActive(true);
        }
        // Runs last, so the form is rebuilt from the list just set.
        setFormCells();
    }

    @Override
    public void setTinaDocument(TinaDocument document) {
        // The superclass runs first so getTinaDocument returns the new document in the calls
        // below. A null document leaves the current layout as it is.
        super.setTinaDocument(document);
        if (document != null) {
            propagateEditingMode(document.getProposalPhase());
            configurePositionProperties();
            // Runs again after configurePositionProperties, so the final layout reflects any
            // position fields that call changed.
            setProperties();
        }
    }

    /**
     * Accepts only 1 or 2. The null-document check comes first, so isPhase(3) on a detached target
     * returns false instead of throwing.
     */
    public boolean isPhase(int number) {
        TinaDocument document = getTinaDocument();
        if (document == null) return false;
        TinaDocument.ProposalPhase phase = document.getProposalPhase();
        switch (number) {
            case 1: return (TinaDocument.ProposalPhase.PHASE1MODE == phase);
            case 2: return (TinaDocument.ProposalPhase.PHASE2MODE == phase);
            default: throw new IllegalArgumentException("Phase must be 1 or 2.");
        }
    }

    /**
     * Returns true if the HST proposal has the Pure Parallel option selected,
     * returns false otherwise.
     *
     * @return True or False if the HST proposal has the Pure Parallel option
     * selected.
     */
    public boolean isPureParallel() {
        TinaDocument document = getTinaDocument();
        if (document == null) return false;
        return ((ProposalSpecification)document).isPureParallel();
    }

    /**
     * Always true here, so propFileWriter writes the Reference_Frame line for every non-offset
     * position.
     */
    @Override
    public boolean useReferenceFrame() {
        return true;
    }

    /**
     * Writes one fixed-width row (number, name, description, coordinates, frame, velocity or
     * redshift, flux) in columns of 3, 12, 23, 32, 8, 8 and 39. Optional reference-frame, comment
     * and motion lines follow.
     */
    public void listproFileWriter(ExportListpro exportfile) throws IOException {
        String targnumS = this.getNumber().toString();
        String targname = this.getName();
        String targdesc = "";
        String posframe = "J2000";
        if (this.getCategory() != null) {
            targdesc = this.getCategory();
        }

        if (this.getDescription() != null) {
            Iterator<String> it = this.getDescription().iterator();
            while (it.hasNext()) {
            	// Joins the category and the description items with ", ". For example, category
            	// "STAR" with items "A" and "B" gives "STAR, A, B". With no category, the first
            	// item has no leading comma because targdesc is still empty.
            	targdesc = (targdesc.isEmpty() ? "" : targdesc + ", ") + it.next().toString();
            }
        }
        targdesc = targdesc.trim();
        String coord = getPosition().getPositionString();
        String rvorz = "";
        // Radial velocity wins. Redshift is written only when the velocity string is null or
        // empty.
        if ((this.getRadialVelocityAsString() != null) && (!(this.getRadialVelocityAsString().isEmpty()))) {
            rvorz = "V = " + this.getRadialVelocityAsString();
        } else if ((this.getRedshiftAsString() != null) && (!(this.getRedshiftAsString().isEmpty()))) {
            rvorz = "Z = " + this.getRedshiftAsString();
        }
        String flux = "";
        if (fFlux.getPropFileMagnitude() != null) {
            flux = fFlux.getPropFileMagnitude();
        }
        // Magnitude and other fluxes share one column, joined by a single space.
        if (fFlux.getPropFileFluxes() != null) {
            flux = flux + " " + fFlux.getPropFileFluxes();
        }

        String[] targetStrings = {targnumS, targname, targdesc, coord, posframe, rvorz, flux};
        int[] colLengths = {3,12,23,32,8,8,39};
        StringBuffer sb = StringUtils.getColumnatedStrings(targetStrings, colLengths);

        // Tests getReferenceFrame but prints the position's own proposal-file form of the frame.
        if (this.getReferenceFrame() != null) {
            sb.append("    Reference Frame: ");
            sb.append(getPosition().getPropFileReferenceFrame());
        }

        if (this.getComment() != null) {
            String origin = "";
            String commentS = "Comments:";
            String comment = this.getComment();
            String[] comStrings = {origin, commentS, comment};
            // The empty 3-wide first column indents the comment row under the target row.
            int[] comColLengths = new int[] {3, 9, 59};

            StringBuffer comSb = StringUtils.getColumnatedStrings(comStrings, comColLengths);
            sb.append("\n" + comSb.toString());
        } else {
        	sb.append("\n");
        }

        // The motion block appears only for non-offset positions when at least one of epoch, RA
        // motion, Dec motion or parallax is non-empty. The empty ones then print as "0.0".
        if ( !isOffsetPosition() && (!(this.getEpochAsString().isEmpty()) || !(this.getRAPMString().isEmpty()) ||
                    !(this.getDecPMString().isEmpty()) || !(this.getParallaxAsString().isEmpty())) ) {

            sb.append("\n   Epoch of Position    RA proper motion (seconds of time/yr)    DEC Proper Motion (arcsec/yr)    Annual Parallax (arcsec)\n");

            sb.append(String.format("   %-20s %-40s %-32s %-24s%n",
                    this.getEpochAsString().isEmpty() ? "0.0" : this.getEpochAsString(),
                    this.getRAPMString().isEmpty() ? "0.0" : this.getRAPMString(),
                    this.getDecPMString().isEmpty() ? "0.0" : this.getDecPMString(),
                    this.getParallaxAsString().isEmpty() ? "0.0" : this.getParallaxAsString()));


        }
        exportfile.write(sb.toString());
    }

    /**
     * Writes the target as labelled keyword lines. The labels are padded so their colons line up.
     * A label line is written even when its value is null, except where a block is skipped as a
     * whole.
     */
    public void propFileWriter(FileWriter exportfile) throws IOException {
        boolean needsComma = false;
        boolean nameWritten = false;
        String position = getPositionType();
        try {
            exportfile.write("\n\n  Target_Number: ");
            if (this.getNumber() != null) exportfile.write(this.getNumber().toString());
            exportfile.write("\n    Target_Name: ");
            if (this.getName() != null) exportfile.write(this.getName());
            exportfile.write("\nAlternate_Names: ");
            if (this.getAlternateName1() != null) {
                exportfile.write(this.getAlternateName1());
                nameWritten = true;
            }
            // The second alternate name is written only if the first one was, after a comma.
            if ((this.getAlternateName2() != null) && (nameWritten == true)) {
                exportfile.write(", ");
                exportfile.write(this.getAlternateName2());
            }
            exportfile.write("\n    Description: ");
            if (this.getCategory() != null) {
                exportfile.write(this.getCategory());
                needsComma = true;
            }
            if (this.getDescription() != null) {
                Iterator<String> it = this.getDescription().iterator();
                while (it.hasNext()) {
                    if (needsComma) exportfile.write(", ");
                    String item = it.next();
                    exportfile.write(item);
                    needsComma = true;
                }
            }

            // Dispatches on the position type string. A type other than the three named writes no
            // position block.
            if ((position != null) && (getPosition() != null)) {
                if (position.equals("Equatorial")) ((EquatorialPosition)getPosition()).propFileWriter(exportfile);
                else if (position.equals("Region")) ((RegionPosition)getPosition()).propFileWriter(exportfile);
                else if (position.equals("Offset")) ((OffsetPosition)getPosition()).propFileWriter(exportfile);
            }

            exportfile.write("\n        Equinox: J2000");

            // Offset positions get no Reference_Frame line.
            if (useReferenceFrame() && !isOffsetPosition()) {
                exportfile.write("\nReference_Frame: ");
                if (getReferenceFrame() != null) exportfile.write(getPosition().getPropFileReferenceFrame());
            }
            exportfile.write("\n        RV_or_Z: ");
            // Unlike listproFileWriter, this tests the values themselves rather than their
            // strings. Velocity still takes precedence over redshift.
            if (this.getRadialVelocity() != null) {
                exportfile.write("V = " + this.getRadialVelocityAsString() + "");
            } else if (this.getRedshift() != null) {
                exportfile.write("Z = " + this.getRedshiftAsString() + "");
            }
            // Offset positions also leave out the whole proper-motion, epoch and parallax block.
            if (!isOffsetPosition()) {
                exportfile.write("\n          RA_PM: ");
                if (this.getRAPMValueAsString() != null) exportfile.write(this.getRAPMValueAsString());
                exportfile.write("\n    RA_PM_Units: ");
                if (this.getRAPMUnitsAsString() != null) exportfile.write(this.getRAPMUnitsAsString());
                exportfile.write("\n         Dec_PM: ");
                if (this.getDecPMValueAsString() != null) exportfile.write(this.getDecPMValueAsString());
                exportfile.write("\n   Dec_PM_Units: ");
                if (this.getDecPMUnitsAsString() != null) exportfile.write(this.getDecPMUnitsAsString());
                exportfile.write("\n          Epoch: ");
                if (this.getEpoch() != null) exportfile.write(this.getEpochAsString());
                exportfile.write("\nAnnual_Parallax: ");
                if (this.getParallax() != null) exportfile.write(this.getParallaxAsString());
            }
            exportfile.write("\n           Flux: ");
            if (fFlux.getPropFileMagnitude() != null) exportfile.write(fFlux.getPropFileMagnitude());
            exportfile.write("\n   Other_Fluxes: ");
            if (fFlux.getPropFileFluxes() != null) exportfile.write(fFlux.getPropFileFluxes());
            exportfile.write("\n       Comments: ");
            if (this.getComment() != null) exportfile.write(this.getComment());
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * True only when the list already contains opp, as judged by the list's contains.
     */
    public boolean matchesOpportunity(PureParallelOpportunity opp) {
        return fOpportunityMatches.contains(opp);
    }

    //
    // (de)serialization
    //

    @Override
    public void initializeFromDom(Element itemDom) {
        // The superclass state loads before the flux data, which is read from the "Fluxes" child
        // element.
        super.initializeFromDom(itemDom);
        fFlux.initializeFromDom(itemDom.getChild("Fluxes"));
    }

    @Override
    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);
        // The flux data is written into the same element after the superclass content.
        this.fFlux.initializeDomElement(element);
    }

    //
    // Other Fluxes
    //

    @Override
    public int getColumnCount() {
        // The flux columns add to the count only while a layout has placed them, that is, while
        // the index is not -1.
        if (fFluxPropertiesIndex == -1) {
            return super.getColumnCount();
        } else {
            return super.getColumnCount() + fNumFluxProperties;
        }
    }

    @Override
    public TinaField getTinaFieldAt(int index) {
        if (fFluxPropertiesIndex == -1) {
            return super.getTinaFieldAt(index);
        } else {
            // Splits the index into three ranges. For example, with fFluxPropertiesIndex 3 and
            // four flux properties, indexes 0 to 2 come from the superclass, 3 to 6 map to flux
            // properties 0 to 3, and 7 maps back to superclass index 3.
            if (index < fFluxPropertiesIndex) {
                return super.getTinaFieldAt(index);
            } else if (index < fFluxPropertiesIndex + fNumFluxProperties) {
                return getFluxInformation().getProperties()[index - fFluxPropertiesIndex];
            } else {
                return super.getTinaFieldAt(index - fNumFluxProperties);
            }
        }
    }

    //
    // Magnitude
    //

    public Double getMagnitude() {
        // Each magnitude accessor below hands off directly to fFlux.
        return fFlux.getMagnitude();
    }

    public String getMagnitudeString() {
        return fFlux.getMagnitudeString();
    }

    public void setMagnitude(String magnitude) {
        fFlux.setMagnitude(magnitude);
    }

    public Double getMagnitudeUncertainty() {
        return fFlux.getMagnitudeUncertainty();
    }

    public String getMagnitudeUncertaintyString() {
        return fFlux.getMagnitudeUncertaintyString();
    }

    public void setMagnitudeUncertainty(String magnitudeUncertainty) {
        fFlux.setMagnitudeUncertainty(magnitudeUncertainty);
    }

    public String getMagnitudePropertyName() {
        return fFlux.getMagnitudePropertyName();
    }

    public String getMagnitudeUncertaintyPropertyName() {
        return fFlux.getMagnitudeUncertaintyPropertyName();
    }

    @Override
    public HstFluxInformation getFluxInformation() {
        return fFlux;
    }

    @Override
    public HstFixedTarget getOffsetFromTarget() {
        // The covariant return casts the superclass result. A non-HstFixedTarget offset source
        // would throw ClassCastException.
        return (HstFixedTarget)super.getOffsetFromTarget();
    }


    public boolean doCycle20CoordinateRestrictionsApply() {
        // True when the RA in degrees lies strictly between 165 and 205, or above 350, or below
        // 75. For example, RA 180 and RA 10 are restricted, while RA 100 and RA 205 are not. Null
        // coordinates give false.
        if (getCoordinates() != null &&
                ((165.0 < getCoordinates().ra().inDegrees() && getCoordinates().ra().inDegrees() < 205.0) ||
                        350.0 < getCoordinates().ra().inDegrees() || getCoordinates().ra().inDegrees() < 75.0)) {
            return true;
        }

        return false;
    }

    public boolean doCycle20CoordinateRestrictionsPhaseOneApply() {

        // Looks up the nearest HSTProposalSpecification ancestor. With none, the result is false.
        HSTProposalSpecification propSpec = (HSTProposalSpecification) getFirstAncestor(HSTProposalSpecification.class);
        // All four conditions must hold: GO category, cycle number equal to CYCLE_20, Phase I, and
        // an RA inside the ranges above.
        if (propSpec != null && "GO".equals(propSpec.getProposalInformation().getCategory()) && propSpec.getProposalInformation().getCycleNumber().intValue() == HSTProposalInformation.CYCLE_20
                && TinaDocument.ProposalPhase.PHASE1MODE == propSpec.getProposalPhase()
                && doCycle20CoordinateRestrictionsApply()) {
            return true;
        }
        return false;
    }

    /**
     * Runs at priority 20. The final argument decides whether this warning applies to the
     * provisional-coordinates field.
     */
    @CosiConstraint(priority=20)
    private void restrictedCoordinatePhaseOneWarning() {
        DiagnosticManager.ensureDiagnostic(fProvisionalCoordinates, "PR.69636.LmittedRADecWarning",
                "", Severity.WARNING,
                "This target falls within a range of RAs that are tightly restricted in Cycle 20. See section 4.1.8 of the Call for Proposals to see the complete list of restrictions.",
                "The following restrictions apply to fixed and Solar System targets whose target RA is inside these ranges:\n" +
                        "\n" +
                        "165 < RA < 205 degrees (11h00m < RA < 13h40m)\n" +
                        "350 < RA < 75 degrees (23h20m < RA < 5h00m)\n" +
                        "\n" +
                        "Note that Mars (February 27 - June 13, 2013), Jupiter (October 13, 2012 - April 25, 2013), and Uranus (all Cycle) are impacted by " +
                        "these restrictions; Saturn, Neptune, and Pluto are not impacted.  For any other moving targets, use the ephemeris to determine " +
                                "if it is impacted.\n" +
                        "\n" +
                        "a)Users are restricted to a maximum of 30 orbits per proposal within each RA range.\n" +
                        "\n" +
                        "b)Observations of targets in these ranges MUST have the 'Increase Scheduling Flexibility' flag checked.\n" +
                        "\n" +
                        "c)Orbit allocation requests for these observations must be computed using the Large visibility column (minimum visibility) in the Orbital Visibility Table of the HST Primer.\n" +
                        "\n" +
                        "d)For details of this requirement, see Section 4.1.8 of the Cycle 20 Call for Proposals.",
                doCycle20CoordinateRestrictionsPhaseOneApply()
                );
    }

    /**
     * Uncertainty is required only when some exposure in any visit uses the instrument "COS" and
     * targets this object, with the match judged by this target's equals.
     */
    @CosiConstraint
    private void checkForRequiredUncertainty() {
        
      HSTProposalSpecification doc = (HSTProposalSpecification) getTinaDocument();
      if( doc != null ) {
          Iterator<VisitSpecification> visiterator = doc.getVisits().getVisits().iterator();
          while(visiterator.hasNext()) {
              Iterator<ExposureSpecification> expiterator = visiterator.next().getExposures().iterator();
              while(expiterator.hasNext()) {
                  ExposureSpecification exp = expiterator.next();
                  if( "COS".equals(exp.getInstrument()) &&
                      equals(exp.getTarget())) {
                      setUncertaintyRequired(true);
                      // Returns at the first match so the false default below is not applied.
                      return;
                  }
              }
          }
      }      
      // Reached with no document, or when no COS exposure refers to this target.
      setUncertaintyRequired(false);
    }

}
