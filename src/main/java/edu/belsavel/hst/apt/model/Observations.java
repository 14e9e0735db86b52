/*
 * Holds the Phase 1 observations of a proposal, numbers new ones, and saves and loads them as DOM
 * children. Its "Elements" listener asks every observation's Aladin requirements to refresh their
 * coordinated parallel choices whenever the children change.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdom2.Element;

/**
 * The Phase 1 observations of a proposal. Whenever an observation comes or goes, the coordinated
 * parallel choosers of all observations are refreshed.
 */
public class Observations extends AbstractTinaDocumentElement {

    public Observations() {
        setLabel("Observations");
        fActions = CreationAction.listOf(new CreationAction<Phase1Observation>(Phase1Observation.class, this, "New Observation",
                AladinPhase1Requirements.sAladinIcon, "Create a new Phase 1 Observation") {
            public Phase1Observation makeInstance() {
                // The new number is one more than the highest existing one, so gaps are not
                // reused: with 1, 2 and 5 present the next is 6, and with none it is 1. parseInt
                // cannot fail here because getNumber prints an int.
                int number = 0;
                for (Phase1Observation o : getChildren(Phase1Observation.class)) {
                    number = Math.max(number, Integer.parseInt(o.getNumber()));
                }
                return new Phase1Observation(number + 1);
            }
        });
        addPropertyChangeListener("Elements", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                for (Phase1Observation o : getChildren(Phase1Observation.class)) {
                    o.getAladinPhase1Requirements().refreshCoordParallelLegalValues();
                }
            }
        });
    }

    protected void initializeDomElement(Element element) {
        for (Phase1Observation o : getChildren(Phase1Observation.class)) {
            element.addContent(o.getDomElement());
        }
    }

    public void initializeFromDom(Element element) {
        for (Element child : element.getChildren("Phase1Observation")) {
            // Created with number 0 and then given its real number by initializeFromDom, which
            // reads the Number attribute.
            Phase1Observation o = new Phase1Observation(0);
            o.initializeFromDom(child);
            add(o, true);
        }
    }
}
