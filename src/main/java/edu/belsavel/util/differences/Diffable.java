package edu.belsavel.util.differences;

import java.util.List;

/**
 * Something that can be compared with its counterpart in another revision of a document.
 */
public interface Diffable {

    /** Compares this with its counterpart and records the differences; true when they differ. */
    boolean diff(Diffable other);

    /** The children to compare in turn. */
    List<Diffable> getChildrenForDiff();
}
