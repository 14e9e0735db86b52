/*
 * Holds the five parts of a proposal (proposal information, targets, patterns, visits and Phase 1
 * observations) and moves them to and from XML and the text export. The constructor builds and
 * attaches the parts, then installs listeners that react to phase and visit changes. Both
 * listeners do nothing while the loading flag is set. Saving asks each part for its own DOM
 * element under one root. Loading reads the root's attributes, then each part's child element, and
 * only afterwards applies the editing mode of the phase it read. The .prop export writes each part
 * in turn through its own writer.
 */
package edu.belsavel.hst.apt.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import edu.belsavel.apt.model.ProposalSpecification;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableProposal;
import edu.belsavel.apt.mossclient.MossClient;
import edu.belsavel.hst.apt.io.ExportImplementationReport;
import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.hst.apt.io.ExportSql;
import edu.belsavel.hst.apt.io.ExportTDF;
import edu.belsavel.hst.apt.io.ExportTextProp;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.util.progress.ProgressMonitor;
import gov.nasa.gsfc.util.MessageLogger;

/**
 * The proposal document: proposal information, targets, patterns and visits. It saves itself to an
 * XML file through each element's own DOM methods and reads it back the same way.
 */
public class HSTProposalSpecification extends ProposalSpecification implements SubmittableProposal {

    public static final String SPIKE_EPHEMERIS_CORRECTION_LINKS_PROPERTY_NAME = "Spike Ephemeris Correction Links";
    public static final String SPIKE_SAVE_OFFSET_LINKS_PROPERTY_NAME = "Spike Save Offset Links";

    /** The name of the document's XML root element. */
    public static final String XMLNAME = "HSTProposal";

    /**
     * The five parts are created once in the constructor and never replaced; getters hand out
     * these same instances.
     */
    private final HSTProposalInformation fProposalInformation;
    private final HstTargets fTargets;
    private final Patterns fPatterns;
    private final Visits fVisits;
    private final Observations fObservations;
    /**
     * Set only from the Phase1ID attribute when loading, so it stays null for a new proposal or a
     * file without that attribute.
     */
    private String fPhase1ID;

    /** Requests the MOSS products of the solar system targets. */
    public final MossClient fMossClient = new MossClient();

