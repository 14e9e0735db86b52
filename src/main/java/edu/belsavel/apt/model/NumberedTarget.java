package edu.belsavel.apt.model;

import java.beans.PropertyChangeEvent;

import org.jdom2.Element;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

/**
 * A target of the proposal: it has a number, a name and comments, flux information, a phase-dependent
 * property list shown as table columns, and saves its fields as child elements named after them.
 */
public abstract class NumberedTarget extends AbstractTinaDocumentElement implements Target {

    /**
     * Numbers start at 1; unset is allowed.
     */
    protected final ConstrainedInt fNumber = new ConstrainedInt(this, "Number", null, 1, Integer.MAX_VALUE);
    protected final ConstrainedString fName = new ConstrainedString(this, "Name");
    protected final ConstrainedString fComments = new ConstrainedString(this, "Comments");

    public Integer getNumber() {
        return fNumber.getValue();
    }

    public int setNumber(int number) {
        // The field is set before the superclass is told, and the superclass's result is returned.
        fNumber.setValue(number);
        return super.setNumber(number);
    }

    public String getName() {
        return fName.getValue();
    }

    public void setName(String name) {
        fName.setValue(name);
    }

    public String getComment() {
        return fComments.getValue();
    }

    /** The target's flux information (an element whose properties are the flux columns). */
    public abstract TinaDocumentElement getFluxInformation();

    /** Called by the folder on a phase change; subclasses set their property lists. */
    public void propagateEditingMode(TinaDocument.ProposalPhase phase) {
    }

    /** The number of table columns: one per displayed property. */
    public int getColumnCount() {
        return getProperties().length;
    }

    public TinaField getTinaFieldAt(int index) {
        // The index must be in the range 0 to getColumnCount() - 1.
        return getProperties()[index];
    }

    /** Tells the form to rebuild its cells after the property list changed. */
    public void setFormCells() {
        refreshFormCells();
    }

    /** Tells the form to redraw its cells, for example after field modes changed. */
    public void refreshFormCells() {
        // Old and new values are always null; listeners must go only by the "FormCells" name.
        firePropertyChange(new PropertyChangeEvent(this, "FormCells", null, null), false);
    }

    public String toString() {
        return getName() != null ? getName() : getTypeName();
    }

    protected void initializeDomElement(Element element) {
        writeFields(element, fNumber, fName, fComments);
    }

    public void initializeFromDom(Element element) {
        readFields(element, fNumber, fName, fComments);
    }
}
