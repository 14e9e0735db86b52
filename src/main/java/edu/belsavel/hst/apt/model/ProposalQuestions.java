/*
 * Holds three free-text Phase 2 answers and serves them through Phase2ProposalQuestions. Each
 * field is legal in Phase 2 mode only, and propagateEditingMode moves the current mode of all
 * three together. The same list drives saving, loading and both text exports. The answers
 * therefore appear in the order observing description, calibration justification, additional
 * comments.
 */
package edu.belsavel.hst.apt.model;

import java.io.IOException;
import java.io.Writer;

import org.jdom2.Element;

import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.StringUtils;

/**
 * The Phase 2 questions about the program. They are answered, and shown, in Phase 2 only.
 */
public class ProposalQuestions extends AbstractTinaDocumentElement implements Phase2ProposalQuestions {

    protected final ConstrainedString fObservingDescription = new ConstrainedString(this, "Observing Description");
    protected final ConstrainedString fCalibrationJustification = new ConstrainedString(this, "Calibration Justification");
    protected final ConstrainedString fAdditionalComments = new ConstrainedString(this, "Additional Comments");

    public ProposalQuestions() {
        setProperties(new TinaField[] {fObservingDescription, fCalibrationJustification, fAdditionalComments});
        for (TinaField field : getProperties()) {
            field.setLegalMode(TinaDocument.ProposalPhase.PHASE2MODE);
        }
    }

    public Phase2ProposalQuestions getPhase2ProposalQuestions() {
        // The element itself serves as the Phase 2 answers view.
        return this;
    }

    public String getObservingDescription() {
        return fObservingDescription.getValue();
    }

    public String getCalibrationJustification() {
        return fCalibrationJustification.getValue();
    }

    public String getAdditionalComments() {
        return fAdditionalComments.getValue();
    }

    public void propagateEditingMode(TinaDocument.ProposalPhase phase) {
        for (TinaField field : getProperties()) {
            field.setCurrentMode(phase);
        }
    }

    /** Writes the questions section of the .prop file: each label, then its answer. */
    public void propFileWriter(Writer out) throws IOException {
        for (TinaField field : getProperties()) {
            // Spaces become underscores, so "Observing Description" is written as
            // "Observing_Description:". An unanswered question still gets its label and the blank
            // line.
            out.write(field.getName().replace(' ', '_') + ":\n");
            if (field.isSpecified()) {
                out.write(field.getValueAsString() + "\n");
            }
            out.write("\n");
        }
    }

    /** Writes the questions section of the .pro listing, answers wrapped at 84 columns. */
    public void listproFileWriter(ExportListpro out) throws IOException {
        for (TinaField field : getProperties()) {
            out.write(field.getName() + "\n");
            if (field.isSpecified()) {
                // A line longer than 84 columns would not be cut by the format below, which only
                // pads.
                for (Object line : StringUtils.breakLine(field.getValueAsString(), 84)) {
                    // Pads each wrapped line with spaces to 84 columns. %n ends it with the
                    // platform line separator, while labels and blank lines use \n.
                    out.write(String.format("%-84s%n", line));
                }
            }
            out.write("\n");
        }
    }

    public String getTypeName() {
        return "Questions";
    }

    protected String getDomName() {
        return "Questions";
    }

    protected void initializeDomElement(Element element) {
        writeFields(element, getProperties());
    }

    public void initializeFromDom(Element element) {
        readFields(element, getProperties());
    }
}