    public HSTProposalSpecification() {
        fProposalInformation = new HSTProposalInformation();
        fTargets = new HstTargets();
        fPatterns = new Patterns();
        fVisits = new Visits();
        fObservations = new Observations();
        // All parts exist before any is attached: constraints that run on attachment read the others.
        add(fProposalInformation, false);
        add(fTargets, false);
        add(fPatterns, false);
        add(fVisits, false);
        add(fObservations, false);
        setLabel("Proposal");
        fProposalInformation.setLabel("Proposal Information");
        // Applies the new phase's editing mode at once when the user changes it; a null new value
        // is ignored. During loading it is skipped, because initializeFromDom applies the mode
        // itself once everything is read.
        fProposalInformation.addPropertyChangeListener(HSTProposalInformation.PHASE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!isLoading() && evt.getNewValue() != null) {
                    propagateEditingMode((ProposalPhase) evt.getNewValue());
                }
            }
        });
        // Any change to the visit list outside loading calls setNumber(0) on the visits; while
        // loading, the read state is left as it is.
        fVisits.addPropertyChangeListener("Elements", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!isLoading()) {
                    fVisits.setNumber(0);
                }
            }
        });
        // With no phase set yet, getProposalPhase falls back to PHASE1MODE, so a new proposal
        // starts in Phase 1 editing mode and shows its observations.
        propagateEditingMode(getProposalPhase());
        // The document built so far counts as unchanged, so a new, untouched proposal is not
        // reported as modified.
        setDirty(false);
    }

    /** Sets up the proposal information and the targets for the phase; Phase 1 observations show in Phase 1 only. */
    private void propagateEditingMode(ProposalPhase phase) {
        fProposalInformation.propagateEditingMode(phase);
        fTargets.propagateEditingMode(phase);
        // Observations are active only in PHASE1MODE; any other phase, such as a Phase 2 one,
        // hides them.
        fObservations.setActive(phase == ProposalPhase.PHASE1MODE);
    }

    /** Reads a proposal file. */
    public static HSTProposalSpecification load(File file) throws IOException {
        Document document;
        try {
            document = new SAXBuilder().build(file);
        } catch (JDOMException e) {
            // Parse errors become IOExceptions that keep the parser exception as their cause, so
            // callers handle a bad file and an unreadable one the same way.
            throw new IOException("Not a proposal file: " + file + ": " + e.getMessage(), e);
        }
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        // The file is set before reading, so any code that runs while the parts are read can
        // already see it.
        proposal.setFile(file);
        proposal.initializeFromDom(document.getRootElement());
        // Whatever the reading changed, a freshly loaded proposal starts out as unmodified.
        proposal.setDirty(false);
        ProgressMonitor.setProgress("Loading", 100);
        return proposal;
    }

    /** Writes the proposal to its file. */
    public void save(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        // The stream is closed even when writing fails. In that case the exception skips setFile
        // and setDirty, so the document keeps its old file and stays dirty.
        try {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(getDomElement()), out);
        } finally {
            out.close();
        }
        setFile(file);
        setDirty(false);
    }

    public Element getDomElement() {
        Element element = new Element(XMLNAME);
        initializeDomElement(element);
        return element;
    }

    protected void initializeDomElement(Element element) {
        // Phase is always written and uses the PHASE1MODE fallback; the two IDs are written only
        // when set.
        element.setAttribute("Phase", getProposalPhase().name());
        if (getPhase2ID() != null) {
            element.setAttribute("Phase2ID", getPhase2ID().toString());
        }
        if (fPhase1ID != null) {
            element.setAttribute("Phase1ID", fPhase1ID);
        }
        element.addContent(fProposalInformation.getDomElement());
        element.addContent(fTargets.getDomElement());
        element.addContent(fPatterns.getDomElement());
        element.addContent(fVisits.getDomElement());
        element.addContent(fObservations.getDomElement());
    }

    /**
     * Reads the proposal's elements; the Phase II ID is restored first, so that restoring a Phase II
     * phase looks up the TAC allocation, and the editing mode of the restored phase is applied at the end.
     */
    public void initializeFromDom(Element element) {
        // The flag holds off both constructor listeners until all parts are read. It is cleared in
        // finally, even when a bad attribute throws.
        setLoading(true);
        try {
            String phase2ID = element.getAttributeValue("Phase2ID");
            if (phase2ID != null) {
                // A non-numeric Phase2ID or an unknown Phase name throws a runtime exception here.
                // That exception is not caught, so loading stops before the parts are read.
                fProposalInformation.setPhase2ID(Integer.valueOf(phase2ID));
            }
            String phase = element.getAttributeValue("Phase");
            if (phase != null) {
                fProposalInformation.setProposalPhase(ProposalPhase.valueOf(phase));
            }
            fPhase1ID = element.getAttributeValue("Phase1ID");
            // Children are found by name, so their order in the file does not matter. The order of
            // these calls decides which parts are already filled when the next one is read:
            // targets come before visits here.
            Element child = element.getChild("ProposalInformation");
            if (child != null) {
                fProposalInformation.initializeFromDom(child);
            }
            child = element.getChild("Targets");
            if (child != null) {
                fTargets.initializeFromDom(child);
            }
            child = element.getChild("Observations");
            if (child != null) {
                fObservations.initializeFromDom(child);
            }
            child = element.getChild("Patterns");
            if (child != null) {
                fPatterns.initializeFromDom(child);
            }
            child = element.getChild(Visits.XMLNAME);
            if (child != null) {
                fVisits.initializeFromDom(child);
            }
        } finally {
            setLoading(false);
        }
        // The phase listener was silenced during loading, so the restored phase's editing mode is
        // applied here, after the flag is cleared.
        propagateEditingMode(getProposalPhase());
    }

    public HSTProposalInformation getProposalInformation() {
        return fProposalInformation;
    }

    public HstTargets getTargets() {
        return fTargets;
    }

    public Patterns getPatterns() {
        return fPatterns;
    }

    public Visits getVisits() {
        return fVisits;
    }

    public ProposalPhase getProposalPhase() {
        ProposalPhase phase = fProposalInformation.getProposalPhase();
        // A missing phase counts as Phase 1. For example, a file without a Phase attribute loads
        // in PHASE1MODE and is saved back with Phase="PHASE1MODE".
        return phase == null ? ProposalPhase.PHASE1MODE : phase;
    }

    public Integer getPhase2ID() {
        return fProposalInformation.getPhase2ID();
    }

    /** The Phase 2 ID as the text of a database row. */
    public String getProposalID() {
        // String.valueOf of a null Integer gives the text "null", so this returns "null" when no
        // Phase 2 ID is set.
        return String.valueOf(getPhase2ID());
    }

    /** The Phase 1 database ID, or null. */
    public String getPhase1ID() {
        return fPhase1ID;
    }

    /** The proposal's type: its category. */
    public String getProposalType() {
        return fProposalInformation.getCategory();
    }

    public Integer getProposalCycle() {
        return fProposalInformation.getCycleNumber();
    }

    public String getTypeName() {
        return "Proposal";
    }

    /** The Export menu: each export, the listing and the text proposal with and without sub-exposures. */
    public List<TinaExportAction> getExportActions() {
        // Besides the defaults, the listing and the text proposal each come a second time with
        // false and their own menu text, giving the versions without sub-exposures.
        return Arrays.<TinaExportAction>asList(new ExportTDF(this), new ExportListpro(this),
                new ExportListpro(this, false, "Export Formatted Listing without Sub-Exposures [.pro]..."), new ExportTextProp(this),
                new ExportTextProp(this, false, "Export Text proposal without Sub-Exposures [.prop]..."),
                new ExportImplementationReport(this), new ExportAvailableReport(this), new ExportSql(this));
    }

    /**
     * Writes the text proposal (.prop): proposal information, targets and visits, each through its own
     * writer; returns the file, or null when it could not be written.
     */
    public File exportPropFile(File file, boolean writeSubExposures) {
        try {
            // Creating the writer is inside the try, so a file that cannot be opened is also
            // logged and gives null.
            FileWriter out = new FileWriter(file);
            try {
                fProposalInformation.propFileWriter(out);
                out.write("\nFixed_Targets");
                // Targets are written grouped by class, fixed then solar system then generic, each
                // section under its own heading line even when it is empty.
                for (HstFixedTarget target : fTargets.getChildren(HstFixedTarget.class)) {
                    target.propFileWriter(out);
                }
                out.write("\n\nSolar_System_Targets");
                for (HstSolarSystemTarget target : fTargets.getChildren(HstSolarSystemTarget.class)) {
                    target.propFileWriter(out);
                }
                out.write("\n\nGeneric_Targets");
                for (HstGenericTarget target : fTargets.getChildren(HstGenericTarget.class)) {
                    target.propFileWriter(out);
                }
                out.write("\n\nVisits\n");
                // Visits are written in the order of getSortedVisitList rather than their order in
                // the document.
                for (VisitSpecification visit : fVisits.getSortedVisitList()) {
                    visit.propFileWriter(out, writeSubExposures);
                }
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            // Errors are only logged here, so callers must check for null to tell that the export
            // failed. Text written before the error stays in the file.
            MessageLogger.getInstance().writeError(this, "Could not write " + file + ": " + e.getMessage());
            return null;
        }
    }
}
