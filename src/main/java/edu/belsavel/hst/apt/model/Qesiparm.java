package edu.belsavel.hst.apt.model;

/**
 * A QESIPARM requirement of an exposure (implementation only): a science instrument parameter and
 * its value. Its text is "PARAM=VALUE".
 */
public class Qesiparm {

    private final String fParam;
    private final String fValue;

    public Qesiparm(String text) {
        // Splits at the first '=', so the value may hold more '='. "A = b=c" gives param "A" and
        // value "b=c". Either side may be empty.
        int equals = text.indexOf('=');
        if (equals < 0) {
            throw new IllegalArgumentException("Not PARAM=VALUE: " + text);
        }
        fParam = text.substring(0, equals).trim();
        fValue = text.substring(equals + 1).trim();
    }

    public String getParam() {
        return fParam;
    }

    public String getValue() {
        return fValue;
    }

    public String toString() {
        return fParam + "=" + fValue;
    }
}
