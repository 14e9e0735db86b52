package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.TinaDocumentElement;

import org.jdom2.Element;

/**
 * The Patterns folder of the proposal: its HST pointing patterns.
 */
public class Patterns extends AbstractTinaDocumentElement {

    public Patterns() {
        setLabel("Patterns");
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        for (Element child : pElement.getChildren("HstPatternSpecification")) {
            add(new HstPatternSpecification(child), true);
        }
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }
}
