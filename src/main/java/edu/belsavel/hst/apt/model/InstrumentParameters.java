package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Optional Parameters" field of an exposure: a list of NAME=VALUE parameters, written as
 * comma-separated text.
 */
public class InstrumentParameters extends AbstractTinaField<List<InstrumentParameter>> {

    public InstrumentParameters(TinaDocumentElement pExposure) {
        super(pExposure, "Optional Parameters");
    }

    protected List<InstrumentParameter> parse(String pText) {
        List<InstrumentParameter> parameters = new ArrayList<InstrumentParameter>();
        for (String item : pText.split(",")) {
            int equals = item.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("Not NAME=VALUE: " + item);
            }
            parameters.add(new InstrumentParameter(item.substring(0, equals).trim().toUpperCase(), item.substring(equals + 1).trim()));
        }
        return parameters;
    }

    protected String format(List<InstrumentParameter> pParameters) {
        StringBuffer text = new StringBuffer();
        for (InstrumentParameter parameter : pParameters) {
            text.append(text.length() > 0 ? "," : "").append(parameter);
        }
        return text.toString();
    }

    /** The parameters as "NAME=VALUE,NAME=VALUE"; "" when there are none. */
    public String getInstrumentParametersAsString() {
        return getValueAsString();
    }
}
