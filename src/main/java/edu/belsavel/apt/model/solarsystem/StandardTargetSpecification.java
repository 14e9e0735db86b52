package edu.belsavel.apt.model.solarsystem;

import java.util.Map;

/**
 * A level that names a standard solar system body ("STD=MARS").
 */
public class StandardTargetSpecification extends MovingTargetSpecification {

    /**
     * The key STD is upper-cased by parseValues, and getStdBody upper-cases its value.
     */
    public StandardTargetSpecification(Map<String, String> values) {
        super(values);
    }

    /** The body's name in upper case, for example "MARS". */
    public String getStdBody() {
        // So "std=mars" and "STD=Mars" both give "MARS".
        return getValue("STD") == null ? null : getValue("STD").toUpperCase();
    }
}
