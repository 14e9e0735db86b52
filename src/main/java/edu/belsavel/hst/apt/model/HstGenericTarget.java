package edu.belsavel.hst.apt.model;

import org.jdom2.Element;

import edu.belsavel.apt.model.GenericTarget;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.ArrayUtils;

/**
 * An HST generic target: number, name, category, description, criteria, fluxes and comments.
 */
public class HstGenericTarget extends GenericTarget {

    private final HstFluxInformation fFlux = new HstFluxInformation();

    public HstGenericTarget() {
        add(fFlux, false);
        setProperties((TinaField[]) ArrayUtils.addArrays(new TinaField[] {fNumber, fName, fCategory, fDescription, fCriteria},
                new TinaField[][] {fFlux.getProperties(), {fComments}}));
    }

    public HstGenericTarget(Element element) {
        this();
        initializeFromDom(element);
    }

    public HstFluxInformation getFluxInformation() {
        return fFlux;
    }

    public String getPropFileMagnitude() {
        return fFlux.getPropFileMagnitude();
    }

    public String getPropFileFluxes() {
        return fFlux.getPropFileFluxes();
    }

    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);
        fFlux.initializeDomElement(element);
    }

    public void initializeFromDom(Element element) {
        super.initializeFromDom(element);
        fFlux.initializeFromDom(element.getChild("Fluxes"));
    }
}
