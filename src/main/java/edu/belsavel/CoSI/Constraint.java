package edu.belsavel.CoSI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A piece of code that keeps values consistent. The {@link Propagator} runs it when it is added,
 * again whenever a CoSI value that it read during its last run changes, and on any property event
 * that it listens to.
 */
public abstract class Constraint implements PropertyChangeListener {

    protected final String fName;
    /**
     * Default priority. Lower numbers run first, the same as the CosiConstraint default of 10.
     */
    int fPriority = 10;

    /** owner: the object the constraint belongs to (not kept); name: shown in messages. */
    public Constraint(Object owner, String name) {
        fName = name;
    }

    public abstract void run();

    public int getPriority() {
        return fPriority;
    }

    /**
     * Takes effect at the next enqueue. A constraint already queued stays under the priority it
     * had then.
     */
    public void setPriority(int priority) {
        fPriority = priority;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // The event does not run the constraint here. It is queued and runs in priority order, or
        // at once when no propagation is under way.
        Propagator.addConstraint(this);
    }

    public String toString() {
        return fName;
    }
}
