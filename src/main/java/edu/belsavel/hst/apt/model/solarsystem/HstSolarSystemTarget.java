package edu.belsavel.hst.apt.model.solarsystem;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.apt.model.solarsystem.AsteroidSpecification;
import edu.belsavel.apt.model.solarsystem.CometSpecification;
import edu.belsavel.apt.model.solarsystem.ObservingWindowSpec;
import edu.belsavel.apt.model.solarsystem.SolarSystemConstants;
import edu.belsavel.apt.model.solarsystem.StandardTargetSpecification;
import edu.belsavel.apt.model.toolinterfaces.bot.BotSolarSystemTarget;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.targets.SpikeMovingTarget;
import edu.belsavel.apt.mossclient.MossTarget;
import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.HstFluxInformation;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpSolarSystemTarget;
import edu.belsavel.hst.apt.view.HstSolarSystemTargetFormBuilder;
import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.tina.model.fields.CosiTinaField;
import edu.belsavel.tina.model.fields.TinaCosiDate;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;
import edu.belsavel.util.diagnostics.Validater;
import edu.belsavel.util.jdombinding.JdomUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * An HST solar system (moving) target.
 */
public class HstSolarSystemTarget extends SolarSystemTarget implements OpSolarSystemTarget, BotSolarSystemTarget, SpikeMovingTarget, MossTarget {

    static {
        // Runs once, when the class is loaded, so that FormFactory has a form builder for this
        // class before any target editor is requested.
        FormFactory.registerFormBuilder(HstSolarSystemTarget.class, new HstSolarSystemTargetFormBuilder());
    }

    // Constants.
    public static final String WINDOWS = "Windows";
    /**
     * These names serve as field names, as the property lists passed to the validaters and, with
     * spaces removed, as XML element names. For example, "Ephemeris Center" becomes the child
     * element "EphemerisCenter".
     */
    public static final String EPHEMCENTER = "Ephemeris Center";
    public static final String UNCERTAINTY = "Uncertainty";
    public static final String EPHEMUNCERT = "Ephemeris Uncertainty";
    public static final String EPHEMUNCERTUNITS = "Ephemeris Uncertainty Units";
    public static final String ACQUNCERT = "Acquisition Uncertainty";
    public static final String ACQUNCERTUNITS = "Acquisition Uncertainty Units";
    /**
     * The two allowed ephemeris centers are taken from the enum constant names, so the stored
     * value is the enum name as a string. The validaters compare against these strings.
     */
    public static final String EPHEM_HUBBLE = SolarSystemConstants.EARTH_STD_TARGET.HUBBLE.name();
    public static final String EPHEM_EARTH = SolarSystemConstants.LVL1_STD_TARGET.EARTH.name();

    // Fields.
    // Ephemeris Center: field has two allowed values.
    // It is required; EARTH is provided as the default.
    protected ConstrainedString fEphemCenter = new ConstrainedString(this,
            EPHEMCENTER,
            EPHEM_EARTH,
            new String[]{EPHEM_EARTH, EPHEM_HUBBLE});
    /**
     * Added in the constructor as a child of this target and marked embedded; it supplies the
     * window text for display, the DOM and the PROP file.
     */
    protected final HstObservingWindowsContainer fWindows;

    // Ephemeris and Acquisition Uncertainty and corresponding units.
    public static final String UNITS_SECS = "Secs";
    public static final String UNITS_KILOMETERS = "Kilometers";
    public static final String UNITS_ARCSECS = "Arcsec";
    /**
     * Allowed units for each uncertainty. The ephemeris uncertainty takes seconds or kilometers,
     * and the acquisition uncertainty takes arcseconds or kilometers.
     */
    public static final String[] sEPHEM_UNC_UNITS = {UNITS_SECS, UNITS_KILOMETERS};
    public static final String[] sACQ_UNC_UNITS = {UNITS_ARCSECS, UNITS_KILOMETERS};
    /**
     * Each uncertainty is a value field paired with a units field. The validaters require that
     * both or neither be set, and the DOM writer stores the pair as a single attribute named after
     * the units.
     */
    protected final ConstrainedDouble fEphemUncert;
    protected final ConstrainedString fEphemUncertUnits;
    protected final ConstrainedDouble fAcqUncert;
    protected final ConstrainedString fAcqUncertUnits;

    // Flux information.
    private final HstFluxInformation fFlux;

    // MOSS Planning start, end and show windows fields.
    protected final CosiTinaField<Date> fMossPlanningStart;
    protected final CosiTinaField<Date> fMossPlanningEnd;
    /**
     * Holds a Boolean that may be unset (null); getMossShowWindowsFlag maps null to false.
     */
    protected final CosiBooleanField fMossShowWindows;

    // Arrays of fields displayable in Phase I and Phase II.
    protected TinaField[] fPhaseIProperties;
    private final int fPhaseIPropsFluxIndex;
    protected TinaField[] fPhaseIIProperties;
    private final int fPhaseIIPropsFluxIndex;
    /**
     * Number of flux columns spliced into the active column set. It is read once from the flux
     * information in the constructor.
     */
    private final int fNumFluxProperties;

