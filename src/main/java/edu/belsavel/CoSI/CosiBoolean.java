package edu.belsavel.CoSI;

/**
 * A tracked boolean: reading it inside a constraint makes the constraint run again when it changes.
 */
public class CosiBoolean {

    private boolean fValue;

    public CosiBoolean(boolean initial) {
        fValue = initial;
    }

    public Boolean get() {
        Propagator.noteRead(this);
        return fValue;
    }

    public void set(boolean value) {
        // Only a real change notifies, so setting the same value wakes no constraint.
        if (value != fValue) {
            fValue = value;
            Propagator.noteChange(this);
        }
    }
}
