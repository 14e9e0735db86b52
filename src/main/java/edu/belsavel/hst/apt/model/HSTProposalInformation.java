/*
 * Holds the top-level information of a Hubble proposal: phase, category, cycle, Phase 2 ID and
 * edit number, plus the Phase 1, Phase 2, orbit-estimate and question elements beneath it. The
 * constructor builds the constrained fields and wires listeners and constraints. Changes to the
 * phase or category reset the legal cycle values, and changes to the ID, category or cycle
 * recompute the Phase 2 proposal size through a pluggable ProposalSizeProvider. Switching phase
 * goes through propagateEditingMode to configureCategories, which swaps the legal category list
 * and the set of visible properties. The same fields are read from and written to a DOM element
 * and exported as prop-file and listpro text.
 */
package edu.belsavel.hst.apt.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.CoInvestigator;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.PrincipalInvestigator;
import edu.belsavel.apt.model.BelsavelProposalInformation;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableProposalInformation;
import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpProposalInformation;
import edu.belsavel.hst.apt.view.HstProposalInformationFormBuilder;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.StringUtils;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticConstraint;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.MultiObjectValidater;
import edu.belsavel.util.diagnostics.Severity;

import gov.nasa.gsfc.util.MessageLogger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

public class HSTProposalInformation extends BelsavelProposalInformation implements PropertyChangeListener, OpProposalInformation, SubmittableProposalInformation {

    // Cycle numbers
    public static int CYCLE_21 = 21;
    public static int CYCLE_20 = 20;
    /**
     * These cycle constants are not final; getAbstractMaxLength compares the proposal's cycle
     * against CYCLE_19 to decide whether the abstract limit applies.
     */
    public static int CYCLE_19 = 19;

    // Field names
    public static final String CYCLE = "Cycle";
    /**
     * Seeds the cycle lists in the constructor. It is the only Phase 1 cycle, and together with
     * its predecessor (21 - 1 = 20) it forms the GO/DD cycle list. It is also the cycle value a
     * new proposal starts with.
     */
    public static final String CURRENT_CYCLE = "21";
    public static String PHASE = "Proposal Phase";
    public static final String PHASE2ID = "Phase II ID";
    public static final String CATEGORY = "Category";
    public static final String SNAP_CATEGORY = "SNAP";
    public static final String GO_CATEGORY = "GO";
    
    // Multi Cycle Treasury Information
    private static final List<String> MULTI_CYCLE_TREASURY_PHASES = new ArrayList<String>(Arrays.asList(new String[] { "18" }));

    // Categories
    private static final List<String> PHASE1CATEGORIES = ImmutableList.of(
        Phase1Category.GO.toString(),
        Phase1Category.SNAP.toString(),
        Phase1Category.AR.toString(),
        Phase1Category.DD.toString()
    );

    /**
     * Calibration categories. Together with SNAP and ENG_CATEGORIES they make up
     * EXEMPT_CATEGORIES. They are offered as Phase 2 choices only in BelsaVel mode, and because
     * they start with "CAL", selecting one turns on restricted availability in propertyChange.
     */
    private static final List<String> CAL_CATEGORIES =
            ImmutableList.of("CAL/NIC", "CAL/STIS", "CAL/ACS", "CAL/AST", "CAL/OS", "CAL/COS", "CAL/OTA",
                    "CAL/WFC3");

    /**
     * Engineering categories. These are kept even when they are not being
     * shown in the pop-up.
     */
    private static final List<String> ENG_CATEGORIES =
            ImmutableList.of("ENG/NIC", "ENG/STIS", "ENG/ACS", "ENG/FGS", "ENG/AST", "ENG/COS", "ENG/SC",
                    "ENG/OTA", "ENG/WFC3");

    
    /**
     * Categories which are "external"; the GTO categories are included in this set.
     */
    private static final List<String> EXTERNAL_CATEGORIES =
            ImmutableList.of("GO", "SNAP", "GO/DD", "NASA", "GTO/COS", "GTO/ACS");

    /**
     *  Categories whose Phase 2 proposal size is always EXEMPT.
     */
    public static final List<String> EXEMPT_CATEGORIES = ImmutableList.<String>builder()
                                                                      .add("SNAP")
                                                                      .addAll(CAL_CATEGORIES)
                                                                      .addAll(ENG_CATEGORIES)
                                                                      .build();
    /**
     * Assigned exactly once, in the static block below, from the mode reported by AptController
     * when the class is loaded; a later mode change does not alter it.
     */
    private static List<String> PHASE2CATEGORIES;
    static {
        // Only BelsaVel mode offers the calibration and engineering categories in Phase 2. Otherwise
        // only the external categories are offered.
        if (AptController.isBelsavelMode()) {
            // The order of the addAll calls fixes the list order: external categories first, then
            // calibration, then engineering.
            PHASE2CATEGORIES =
                    ImmutableList.<String>builder().addAll(EXTERNAL_CATEGORIES)
                                                   .addAll(CAL_CATEGORIES)
                                                   .addAll(ENG_CATEGORIES)
                             .build();

        } else
            PHASE2CATEGORIES = EXTERNAL_CATEGORIES;
    }

    /**
     * Static and shared by every instance. It starts as the Phase 2 list, and configureCategories
     * reassigns it whenever an instance switches phase, so the most recent switch decides which
     * list it holds.
     */
    private static List<String> CATEGORIES = PHASE2CATEGORIES;

    // The default Proposal Size provider
    public static final ProposalSizeProvider PROVIDED_BY_STATUS_SERVER = new ProposalSizeProvider() {
        @Override
        public Phase2ProposalInformation.Phase2ProposalSize getProposalSize(final int proposalId, final int cycleNumber) {
            // Asks the status server for the orbits of this proposal and its same-cycle relatives,
            // then maps that count and the cycle to a size with calculatePhaseIIProposalSize.
            try {
                // Get the orbit count for this proposal plus other same cycle relatives as
                // determined on the status server
                final int orbitsForProposalAndThisCycleRelatives = APTServers.hstStatus(false).getOrbitsForProposalAndThisCycleRelatives(proposalId);
                MessageLogger.getInstance().writeDebug(this, "Proposal " + proposalId + " and its same cycle relatives have " + orbitsForProposalAndThisCycleRelatives + " orbits allocated");

                // Convert it to a compatible Phase2ProposalSize
                return Phase2ProposalInformation.calculatePhaseIIProposalSize(orbitsForProposalAndThisCycleRelatives, cycleNumber);
            } catch (final RemoteException e) {
                // A RemoteException is printed and turned into UNKNOWN, so a failed server call
                // never propagates out of updateProposalSize.
                e.printStackTrace();
                return Phase2ProposalInformation.Phase2ProposalSize.UNKNOWN;
            }
        }
    };

    /**
     * Calculates the Phase 2 proposal size for a proposal ID and cycle number.
     */
    public interface ProposalSizeProvider {
        /**
         * Called from updateProposalSize only when the category is not exempt and a Phase 2 ID is
         * set. A null return is treated as UNKNOWN there.
         */
        public Phase2ProposalInformation.Phase2ProposalSize getProposalSize(final int proposalId, final int cycleNumber);
    }

