package edu.belsavel.hst.apt.model;

/**
 * One optional parameter of an exposure: a name and its value.
 */
public class InstrumentParameter {

    private final ExposureSpecification fExposure;
    private final String fName;
    private final String fValue;

    public InstrumentParameter(ExposureSpecification pExposure, String pName, String pValue) {
        fExposure = pExposure;
        fName = pName;
        fValue = pValue;
    }

    /** The parameter of a text "NAME=VALUE", its name in upper case. */
    static InstrumentParameter parse(ExposureSpecification pExposure, String pText) {
        // Splits at the first '=', so the value may hold '=': "a=b=c" gives name A and value
        // "b=c".
        int equals = pText.indexOf('=');
        if (equals < 0) {
            throw new IllegalArgumentException("Not NAME=VALUE: " + pText);
        }
        // Both parts are trimmed; only the name is upper-cased, and "=5" gives an empty name.
        return new InstrumentParameter(pExposure, pText.substring(0, equals).trim().toUpperCase(), pText.substring(equals + 1).trim());
    }

    public ExposureSpecification getExposureSpec() {
        return fExposure;
    }

    public String getName() {
        return fName;
    }

    public String getValue() {
        return fValue;
    }

    public String toString() {
        return fName + "=" + fValue;
    }
}
