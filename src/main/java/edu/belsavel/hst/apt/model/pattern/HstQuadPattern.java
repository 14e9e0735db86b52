/*
 * A mosaic pattern labelled "Mosaic", whose only creation action adds a visit.
 */
package edu.belsavel.hst.apt.model.pattern;

import edu.belsavel.apt.model.pattern.AbstractAptPattern;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.tina.model.CreationAction;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdom2.Element;

/**
 * A mosaic: the visits that tile an area of the sky.
 */
public class HstQuadPattern extends AbstractAptPattern {

    public static final Icon ICON = UIManager.getIcon("FileView.directoryIcon");

    public HstQuadPattern() {
        setLabel("Mosaic");
        fActions = CreationAction.listOf(VisitSpecification.newVisitAction(this));
    }

    public void initializeFromDom(Element pElement) {
        // The superclass reads its own part of the element first, and then the visits in the
        // element are added to this pattern.
        super.initializeFromDom(pElement);
        VisitSpecification.addVisits(this, pElement);
    }
}