    // Planning Cycle mode MOSS fields.
    protected TinaField<?>[] fPCProperties;
    /**
     * Starts true and is reset by propagateEditingMode. It selects both the column set and the
     * flux insertion point.
     */
    private boolean fIsPhaseI;

    // Validaters.
    protected static Validater sEphemUncCheck;
    /**
     * The validaters are static and shared by all instances. Each one casts the Diagnosable it
     * receives back to this class, and each is attached per instance in the constructor.
     */
    protected static Validater sAcqUncCheck;
    protected static Validater sEphemUncertaintyCheck;
    protected static Validater sEphemSchedulingWarning;
    private static Validater sEndCheck;

    static {
        // A value and its units must be given together.
        sEphemUncCheck = new Validater(new String[]{EPHEMUNCERT, EPHEMUNCERTUNITS},
                "You need to specify both an Uncertainty Value and the Uncertainty Units.", Validater.ERROR) {
            // Flags a value without units or units without a value, with an empty string counting
            // as no units. Example: value 2.0 with units "" gives true; value null with units
            // "Secs" gives true; both unset gives false.
            public boolean requiresDiagnostic(Diagnosable diagnosable) {
                HstSolarSystemTarget target = (HstSolarSystemTarget) diagnosable;
                Double value = target.getEphemerisUncertainty();
                String units = target.getEphemerisUncertaintyUnits();
                boolean hasUnits = units != null && !"".equals(units);
                return (value != null && !hasUnits) || (value == null && hasUnits);
            }

            // Attaches the diagnostic to the value field rather than to the units field.
            public Diagnosable objectForDiagnostic(Diagnosable diagnosable) {
                return ((HstSolarSystemTarget) diagnosable).fEphemUncert;
            }
        };

        // Applies the same both-or-neither rule to the acquisition uncertainty pair.
        sAcqUncCheck = new Validater(new String[]{ACQUNCERT, ACQUNCERTUNITS},
                "You need to specify both an Uncertainty Value and the Uncertainty Units.", Validater.ERROR) {
            public boolean requiresDiagnostic(Diagnosable diagnosable) {
                HstSolarSystemTarget target = (HstSolarSystemTarget) diagnosable;
                Double value = target.getAcquisitionUncertainty();
                String units = target.getAcquisitionUncertaintyUnits();
                boolean hasUnits = units != null && !"".equals(units);
                return (value != null && !hasUnits) || (value == null && hasUnits);
            }

            public Diagnosable objectForDiagnostic(Diagnosable diagnosable) {
                return ((HstSolarSystemTarget) diagnosable).fAcqUncert;
            }
        };

        // HUBBLE-centered ephemeris is only recommended for the Moon.
        sEphemUncertaintyCheck = new Validater(new String[]{"Level 1", "Level 2", EPHEMCENTER},
                "Ephemeris Center: HUBBLE is recommended only when observing a target closer than 3.8 million kilometers.  If the target is farther than that, Ephemeris Center: EARTH is recommended.",
                Validater.WARNING) {
            // Warns when the center is HUBBLE unless Level 1 is exactly "STD=EARTH" and Level 2 is
            // exactly "STD=MOON". Example: EARTH/MOON with HUBBLE gives no warning; Level 1
            // "STD=JUPITER" with HUBBLE gives a warning; an EARTH center never warns.
            public boolean requiresDiagnostic(Diagnosable diagnosable) {
                HstSolarSystemTarget target = (HstSolarSystemTarget) diagnosable;
                return EPHEM_HUBBLE.equals(target.getEphemCenter())
                        && (!"STD=EARTH".equals(target.getLevel1()) || !"STD=MOON".equals(target.getLevel2()));
            }

            public Diagnosable objectForDiagnostic(Diagnosable diagnosable) {
                return ((HstSolarSystemTarget) diagnosable).fEphemCenter;
            }
        };

        sEphemSchedulingWarning = new Validater(new String[]{EPHEMCENTER},
                "Ephemeris will need to be regenerated.",
                "Due to uncertainties in HST's own ephemeris, an HST-centric target ephemeris will have sufficient accuracy for only about 4 weeks into the future.  Consequently, such ephemerides should be regenerated shortly before calendar building time.",
                Validater.WARNING) {
            // Depends on a global mode flag from AptController as well as on the target. The
            // result can therefore change without any edit to this target.
            public boolean requiresDiagnostic(Diagnosable diagnosable) {
                HstSolarSystemTarget target = (HstSolarSystemTarget) diagnosable;
                // This reminder is shown only in BelsaVel mode, and only for a HUBBLE-centered
                // ephemeris.
                return AptController.isBelsavelMode() && EPHEM_HUBBLE.equals(target.getEphemCenter());
            }

            public Diagnosable objectForDiagnostic(Diagnosable diagnosable) {
                return ((HstSolarSystemTarget) diagnosable).fEphemCenter;
            }
        };

        sEndCheck = new Validater(new String[]{"MOSS Planning Start", "MOSS Planning End"},
                "MOSS Planning End time can not be before MOSS Planning Start time.",
                "MOSS Planning End time must be equal to or after MOSS Planning Start time.", Validater.ERROR) {
            // Fires only when both dates are set and the end is strictly earlier than the start.
            // Equal dates pass, and a missing date never triggers it.
            public boolean requiresDiagnostic(Diagnosable diagnosable) {
                HstSolarSystemTarget target = (HstSolarSystemTarget) diagnosable;
                Date start = target.getMossPlanningStart();
                Date end = target.getMossPlanningEnd();
                return end != null && start != null && end.before(start);
            }

            protected Diagnosable objectForDiagnostic(Diagnosable diagnosable) {
                return ((HstSolarSystemTarget) diagnosable).fMossPlanningEnd;
            }
        };
    }

