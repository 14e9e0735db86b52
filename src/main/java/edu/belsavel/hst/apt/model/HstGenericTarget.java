/*
 * Adds flux information to the generic target as an HstFluxInformation child. The child's fields
 * are spliced into this target's property list. Saving writes the parent's content plus a Fluxes
 * child, and loading reads both back. propFileWriter emits a labeled block in fixed order,
 * printing empty text for missing values.
 */
package edu.belsavel.hst.apt.model;

import java.io.IOException;
import java.io.Writer;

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
        // Property order is number, name, category, description, criteria, the three flux fields,
        // then comments.
        setProperties((TinaField[]) ArrayUtils.addArrays(new TinaField[] {fNumber, fName, fCategory, fDescription, fCriteria},
                new TinaField[][] {fFlux.getProperties(), {fComments}}));
    }

    public HstGenericTarget(Element element) {
        // this() must run first so the flux child exists before initializeFromDom reads into it.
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

    /** Writes the target's block of the .prop file, a "Label: value" line per field. */
    public void propFileWriter(Writer out) throws IOException {
        // Category "Star" with keywords "binary" and "young" gives "Star, binary, young". With no
        // category the first keyword starts the text without a leading comma.
        String description = getCategory() == null ? "" : getCategory();
        for (String keyword : getDescription()) {
            description += (description.isEmpty() ? "" : ", ") + keyword;
        }
        out.write("\n\n  Target_Number: " + fNumber.getValueAsString());
        out.write("\n    Target_Name: " + fName.getValueAsString());
        out.write("\n    Description: " + description);
        out.write("\n       Criteria: " + fCriteria.getValueAsString());
        // A null magnitude or null fluxes print as empty, so the label line is still written.
        out.write("\n           Flux: " + (getPropFileMagnitude() == null ? "" : getPropFileMagnitude()));
        out.write("\n   Other_Fluxes: " + (getPropFileFluxes() == null ? "" : getPropFileFluxes()));
        out.write("\n       Comments: " + fComments.getValueAsString());
    }

    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);
        fFlux.initializeDomElement(element);
    }

    public void initializeFromDom(Element element) {
        super.initializeFromDom(element);
        // getChild returns null when there is no Fluxes child, and the flux element accepts null.
        fFlux.initializeFromDom(element.getChild("Fluxes"));
    }
}
