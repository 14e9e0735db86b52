package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.aladin.AladinTarget;

import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Anything an exposure can point at: a numbered target of the proposal or a predefined one.
 */
public interface Target extends AladinTarget {

    String getName();

    /** The category; null for targets without one. */
    default String getCategory() {
        // Null, not an empty string, marks a target without a category.
        return null;
    }

    /** The description keywords; empty, never null, when none are given. */
    default List<String> getDescription() {
        return Collections.emptyList();
    }

    /** The comments; null when none are given. */
    default String getComment() {
        return null;
    }

    /** The flux information (an element whose properties are the flux columns); null when it has none. */
    default TinaDocumentElement getFluxInformation() {
        return null;
    }

    /** True for an internal (calibration) target; the proposal's own targets are external. */
    default boolean isInternal() {
        return false;
    }

    /** Orders targets by number (numbered targets first), then by name. */
    static Comparator<Target> getComparator() {
        // Targets that are not numbered, and those without a number, sort after the numbered ones.
        // Ties go by name, and a null name compares as the text "null".
        return Comparator.comparing((Target t) -> t instanceof NumberedTarget ? ((NumberedTarget) t).getNumber() : null,
                Comparator.nullsLast(Comparator.<Integer>naturalOrder())).thenComparing(t -> String.valueOf(t.getName()));
    }
}
