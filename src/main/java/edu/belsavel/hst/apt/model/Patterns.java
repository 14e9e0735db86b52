/*
 * Holds the proposal's HST pointing patterns and numbers each new one. It saves and loads them as
 * child elements after the base fields.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocumentElement;

import org.jdom2.Element;

/**
 * The Patterns folder of the proposal: its HST pointing patterns.
 */
public class Patterns extends AbstractTinaDocumentElement {

    public Patterns() {
        setLabel("Patterns");
        fActions = CreationAction.listOf(new CreationAction<HstPatternSpecification>(HstPatternSpecification.class, this, "New Pattern", null,
                "Create a new Pattern") {
            public HstPatternSpecification makeInstance() {
                int last = 0;
                // Takes the highest number over ALL children, with an unnumbered pattern counting
                // as 0, and gives the new pattern one more. With 2 and an unnumbered pattern
                // present it gets 3; with none it gets 1.
                for (HstPatternSpecification pattern : getChildren(HstPatternSpecification.class, ALL)) {
                    last = Math.max(last, pattern.getNumber() == null ? 0 : pattern.getNumber());
                }
                HstPatternSpecification pattern = new HstPatternSpecification();
                pattern.setNumber(last + 1);
                return pattern;
            }
        });
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        for (Element child : pElement.getChildren("HstPatternSpecification")) {
            add(new HstPatternSpecification(child), true);
        }
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        // Every child is written as a TinaDocumentElement, but reading back only picks up elements
        // named HstPatternSpecification.
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }
}
