package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;

import java.util.List;

/**
 * Chooses another Phase 1 observation of the proposal as a coordinated parallel. A choice read
 * from a file names the observation by its number and is resolved once that observation is there.
 */
public class AladinObservationChooser extends CosiConstrainedSelection<Phase1Observation> {

    private final AladinPhase1Requirements fRequirements;
    private String fPendingUID;

    public AladinObservationChooser(AladinPhase1Requirements requirements, String name) {
        super(requirements, name, false);
        fRequirements = requirements;
    }

    /** Chooses the observation with this UID (its number), now or once it is there. */
    public void setValue(String uid) {
        // The UID is kept until an observation with that number is found, so a choice read before
        // its observation exists is not lost.
        fPendingUID = uid;
        refreshLegalValues();
    }

    /** The UID (number) of the chosen observation, or the one still to be resolved, or null. */
    public Object getSelectionUID() {
        return getValue() != null ? getValue().getNumber() : fPendingUID;
    }

    /**
     * Makes the other observations of the Observations container the choices, resolves a pending
     * UID and drops a choice that is no longer there. A detached observation keeps its choice.
     */
    public void refreshLegalValues() {
        TinaDocumentElement observation = fRequirements.getParent();
        TinaDocumentElement observations = observation == null ? null : observation.getParent();
        // A detached observation has no siblings to check, so its choice and pending UID stay as
        // they are.
        if (observations == null) {
            return;
        }
        List<Phase1Observation> others = observations.getChildren(Phase1Observation.class);
        // An observation may not be its own coordinated parallel.
        others.remove(observation);
        setLegalValues(others);
        Phase1Observation chosen = getValue();
        for (Phase1Observation other : others) {
            // A pending UID replaces the current choice once its observation is found, and is then
            // cleared.
            if (other.getNumber().equals(fPendingUID)) {
                chosen = other;
                fPendingUID = null;
            }
        }
        setValue(others.contains(chosen) ? chosen : null);
    }
}