    // Doc Properties layout.
    
    public int getColumnCount() {
        // The inherited column count does not include the flux columns, so their count is added
        // here.
        return super.getColumnCount() + fNumFluxProperties;
    }
    
    @Override
    public TinaField getTinaFieldAt(int column) {
        // The flux columns are inserted at the phase-specific index, and later columns are
        // shifted. Example in Phase II with index 4 and 3 flux columns: columns 0 to 3 come from
        // the base, columns 4 to 6 map to flux properties 0 to 2, and column 7 maps back to base
        // column 4.
        int index = fIsPhaseI ? fPhaseIPropsFluxIndex : fPhaseIIPropsFluxIndex;
        if (column < index) {
            return super.getTinaFieldAt(column);
        }
        if (column < index + fNumFluxProperties) {
            // Subtracting the insertion index gives a 0-based position within the flux property
            // array.
            return getFluxInformation().getProperties()[column-index];
        }
        // Removes the inserted flux columns from the column number so it lines up with the base
        // layout again.
        return super.getTinaFieldAt(column-fNumFluxProperties);
    }

    // Constructor and initializer.
    /**
     * Creates a target with default values.
     */
    public HstSolarSystemTarget() {
        // This field requires that one value in the list is selected and 
        // should not allow an empty selection.
        fEphemCenter.setAllowsNoSelection(false);

        // Observing windows container.
        fWindows = new HstObservingWindowsContainer(this);
        // Adds the windows container as a child element of this target. It is then marked
        // embedded, which getChildren-based lookups such as updateAfterCloning rely on.
        add(fWindows, true);
        fWindows.setEmbedded(true);

        // Ephemeris and acquisition uncertainty
        fEphemUncert = new ConstrainedDouble(this, EPHEMUNCERT);
        // Units start as an empty string, which the validaters and the DOM writer treat as "no
        // units".
        fEphemUncertUnits = new ConstrainedString(this, EPHEMUNCERTUNITS, "", sEPHEM_UNC_UNITS);
        fAcqUncert = new ConstrainedDouble(this, ACQUNCERT);
        fAcqUncertUnits = new ConstrainedString(this, ACQUNCERTUNITS, "", sACQ_UNC_UNITS);

        // Flux information.
        fFlux = new HstFluxInformation();
        add(fFlux, true);

        // MOSS Planning start and end fields.
        fMossPlanningStart = new TinaCosiDate(this, "MOSS Planning Start", false, TinaConstants.sEarliestDate, TinaConstants.sLatestDate);
        // Both dates are optional and are bounded by the application-wide earliest and latest
        // dates. The show-windows flag defaults to false.
        fMossPlanningEnd = new TinaCosiDate(this, "MOSS Planning End", false, TinaConstants.sEarliestDate, TinaConstants.sLatestDate);
        fMossShowWindows = new CosiBooleanField(this, "MOSS Show Windows", false);

        // Lists of properties to be displayed in various Phase / edit modes.
        fPhaseIProperties = new TinaField[]{fNumber, fName};
        fPhaseIPropsFluxIndex = fPhaseIProperties.length;
        fPhaseIIProperties = new TinaField[]{fNumber, fName, fKeyword, fSSTextDescription, fComments, fLevel1Type, fLevel1, fLevel2Type, fLevel2, fLevel3Type, fLevel3, fEphemCenter, fEphemUncert, fEphemUncertUnits, fAcqUncert, fAcqUncertUnits, fMossPlanningStart, fMossPlanningEnd, fMossShowWindows};
        // In Phase II the flux columns go just before the comments field. This index is found by
        // lookup, so moving fComments in the list moves the flux columns with it.
        fPhaseIIPropsFluxIndex = Arrays.asList(fPhaseIIProperties).indexOf(fComments);
        // Reads the flux property count here because getColumnCount and getTinaFieldAt assume it
        // stays constant.
        fNumFluxProperties = getFluxInformation().getProperties().length;

        // PC properties, that is, all the Phase II mode properties
        // that appear in the Planning Cycle mode.
        fPCProperties = new TinaField<?>[]{fMossPlanningStart, fMossPlanningEnd, fMossShowWindows};

        // Get started in Phase I mode.
        fIsPhaseI = true;

        // Validators.
        addValidater(sEndCheck);
        // Attaches the shared static validaters to this instance. The end-date check, the two
        // uncertainty pairing checks and the two ephemeris-center warnings are added here.
        addValidater(sEphemUncCheck);
        addValidater(sAcqUncCheck);
        addValidater(sEphemUncertaintyCheck);
        addValidater(sEphemSchedulingWarning);

        // Help tags.
        setupFixedHelpTags();

        // Complete Cosi initialization.
        Cosi.completeInitialization(this, HstSolarSystemTarget.class);
    }

