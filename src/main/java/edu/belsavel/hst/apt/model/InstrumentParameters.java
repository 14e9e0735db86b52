package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.fields.TinaListField;

import java.util.List;

/**
 * The "Optional Parameters" field of an exposure: a list of NAME=VALUE parameters, written as
 * comma-separated text.
 */
public class InstrumentParameters extends TinaListField<InstrumentParameter> {

    public InstrumentParameters(TinaDocumentElement pExposure) {
        // Each comma-separated piece is parsed as NAME=VALUE, so a piece without '=' throws
        // IllegalArgumentException and a value cannot hold a comma.
        super(pExposure, "Optional Parameters", ",", pText -> InstrumentParameter.parse((ExposureSpecification) pExposure, pText));
    }

    /** The parameters; empty, never null, when there are none. */
    public List<InstrumentParameter> getInstrumentParameters() {
        return get();
    }

    public ExposureSpecification getExposureSpec() {
        // Assumes the container is an ExposureSpecification, as the constructor's parser does.
        return (ExposureSpecification) getContainer();
    }

    /** The parameters as "NAME=VALUE,NAME=VALUE"; "" when there are none. */
    public String getInstrumentParametersAsString() {
        return getValueAsString();
    }
}
