package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiBooleanField;

import java.util.ArrayList;
import java.util.List;

/**
 * The special requirements of a visit. The fields belong to the visit, so their changes are
 * the visit's events ("CORON", "Orient From", ...). Orient links name the other visit by number.
 */
public class VisitRequirements {

    final CosiBooleanField fOnHold;
    final CosiBooleanField fCoron;
    final ConstrainedString fOrientFrom;
    final ConstrainedDouble fOrientFromMin;
    final ConstrainedDouble fOrientFromMax;
    final ConstrainedString fSameOrientAs;
    final ConstrainedString fSchedulability;

    VisitRequirements(VisitSpecification pVisit) {
        fOnHold = new CosiBooleanField(pVisit, "On Hold", false);
        fCoron = new CosiBooleanField(pVisit, "CORON", false);
        fOrientFrom = new ConstrainedString(pVisit, "Orient From");
        fOrientFromMin = new ConstrainedDouble(pVisit, "Orient From Min", null, -360, 360);
        fOrientFromMax = new ConstrainedDouble(pVisit, "Orient From Max", null, -360, 360);
        fSameOrientAs = new ConstrainedString(pVisit, "Same Orient As");
        fSchedulability = new ConstrainedString(pVisit, "Schedulability");
    }

    TinaField[] getFields() {
        return new TinaField[] { fOnHold, fCoron, fOrientFrom, fOrientFromMin, fOrientFromMax, fSameOrientAs, fSchedulability };
    }

    /** One text per requirement, as written in the listing. */
    public List<String> getRequirementsAsStrings() {
        List<String> result = new ArrayList<String>();
        if (Boolean.TRUE.equals(fOnHold.get())) {
            result.add("ON HOLD");
        }
        if (Boolean.TRUE.equals(fCoron.get())) {
            result.add("VISIBILITY INTERVAL CORON");
        }
        if (fOrientFrom.isSpecified()) {
            result.add("ORIENT " + fOrientFromMin.getValueAsString() + "D TO " + fOrientFromMax.getValueAsString() + "D FROM "
                    + fOrientFrom.get());
        }
        if (fSameOrientAs.isSpecified()) {
            result.add("SAME ORIENT AS " + fSameOrientAs.get());
        }
        if (fSchedulability.isSpecified()) {
            result.add("SCHED " + fSchedulability.get() + "%");
        }
        return result;
    }

    /** All the requirements in one text, separated by "; ". */
    public String getRequirementsString() {
        StringBuffer text = new StringBuffer();
        for (String requirement : getRequirementsAsStrings()) {
            text.append(text.length() > 0 ? "; " : "").append(requirement);
        }
        return text.toString();
    }
}
