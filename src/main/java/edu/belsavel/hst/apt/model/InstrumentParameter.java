package edu.belsavel.hst.apt.model;

/**
 * One optional parameter of an exposure: a name and its value.
 */
public class InstrumentParameter {

    private final String fName;
    private final String fValue;

    public InstrumentParameter(String pName, String pValue) {
        fName = pName;
        fValue = pValue;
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
