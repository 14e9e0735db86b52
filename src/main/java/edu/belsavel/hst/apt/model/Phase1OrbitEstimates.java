/*
 * Holds six orbit counts, primary and parallel for each of three cycles, as constrained integer
 * fields. getProperties(category) picks which of them a proposal category asks for. The DOM is
 * written and read with all six, so values survive a change of category.
 */
package edu.belsavel.hst.apt.model;

import org.jdom2.Element;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.TinaField;

/**
 * The Phase 1 orbit requests, primary and parallel, for this cycle and the two after it.
 */
public class Phase1OrbitEstimates extends AbstractTinaDocumentElement {

    protected final ConstrainedInt fThisCyclePrimary = orbits("Primary Orbits This Cycle");
    protected final ConstrainedInt fThisCycleParallel = orbits("Parallel Orbits This Cycle");
    protected final ConstrainedInt fNextCyclePrimary = orbits("Primary Orbits Next Cycle");
    protected final ConstrainedInt fNextCycleParallel = orbits("Parallel Orbits Next Cycle");
    protected final ConstrainedInt fAfterNextPrimary = orbits("Primary Orbits After Next Cycle");
    protected final ConstrainedInt fAfterNextParallel = orbits("Parallel Orbits After Next Cycle");

    public Phase1OrbitEstimates() {
        // The field initializers above run before this body, so every entry is already built.
        setProperties(new TinaField[] {fThisCyclePrimary, fThisCycleParallel, fNextCyclePrimary, fNextCycleParallel,
                                       fAfterNextPrimary, fAfterNextParallel});
    }

    /**
     * Each count is an integer field bounded by 0 and Integer.MAX_VALUE.
     */
    private ConstrainedInt orbits(String name) {
        return new ConstrainedInt(this, name, null, 0, Integer.MAX_VALUE);
    }

    public Integer getThisCyclePrimary() {
        return fThisCyclePrimary.getValue();
    }

    public Integer getThisCycleParallel() {
        return fThisCycleParallel.getValue();
    }

    public Integer getNextCyclePrimary() {
        return fNextCyclePrimary.getValue();
    }

    public Integer getNextCycleParallel() {
        return fNextCycleParallel.getValue();
    }

    public Integer getAfterNextPrimary() {
        return fAfterNextPrimary.getValue();
    }

    public Integer getAfterNextParallel() {
        return fAfterNextParallel.getValue();
    }

    /** GO asks for all three cycles, GO/DD for this cycle only, other categories for none. */
    public TinaField[] getProperties(String category) {
        // Comparing against the literal lets a null category fall through to the empty array.
        if ("GO".equals(category)) {
            return getProperties();
        }
        // For example, GO/DD gives this cycle's primary and parallel counts, in that order; SNAP
        // or AR gives none.
        return "GO/DD".equals(category) ? new TinaField[] {fThisCyclePrimary, fThisCycleParallel} : new TinaField[0];
    }

    public String getTypeName() {
        return "Orbit Estimates";
    }

    protected String getDomName() {
        return "Orbits";
    }

    protected void initializeDomElement(Element element) {
        // Uses the full list rather than the category's subset, so a GO/DD proposal still saves
        // next-cycle values entered earlier.
        writeFields(element, getProperties());
    }

    public void initializeFromDom(Element element) {
        readFields(element, getProperties());
    }
}