    /**
     * Enum of phase 1 categories and common information.
     * Use this enum if the category is known to be phase 1.
     */
    public enum Phase1Category {
        /**
         * Each constant carries the serialized category name and a default proprietary period.
         * calculateDefaultProprietaryPeriod returns that period as a string, for example "12" for
         * GO and SNAP and "0" for AR.
         */
        GO("GO", 12),
        SNAP("SNAP", 12),
        AR("AR", 0),
        /**
         * The name is "GO/DD" rather than "DD", and getPhase1CategoryAsEnum matches category
         * strings against this name, so only "GO/DD" maps to DD.
         */
        DD("GO/DD", 0);

        private final String name;
        private final Integer defaultProprietaryPeriod;

        private Phase1Category(String name, Integer defaultProprietaryPeriod) {
            this.name = name;
            this.defaultProprietaryPeriod = defaultProprietaryPeriod;
        }

        /**
         * @return The name of the category, i.e. 'GO'.
         */
        public String getName() {
            return name;
        }

        /**
         * @return The default proprietary period for the category.
         */
        public Integer getDefaultProprietaryPeriod() {
            return defaultProprietaryPeriod;
        }

        @Override
        public String toString() {
            // Returning the name means PHASE1CATEGORIES, which is built from toString, holds
            // "GO/DD" for DD, the same string fCategory stores.
            return name;
        }
    }

    // Subordinates
    protected final List<String> fPhase1Cycles = new Vector<>();
    /**
     * Cycles offered in Phase 1 for the GO/DD category: the previous and current cycle, filled in
     * by the constructor.
     */
    protected final List<String> fPhase1CyclesDD = new Vector<>();
    /**
     * Cycles offered in Phase 2, "9" through "21" in ascending order, filled in by the
     * constructor.
     */
    protected final List<String> fPhase2Cycles = new Vector<>();
    /**
     * Legal values of the phase selection: Phase 1 mode and Phase 2 mode, in that order.
     */
    protected final List<TinaDocument.ProposalPhase> fEditingModes;
    protected final Phase1ProposalInformation fPhase1ProposalInformation;
    protected final Phase1OrbitEstimates fOrbitEstimates;
    protected final Phase2ProposalInformation fPhase2ProposalInformation;

    // Proposal phase
    protected final CosiConstrainedSelection<TinaDocument.ProposalPhase> fPhase;

    // Category of proposal
    protected final CosiConstrainedSelection<String> fCategory;

    // Cycle of proposal
    protected final HstCosiConstrainedSelection<String> fCycle;

    // Properties
    protected final ConstrainedInt fPhase2ID;

    /**
     * Source of the Phase 2 size for non-exempt proposals that have an ID. The constructor rejects
     * a null provider through checkNotNull.
     */
    private final ProposalSizeProvider fProvider;

    // Attribute groups
    protected final ProposalQuestions fQuestions;
    /**
     * The Phase 1 group has only title, abstract, category and cycle. configureCategories appends
     * category-dependent Phase 1 fields to it.
     */
    protected final TinaField[] fPhase1Properties;
    /**
     * The Phase 2 group adds the Phase 2 ID, the edit number and the pure-parallel flag.
     * configureCategories appends the Phase 2 subordinate's properties to it.
     */
    protected final TinaField[] fPhase2Properties;
    protected final TinaField[] fAllProperties;
    /**
     * Constraint that recomputes the legal cycle values. It is registered for PHASE and CATEGORY
     * changes and with the Propagator.
     */
    private final Constraint fConfigureCycleConstraint;

    static {
        // Registered once at class load, so forms for this class are built by the HST-specific
        // builder.
        FormFactory.registerFormBuilder(HSTProposalInformation.class, new HstProposalInformationFormBuilder<HSTProposalInformation>());
    }

    // Construction

    public HSTProposalInformation() {
        // Use the default
        this(PROVIDED_BY_STATUS_SERVER);
    }

