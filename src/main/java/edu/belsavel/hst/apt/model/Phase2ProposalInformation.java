/*
 * Holds the Phase II information of a proposal: the availability setting with a session-only Allow
 * Restricted override, a PC-only flag, the proposal size, and the orbits allocated and used. The
 * constructor wires listeners on availability and Allow Restricted, a constraint that recomputes
 * orbits used from the document's visits, and a validator that warns when used differs from
 * allocated. initializeFromDom and initializeDomElement read and write the XML form, and
 * fInitializing keeps the availability warning dialog quiet while loading. lookupTACAllocation
 * fills the allocated and repeat orbit counts from the status server.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiInt;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.Constants;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.view.DefaultHstFormBuilder;
import edu.belsavel.ocm.Availability;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.Validater;
import edu.belsavel.util.view.TinaOptionPane;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.jdom2.Element;

public class Phase2ProposalInformation extends AbstractTinaDocumentElement
{
    public static final String XMLNAME = "Phase2ProposalInformation";

    public static final String AVAILABILITY = "Availability";
    /**
     * Legal availability values while Allow Restricted is off; its first entry, SUPPORTED, is also
     * the initial availability.
     */
    protected static final List<String> DEFAULTAVAILABILITIES = Arrays.asList(Availability.SUPPORTED.toString(), Availability.AVAILABLE.toString());
    /**
     * Widened list, including RESTRICTED, that setAllowRestrictedAvaiability installs when it is
     * selected.
     */
    private static final List<String> RESTRICTEDAVAILABILITIES = Arrays.asList(Availability.SUPPORTED.toString(), Availability.AVAILABLE.toString(), Availability.RESTRICTED.toString());
    public static final String PCONLY = "Program Coordinator Use Only";
    public static final String ALLOW_RESTRICTED = "Allow Restricted";
    /**
     * The html wrapper lets the Swing dialog honour the br line breaks.
     */
    private static final String ALLOW_RESTRICTED_DISCLAIMER = "<html>" +
            "This option allows Restricted options to be specified for this session only.<br>" +
            "The prior Availability setting will be restored when the proposal is reloaded or<br>" +
            "this option is deselected.<br>" +
            "</html>";

    public static final String PHASE2_PROPOSAL_SIZE_FIELD = "Proposal Size";

    /**
     * Starts and defaults to UNKNOWN; it is not passed to setProperties, so it is read and written
     * through the separate ProposalSize attribute instead.
     */
    protected final CosiConstrainedSelection<Phase2ProposalSize> fPhase2ProposalSize = CosiConstrainedSelection.builder(this, PHASE2_PROPOSAL_SIZE_FIELD, true)
            .setInitialValue(Phase2ProposalSize.UNKNOWN)
            .setLegalValues(Phase2ProposalSize.values())
            .setDefaultCalculator(new Calculator<Phase2ProposalSize>()
            {
                @Override
                public Phase2ProposalSize calculate()
                {
                    return Phase2ProposalSize.UNKNOWN;
                }
            })
            .build();

    private final HstCosiConstrainedSelection<String> fAvailability = HstCosiConstrainedSelection.builder(this, AVAILABILITY, true)
            .setLegalValues(DEFAULTAVAILABILITIES)
            .setInitialValue(DEFAULTAVAILABILITIES.get(0))
            .build();
    public final TinaBooleanField fPCOnlyFlag = new TinaBooleanField(this, PCONLY);
    private final CosiBooleanField fAllowRestricted = new CosiBooleanField(this, ALLOW_RESTRICTED, false);

    public static final String ORBITSALLOCATED = "Orbits Allocated";
    public static final String ORBITSUSED = "Orbits Used";
    public final ConstrainedInt fOrbitsAllocated = new ConstrainedInt(this, ORBITSALLOCATED);
    public final ConstrainedInt fOrbitsUsed = new ConstrainedInt(this, ORBITSUSED);
    /**
     * Subtracted from the orbits-used total by fNumOrbitsConstraint and set from the fourth entry
     * of a TAC lookup.
     */
    public final CosiInt fRepeatOrbits = CosiInt.make("PhaseIIPropInfo- Repeat Orbits",0);
    
    static
    {
        // Runs once when the class loads, so every instance is rendered with the default HST form
        // builder.
        FormFactory.registerFormBuilder(Phase2ProposalInformation.class, new DefaultHstFormBuilder());
    }

    /**
     * True only while loading from XML or when set by setInitializing; the availability listener
     * shows no warning while it is true.
     */
    protected boolean fInitializing = false;
    Constraint fNumOrbitsConstraint;
    
    public Phase2ProposalInformation()
    {
        // Both orbit counts are computed, by the constraint and by lookupTACAllocation, so the
        // user cannot edit them.
        fOrbitsAllocated.setEditable(false);
        fOrbitsUsed.setEditable(false);
        setProperties(new TinaField[] {fAvailability, fPCOnlyFlag, fAllowRestricted, fOrbitsAllocated, fOrbitsUsed});
        

        addPropertyChangeListener(AVAILABILITY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                String oldAvailValue = (String) evt.getOldValue();
                String newAvailValue = (String) evt.getNewValue();
                // Warns only on a change into AVAILABLE that does not come from RESTRICTED; for
                // example SUPPORTED to AVAILABLE warns, but turning Allow Restricted off fires
                // RESTRICTED to AVAILABLE and stays silent.
                if (!fInitializing && Availability.AVAILABLE.toString().equals(newAvailValue) && !Availability.RESTRICTED.toString().equals(oldAvailValue))
                {
                    String message = "You must have prior approval from BelsaVel to use available (but unsupported) " +
                            "options in this proposal.";
                    TinaOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
                }
            }
        });
        
        addPropertyChangeListener(ALLOW_RESTRICTED, new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                handleAllowRestrictedChange((boolean) evt.getNewValue());
            }
        });

        fNumOrbitsConstraint = new Constraint(this, "Number of Orbits Used") {
            public void run() {
                // Repeat orbits are not counted as used
                int numOrbits = - fRepeatOrbits.get();
                if (Phase2ProposalInformation.this.getTinaDocument() != null) {
                    HSTProposalSpecification spec = ((HSTProposalSpecification)Phase2ProposalInformation.this.getTinaDocument());
                    for (VisitSpecification visit : spec.getVisits().getVisits()) {
                        // Registering this constraint on each visit makes later TicData or Status
                        // changes re-run the count.
                        visit.addPropertyChangeListener("TicData", this);
                        visit.addPropertyChangeListener("Status", this);
                        // Withdrawn visits add nothing to the total.
                        if (!Constants.isWithdrawn(visit.getStatus()))
                            numOrbits += visit.getNumberOfOrbits();
                    }
                }
                // With no document attached, the value set is just the negated repeat count, for
                // example 0 when there are none.
                fOrbitsUsed.setValue(numOrbits);
          }
        };
        // Registration with the Propagator is what lets the constraint run and re-run when its
        // inputs change.
        Propagator.addConstraint(fNumOrbitsConstraint);
        
        addValidater(
                new Validater(new String[] {ORBITSALLOCATED, ORBITSUSED}, "The number of orbits used does not match the number allocated", 
                        "The number of orbits used does not match the number allocated", Diagnostic.WARNING)
                {
                    protected boolean requiresDiagnostic(Diagnosable candidate)
                    {
                        // No warning while allocated is null or 0; allocated 10 with used 8 gives
                        // a warning, which objectForDiagnostic attaches to the orbits-used field.
                        return getOrbitsAllocated() != null && getOrbitsAllocated().intValue() != 0
                                && !(getOrbitsAllocated().equals(getOrbitsUsed()));
                    }

                    protected Diagnosable objectForDiagnostic(Diagnosable candidate)
                    {
                        return fOrbitsUsed;
                    }
                });

        // In BelsaVel mode the PC-only flag is on by default. initializeFromDom enforces this again
        // after load.
        fPCOnlyFlag.setValue(new Boolean(AptController.isBelsavelMode()));
        setupHelpForFields();
        // Called last, after every field, listener and constraint above has been created.
        Cosi.completeInitialization(this, Phase2ProposalInformation.class);
    }
    
    
    private void setupHelpForFields()
    {
        fAvailability.setHelpSetAndTag("GENERAL_Avail", HelpSets.PII_INSTR);
    }


    public Phase2ProposalInformation(Element element)
    {
        // Delegating to the no-argument constructor first means listeners, the constraint and the
        // flag default all exist before the XML values are applied.
        this();
        initializeFromDom(element);
    }

    /**
     * Picks a range set by cycle: 21 or later, exactly 20, or anything lower. LARGE is tested
     * before SMALL, so in cycle 20 a value of 100 orbits, which both ranges contain, gives
     * LARGE_CYCLE20; in cycle 21, 74 gives SMALL and 75 gives LARGE. Anything outside both ranges,
     * such as 0, gives UNKNOWN.
     */
    public static Phase2ProposalSize calculatePhaseIIProposalSize(int maxOrbits, int scheduledCycle)
    {
        if (scheduledCycle >= HSTProposalInformation.CYCLE_21)
        {
            if (isInRange(Phase2ProposalSize.LARGE_CYCLE21, maxOrbits))
            {
                return Phase2ProposalSize.LARGE_CYCLE21;
            }
            else if (isInRange(Phase2ProposalSize.SMALL_CYCLE21, maxOrbits))
            {
                return Phase2ProposalSize.SMALL_CYCLE21;
            }
        }
        else if (scheduledCycle == HSTProposalInformation.CYCLE_20)
        {
            if (isInRange(Phase2ProposalSize.LARGE_CYCLE20, maxOrbits))
            {
                return Phase2ProposalSize.LARGE_CYCLE20;
            }
            else if (isInRange(Phase2ProposalSize.SMALL_CYCLE20, maxOrbits))
            {
                return Phase2ProposalSize.SMALL_CYCLE20;
            }
        }
        else
        {
            if (isInRange(Phase2ProposalSize.LARGE_CYCLE19, maxOrbits))
            {
                return Phase2ProposalSize.LARGE_CYCLE19;
            }
            else if (isInRange(Phase2ProposalSize.SMALL_CYCLE19, maxOrbits))
            {
                return Phase2ProposalSize.SMALL_CYCLE19;
            }
        }
        return Phase2ProposalSize.UNKNOWN;
    }

    /**
     * Both bounds are inclusive; min and max must be non-null, which holds for the six
     * cycle-specific constants but not for UNKNOWN or EXEMPT.
     */
    private static boolean isInRange(Phase2ProposalSize size, int maxOrbits)
    {
        if (maxOrbits >= size.getMin().intValue() && maxOrbits <= size.getMax().intValue())
            return true;
        else
            return false;
    }

    public Phase2ProposalSize getPhase2ProposalSizeWithoutDependencies()
    {
        return fPhase2ProposalSize.getWithoutDependencies();
    }

    public String getPhase2ProposalSizeAsSerializationString()
    {
        return fPhase2ProposalSize.getValueAsSerializationString();
    }

    public Phase2ProposalSize getPhase2ProposalSize()
    {
        return fPhase2ProposalSize.getValue();
    }

    public void setPhase2ProposalSize(Phase2ProposalSize value)
    {
        fPhase2ProposalSize.setValue(value);
    }

    public void setPhase2ProposalSizeFromSerializationString(String value)
    {
        fPhase2ProposalSize.setValueFromSerializationString(value);
    }

    public String getActualAvailability()
    {
        // Returns the stored setting, ignoring any Allow Restricted override;
        // getTemporaryAvailability applies the override.
        return (String) getNamedProperty(fAvailability);
    }

    /**
     * Returns the availability mode from the proposal information, or if the temporary Allow Restricted
     * permissions have been granted, returns RESTRICTED.
     */
    public String getTemporaryAvailability()
    {
        String availability = getActualAvailability();
        if (getAllowRestricted())
            availability = Availability.RESTRICTED.toString();
        return availability;
    }

    public boolean getAllowRestricted()
    {
        // The null check covers calls that arrive before this field's initializer has run.
        return fAllowRestricted != null && fAllowRestricted.getValue();
    }


    public Boolean getPCOnlyFlag()
    {
        return fPCOnlyFlag.getValue();
    }

    public void setActualAvailability(String availString)
    {
        setNamedProperty(fAvailability, availString);
    }


    public void setPCFlag(Boolean choice)
    {
        fPCOnlyFlag.setValue(choice);
    }


    public Integer getOrbitsAllocated()
    {
        return fOrbitsAllocated.getValue();
    }

    public Integer getOrbitsUsed()
    {
        return fOrbitsUsed.getValue();
    }



    public String getTypeName()
    {
        return "Phase 2 Information";
    }

    /**
     * Selecting widens the legal values and actually changes the stored availability to
     * RESTRICTED. Deselecting only narrows the legal values and leaves the stored value as it is.
     */
    public void setAllowRestrictedAvaiability(boolean isSelected)
    {
        if (isSelected)
        {
            fAvailability.setLegalValues(RESTRICTEDAVAILABILITIES);
            fAvailability.setValue(Availability.RESTRICTED.toString());
        }
        else
        {
            fAvailability.setLegalValues(DEFAULTAVAILABILITIES);
        }
    }

    /**
     * Special handling that explains to the user what Allow Restricted does when they click on it and
     * sends property change events that will trigger checkboxes and waffle diagnostics to correctly
     * update in response.
     */
    protected void handleAllowRestrictedChange(boolean isSelected)
    {
        // Unlike setAllowRestrictedAvaiability, this leaves the stored availability unchanged. It
        // fires a synthetic availability event instead: with SUPPORTED stored, selecting fires
        // SUPPORTED to RESTRICTED and deselecting fires RESTRICTED to SUPPORTED. The event also
        // reaches the availability listener, which stays silent because RESTRICTED is never the
        // new value there unless AVAILABLE follows it.
        String oldAvailValueForEvent = null;
        String newAvailValueForEvent = null;
        if (isSelected)
        {
            // Selecting allow restricted overrides the availability value but does not change the actual
            // setting in the proposal.
            // choosing to allow restricted results in RESTRICTED contents becoming visible.
            TinaOptionPane.showMessageDialog(null, ALLOW_RESTRICTED_DISCLAIMER, "Warning", JOptionPane.WARNING_MESSAGE, ALLOW_RESTRICTED, new Action[0]);
            oldAvailValueForEvent = fAvailability.getValue();
            newAvailValueForEvent = Availability.RESTRICTED.toString();
        }
        else
        {
            oldAvailValueForEvent = Availability.RESTRICTED.toString();
            newAvailValueForEvent = fAvailability.getValue();
        }
        // enable/disable the dropdown menu depending on whether selection of restricted is allowed
        fAvailability.setEditable(!isSelected);

        // This causes the contents with restricted availability to change and diagnostics to be recalculated
        PropertyChangeEvent availabilityEvent = new PropertyChangeEvent(this, AVAILABILITY, oldAvailValueForEvent, newAvailValueForEvent);
        // Fired after the editable state changes, so listeners see the dropdown already locked or
        // unlocked.
        firePropertyChange(availabilityEvent, false);
    }

    public void initializeFromDom(Element el)
    {
        // The finally block resets the flag even if loading throws, so later user changes still
        // get the warning.
        fInitializing = true;
        try
        {
            super.initializeFromDom(el);
            // Availability is read from a child element, while ProposalSize and PCFlag are read
            // from attributes; any that are missing keep their constructor defaults.
            if(el.getChild(AVAILABILITY) != null)
                setActualAvailability(el.getChildText(AVAILABILITY));
            if (el.getAttribute("ProposalSize") != null)
            {
                fPhase2ProposalSize.setValueFromSerializationString(el.getAttribute("ProposalSize").getValue());
            }
            if(el.getAttribute("PCFlag") != null)
                setPCFlag(new Boolean(el.getAttribute("PCFlag").getValue()));

            // In BelsaVel mode the flag is forced on whatever the file says, overriding PCFlag.
            if (AptController.isBelsavelMode())
                fPCOnlyFlag.setValue(Boolean.TRUE);
        }
        finally
        {
            fInitializing = false;
        }
    }
    
    protected void initializeDomElement(Element base)
    {
        super.initializeDomElement(base);
        
        // Writes the same shapes that initializeFromDom reads: an Availability child and a PCFlag
        // attribute.
        if(getActualAvailability() != null)
            base.addContent(new Element(AVAILABILITY).setText(getActualAvailability()));
        if(getPCOnlyFlag() != null)
            base.setAttribute("PCFlag", getPCOnlyFlag().toString());

        String size = fPhase2ProposalSize.getValueAsString();
        // UNKNOWN is never written, and on reload a missing attribute leaves the UNKNOWN initial
        // value, so the round trip is preserved.
        if (fPhase2ProposalSize.get() != Phase2ProposalSize.UNKNOWN && size != null && !size.isEmpty())
        {
            base.setAttribute("ProposalSize", size);
        }
    }

    public Element getDomElement()
    {
        Element base = new Element(XMLNAME);
        this.initializeDomElement(base);
        return base;
    }



    public String toString() { return "Phase 2 Information"; }


    /**
     * Cycle-specific constants carry inclusive orbit ranges used by calculatePhaseIIProposalSize.
     * UNKNOWN and EXEMPT have null bounds and no default schedulability.
     */
    public enum Phase2ProposalSize
    {
        SMALL_CYCLE21 (1, 74, null),
        SMALL_CYCLE20 (1, 100, null),
        SMALL_CYCLE19 (1, 100, null),

        /**
         * Begins at 75, one past SMALL_CYCLE21's maximum of 74, so the cycle-21 ranges do not
         * overlap, unlike the cycle-20 and cycle-19 pairs that share 100.
         */
        LARGE_CYCLE21 (75, Integer.MAX_VALUE, "100"),
        LARGE_CYCLE20 (100, Integer.MAX_VALUE, "100"),
        LARGE_CYCLE19 (100, Integer.MAX_VALUE, null),

        UNKNOWN,
        EXEMPT;
        
        
        private final Integer min;
        private final Integer max;
        private final String defaultSched;
        
        private Phase2ProposalSize(Integer min, Integer max, String defaultSched)
        {
            this.min = min;
            this.max = max;
            this.defaultSched = defaultSched;
        }

        private Phase2ProposalSize()
        {
            this.min = null;
            this.max = null;
            this.defaultSched = null;
        }

        public Integer getMin()
        {
            return this.min;
        }

        public Integer getMax()
        {
            return this.max;
        }

        public String getDefaultSchedulability()
        {
            return defaultSched;
        }

    }
    


    /**
     * Lets callers outside initializeFromDom suppress the availability warning, and they must
     * reset it to false afterwards.
     */
    public void setInitializing(boolean b)
    {
        fInitializing = b;
    }
    
    /**
     * Does nothing unless the controller reports status enabled. A null id or a failed lookup
     * leaves both fields unchanged, and a failure is only logged. The result needs at least three
     * entries.
     */
    public void lookupTACAllocation(Integer proposalId) {
        if (AptController.isStatusEnabled()) {
            int[] currentOrbits = null;
            try {
                if (proposalId != null) {
                    currentOrbits = APTServers.hstStatus(false).lookupTACAllocation(proposalId);
                }
            } catch (Exception e) {
                System.err.print("Failed looking up TAC Allocation for " + proposalId);
                e.printStackTrace();
            } 
            // Only a positive sum of the first three entries updates anything, so an all-zero
            // result changes nothing.
            if (currentOrbits != null && 
                    currentOrbits[0] +
                    currentOrbits[1] +
                    currentOrbits[2] > 0) {
                int allocated = currentOrbits[2];
                int used = currentOrbits[0] +
                        currentOrbits[1];
                // Entries 0 and 1 take precedence when their sum is positive: [3,2,10] gives 5,
                // and [0,0,10] falls back to 10.
                fOrbitsAllocated.setValue(used > 0 ? used : allocated);
                // An optional fourth entry sets the repeat orbits, but only inside this
                // positive-sum branch.
                if (currentOrbits.length > 3)
                    fRepeatOrbits.set(currentOrbits[3]);
            }
        }
    }

}
