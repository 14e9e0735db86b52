/*
 * Holds an investigator's name parts, institution and contact flag; first name, last name and
 * institution are required. Subclasses supply the role label that prefixes the .prop file lines.
 * getFullName joins the name parts for those lines and for toString.
 */
package edu.belsavel.apt.model;

import java.io.IOException;
import java.io.Writer;

import org.jdom2.Element;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaField;

/**
 * A person on the proposal: name, institution and whether they are a contact for the program.
 */
public abstract class Investigator extends AbstractTinaDocumentElement {

    protected final ConstrainedString fFirstName = new ConstrainedString(this, "First Name");
    protected final ConstrainedString fMiddleInitial = new ConstrainedString(this, "Middle Initial");
    protected final ConstrainedString fLastName = new ConstrainedString(this, "Last Name");
    protected final ConstrainedString fInstitution = new ConstrainedString(this, "Institution");
    /**
     * Defaults to false, and getContact also maps an unset value to false.
     */
    protected final TinaBooleanField fContact = new TinaBooleanField(this, "Contact", Boolean.FALSE);

    protected Investigator() {
        fFirstName.setRequired(true);
        fLastName.setRequired(true);
        fInstitution.setRequired(true);
        setProperties(new TinaField[] {fFirstName, fMiddleInitial, fLastName, fInstitution, fContact});
    }

    /** The short role label, "PI" or "CoI". */
    public abstract String getInvestigatorType();

    public String getFirstName() {
        return fFirstName.getValue();
    }

    public String getMiddleInitial() {
        return fMiddleInitial.getValue();
    }

    public String getLastName() {
        return fLastName.getValue();
    }

    public String getInstitution() {
        return fInstitution.getValue();
    }

    /** Never null. */
    public Boolean getContact() {
        return Boolean.TRUE.equals(fContact.getValue());
    }

    /** First name, middle initial and last name, the missing parts left out. */
    public String getFullName() {
        // A middle initial gains a period, e.g. "J" becomes "J.".
        String middle = getMiddleInitial() == null ? null : getMiddleInitial() + ".";
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {getFirstName(), middle, getLastName()}) {
            if (part != null) {
                // A space goes only between parts present, so first name "Ada" and last name "Lee"
                // with no initial give "Ada Lee"; with no parts the result is empty.
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        return name.toString();
    }

    /** Fields given a legal mode are editable only in that phase. */
    public void propagateEditingMode(TinaDocument.ProposalPhase phase) {
        for (TinaField field : getAllFields()) {
            field.setCurrentMode(phase);
        }
    }

    /** Writes this investigator's block of the .prop file. */
    public void propFileWriter(Writer out) throws IOException {
        String type = getInvestigatorType();
        // Each label is right-aligned in 16 columns, so "PI_Name" gets nine leading spaces.
        out.write(String.format("%16s: %s%n", type + "_Name", getFullName()));
        // An unset institution is written as an empty value, since formatting null would print
        // "null".
        out.write(String.format("%16s: %s%n", type + "_Institution", getInstitution() == null ? "" : getInstitution()));
        // The extra line break leaves a blank line after each investigator's block.
        out.write(String.format("%16s: %s%n%n", "Contact", getContact() ? "YES" : "NO"));
    }

    public String toString() {
        // Falls back to the type name when getFullName is empty because no name part is set.
        return getFullName().length() > 0 ? getFullName() : getTypeName();
    }

    protected void initializeDomElement(Element element) {
        writeFields(element, getAllFields().toArray(new TinaField[0]));
    }

    public void initializeFromDom(Element element) {
        // Reading walks the same getAllFields list as saving, so each saved field is read back
        // from the element.
        readFields(element, getAllFields().toArray(new TinaField[0]));
    }
}
