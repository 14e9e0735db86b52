package edu.belsavel.tina.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each element class to the builder of its form.
 */
public class FormFactory {

    private static final Map<Class<?>, TinaFormBuilder> sBuilders = new HashMap<Class<?>, TinaFormBuilder>();

    /**
     * A later registration for the same class replaces the earlier one.
     */
    public static void registerFormBuilder(Class<?> type, TinaFormBuilder builder) {
        sBuilders.put(type, builder);
    }

    /** The builder registered for this class or its nearest superclass, or null. */
    public static TinaFormBuilder getFormBuilder(Class<?> type) {
        // Only superclasses are searched, not interfaces, so a builder registered for an interface
        // is never found.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            TinaFormBuilder builder = sBuilders.get(c);
            if (builder != null) {
                return builder;
            }
        }
        return null;
    }
}
