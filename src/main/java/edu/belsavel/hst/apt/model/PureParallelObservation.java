/*
 * Models one observation of a pure-parallel proposal as a folder of visits plus an opportunity ID.
 * The constructor sets up the field and the creation action, reads an optional DOM element, and
 * finishes with Cosi.completeInitialization. updateOpportunityChoices is marked as a CoSI
 * constraint and fetches the cycle's opportunities through OpportunityIO. An observation's ID is
 * its position among its siblings. getOpportunity resolves the chosen ID, or the proposal's
 * assigned one, through OpportunityIO on every call.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.hst.apt.io.OpportunityIO;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdom2.Element;

/**
 * An observation of a pure-parallel proposal: the visits made at one parallel opportunity.
 */
public class PureParallelObservation extends AbstractTinaDocumentElement {

    public static final Icon ICON = UIManager.getIcon("FileView.directoryIcon");

    private final ConstrainedString fOpportunity = new ConstrainedString(this, "Opportunity");

    public PureParallelObservation() {
        this(null);
    }

    public PureParallelObservation(Element pElement) {
        setLabel("Pure Parallel Observation");
        fActions = CreationAction.listOf(VisitSpecification.newVisitAction(this));
        fOpportunity.setToolTipText("The opportunity's ID; when none is chosen, the one assigned to the proposal");
        setProperties(new TinaField[] {fOpportunity});
        if (pElement != null) {
            initializeFromDom(pElement);
        }
        // Runs after the properties are set and any DOM values are read.
        Cosi.completeInitialization(this, PureParallelObservation.class);
    }

    /** Offers the opportunities of the proposal's cycle, and warns with the server's message when it failed. */
    @CosiConstraint
    private void updateOpportunityChoices() {
        HSTProposalSpecification document = (HSTProposalSpecification) getTinaDocument();
        // Without a document or a cycle, the choices are left as they were.
        if (document == null || document.getProposalCycle() == null) {
            return;
        }
        List<String> ids = new ArrayList<String>();
        for (PureParallelOpportunity opportunity : OpportunityIO.getOpportunities(document.getProposalCycle())) {
            ids.add(opportunity.getID());
        }
        // An empty fetch passes null rather than an empty list.
        fOpportunity.setLegalValues(ids.isEmpty() ? null : ids);
        String message = OpportunityIO.getServerMessage();
        // The last argument is true only when the server returned a message, so the warning's
        // presence follows that message.
        DiagnosticManager.ensureDiagnostic(this, "Opportunity server", this, Severity.WARNING, message,
                "The opportunities of the proposal's cycle could not be fetched.", message != null);
    }

    /** Orders observations by ID. */
    public static Comparator<PureParallelObservation> getComparator() {
        // Parses getID, so the order follows the observations' current places in the parent;
        // detached observations all compare as 0.
        return Comparator.comparing(pObservation -> Integer.valueOf(pObservation.getID()));
    }

    /** The observation's ID: its place (from 1) among the proposal's observations; "0" when detached. */
    public String getID() {
        // Positions are recomputed on each call, so removing an earlier sibling renumbers the
        // later ones. An observation missing from its parent's list also gives 0, since indexOf
        // returns -1.
        return String.valueOf(getParent() == null ? 0 : getParent().getChildren(PureParallelObservation.class).indexOf(this) + 1);
    }

    /** The chosen opportunity of the proposal's cycle, or else the one assigned to the proposal, or null. */
    public PureParallelOpportunity getOpportunity() {
        HSTProposalSpecification document = (HSTProposalSpecification) getTinaDocument();
        // Needs an attached document, because the document is used here without a null check. A
        // chosen ID is looked up in the proposal's cycle; otherwise the proposal's Phase 2 ID, in
        // string form, picks the assigned opportunity.
        if (fOpportunity.getValue() != null) {
            return OpportunityIO.getOpportunity(fOpportunity.getValue(), document.getProposalCycle());
        }
        return document.getPhase2ID() == null ? null : OpportunityIO.getAssignedOpportunity(document.getPhase2ID().toString());
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        readFields(pElement, fOpportunity);
        // Visits are read after the base element and the opportunity field.
        VisitSpecification.addVisits(this, pElement);
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, fOpportunity);
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }
}
