package edu.belsavel.util.datastructures;

/**
 * Makes a helper object (such as an editor component) for a subject.
 */
public interface HelperFactory {
    /**
     * Returns Object, so callers cast to the helper type they expect.
     */
    Object makeHelper(Object pSubject);
}