    /**
     * Construct an instance and initialize its data fields from a DOM element.
     */
    public HstSolarSystemTarget(Element dom) {
        // Runs the full default construction first, including validaters and Cosi setup, and then
        // overwrites the defaults with values from the DOM.
        this();
        // A null element leaves the default values in place, and Cosi initialization is then run
        // again over whatever values the target holds.
        if (dom != null) {
            initializeFromDom(dom);
        }

        // Complete Cosi initialization.
        Cosi.completeInitialization(this, HstSolarSystemTarget.class);
    }

    /**
     * Sets help tags that do not depend on the proposal phase. Keyword and text description share
     * one tag, and each level and its type share one tag.
     */
    protected void setupFixedHelpTags() {
        // Standard help tags.
        fKeyword.setHelpSetAndTag("MTAR_Key", HelpSets.PII_INSTR);
        fSSTextDescription.setHelpSetAndTag("MTAR_Key", HelpSets.PII_INSTR);
        fLevel1.setHelpSetAndTag("MTARPOS_Level1", HelpSets.PII_INSTR);
        fLevel1Type.setHelpSetAndTag("MTARPOS_Level1", HelpSets.PII_INSTR);
        fLevel2.setHelpSetAndTag("MTARPOS_Level2", HelpSets.PII_INSTR);
        fLevel2Type.setHelpSetAndTag("MTARPOS_Level2", HelpSets.PII_INSTR);
        fLevel3.setHelpSetAndTag("MTARPOS_Level3", HelpSets.PII_INSTR);
        fLevel3Type.setHelpSetAndTag("MTARPOS_Level3", HelpSets.PII_INSTR);
        fComments.setHelpSetAndTag("MTAR_Comments", HelpSets.PII_INSTR);

        // Moving target-specific fields.
        fWindows.setHelpSetAndTag("MTAR_Wind", HelpSets.PII_INSTR);
        fEphemCenter.setHelpSetAndTag("MTAR_Ephemeris", HelpSets.PII_INSTR);

        // MOSS-related help tags.
        fMossPlanningStart.setHelpSetAndTag("MOSS_START", HelpSets.PII_INSTR);
        fMossPlanningEnd.setHelpSetAndTag("MOSS_END", HelpSets.PII_INSTR);
        fMossShowWindows.setHelpSetAndTag("MOSS_WINDOWS", HelpSets.PII_INSTR);
    }

    /**
     * Runs as a Cosi constraint, so number and name help tags follow the document's current phase
     * instead of being fixed at construction.
     */
    @CosiConstraint(priority = 0)
    private void setupPhaseDependentHelpTags() {

        // There is nothing to do before the target belongs to a document that has a phase; the
        // tags from an earlier run stay as they are.
        if (getTinaDocument() == null) {
            return;
        }

        if (getTinaDocument().getProposalPhase() == null) {
            return;
        }

        ProposalPhase ph = getTinaDocument().getProposalPhase();

        if (ph == ProposalPhase.PHASE1MODE) {
            fNumber.setHelpSetAndTag("TARGET_NUMBER", HelpSets.CP);
            fName.setHelpSetAndTag("TARGET_NAME", HelpSets.CP);
        } else if (ph == ProposalPhase.PHASE2MODE) {
            fNumber.setHelpSetAndTag("MTAR_Num", HelpSets.PII_INSTR);
            fName.setHelpSetAndTag("MTAR_Name", HelpSets.PII_INSTR);
        }
    }

    // Accessors, mutators, and flux property methods.
    /**
     * Delegate to flux information.
     */
    public String getFluxes() {
        return fFlux.getFluxes();
    }

    /**
     * Delegate to flux information.
     */
    public void setFluxes(String fluxString) {
        fFlux.setFluxes(fluxString);
    }

    /**
     * Fixed display name used for the flux string property.
     */
    public String getFluxesPropertyName() {
        return "Other Fluxes";
    }

    public String getEphemCenter() {
        return fEphemCenter.getValue();
    }

    public void setEphemCenter(String ephemCenter) {
        fEphemCenter.setValue(ephemCenter);
    }

    public String getEphemCenterPropertyName() {
        return EPHEMCENTER;
    }

    public HstObservingWindowsContainer getObservingWindows() {
        return fWindows;
    }

    /**
     * Always allows special requirements and passes only the coordinate-editing choice through.
     */
    public String getWindowsString(boolean bAllowCoordinateEditing) {
        return getWindowsString(true, bAllowCoordinateEditing);
    }

