package edu.belsavel.util.differences;

import edu.belsavel.hst.apt.model.VisitLinkSet;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares two revisions of a document. {@link #diffDocuments} pairs each part of the new revision
 * with its counterpart in the previous one, level by level through getChildrenForDiff(): parts
 * with a "Number" field (visits, exposures, targets, patterns) by class and number, link sets by
 * their ID, other parts that are not document elements by their text, and the rest by class, first
 * with a part that holds a counterpart numbered child (pure-parallel observations, exposure
 * groups), then in order. The pairs, and which ones differ, are kept until the next comparison.
 */
public class DifferenceManager {

    /** The new revision of the last comparison. */
    public static Diffable FIRST_DIFFABLE;
    /** The previous revision of the last comparison. */
    public static Diffable SECOND_DIFFABLE;

    /**
     * Identity maps pair parts by reference, not equals, so equal parts of two revisions stay
     * distinct. sMatches holds each pair in both directions.
     */
    private static final Map<Object, Object> sMatches = new IdentityHashMap<Object, Object>();
    private static final Set<Object> sChanged = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private static final Set<Object> sFirst = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private static final Set<Object> sSecond = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /** Parts that are made anew on each request (link sets), by their text; the new revision's first. */
    private static final Map<String, Object> sByText = new HashMap<String, Object>();

    protected DifferenceManager() {
    }

    /** Compares the new revision with the previous one, replacing the results of the last comparison. */
    public static void diffDocuments(Diffable first, Diffable second) {
        FIRST_DIFFABLE = first;
        SECOND_DIFFABLE = second;
        // All results are static and shared, so each comparison replaces the last one whole.
        sMatches.clear();
        sChanged.clear();
        sFirst.clear();
        sSecond.clear();
        sByText.clear();
        match(first, second);
    }

    private static void match(Diffable first, Diffable second) {
        note(first, sFirst);
        note(second, sSecond);
        sMatches.put(first, second);
        sMatches.put(second, first);
        // The change is recorded on both sides, so wasChanged answers for a part of either
        // revision.
        if (first.diff(second)) {
            sChanged.add(first);
            sChanged.add(second);
        }
        List<Diffable> mine = first.getChildrenForDiff();
        // A copy, because paired counterparts are removed from it so that each pairs only once.
        List<Diffable> theirs = new ArrayList<Diffable>(second.getChildrenForDiff());
        Diffable[] pairs = new Diffable[mine.size()];
        // Pass 0 pairs by key, or keyless parts by a shared numbered child. Pass 1 pairs what is
        // left in order. Example: mine [A(01), B], theirs [B', A'(01)]; pass 0 pairs A with A',
        // and pass 1 pairs B with B'.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < pairs.length; i++) {
                // The first fitting counterpart wins; the scan stops once pairs[i] is set.
                for (int j = 0; pairs[i] == null && j < theirs.size(); j++) {
                    if (corresponds(mine.get(i), theirs.get(j), pass == 1)) {
                        pairs[i] = theirs.remove(j);
                    }
                }
            }
        }
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i] != null) {
                match(mine.get(i), pairs[i]);
            } else {
                // A new part without a counterpart is noted with everything under it, which makes
                // wasAdded true for each of them.
                walk(mine.get(i), sFirst);
            }
        }
        for (Diffable rest : theirs) {
            walk(rest, sSecond);
        }
    }

    /** Whether the two parts pair: by key; without keys, by a shared numbered child, or (inOrder) at all. */
    private static boolean corresponds(Diffable mine, Diffable theirs, boolean inOrder) {
        if (mine.getClass() != theirs.getClass()) {
            return false;
        }
        String key = key(mine);
        if (key != null || inOrder) {
            // Keyed parts pair only on equal keys, in either pass. In pass 1 two keyless parts of
            // the same class always pair.
            return key == null ? key(theirs) == null : key.equals(key(theirs));
        }
        // Keyless parts pair in pass 0 only when a keyed child matches a child of the same class
        // and key on the other side.
        for (Diffable child : mine.getChildrenForDiff()) {
            for (Diffable other : theirs.getChildrenForDiff()) {
                if (key(child) != null && child.getClass() == other.getClass() && key(child).equals(key(other))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The number of a document element that has one, the ID of a link set, the text of other parts; else null. */
    private static String key(Diffable part) {
        if (part instanceof VisitLinkSet) {
            return ((VisitLinkSet) part).getUniqueID();
        }
        // Parts that are not document elements are keyed by their text, so they never wait for the
        // in-order pass.
        if (!(part instanceof AbstractTinaDocumentElement)) {
            return part.toString();
        }
        for (TinaField field : ((AbstractTinaDocumentElement) part).getAllFields()) {
            if ("Number".equals(field.getName())) {
                return field.getValueAsString();
            }
        }
        // A document element without a "Number" field has no key and pairs only in order.
        return null;
    }

    private static void note(Diffable part, Set<Object> side) {
        side.add(part);
        if (!(part instanceof AbstractTinaDocumentElement) && !sByText.containsKey(part.toString())) {
            sByText.put(part.toString(), part);
        }
    }

    /** Notes a part without counterpart, and everything under it. */
    private static void walk(Diffable part, Set<Object> side) {
        note(part, side);
        for (Diffable child : part.getChildrenForDiff()) {
            walk(child, side);
        }
    }

    /** The part as the last comparison saw it (a link set made anew is found by its text). */
    private static Object known(Object part) {
        // Parts seen by the last comparison, and document elements, are looked up as they are. Any
        // other part is swapped for the recorded part with the same text, so a link set made anew
        // still finds its results.
        if (part == null || sFirst.contains(part) || sSecond.contains(part) || part instanceof AbstractTinaDocumentElement) {
            return part;
        }
        Object known = sByText.get(part.toString());
        return known != null ? known : part;
    }

    private static boolean isKnown(Object part) {
        return sFirst.contains(part) || sSecond.contains(part);
    }

    /** The counterpart in the other revision, or null. */
    public static Object getMatchedObject(Object part) {
        return sMatches.get(known(part));
    }

    /** True for a part of the new revision without counterpart. */
    public static boolean wasAdded(Object part) {
        part = known(part);
        // Also true for a part the last comparison never saw and that has no recorded text.
        return !sMatches.containsKey(part) && !sSecond.contains(part);
    }

    /** True for a part of the previous revision without counterpart. */
    public static boolean wasRemoved(Object part) {
        part = known(part);
        return !sMatches.containsKey(part) && !sFirst.contains(part);
    }

    /** True when the part's own fields differ from its counterpart's. */
    public static boolean wasChanged(Object part) {
        return sChanged.contains(known(part));
    }

    /**
     * True when the part's own fields changed or, when deep, also when anything under it changed or
     * has no counterpart.
     */
    public static boolean hasDifferences(Diffable part, boolean deep) {
        if (wasChanged(part)) {
            return true;
        }
        if (deep) {
            for (Diffable child : part.getChildrenForDiff()) {
                Object known = known(child);
                // && binds before ||: a child seen by the comparison but without counterpart
                // counts as a difference, and otherwise the search goes deeper.
                if (isKnown(known) && !sMatches.containsKey(known) || hasDifferences(child, true)) {
                    return true;
                }
            }
        }
        return false;
    }
}