    /**
     * Order matters here. The cycle lists are filled before fCycle is built from them, the
     * subordinates exist before their properties are gathered, and the listeners and constraints
     * are attached last, just before completeInitialization.
     */
    public HSTProposalInformation(ProposalSizeProvider provider) {
        fPhase1Cycles.add(CURRENT_CYCLE);
        // Parsing "21" and subtracting one gives 20, so fPhase1CyclesDD becomes ["20", "21"].
        Integer previousCycle = new Integer(Integer.parseInt(CURRENT_CYCLE) - 1);
        fPhase1CyclesDD.add(previousCycle.toString());
        fPhase1CyclesDD.add(CURRENT_CYCLE);
        fPhase2Cycles.add("9");
        fPhase2Cycles.add("10");
        fPhase2Cycles.add("11");
        fPhase2Cycles.add("12");
        fPhase2Cycles.add("13");
        fPhase2Cycles.add("14");
        fPhase2Cycles.add("15");
        fPhase2Cycles.add("16");
        fPhase2Cycles.add("17");
        fPhase2Cycles.add("18");
        fPhase2Cycles.add("19");
        fPhase2Cycles.add("20");
        fPhase2Cycles.add("21");

        fEditingModes = new Vector<>();
        fEditingModes.add(TinaDocument.ProposalPhase.PHASE1MODE);
        fEditingModes.add(TinaDocument.ProposalPhase.PHASE2MODE);

        // Phase1 Proposal Information
        fPhase1ProposalInformation = new Phase1ProposalInformation();
        add(fPhase1ProposalInformation, false);

        // Orbit Estimates
        fOrbitEstimates = fPhase1ProposalInformation.getOrbitEstimates();
        add(fOrbitEstimates, false);

        // Phase2 Proposal Information
        fPhase2ProposalInformation = new Phase2ProposalInformation();
        add(fPhase2ProposalInformation, false);

        // Create the properties
        fPhase = CosiConstrainedSelection.builder(this, PHASE, true)
                                         .setLegalValues(fEditingModes)
                                         .setInitialValue(TinaDocument.ProposalPhase.PHASE1MODE)
                                         .build();
        // The legal values are read from the static CATEGORIES at construction time, which is the
        // Phase 2 list unless an earlier configureCategories call has changed it.
        fCategory = CosiConstrainedSelection.builder(this, CATEGORY, true)
                                            .setInitialStringValue(GO_CATEGORY)
                                            .setLegalValues(CATEGORIES)
                                            .build();
        // The cycle starts out restricted to the Phase 1 list; the value is set on the next line
        // because the builder is given no initial value.
        fCycle = HstCosiConstrainedSelection.builder(this, CYCLE, true)
                                            .setLegalValues(fPhase1Cycles)
                                            .build();
        fCycle.setValue(CURRENT_CYCLE);
        fPhase2ID = new ConstrainedInt(this, PHASE2ID, null, 1, 20000, true);
        fBelsaVelEditNumber.setToolTipText("The BelsaVel Edit Number for the Phase II program.");

        // Create subordinates
        fQuestions = new ProposalQuestions();

        // Group the attributes for each phase
        fPhase1Properties = new TinaField[] {fTitle,
                                             fAbstract,
                                             fCategory,
                                             fCycle
                                            };
        fPhase2Properties = new TinaField[] {fTitle, fAbstract, fPhase2ID, fBelsaVelEditNumber, fCategory, fPureParallelProposal, fCycle};

        fAllProperties = new TinaField[] {fTitle, fAbstract, fPhase2ID, fBelsaVelEditNumber, fCategory, fPureParallelProposal, fCycle};

        // Initial property set: every field of this element followed by the Phase 1 and Phase 2
        // subordinates' properties. configureCategories later replaces it with a phase-specific
        // set.
        setProperties((TinaField[]) ArrayUtils.addArrays(fAllProperties, new TinaField[][] {fPhase1ProposalInformation.getProperties(),
                                                                                            fPhase2ProposalInformation.getProperties()}));

        // Create the actions
        fActions = CreationAction.listOf(new CreationAction<CoInvestigator>(CoInvestigator.class, this, "New Co-I", CoInvestigator.ICON,
                "Create a new Co-Investigator") {
            @Override
            public CoInvestigator makeInstance() {
                // Delegates to createCoInvestigator, so a Co-I created from the action also picks
                // up the document's current editing mode when a document is attached.
                return HSTProposalInformation.this.createCoInvestigator();
            }
        });

        // Add constraints
        fConfigureCycleConstraint = new Constraint(this, "Update the cycle for MCT") {
            @Override
            public void run() {
                // Editable is restored first so that clearing the multi-cycle treasury flag
                // unlocks a cycle field the MCT branch had locked.
                fCycle.setEditable(true);
                if (getProposalPhase() == TinaDocument.ProposalPhase.PHASE1MODE) {
                    if (fPhase1ProposalInformation.isMultiCycleTreasury()) {
                        // A multi-cycle treasury proposal in Phase 1 may only use cycle "18", and
                        // the field is locked.
                        fCycle.setLegalValues(MULTI_CYCLE_TREASURY_PHASES);
                        fCycle.setEditable(false);
                    } else if ("GO/DD".equals(getCategory())) {
                        // GO/DD proposals in Phase 1 may choose the previous or the current cycle;
                        // other Phase 1 categories only the current one.
                        fCycle.setLegalValues(fPhase1CyclesDD);
                    } else {
                        fCycle.setLegalValues(fPhase1Cycles);
                    }
                } else {
                    // In Phase 2 every category may choose any cycle from 9 to 21.
                    fCycle.setLegalValues(fPhase2Cycles);
                }
            }
        };

        // HST must enforce the rule that the US Admin CoI cannot be an ESA Member.
        addMultiObjectValidater(new MultiObjectValidater(new Object[][] {{HstPrincipalInvestigator.class, new String[] {"US Admin CoI"}},
                                                                         {CoInvestigator.class, new String[] {"ESA Member"}},
                                                                         {HSTProposalInformation.class, new String[] {"Elements"}}}) {

            // Both entry points run the same full check, so the outcome does not depend on which
            // of the watched fields changed.
            @Override
            public void runAllValidation() {
                ensureDiagnostic();
            }

            @Override
            public void runValidation(Object object, String fieldName) {
                ensureDiagnostic();
            }

            private void ensureDiagnostic() {
                // The error sits on the PI's admin Co-I field. It is raised only when an admin
                // Co-I exists and its ESA flag is Boolean true; a null flag counts as not an ESA
                // member.
                String warningMessage = "A US Admin CoI can not be an ESA Member.";
                HstPrincipalInvestigator hstPI = getPrincipalInvestigator();
                CoInvestigator adminCoI = hstPI.getAdminCoI();
                DiagnosticManager.ensureDiagnostic(hstPI.fAdminCoI, "Phase1AdminCoICheck", this, Severity.ERROR, warningMessage, warningMessage,
                        adminCoI != null && adminCoI.getESAMember() != null && adminCoI.getESAMember());
            }
        });

        // Save the proposal size provider
        fProvider = Preconditions.checkNotNull(provider);

        // Add listeners
        addPropertyChangeListener(this);
        // These three registrations route subordinate events into propertyChange, which re-fires
        // them with this element as the source.
        fOrbitEstimates.addPropertyChangeListener(this);
        fPhase1ProposalInformation.addPropertyChangeListener(this);
        fPhase2ProposalInformation.addPropertyChangeListener(this);

        // Add the subordinates
        insert(fQuestions, 0, true);
        add(fPhase1ProposalInformation, false);
        add(fPhase2ProposalInformation, false);
        add(fOrbitEstimates, false);

        // Add help
        setupFixedHelpTopics();
        // Phase 1 help topics are set because a new proposal starts in Phase 1 mode;
        // setProposalPhase switches them later.
        setupHelpTopicsForPhase(1);

        // Add constraints
        addPropertyChangeListener(PHASE, fConfigureCycleConstraint);
        // A change of either phase or category reruns the cycle constraint, because both select
        // which cycle list applies.
        addPropertyChangeListener(CATEGORY, fConfigureCycleConstraint);
        Propagator.addConstraint(fConfigureCycleConstraint);

        // Add a constraint that warns if the MCT doesn't have enough orbits
        // allocated.
        DiagnosticConstraint diagConstraint = new DiagnosticConstraint(HstExposureDiagTextSource.MCT_PROGRAM_SIZE, fOrbitEstimates.fThisCyclePrimary) {
            @Override
            public Object[] getDiagStringArgs() {
                // The MCT size message takes no format arguments.
                return null;
            }

            @Override
            public boolean isDiagNeeded() {
                // A missing primary-orbit estimate counts as 0. For example, an MCT proposal with
                // 300 primary orbits this cycle gives 300 < 450 and raises the diagnostic; with
                // 450 or more, or without MCT, it does not.
                int orbitsThisCycle = fOrbitEstimates.getThisCyclePrimary() == null ? 0 : fOrbitEstimates.getThisCyclePrimary();
                return fPhase1ProposalInformation.isMultiCycleTreasury() && orbitsThisCycle < 450;
            }
        };

        // The Proposal Size has to be updated whenever any get() will change
        // the result of calculatePhaseIIProposalSize()
        PropertyChangeListener sizeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Every size-relevant change funnels into updateProposalSize, which checks the
                // exempt categories and then asks the provider.
                HSTProposalInformation.this.updateProposalSize();
            }
        };
        // The Phase 2 ID, the category and the cycle are the inputs updateProposalSize reads, so a
        // change to any of them triggers a recomputation.
        fPhase2ID.addPropertyChangeListener("Value", sizeListener);
        fCategory.addPropertyChangeListener("Value", sizeListener);
        fCycle.addPropertyChangeListener("Value", sizeListener);

        // The MCT orbit check is attached to the this cycle orbit estimates.
        fOrbitEstimates.addPropertyChangeListener("Parallel Orbits This Cycle", diagConstraint);
        // Parallel-orbit changes also re-evaluate the check, though isDiagNeeded reads only the
        // primary count.
        fOrbitEstimates.addPropertyChangeListener("Primary Orbits This Cycle", diagConstraint);
        Propagator.addConstraint(diagConstraint);

        // Called last, after every field, listener and constraint above exists.
        Cosi.completeInitialization(this, HSTProposalInformation.class);
    }

    /**
     * Runs the full default construction first, so all fields and listeners exist before
     * initializeFromDom copies in the stored values. It uses the status-server size provider.
     */
    public HSTProposalInformation(Element element) {
        this();
        initializeFromDom(element);
    }

    /**
     * @return True if the selected proprietary period is the default PP
     */
    public boolean isDefaultProprietaryPeriod() {
        // True only when the Phase 1 proprietary period text is exactly "Default".
        if (fPhase1ProposalInformation.getProprietaryPeriod().equals("Default")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retrieves the string value of the default proprietary period associated
     * with the proposal's category and subcategory and returns it.
     * 
     * @return The string value for the default proprietary period.
     */
    public String calculateDefaultProprietaryPeriod() {
        // GO proposals that are large, treasury or calibration get "0". Every other case takes the
        // enum default, for example "12" for SNAP and "0" for AR.
        if (getCategory().equals(GO_CATEGORY) && (isLarge() || fPhase1ProposalInformation.getTreasury() || fPhase1ProposalInformation.getCalibProp())) {
            return "0";
        } else {
            return getPhase1CategoryAsEnum().getDefaultProprietaryPeriod().toString();
        }
    }

    /**
     * Updates the Phase 2 proposal size from the category, the Phase 2 ID and
     * the cycle, asking the proposal size provider when needed.
     */
    private void updateProposalSize() {
        // Phase 2 ID and cycle are read once up front; the ID may be null before the program has a
        // Phase 2 ID.
        Integer id = getPhase2ID();
        final Integer cycle = getCycleNumber();
        Phase2ProposalInformation.Phase2ProposalSize size;

        // Proposals in the EXEMPT categories are always EXEMPT.
        // Otherwise, ask the proposal size provider
        if (EXEMPT_CATEGORIES.contains(getCategory()))
            size = Phase2ProposalInformation.Phase2ProposalSize.EXEMPT;
        else
            size = id == null ?
                            Phase2ProposalInformation.Phase2ProposalSize.UNKNOWN :
                            fProvider.getProposalSize(id, cycle);

        // Guards against a provider that returns null, so the stored size is never set to null
        // here.
        if (size == null)
            size = Phase2ProposalInformation.Phase2ProposalSize.UNKNOWN;

        // Update the generic size setting if it has changed.
        if (fPhase2ProposalInformation.getPhase2ProposalSizeWithoutDependencies() != size) {
            fPhase2ProposalInformation.setPhase2ProposalSize(size);

            // Log that this happened for debugging (but only if the ID is set)
            if (id != null) MessageLogger.getInstance().writeDebug(this, "Proposal Size is now: " + size + " (and has a default SCHED of " + size.getDefaultSchedulability() + ")");
        }
    }

    /**
     * The Edit Questions.
     * 
     * @return non-null
     */
    public ProposalQuestions getQuestions() {
        return fQuestions;
    }

    /**
     * Reflects the ID for this program.
     * <p>
     * During Phase 1 this value derives from the DB, and during Phase 2 from
     * the property sheet.
     * 
     * @return Integer, or null if the program has not yet been saved into the
     *         DB
     */
    public Integer getProposalID() {
        // In Phase 1 the ID is the parent specification's Phase 1 ID string parsed to an Integer;
        // in Phase 2 it is the Phase 2 ID field.
        if (getProposalPhase() == TinaDocument.ProposalPhase.PHASE1MODE) {
            final String phase1ID = getParent().getPhase1ID();
            return (phase1ID == null) ? null : Integer.valueOf(phase1ID);
        } else {
            return getPhase2ID();
        }
    }

    /**
     * The Phase 2ID for the Phase1 and Phase2 proposals, this can be used to
     * cross reference the two proposals.
     * 
     * @return Integer, or null if the program has not yet been saved into the
     *         DB
     */
    public Integer getPhase2ID() {
        return (Integer) getNamedProperty(fPhase2ID);
    }

    /**
     * @return The category of the proposal.
     */
    public String getCategory() {
        return fCategory.getValue();
    }

    /**
     * @return true if the category link information could not be matched to a legal value
     */
    public boolean isCategoryBrokenLink() {
        return fCategory.isBrokenLink();
    }

    /**
     * @return The category of the proposal as its serialization string.
     */
    public String getCategoryAsString() {
        return fCategory.getValueAsSerializationString();
    }

    /**
     * Get the Phase1 category of the proposal.
     * 
     * @return The Phase1 category as an enum, or null if the category is not a Phase1 category
     */
    public Phase1Category getPhase1CategoryAsEnum() {
        // Scans every Phase1Category and keeps the one whose name equals the category. For
        // example, "GO/DD" gives DD, while "CAL/ACS" matches nothing and gives null.
        final String category = fCategory.getValue();
        Phase1Category type = null;
        for (Phase1Category category1 : Phase1Category.values()) {
            if (category.equals(category1.getName())) {
                type = category1;
            }
        }

        return type;
    }

    public String getCycle() {
        return fCycle.getValue();
    }

    /**
     * Converts the cycle selection to a number. It returns null when no cycle is set, and logs an
     * error and returns null when the text is not numeric.
     */
    public Integer getCycleNumber() {
        final String thisCycleString = getCycle();

        if (thisCycleString == null)
            return null;

        try {
            return Integer.valueOf(thisCycleString);
        } catch (final NumberFormatException e) {
            MessageLogger.getInstance().writeError(this, "Couldn't convert cycle " + thisCycleString + " to a number", false, e);
            return null;
        }
    }

    public Phase1ProposalInformation getPhase1Information() {
        return fPhase1ProposalInformation;
    }

    public Phase2ProposalInformation getPhase2Information() {
        return fPhase2ProposalInformation;
    }

    /**
     * This is a convenient 'pass-down' method for the phase 1 attachment.
     * 
     * @return File for the phase 1 attachment, or null if none.
     */
    public File getPhase1Attachment() {
        return fPhase1ProposalInformation.getAttachment();
    }

    public TinaDocument.ProposalPhase getProposalPhase() {
        return fPhase.getValue();
    }

    public void setProposalPhase(TinaDocument.ProposalPhase phase) {
        // The phase is stored before the help topics change. Any mode other than Phase 1 gets
        // Phase 2 help and a TAC allocation lookup for the current Phase 2 ID.
        fPhase.set(phase);
        if (phase == TinaDocument.ProposalPhase.PHASE1MODE) {
            setupHelpTopicsForPhase(1);
        } else {
            setupHelpTopicsForPhase(2);

            // Perform a TAC lookup anytime we enter PHASE2 mode or load a
            // PHASE2 proposal into APT.
            fPhase2ProposalInformation.lookupTACAllocation(getPhase2ID());
        }
    }

    public void setProposalPhaseFromString(final String phase) {
        // Same as setProposalPhase, but the branch tests the phase parsed from the string rather
        // than an argument.
        fPhase.setValueFromString(phase);
        if (getProposalPhase() == TinaDocument.ProposalPhase.PHASE1MODE) {
            setupHelpTopicsForPhase(1);
        } else {
            setupHelpTopicsForPhase(2);

            // Perform a TAC lookup anytime we enter PHASE2 mode or load a
            // PHASE2 proposal into APT.
            fPhase2ProposalInformation.lookupTACAllocation(getPhase2ID());
        }
    }

    /**
     * These help tags apply in both phases, so setupHelpTopicsForPhase does not touch them.
     */
    private void setupFixedHelpTopics() {
        fPhase2ID.setHelpSetAndTag("GENERAL_Abstract", HelpSets.PII_INSTR);
        fPureParallelProposal.setHelpSetAndTag("GENERAL_PureParallel", HelpSets.PII_INSTR);
    }

    /**
     * Phase 1 points the title, abstract, category and cycle at the CP help set; Phase 2 points
     * them at the Phase II instructions.
     */
    private void setupHelpTopicsForPhase(int phase) {
        switch (phase) {

        case 1 :
            fTitle.setHelpSetAndTag("TITLE", HelpSets.CP);
            fAbstract.setHelpSetAndTag("ABSTRACT", HelpSets.CP);
            fCategory.setHelpSetAndTag("PROPOSAL_CATEGORY", HelpSets.CP);
            fCycle.setHelpSetAndTag("CYCLE", HelpSets.CP);
            break;

        case 2 :
            fTitle.setHelpSetAndTag("GENERAL_Intro", HelpSets.PII_INSTR);
            fAbstract.setHelpSetAndTag("GENERAL_Abstract", HelpSets.PII_INSTR);
            fCategory.setHelpSetAndTag("GENERAL_PropCat", HelpSets.PII_INSTR);
            fCycle.setHelpSetAndTag("GENERAL_Abstract", HelpSets.PII_INSTR);
            break;

        default :
            // Any phase number other than 1 or 2 only fails an assertion when assertions are
            // enabled; otherwise nothing changes.
            assert false : "invalid phase";
            break;
        }
    }

    /**
     * The runt Setter method for the Phase2 ID field.
     *
     * @param id The ID for the program, as known from Phase2 proposal submission
     */
    public void setPhase2ID(Integer id) {
        setNamedProperty(fPhase2ID, id);
    }

    /**
     * The runt setter method for the Category field.
     *
     * @param category The category of the proposal
     */
    public void setCategory(String category) {
        setNamedProperty(fCategory, category);
    }

    /**
     * The runt setter method for the Cycle field.
     *
     * @param cycle The cycle of the proposal
     */
    public void setCycle(Integer cycle) {
        // The cycle is stored as text. A null argument throws a NullPointerException from
        // toString.
        fCycle.setValue(cycle.toString());
    }

    /**
     * Large means LARGE in Phase 1 mode and any of the three LARGE_CYCLE sizes in Phase 2 mode. A
     * null phase, a null size or any other size gives false.
     */
    public Boolean isLarge() {
        TinaDocument.ProposalPhase phase = getProposalPhase();

        if (phase == null)
            return false;

        Phase1ProposalInformation.Phase1ProposalSize phase1ProposalSize;
        if (TinaDocument.ProposalPhase.PHASE1MODE == phase) {
            phase1ProposalSize = fPhase1ProposalInformation.getPhase1ProposalSize();
            if (phase1ProposalSize == null)
                return false;

            if (Phase1ProposalInformation.Phase1ProposalSize.LARGE == phase1ProposalSize)
                return true;
            else
                return false;
        } else if (TinaDocument.ProposalPhase.PHASE2MODE == phase) {
            Phase2ProposalInformation.Phase2ProposalSize phase2ProposalSize;
            phase2ProposalSize = fPhase2ProposalInformation.getPhase2ProposalSize();
            if (phase2ProposalSize == null)
                return false;

            if (Phase2ProposalInformation.Phase2ProposalSize.LARGE_CYCLE19 == phase2ProposalSize
                    || Phase2ProposalInformation.Phase2ProposalSize.LARGE_CYCLE20 == phase2ProposalSize
                    || Phase2ProposalInformation.Phase2ProposalSize.LARGE_CYCLE21 == phase2ProposalSize)
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * These getters pass straight through to the Phase 1 information and hold no state of their
     * own.
     */
    public String getScientificCategory() {
        return fPhase1ProposalInformation.getScientificCategory();
    }

    public String getKeywordList() {
        return fPhase1ProposalInformation.getKeywordList();
    }

    public String getBudget() {
        return fPhase1ProposalInformation.getBudget();
    }

    public String getProprietaryPeriod() {
        return fPhase1ProposalInformation.getProprietaryPeriod();
    }

    public String resolveDefaultProprietaryPeriod() {
        return fPhase1ProposalInformation.resolveDefaultProprietaryPeriod();
    }

    /*
     * Delegation to the orbit estimates
     */

    public Integer getOrbitsThisCyclePrimary() {
        // The orbit getters return the estimates' boxed values unchanged, so callers such as
        // getTotalOrbitsPrimary must handle null.
        return fOrbitEstimates.getThisCyclePrimary();
    }

    public Integer getOrbitsThisCycleParallel() {
        return fOrbitEstimates.getThisCycleParallel();
    }

    public Integer getOrbitsNextCyclePrimary() {
        return fOrbitEstimates.getNextCyclePrimary();
    }

    public Integer getOrbitsNextCycleParallel() {
        return fOrbitEstimates.getNextCycleParallel();
    }

    public Integer getOrbitsAfterNextPrimary() {
        return fOrbitEstimates.getAfterNextPrimary();
    }

    public Integer getOrbitsAfterNextParallel() {
        return fOrbitEstimates.getAfterNextParallel();
    }

    /**
     * The limit is 1700 only for Phase 1 proposals in cycle 19 or later. A cycle that is missing
     * or not numeric counts as not pre-19. A return of 0 means ensureAbstractLength applies no
     * limit. For example, Phase 1 cycle "21" gives 1700, cycle "18" gives 0, and any Phase 2
     * proposal gives 0.
     */
    public int getAbstractMaxLength() {
        boolean isPhase1 = TinaDocument.ProposalPhase.PHASE1MODE == getProposalPhase();
        boolean isPre19 = false;

        try {
            isPre19 = Integer.valueOf(Integer.parseInt(getCycle())) < CYCLE_19;
        } catch (NumberFormatException nfe) {
            isPre19 = false;
        }
        return (isPhase1 && !isPre19) ? 1700 : 0;
    }

    public int getTotalOrbitsPrimary() {
        // GO sums this, next and after-next cycle primary orbits; GO/DD counts only this cycle;
        // any other category totals 0. Null estimates are skipped, so GO with 10, null and 5 gives
        // 15.
        int total = 0;

        String cat = getCategory();
        boolean isGO = "GO".equals(cat);
        boolean isDD = "GO/DD".equals(cat);

        if (isGO || isDD) {
            if (getOrbitsThisCyclePrimary() != null) {
                total += getOrbitsThisCyclePrimary();
            }
        }
        if (isGO) {
            if (getOrbitsNextCyclePrimary() != null) {
                total += getOrbitsNextCyclePrimary();
            }
            if (getOrbitsAfterNextPrimary() != null) {
                total += getOrbitsAfterNextPrimary();
            }
        }
        return total;
    }

    public int getTotalOrbitsParallel() {
        // Same rule as getTotalOrbitsPrimary, applied to the parallel estimates.
        int total = 0;

        String cat = getCategory();
        boolean isGO = "GO".equals(cat);
        boolean isDD = "GO/DD".equals(cat);

        if (isGO || isDD) {
            if (getOrbitsThisCycleParallel() != null) {
                total += getOrbitsThisCycleParallel();
            }
        }
        if (isGO) {
            if (getOrbitsNextCycleParallel() != null) {
                total += getOrbitsNextCycleParallel();
            }
            if (getOrbitsAfterNextParallel() != null) {
                total += getOrbitsAfterNextParallel();
            }
        }
        return total;
    }

    @Override
    protected HstPrincipalInvestigator createPrincipalInvestigator() {
        // Creating the HST subclass is what lets getPrincipalInvestigator below cast without
        // failing.
        return new HstPrincipalInvestigator();
    }

    @Override
    public HstPrincipalInvestigator getPrincipalInvestigator() {
        return (HstPrincipalInvestigator) super.getPrincipalInvestigator();
    }

    // /////////////////////////////////////////////////////////////
    // Create CoInvestigator Node
    // /////////////////////////////////////////////////////////////

    public CoInvestigator createCoInvestigator() {
        // Without a document the new Co-I keeps its default editing mode; with one, it gets the
        // document's current phase.
        HstCoInvestigator coI = new HstCoInvestigator();
        if ((getTinaDocument() != null)) {
            // The initial state of HstCoInvestigator needs to be set up. Checking for
            // TinaDocument to be null allows createCoInvestigator() to be called before
            // the CoI is added into the Document.
            coI.propagateEditingMode(this.getTinaDocument().getProposalPhase());
        }
        return coI;
    }

    public CoInvestigator createCoInvestigator(final Element element) {
        // Unlike the no-argument version, this reads the document's phase with no null check, so
        // it requires this element to already be in a document.
        HstCoInvestigator coI = new HstCoInvestigator(element);
        coI.propagateEditingMode(this.getTinaDocument().getProposalPhase());
        return coI;
    }

    @Override
    public void clear() {
        // The questions go back in as the first child after the superclass clears the children.
        super.clear();

        // Now re-add the questions list
        insert(fQuestions, 0, true);
    }

    public String propFileProposalInfo() {

        StringBuffer buffer = new StringBuffer();

        String title = getTitle();
        // The ID comes from the document, not from this element's own Phase 2 ID field.
        Integer phase2ID = getTinaDocument().getPhase2ID();
        Integer editNumber = getBelsavelEditNumber();

        Phase2ProposalInformation phase2Prop = getPhase2Information();
        String avail = phase2Prop.getActualAvailability();

        buffer.append("Proposal_Information\n");

        buffer.append("              Title: ");
        if (title != null) {
            buffer.append(title);
        }
        buffer.append("\n");
        buffer.append("        Proposal_ID:");
        if (phase2ID != null) {
            buffer.append(" " + phase2ID);
        }
        buffer.append("\n");

        // A pure-parallel proposal gets "/PAR" after the category, so GO becomes "GO/PAR".
        if (getPureParallelProposal() != null && getPureParallelProposal()) {
            buffer.append("  Proposal_Category: " + getCategory() + "/PAR" + "\n");
        } else {
            buffer.append("  Proposal_Category: " + getCategory() + "\n");
        }

        buffer.append("              Cycle: " + getCycle() + "\n");

        // "Avail_Ok: YES" is written when the actual availability is set and differs from
        // "SUPPORTED".
        if (avail != null && (avail.compareTo("SUPPORTED") != 0))
            buffer.append("           Avail_Ok: YES\n");

        if (editNumber != null) {
            // The edit number line is the last line of the block and is followed by a blank line;
            // it is omitted when there is no edit number.
            buffer.append("  BelsaVel_Edit_Number: " + editNumber + "\n\n");
        }

        return buffer.toString();
    }

    public void propFileWriter(FileWriter out) throws IOException {

        String abstractText = getAbstract();
        ProposalQuestions questions = getQuestions();
        List cois = getCoInvestigators();

        try {
            // Sections are written in a fixed order: proposal info, investigators, abstract,
            // questions. The PI comes before the Co-Is.
            out.write(propFileProposalInfo());

            out.write("\nInvestigators\n\n");
            if (getPrincipalInvestigator() != null) {
                getPrincipalInvestigator().propFileWriter(out);
            }
            if (cois != null) {
                // The raw Co-I list is iterated as HstCoInvestigator, so every entry must be that
                // subclass.
                for (Iterator<HstCoInvestigator> iter = cois.iterator(); iter.hasNext();) {
                    HstCoInvestigator element = iter.next();
                    element.propFileWriter(out);
                }
            }

            out.write("Abstract:\n");
            if (abstractText != null) {
                out.write(abstractText + "\n\n");
            }

            out.write("\nQuestions\n\n");
            if (questions != null) {
                questions.propFileWriter(out);
            }

        } catch (IOException e) {
            // The exception is rethrown unchanged, so callers see the same IOException the writer
            // raised.
            throw e;
        }
    }

    public void listproFileWriter(ExportListpro out) throws IOException {

        final String separator = "------------------------------------------------------------------------------------\n";

        String title = getTitle();
        Integer phase2ID = getTinaDocument().getPhase2ID();
        String version = AptController.getProposalLibraryVersion();
        String checkin = AptController.getProposalCheckinDate();
        Integer phase2EditNummber = getBelsavelEditNumber();

        String abstractText = getAbstract();
        ProposalQuestions questions = getQuestions();
        List cois = getCoInvestigators();

        // Page numbering is reset and a new page header is written each time a listing starts.
        out.resetPageNumbers();
        out.writeListproNewPageHeader();

        out.write(String.format("                  HUBBLE SPACE TELESCOPE OBSERVING PROGRAM %5d%n%n", phase2ID));
        out.write(String.format("Version: %3s  Check-in Time: %-25s  BelsaVel Edit Number: %-6s%n%n",
                                version, checkin,
                                (phase2EditNummber == null) ? "<none>" : phase2EditNummber));

        out.write("Title\n");
        if (title != null) {
            out.write(String.format("%-80s%n", title));
        }

        out.write(separator);
        out.write("Type             Cycle\n");
        String propType = getCategory();
        if (getPureParallelProposal() != null && getPureParallelProposal()) {
            propType += "/PAR";
        }
        // Type is left-aligned in 16 columns and the cycle in 9. A pure-parallel proposal's type
        // gets "/PAR" appended first.
        out.write(String.format("%-16s %-9s%n",
                                propType,
                                getCycle()));
        out.write(separator);

        out.write(String.format("%-80s%n%93s%n", "Investigators", "Contact?"));
        PrincipalInvestigator pi = getPrincipalInvestigator();
        // The PI row uses column widths 3 and 3 before the name, while Co-I rows use 2 and 4, so
        // the two kinds of rows have different lead columns. Contact is printed as Y or N.
        out.write(StringUtils.getColumnatedStrings(new String[] {"",
                                                                 pi.getInvestigatorType() + ":",
                                                                 pi.getFullName(),
                                                                 pi.getInstitution(),
                                                                 "",
                                                                 pi.getContact() ? "Y" : "N"
                },
                new int[] {3, 3, 33, 42, 2, 1}).toString());
        for (Iterator<CoInvestigator> iter = cois.iterator(); iter.hasNext();) {
            CoInvestigator element = iter.next();
            out.write(StringUtils.getColumnatedStrings(new String[] {"",
                                                                     element.getInvestigatorType() + ":",
                                                                     element.getFullName(),
                                                                     element.getInstitution(),
                                                                     "",
                                                                     element.getContact() ? "Y" : "N"
                    },
                    new int[] {2, 4, 33, 42, 2, 1}).toString());
        }
        out.write("\n" + separator);

        out.write("Abstract\n\n");
        if (abstractText != null) {
            // The abstract is broken into lines of at most 84 characters, and each line is padded
            // to 84.
            Vector<String> lines = (Vector<String>) StringUtils.breakLine(abstractText, 84);
            for (String line : lines) {
                out.write(String.format("%-84s%n", line));
            }
        }

        out.write(separator);

        if (questions != null) {
            questions.listproFileWriter(out);
        }

        out.write(separator + "\n");
    }

    @Override
    public void initializeFromDom(Element element) {

        // The superclass fields are read first, then this class's attributes, then the child
        // elements.
        super.initializeFromDom(element);

        Attribute at;

        at = element.getAttribute("Category");
        if (at != null) {
            setCategory(at.getValue());
        }

        at = element.getAttribute("PureParallelProposal");
        if (at != null) {
            // Boolean's string constructor yields true only for "true", ignoring case; any other
            // text gives false.
            setPureParallelProposal(new Boolean(at.getValue()));
        }

        at = element.getAttribute("Cycle");
        if (at != null) {
            try {
                // A Cycle attribute that is not an integer is printed and skipped, so the cycle
                // keeps its constructor value "21".
                setCycle(new Integer(at.getIntValue()));
            } catch (DataConversionException e) {
                e.printStackTrace();
            }
        }

        at = element.getAttribute("BelsaVelEditNumber");
        if (at != null) {
            try {
                setBelsavelEditNumber(new Integer(at.getIntValue()));
            } catch (DataConversionException e) {
                e.printStackTrace();
            }
        }

        // If the command line contains BelsaVelEditNumber option we have to
        // overwrite what was in the .APT file. But not if the option is not
        // used.
        if (AptController.getBelsaVelEditNumber() != null) {
            // Runs after the file's edit number was read, so a command-line edit number always
            // overrides the stored one.
            this.setBelsavelEditNumber(new Integer(AptController.getBelsaVelEditNumber()));
        }

        // Questions
        Element child = element.getChild("Questions");
        if (child != null) {
            // Each child element is optional; a missing one leaves that subordinate with its
            // constructor defaults.
            fQuestions.initializeFromDom(child);
        }

        // Orbit Estimates
        child = element.getChild("Orbits");
        if (child != null) {
            fOrbitEstimates.initializeFromDom(child);
        }

        // Phase1 Properties
        child = element.getChild("Phase1ProposalInformation");
        if (child != null) {
            fPhase1ProposalInformation.initializeFromDom(child);
        }

        // Phase2 Properties
        child = element.getChild("Phase2ProposalInformation");
        if (child != null) {
            fPhase2ProposalInformation.initializeFromDom(child);
        }
    }

    @Override
    protected void initializeDomElement(Element element) {

        // Attributes are written only when non-null. Children follow in the order questions, orbit
        // estimates, Phase 1, Phase 2.
        super.initializeDomElement(element);

        if (getCategoryAsString() != null) {
            element.setAttribute("Category", getCategoryAsString());
        }

        if (getPureParallelProposal() != null) {
            element.setAttribute("PureParallelProposal", getPureParallelProposal().toString());
        }

        if (getCycle() != null) {
            element.setAttribute("Cycle", getCycle().toString());
        }

        if (getBelsavelEditNumber() != null) {
            element.setAttribute("BelsaVelEditNumber", getBelsavelEditNumber().toString());
        }

        // Questions
        if (fQuestions != null) {
            element.addContent(fQuestions.getDomElement());
        }

        // Orbits
        if (fOrbitEstimates != null) {
            element.addContent(fOrbitEstimates.getDomElement());
        }

        // Phase1 Proposal Information
        if (fPhase1ProposalInformation != null) {
            element.addContent(fPhase1ProposalInformation.getDomElement());
        }

        // Phase2 Proposal Information
        if (fPhase2ProposalInformation != null) {
            element.addContent(fPhase2ProposalInformation.getDomElement());
        }
    }

    protected void propagateEditingMode(TinaDocument.ProposalPhase phase) {
        // The phase is pushed to the questions, the PI and every HstCoInvestigator child before
        // the categories and properties are reconfigured.
        fQuestions.propagateEditingMode(phase);

        ((HstPrincipalInvestigator) fPrincipalInvestigator).propagateEditingMode(phase);
        // All children are fetched and filtered by type, so non-Co-I children such as the
        // questions are skipped by the loop.
        final List<TinaDocumentElement> coInvestigators = (List<TinaDocumentElement>) getChildren(ALL);
        for (TinaDocumentElement tinaDocumentElement : coInvestigators) {
            if (tinaDocumentElement instanceof HstCoInvestigator) {
                ((HstCoInvestigator) tinaDocumentElement).propagateEditingMode(phase);
            }
        }


        configureCategories(phase);
    }

    protected void configureCategories(TinaDocument.ProposalPhase phase) {
        // Phase 1 offers GO, SNAP, AR and GO/DD, hides the questions, and shows the Phase 1 fields
        // plus the Phase 1 subordinate's fields for the category. GO and GO/DD also show the orbit
        // estimates. Phases other than the two modes change nothing.
        if (phase.equals(TinaDocument.ProposalPhase.PHASE1MODE)) {
            CATEGORIES = PHASE1CATEGORIES;
            fCategory.setLegalValues(CATEGORIES);

            String catVal = getCategory();

            fQuestions.setActive(false);

            // Update the properties
            TinaField[] phase1Determined = fPhase1ProposalInformation.getProperties(catVal);
            if ("GO".equals(catVal) || "GO/DD".equals(catVal)) {
                TinaField[] allPhase1 = (TinaField[]) ArrayUtils.addArrays(fOrbitEstimates.getProperties(catVal),
                        new TinaField[][] {phase1Determined});
                phase1Determined = allPhase1;
            }
            TinaField[] allProps = (TinaField[]) ArrayUtils.addArrays(fPhase1Properties, new TinaField[][] {phase1Determined});

            setProperties(allProps);
        } else if (phase.equals(TinaDocument.ProposalPhase.PHASE2MODE)) {
            // Phase 2 restores the Phase 2 category list, activates the questions, and shows the
            // Phase 2 fields plus every Phase 2 subordinate property.
            CATEGORIES = PHASE2CATEGORIES;
            fCategory.setLegalValues(CATEGORIES);

            // Update Questions
            fQuestions.setActive(true);

            TinaField[] allProps = (TinaField[]) ArrayUtils.addArrays(fPhase2Properties, new TinaField[][] {fPhase2ProposalInformation.getProperties()});

            setProperties(allProps);
        }
    }
    
    @Override
    public HSTProposalSpecification getParent() {
        return (HSTProposalSpecification) super.getParent();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        String name = evt.getPropertyName();

        // The names are compared by reference, so this branch matches only when the event carries
        // the same interned string as the constant.
        if (name == CATEGORY && getParent() != null) {

            // Depending on Phase and Category we specify sets of properties that
            // are visible.

            TinaDocument.ProposalPhase phase = getParent().getProposalPhase();
            String category = getCategory();
            // In Phase 2 a category change does not reconfigure the category list or properties;
            // only the other steps below run.
            if (phase != TinaDocument.ProposalPhase.PHASE2MODE) {
                configureCategories(phase);
            }

            // Handle the Phase2 restricted availability state
            boolean restricted = (category != null) && (category.startsWith("CAL") || category.startsWith("ENG") || category.startsWith("SM"));

            // Restricted availability is allowed only for categories starting with CAL, ENG or SM,
            // so "CAL/ACS" allows it and "GO" does not.
            fPhase2ProposalInformation.setAllowRestrictedAvaiability(restricted);

            // the frame needs to be reset
            this.configureTargetReferenceFrames();

            this.multiCycleTreasuryCantBeSpecifiedUnlessGO();
        }

        else if (name == CYCLE) {
            // the frame needs to be reset
            this.configureTargetReferenceFrames();
        }

        // avoid a loop here and only forward event if source isn't this document.
        if (evt.getSource() != this) {
            // Events raised with this element as source are not re-fired. Since the element
            // listens to itself, re-firing them would loop.
            firePropertyChange(new PropertyChangeEvent(this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
        }
    }

    /**
     * Raises an error whenever the multi-cycle treasury flag is set. Keeping the field editable
     * while it is set lets the user clear it.
     */
    @CosiConstraint
    private void multiCycleTreasuryCantBeSpecifiedUnlessGO() {
        // While MCT is set, keep the field editable so it can still be cleared.
        if (fPhase1ProposalInformation.isMultiCycleTreasury())
            fPhase1ProposalInformation.fIsMultiCycleTreasury.setEditable(true);
        DiagnosticManager.ensureDiagnostic(
            fPhase1ProposalInformation.fIsMultiCycleTreasury, "Is MultiCycleTreasury Legal",
            this, Diagnostic.ERROR,
            "MCT can not be legally specified in this release of APT.", null,
            fPhase1ProposalInformation.isMultiCycleTreasury());
    }

    /**
     * A priority is given here, unlike the MCT constraint above.
     */
    @CosiConstraint(priority = 20)
    private void ensureAbstractLength() {
        int abstractMaxLength = getAbstractMaxLength();
        // The error applies only when a limit is in force. For example, a 1701-character abstract
        // in a Phase 1 cycle 21 proposal raises it, while any Phase 2 abstract never does, because
        // the limit there is 0.
        boolean drop = abstractMaxLength > 0 && getAbstract() != null && getAbstract().length() > abstractMaxLength;

        String tooltip = "Abstract is limited to 1700 characters (about 20 lines).";
        String msg = "Abstract is limited to 1700 characters (about 20 lines). Extra characters will be truncated when generating pdf.";
        DiagnosticManager.ensureDiagnostic(fAbstract, "AbstractLength", this, Diagnostic.ERROR, tooltip, msg, drop);
    }
    
    /**
     *  In Phase 2, reconfigures the position properties of all fixed targets.
     */
    protected void configureTargetReferenceFrames() {
        // Only in Phase 2, every fixed target of the parent specification is cast to
        // HstFixedTarget and has its position properties reconfigured.
        if (this.getProposalPhase() == TinaDocument.ProposalPhase.PHASE2MODE) {
            for (Iterator it = getParent().getTargets().getFixedTargets().iterator(); it.hasNext();) {
                FixedTarget baseTarget = (FixedTarget) it.next();
                ((HstFixedTarget) baseTarget).configurePositionProperties();
            }
        }
    }

    @Override
    public Element getDomElement() {
        // A fresh element named "ProposalInformation" is filled by initializeDomElement on each
        // call.
        Element element = new Element("ProposalInformation");
        initializeDomElement(element);
        return element;
    }

    public String getPhase2IdPropertyName() {
        return PHASE2ID;
    }

    /**
     * Unlike the other three, this name is a literal rather than a shared constant.
     */
    public String getPureParallelProposalPropertyName() {
        return "Pure Parallel Proposal";
    }

    public String getCategoryPropertyName() {
        return CATEGORY;
    }

    public String getCyclePropertyName() {
        return CYCLE;
    }

    @Override
    protected boolean diffFields(TinaField oldField, TinaField newField) {
        // The edit number never counts as a difference. Any pair involving it gives false, and all
        // other pairs use the superclass comparison.
        return (oldField != fBelsaVelEditNumber && newField != fBelsaVelEditNumber) && super.diffFields(oldField, newField);
    }

    @Override
    public void remove(TinaDocumentElement child) {
        // The PI and the questions can't be removed
        if (child == fPrincipalInvestigator || child == fQuestions) {
            // Requests to remove the PI or the questions return without effect; all other children
            // go to the superclass.
            return;
        }
        super.remove(child);
    }

    @Override
    public HSTProposalSpecification getTinaDocument() {
        return (HSTProposalSpecification) super.getTinaDocument();
    }

    protected Integer lookupBelsaVelEditNumberFromDB() {
        Integer belsavelEditNumber = null;

        // Uses getProposalID, so in Phase 1 the parent's Phase 1 ID is looked up and in Phase 2
        // the Phase 2 ID.
        Integer id = getProposalID();

        try {
            // Only IDs greater than 1000 are sent to the status server. Any exception is printed,
            // and the method returns null as if no number were found.
            if ((id != null) && (id > 1000)) {
                belsavelEditNumber = APTServers.hstStatus(false).lookupBelsaVelEditNumberFromDB(id);
            }
        } catch (Exception e) {
            System.out.println("Failed Looking Up BelsaVel Edit Number: " + e);
        }

        return belsavelEditNumber;
    }

}