    /**
     * Skips unspecified fields. Otherwise it appends one "Name: value" line, for example "MOSS
     * Show Windows: true" followed by a newline.
     */
    private static void addFieldIfSpecified(CosiTinaField pField, StringBuilder b) {
        if (!pField.isSpecified()) {
            return;
        }
        b.append(pField.getName() + ": " + pField.getValueAsString());
        b.append("\n");
    }

    /**
     * Returns an empty string when none of the three MOSS fields is specified.
     */
    public String getMossPlanningInfo() {
        StringBuilder b = new StringBuilder();
        addFieldIfSpecified(fMossPlanningStart, b);
        addFieldIfSpecified(fMossPlanningEnd, b);
        addFieldIfSpecified(fMossShowWindows, b);
        return b.toString();
    }

    public String getWindowsString(boolean bAllowSpecialRequirements, boolean bAllowCoordinateEditing) {
        return fWindows.getText(bAllowSpecialRequirements, bAllowCoordinateEditing);
    }

    public List<ObservingWindowSpec> getObservingWindowsList() {
        return getChildren(ObservingWindowSpec.class);
    }

    /**
     * Get the value of this field, defaulting to false if necessary.
     */
    public boolean getMossShowWindowsFlag() {
        // Maps an unset flag to false so callers get a primitive boolean.
        if (getMossShowWindows() == null) {
            return false;
        }
        return getMossShowWindows().booleanValue();
    }

    /**
     * The begin/end date names are aliases for the MOSS planning start and end getters.
     */
    public Date getMossPlanningBeginDate() {
        return getMossPlanningStart();
    }

    public Date getMossPlanningEndDate() {
        return getMossPlanningEnd();
    }

    public Double getEphemerisUncertainty() {
        return fEphemUncert.getValue();
    }

    /**
     * Returns the field's own string form, which is also what the DOM writer and the PROP file
     * writer output.
     */
    public String getEphemerisUncertaintyString() {
        return fEphemUncert.toString();
    }

    public void setEphemerisUncertainty(Double value) {
        fEphemUncert.setValue(value);
    }

    /**
     * Passes text straight to the constrained field, which does its own parsing; initializeFromDom
     * uses this path for attribute values.
     */
    public void setEphemerisUncertainty(String value) {
        fEphemUncert.setValue(value);
    }

    public String getEphemerisUncertaintyUnits() {
        return fEphemUncertUnits.getValue();
    }

    public void setEphemerisUncertaintyUnits(String units) {
        fEphemUncertUnits.setValue(units);
    }

    public Double getAcquisitionUncertainty() {
        return fAcqUncert.getValue();
    }

    public String getAcquisitionUncertaintyString() {
        return fAcqUncert.toString();
    }

    public void setAcquisitionUncertainty(Double value) {
        fAcqUncert.setValue(value);
    }

    public void setAcquisitionUncertainty(String value) {
        fAcqUncert.setValue(value);
    }

    public String getAcquisitionUncertaintyUnits() {
        return fAcqUncertUnits.getValue();
    }

    public void setAcquisitionUncertaintyUnits(String units) {
        fAcqUncertUnits.setValue(units);
    }

    public Date getMossPlanningStart() {
        return fMossPlanningStart.getValue();
    }

    public void setMossPlanningStart(final Date date) {
        fMossPlanningStart.setValue(date);
    }

    public Date getMossPlanningEnd() {
        return fMossPlanningEnd.getValue();
    }

    public void setMossPlanningEnd(final Date date) {
        fMossPlanningEnd.setValue(date);
    }

    /**
     * Note: this getter may return null.
     */
    public Boolean getMossShowWindows() {
        return fMossShowWindows.getValue();
    }

    /**
     * Note: this setter accepts null argument value.
     */
    public void setMossShowWindows(Boolean value) {
        fMossShowWindows.setValue(value);
    }

    /**
     * Returns the field array itself and not a copy.
     */
    public TinaField[] getPCProperties() {
        return fPCProperties;
    }

    /**
     * Delegate to flux information.
     */
    public Double getMagnitude() {
        return fFlux.getMagnitude();
    }

    /**
     * Delegate to flux information.
     */
    public Double getMagnitudeUncertainty() {
        return fFlux.getMagnitudeUncertainty();
    }

    /**
     * Delegate to flux information.
     */
    public String getMagnitudePropertyName() {
        return fFlux.getMagnitudePropertyName();
    }

    /**
     * Delegate to flux information.
     */
    public String getMagnitudeUncertaintyPropertyName() {
        return fFlux.getMagnitudeUncertaintyPropertyName();
    }

