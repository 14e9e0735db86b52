/*
 * Stores a generic target's category, description keywords and free-text selection criteria. It
 * saves and reads these three fields after the NumberedTarget base does its own.
 */
package edu.belsavel.apt.model;

import java.util.List;

import org.jdom2.Element;

import edu.belsavel.tina.model.ConstrainedString;

/**
 * A target chosen later by selection criteria (for example "any bright star near the pole"), with
 * a category and description keywords.
 */
public abstract class GenericTarget extends NumberedTarget {

    /**
     * Uses FixedTarget's category list, so both kinds of target accept the same values.
     */
    protected final ConstrainedString fCategory = new ConstrainedString(this, "Category", null, FixedTarget.sCategories);
    protected final FixedTarget.DescriptionField fDescription = new FixedTarget.DescriptionField(this, "Description");
    protected final ConstrainedString fCriteria = new ConstrainedString(this, "Criteria");

    public String getCategory() {
        return fCategory.getValue();
    }

    public List<String> getDescription() {
        // An empty list, never null, when no keywords are set.
        return fDescription.getKeywords();
    }

    public String getPropFileCriteria() {
        return fCriteria.getValue();
    }

    protected String getDomName() {
        return "GenericTarget";
    }

    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);
        writeFields(element, fCategory, fDescription, fCriteria);
    }

    public void initializeFromDom(Element element) {
        super.initializeFromDom(element);
        // Reads the same three fields that initializeDomElement writes.
        readFields(element, fCategory, fDescription, fCriteria);
    }
}
