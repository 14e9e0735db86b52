package edu.belsavel.util.diagnostics;

/**
 * A check across several objects of a document. Each row of its dependencies is
 * {Class, String[] property names}: the document calls {@link #runValidation} when an object of that
 * class fires one of those properties ("Elements" for a change of its children), and
 * {@link #runAllValidation} when the validater is registered and after a load.
 */
public abstract class MultiObjectValidater {

    private final Object[][] fDependencies;

    public MultiObjectValidater(Object[][] dependencies) {
        fDependencies = dependencies;
    }

    public abstract void runAllValidation();

    public abstract void runValidation(Object target, String propertyName);

    /** True when this property of this object is one that the validater watches. */
    public boolean watches(Object target, String propertyName) {
        for (Object[] row : fDependencies) {
            // Each row must be {Class, String[]}; any other shape throws ClassCastException. Rows
            // are tried in order, and a match in any row answers true, so a target may match
            // several rows.
            if (((Class<?>) row[0]).isInstance(target)) {
                for (String name : (String[]) row[1]) {
                    if (name.equals(propertyName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