    @Override
    /**
     * Points the clone's angular separation windows that refer to this target
     * at the clone. The update is queued on the Swing thread.
     */
    public void updateAfterCloning(TinaDocumentElement clone) {

        // The clone is cast to this class, so this method expects the clone to be an
        // HstSolarSystemTarget.
        super.updateAfterCloning(clone);
        final HstSolarSystemTarget newHstTarget = (HstSolarSystemTarget) clone;

        // The repointing runs later on the Swing event thread rather than during the clone call.
        // The clone's windows are read only when that task runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                List<HstDefaultAngularSeparationWindow> angularSeparationWindows = newHstTarget.getObservingWindows().getChildren(HstDefaultAngularSeparationWindow.class);
                for (HstDefaultAngularSeparationWindow window : angularSeparationWindows) {
                    // Matches windows whose first object still holds this original target's UId
                    // and rebinds them to the clone. Windows that refer to other objects are left
                    // alone.
                    if (window.getObject1AsString().equals(getUId())) {
                        window.getObject1FromTarget(newHstTarget);
                    }
                }
            }
        });
    }

    @Override
    public void propagateEditingMode(ProposalPhase phaseMode) {

        super.propagateEditingMode(phaseMode);
        // Only PHASE1MODE counts as Phase I; every other mode uses the Phase II column set and the
        // Phase II flux help tags.
        fIsPhaseI = phaseMode == ProposalPhase.PHASE1MODE;

        fFlux.updateFluxHelpTags(fIsPhaseI ? ProposalPhase.PHASE1MODE : ProposalPhase.PHASE2MODE);
        // fIsPhaseI is updated before setProperties so that getTinaFieldAt already uses the
        // matching flux insertion index.
        TinaField[] properties = fIsPhaseI ? fPhaseIProperties : fPhaseIIProperties;
        setProperties(properties);
    }

    // Support for XML I/O of a Solar System Target.
    /**
     * The names used here must match those used in the DOM produced by initializeDomElement.
     */
    public void initializeFromDom(Element element) {
        super.initializeFromDom(element);

        // MOSS Planning start and end dates, read from child elements if present,
        // otherwise from attributes.
        Element moss_start_el = element.getChild("MOSSPlanningStart");
        // A child element takes precedence over an attribute of the same name. The attribute form
        // is what initializeDomElement writes.
        if (moss_start_el != null) {
            Object date_obj = JdomUtilities.getDateFromElement(moss_start_el);
            // If the child exists but does not parse to a Date, the field keeps its current value
            // and the attribute is not consulted.
            if (date_obj instanceof Date) {
                fMossPlanningStart.setValue((Date) date_obj);
            }
        } else {
            // Without a child element the date comes from the attribute, and the field itself
            // handles a missing attribute.
            fMossPlanningStart.setValueFromString(element.getAttributeValue("MOSSPlanningStart"));
        }
        Element mossEndElement = element.getChild("MOSSPlanningEnd");
        if (mossEndElement != null) {
            Object dateObject = JdomUtilities.getDateFromElement(mossEndElement);
            if (dateObject instanceof Date) {
                fMossPlanningEnd.setValue((Date) dateObject);
            }
        } else {
            fMossPlanningEnd.setValueFromString(element.getAttributeValue("MOSSPlanningEnd"));
        }

        // The show windows flag is stored as an attribute.
        Attribute moss_windows_attr = element.getAttribute("MOSSShowWindows");
        // The flag is changed only when the attribute exists, so a missing attribute keeps the
        // default of false.
        if (moss_windows_attr != null) {
            fMossShowWindows.setValueFromString(moss_windows_attr.getValue());
        }

        // Ephemeris Uncertainty and Units.
        Element eephem = element.getChild(EPHEMUNCERT.replace(" ", ""));
        if (eephem != null) {
            @SuppressWarnings("unchecked")
            Iterator<Attribute> eiter = eephem.getAttributes().iterator();
            // Only the first attribute is read. Its name is the units and its value is the number;
            // for example, an EphemerisUncertainty element with Secs="30.0" yields 30.0 and
            // "Secs".
            if (eiter.hasNext()) {
                Attribute eattribute = eiter.next();
                fEphemUncert.setValue(eattribute.getValue());
                // Sets the units through the public setter, the same path as a user edit.
                setEphemerisUncertaintyUnits(eattribute.getName());
            }
        }

        // Acquisition Uncertainty and Units.
        Element aephem = element.getChild(ACQUNCERT.replace(" ", ""));
        if (aephem != null) {
            @SuppressWarnings("unchecked")
            Iterator<Attribute> aiter = aephem.getAttributes().iterator();
            if (aiter.hasNext()) {
                Attribute aattribute = aiter.next();
                fAcqUncert.setValue(aattribute.getValue());
                setAcquisitionUncertaintyUnits(aattribute.getName());
            }
        }

        // Observing windows.
        Element windows_el = element.getChild(WINDOWS);
        // A missing Windows element leaves the container as constructed.
        if (windows_el != null) {
            fWindows.initializeFromDom(windows_el);
        }

        // Ephemeris center.
        Element ephmcent = element.getChild(EPHEMCENTER.replace(" ", ""));
        // The element text is passed to the constrained field, whose allowed values are EARTH and
        // HUBBLE.
        if (ephmcent != null) {
            fEphemCenter.setValue(ephmcent.getText());
        }

        // Flux info.
        fFlux.initializeFromDom(element.getChild("Fluxes"));
    }

    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);

        // MOSS Planning dates.
        element.setAttribute("MOSSPlanningStart", fMossPlanningStart.getValueAsString());
        // Both planning dates are always written as attributes, even when unspecified, and the
        // field supplies their string form.
        element.setAttribute("MOSSPlanningEnd", fMossPlanningEnd.getValueAsString());

        // The show windows flag is written only when specified.
        if (fMossShowWindows.isSpecified()) {
            // Written only when specified, so an unset flag stays unset when it is read back.
            element.setAttribute("MOSSShowWindows", getMossShowWindows().toString());
        }

        // Flux data is written by the flux object into this same element. The reader takes it back
        // from a "Fluxes" child.
        fFlux.initializeDomElement(element);

        // Observing windows.
        element.addContent(fWindows.getDomElement());

        // Ephemeris Center.
        if (getEphemCenter() != null) {
            // The element name is the property name without spaces, matching the reader.
            element.addContent(new Element(EPHEMCENTER.replace(" ", "")).setText(getEphemCenter()));
        }

        // Ephemeris Uncertainty.
        Double eval = getEphemerisUncertainty();
        String eunits = getEphemerisUncertaintyUnits();
        // Written only when a value and non-empty units are both present, since the units become
        // the attribute name; a lone value or lone units is dropped.
        if (eval != null && eunits != null && !eunits.isEmpty()) {
            element.addContent(new Element(EPHEMUNCERT.replace(" ", "")).setAttribute(eunits, fEphemUncert.toString()));
        }

        // Acquisition Uncertainty.
        Double aval = getAcquisitionUncertainty();
        String aunits = getAcquisitionUncertaintyUnits();
        if (aval != null && aunits != null && !aunits.isEmpty()) {
            element.addContent(new Element(ACQUNCERT.replace(" ", "")).setAttribute(aunits, fAcqUncert.toString()));
        }
    }

    // Support for PROP files
    public void propFileWriter(FileWriter writer) throws IOException {
        // Writes one labelled line per field in a fixed order. Each label is always written, and
        // its value only when present, so empty fields still appear as bare labels.
        try {
            /* Each target field is written as a header followed by
             * the field value, if any. */

            writer.write("\n\n   Target_Number: ");
            if (getNumber() != null) {
                writer.write(getNumber().toString());
            };

            writer.write("\n    Target_Name: ");
            if (getName() != null) {
                writer.write(getName());
            };

            writer.write("\n    Description: ");
            // The keyword is written only when it is non-empty. The text description then follows
            // after a space on the same Description line.
            if (getKeyword() != null && getKeyword().compareTo("") != 0) {
                writer.write(getKeyword());
            };

            // A description without a keyword still starts with a space after the label.
            if (getSSTextDescription() != null) {
                writer.write(" " + getSSTextDescription());
            };

            writer.write("\n       Level_1: ");
            if (getLevel1() != null) {
                writer.write(getLevel1());
            };

            writer.write("\n       Level_2: ");
            if (getLevel2() != null) {
                writer.write(getLevel2());
            };

            writer.write("\n       Level_3: ");
            if (getLevel3() != null) {
                writer.write(getLevel3());
            };

            writer.write("\n        Window: ");
            // Windows come from the container's PROP formatting, not from the display text used by
            // getWindowsString.
            String windows = fWindows.getPropWindowsString();
            if (windows != null) {
                writer.write(windows);
            };

            writer.write("\n Ephem_Center: ");
            if (getEphemCenter() != null) {
                writer.write(getEphemCenter());
            };

            writer.write("\n Ephem_Uncert: ");
            if (getEphemerisUncertainty() != null) {
                writer.write(getEphemerisUncertaintyString());
            };
            if (getEphemerisUncertaintyUnits() != null) {
                // Units are written in their abbreviated output form after the value and are
                // checked for null separately from it.
                writer.write(" " + getOutputAbbreviationUnits(getEphemerisUncertaintyUnits()));
            };

            writer.write("\n   Acq_Uncert: ");
            if (getAcquisitionUncertainty() != null) {
                writer.write(getAcquisitionUncertaintyString());
            };
            if (getAcquisitionUncertaintyUnits() != null) {
                writer.write(" " + getOutputAbbreviationUnits(getAcquisitionUncertaintyUnits()));
            };

            // Magnitude.
            writer.write("\n           Flux: ");
            // Flux values use the flux object's PROP-specific formatting, the same strings the
            // public getPropFile methods return.
            if (fFlux.getPropFileMagnitude() != null) {
                writer.write(fFlux.getPropFileMagnitude());
            };

            // Other fluxes.
            writer.write("\n   Other_Fluxes: ");
            if (fFlux.getPropFileFluxes() != null) {
                writer.write(fFlux.getPropFileFluxes());
            };

            writer.write("\n     Comments: ");
            if (getComment() != null) {
                writer.write(getComment());
            };

        } catch (IOException e) {
            throw e;
        }
    }

    // Support for MOSS files.
    public void writeMossFiles(File directory, String filePrefix) {

        // Products are regenerated only when the inherited up-to-date flag is false and the target
        // belongs to a document.
        if (!fMossUpToDate && (getTinaDocument() != null)) {

            HSTProposalSpecification spec = getTinaDocument();
            // The flag takes whatever the MOSS client reports, so a successful run skips later
            // calls until the flag is cleared again.
            fMossUpToDate = spec.fMossClient.getMossProducts(directory, filePrefix, this);
        }
    }

    /**
     * Convenience method to ensure proper return type.
     */
    @Override
    public HSTProposalSpecification getTinaDocument() {
        // Narrows the inherited document type so that callers, such as writeMossFiles, can reach
        // HST-specific members without casting.
        return (HSTProposalSpecification) super.getTinaDocument();
    }

    /**
     * Delegate to flux information.
     */
    public String getPropFileMagnitude() {
        return fFlux.getPropFileMagnitude();
    }

    /**
     * Delegate to flux information.
     */
    public String getPropFileFluxes() {
        return fFlux.getPropFileFluxes();
    }

    /**
     * Implement OpSolarSystemTarget.
     */
    @Override
    public HstFluxInformation getFluxInformation() {
        // fFlux is assigned in the constructor before any column method can run.
        assert fFlux != null;
        return fFlux;
    }

    private String getPlanet() {
        // Assumes that Level 1 is a standard target. The only caller checks this with instanceof
        // before calling it.
        assert (getLevel1Specification() instanceof StandardTargetSpecification);
        StandardTargetSpecification level1Std = (StandardTargetSpecification) getLevel1Specification();
        return level1Std.getStdBody();
    }

    /**
     * Return true if cycle 20 coordinate restrictions for SS targets are applicable to phase II for the target:
     * 1) GO proposal in Cycle 20 2) phase II 3) asteroid, comet, or standard target MARS/JUPITER/URANUS
     */
    public boolean doCycle20CoordinateRestrictionsPhaseTwoApply() {
        // The proposal is found as the nearest HSTProposalSpecification ancestor. A detached
        // target gets false.
        HSTProposalSpecification hstPropSpec = (HSTProposalSpecification) getFirstAncestor(HSTProposalSpecification.class);
        if (hstPropSpec != null && "GO".equals(hstPropSpec.getProposalInformation().getCategory())
                && hstPropSpec.getProposalInformation().getCycleNumber() == (HSTProposalInformation.CYCLE_20)
                && ProposalPhase.PHASE2MODE == hstPropSpec.getProposalPhase()) {
            // All three proposal conditions must hold first: GO category, cycle 20 and Phase II.
            // Then Level 1 must be an asteroid, a comet, or a standard target whose body is MARS,
            // JUPITER or URANUS.
            if (getLevel1Specification() instanceof AsteroidSpecification
                    || getLevel1Specification() instanceof CometSpecification
                    || (getLevel1Specification() instanceof StandardTargetSpecification
                    && (SolarSystemConstants.LVL1_STD_TARGET.MARS.name().equals(getPlanet()) || SolarSystemConstants.LVL1_STD_TARGET.JUPITER.name().equals(getPlanet())
                    || SolarSystemConstants.LVL1_STD_TARGET.URANUS.name().equals(getPlanet())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Possible warning to user that a visit to a solar system target in the designated coordinate ranges will have more scheduling
     * restrictions. In PII mode as of Cycle20.
     */
    @CosiConstraint
    private void restrictedCoordinateWarningPhaseTwo() {
        // Runs as a Cosi constraint. It passes the result of
        // doCycle20CoordinateRestrictionsPhaseTwoApply as the final argument, which decides
        // whether this warning applies to the target.
        DiagnosticManager.ensureDiagnostic(this,
                "PR.69636.LmittedRADecWarning",
                "",
                Severity.WARNING,
                "This target may fall within a range of RAs that are tightly restricted in\n"
                + "Cycle 20, and may require the SCHED=100 special requirement. See section 4.1.8\n"
                + "of the Call for Proposals to see the complete list of restrictions.",
                "The following restrictions apply to Solar System targets whose target RA is\n"
                + "inside these ranges:\n\n" + "165 < RA < 205 degrees (11h00m < RA < 13h40m)\n"
                + "350 < RA < 75 degrees (23h20m < RA < 5h00m)\n\n"
                + "Note that Mars (February 27 - June 13, 2013), Jupiter (October 13, 2012 - April\n"
                + "25, 2013), and Uranus (all Cycle) are impacted by these restrictions; Saturn,\n"
                + "Neptune, and Pluto are not impacted. For any other moving targets, use the\n"
                + "ephemeris to determine if it is impacted.\n\n"
                + "All visits to targets in either of these ranges MUST have the SCHED 100\n"
                + "special requirement specified to ensure maximum scheduling flexibility. For\n"
                + "details of this requirement, see Section 4.1.8 of the Cycle 20 Call for\n"
                + "Proposals.",
                doCycle20CoordinateRestrictionsPhaseTwoApply());
    }

    public String getDefaultStepInterval() {
        // The step interval is a fixed string; the value and its unit are separated by a space.
        return "7 DAY";
    }

    public Date getSandboxMossEndDate() {
        // All three sandbox methods return null here.
        return null;
    }

    public String getSandboxStepInterval() {
        return null;
    }

    public Date getSandboxMossBeginDate() {
        return null;
    }
    
}
