package edu.belsavel.CoSI;

/**
 * A tracked int: reading it inside a constraint makes the constraint run again when it changes.
 */
public class CosiInt {

    private final String fName;
    private int fValue;

    public CosiInt(String name, int initial) {
        fName = name;
        fValue = initial;
    }

    public static CosiInt make(String name, int initial) {
        return new CosiInt(name, initial);
    }

    public int get() {
        Propagator.noteRead(this);
        return fValue;
    }

    public void set(int value) {
        // Notifies only on a real change. Readers then rerun in priority order.
        if (value != fValue) {
            fValue = value;
            Propagator.noteChange(this);
        }
    }

    /**
     * Reads the field directly, not through get, so printing it inside a constraint adds no
     * dependency.
     */
    public String toString() {
        return fName + "=" + fValue;
    }
}
