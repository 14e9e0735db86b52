package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * A time of an HST exposure or requirement.
 */
public class HstTime extends Time {

    /** A field holding a time, written as "value units". */
    public static class Field extends AbstractTinaField<HstTime> {

        public Field(TinaDocumentElement pContainer, String pName) {
            super(pContainer, pName);
        }

        protected HstTime parse(String pText) {
            return HstTime.parse(pText);
        }
    }

    public HstTime(Double pValue, String pUnits) {
        super(pValue, pUnits);
    }

    /** Reads "value units" (seconds when the units are left out). */
    public static HstTime parse(String pText) {
        // Example: " 30  SECS" gives 30 with units SECS, and "30" alone gives SECS. Words after
        // the second are ignored; empty or non-numeric text throws NumberFormatException.
        String[] parts = pText.trim().split("\\s+");
        return new HstTime(Double.valueOf(parts[0]), parts.length > 1 ? parts[1] : SECS);
    }
}
