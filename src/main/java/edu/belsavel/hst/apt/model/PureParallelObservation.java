package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.TinaDocumentElement;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdom2.Element;

/**
 * An observation of a pure-parallel proposal: the visits made at one parallel opportunity.
 */
public class PureParallelObservation extends AbstractTinaDocumentElement {

    public static final Icon ICON = UIManager.getIcon("FileView.directoryIcon");

    public PureParallelObservation() {
        this(null);
    }

    public PureParallelObservation(Element pElement) {
        setLabel("Pure Parallel Observation");
        if (pElement != null) {
            initializeFromDom(pElement);
        }
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        VisitSpecification.addVisits(this, pElement);
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }

    public Icon getIcon() {
        return ICON;
    }
}
