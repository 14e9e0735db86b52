package edu.belsavel.CoSI;

/**
 * Computes a value on demand: the default of a selection, a derived property or a URL.
 */
public interface Calculator<T> {
    /**
     * When called from a constraint's run, every CoSI value this reads becomes that constraint's
     * dependency.
     */
    T calculate();
}
