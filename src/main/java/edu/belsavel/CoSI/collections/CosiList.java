package edu.belsavel.CoSI.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import edu.belsavel.CoSI.Propagator;

/**
 * A tracked list: reading it inside a constraint makes the constraint run again when the list changes.
 */
public class CosiList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public static <E> CosiList<E> vector() {
        return new CosiList<E>();
    }

    public E get(int index) {
        Propagator.noteRead(this);
        return super.get(index);
    }

    public int size() {
        Propagator.noteRead(this);
        return super.size();
    }

    public boolean isEmpty() {
        Propagator.noteRead(this);
        return super.isEmpty();
    }

    public Iterator<E> iterator() {
        Propagator.noteRead(this);
        return super.iterator();
    }

    public boolean contains(Object o) {
        Propagator.noteRead(this);
        return super.contains(o);
    }

    public boolean add(E e) {
        super.add(e);
        Propagator.noteChange(this);
        return true;
    }

    public void add(int index, E e) {
        super.add(index, e);
        Propagator.noteChange(this);
    }

    public boolean addAll(Collection<? extends E> c) {
        boolean changed = super.addAll(c);
        Propagator.noteChange(this);
        return changed;
    }

    public E set(int index, E e) {
        E old = super.set(index, e);
        Propagator.noteChange(this);
        return old;
    }

    public E remove(int index) {
        E old = super.remove(index);
        Propagator.noteChange(this);
        return old;
    }

    public boolean remove(Object o) {
        boolean changed = super.remove(o);
        if (changed) {
            Propagator.noteChange(this);
        }
        return changed;
    }

    public void clear() {
        boolean changed = !super.isEmpty();
        super.clear();
        if (changed) {
            Propagator.noteChange(this);
        }
    }
}
