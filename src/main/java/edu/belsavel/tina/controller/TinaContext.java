package edu.belsavel.tina.controller;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The editor's current context: the element that has the focus.
 */
public class TinaContext {

    private TinaDocumentElement fLeadDocumentElement;

    public TinaDocumentElement getLeadDocumentElement() {
        return fLeadDocumentElement;
    }

    public void setLeadDocumentElement(TinaDocumentElement element) {
        // The element may be null. No one is notified; readers see the new element on their next
        // get.
        fLeadDocumentElement = element;
    }
}
