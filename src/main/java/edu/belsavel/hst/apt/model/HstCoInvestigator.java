/*
 * Builds an HST co-investigator, either empty or filled from a saved JDOM element through
 * initializeFromDom.
 */
package edu.belsavel.hst.apt.model;

import org.jdom2.Element;

import edu.belsavel.apt.model.CoInvestigator;

/**
 * An HST co-investigator.
 */
public class HstCoInvestigator extends CoInvestigator {

    public HstCoInvestigator() {
    }

    public HstCoInvestigator(Element element) {
        initializeFromDom(element);
    }
}
