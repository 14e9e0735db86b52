package edu.belsavel.CoSI.collections;

import java.util.ArrayList;

import edu.belsavel.CoSI.Propagator;

/**
 * A tracked list: get, isEmpty or contains inside a constraint makes the constraint run again when
 * add or clear changes the list.
 */
public class CosiList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public static <E> CosiList<E> vector() {
        return new CosiList<E>();
    }

    /**
     * Only get, isEmpty and contains record a read. A constraint that uses size or iteration
     * instead is not rerun.
     */
    public E get(int index) {
        Propagator.noteRead(this);
        return super.get(index);
    }

    public boolean isEmpty() {
        Propagator.noteRead(this);
        return super.isEmpty();
    }

    public boolean contains(Object o) {
        Propagator.noteRead(this);
        return super.contains(o);
    }

    /**
     * Notifies on every add, duplicates included, since the list always grows. Of the mutators,
     * only add and clear notify.
     */
    public boolean add(E e) {
        super.add(e);
        Propagator.noteChange(this);
        return true;
    }

    public void clear() {
        // Uses super.isEmpty so that no read is recorded here. Clearing an empty list is no change
        // and wakes no constraint.
        boolean changed = !super.isEmpty();
        super.clear();
        if (changed) {
            Propagator.noteChange(this);
        }
    }
}
