package edu.belsavel.apt.model.pattern;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.TinaDocumentElement;

import org.jdom2.Element;

/**
 * A pattern of observations (a mosaic): a container of the visits that cover it. Its children are
 * saved inside its XML element.
 */
public abstract class AbstractAptPattern extends AbstractTinaDocumentElement {

    /**
     * Each child's element is appended after the element's own content is set up, in the order
     * getChildren(ALL) gives them.
     */
    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }
}
