package edu.belsavel.apt.model;

import java.util.ArrayList;
import java.util.List;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.astropos.Ap_AppInit;
import edu.belsavel.util.astropos.J2000Position;
import edu.belsavel.util.coords.Coords;

/**
 * A position given by RA and Dec offsets (arcseconds) from another fixed target of the proposal,
 * named in "Reference Target". The reference cannot itself be an offset target.
 */
public class OffsetPosition extends TargetPosition {

    protected final ConstrainedString fReferenceTarget = new ConstrainedString(this, "Reference Target");
    protected final ConstrainedDouble fRAOffset = new ConstrainedDouble(this, "RA Offset");
    protected final ConstrainedDouble fDecOffset = new ConstrainedDouble(this, "Dec Offset");
    /** The resolved Dec offset in degrees (as out_ra_off is for RA). */
    public double dec_off;

    public OffsetPosition(FixedTarget target) {
        super(target);
    }

    public void configureProperties() {
        setProperties(new TinaField[] {fReferenceTarget, fRAOffset, fDecOffset});
    }

    /** The other fixed targets of the proposal that an offset can be taken from. */
    private List<FixedTarget> getCandidates() {
        List<FixedTarget> result = new ArrayList<FixedTarget>();
        // Outside a Targets ancestor there are no candidates, so getTarget returns null.
        Targets targets = (Targets) getFirstAncestor(Targets.class);
        if (targets != null) {
            for (FixedTarget t : targets.getChildren(FixedTarget.class)) {
                // Excludes this target, other offset targets so offsets never chain, and unnamed
                // targets, which could not be chosen by name.
                if (t != fTarget && !t.isOffsetPosition() && t.getName() != null) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /** Offers the names of the current candidate targets as the reference target's choices. */
    public void resetCoordinates() {
        List<String> names = new ArrayList<String>();
        for (FixedTarget t : getCandidates()) {
            names.add(t.getName());
        }
        // The choices reflect the targets at the time of this call, so it must be called again
        // after targets are added, renamed or changed to offsets.
        fReferenceTarget.setLegalValues(names);
    }

    /** The reference target, or null when none of the candidates has its name. */
    public FixedTarget getTarget() {
        for (FixedTarget t : getCandidates()) {
            // With duplicate names, the first candidate in child order wins.
            if (t.getName().equals(fReferenceTarget.getValue())) {
                return t;
            }
        }
        return null;
    }

    /** The reference target's position moved by the offsets; null when any of them is missing. */
    public Coords getCoordinates() {
        return offsetFrom(getTarget());
    }

    private Coords offsetFrom(FixedTarget pReference) {
        Coords base = pReference == null ? null : pReference.getCoordinates();
        Double raOffset = fRAOffset.getValue();
        Double decOffset = fDecOffset.getValue();
        if (base == null || raOffset == null || decOffset == null) {
            return null;
        }
        // Offsets go from arcseconds to degrees first, e.g. 36" gives 0.01.
        J2000Position p = Ap_AppInit.ap_offset(base.ra().inDegrees(), base.dec().inDegrees(), raOffset / 3600, decOffset / 3600);
        return new Coords(Angle.degrees(p.RA_J2000), Angle.degrees(p.DEC_J2000));
    }

    /** Resolves the offset from pReference (null: the named target), moving with its proper motion. */
    public void resolvePosition(Double pEpoch, FixedTarget pReference) {
        FixedTarget reference = pReference != null ? pReference : getTarget();
        // The reference is passed along so that its proper motion moves this position.
        resolve(pEpoch, offsetFrom(reference), reference);
        // Missing offsets count as 0 here, though getCoordinates returns null for them.
        out_ra_off = fRAOffset.getValue() == null ? 0 : fRAOffset.getValue() / 3600;
        dec_off = getDecOffDegrees() == null ? 0 : getDecOffDegrees();
    }

    /** The Dec offset in degrees; null when not given. */
    public Double getDecOffDegrees() {
        return fDecOffset.getValue() == null ? null : fDecOffset.getValue() / 3600;
    }

    public String getPositionString() {
        FixedTarget reference = getTarget();
        // Names the reference by its number when it resolves and has one; otherwise it uses the
        // reference target field's own text.
        return "RA-OFF=" + fRAOffset + "\", DEC-OFF=" + fDecOffset + "\", FROM "
                + (reference != null && reference.getNumber() != null ? reference.getNumber().toString() : fReferenceTarget.toString());
    }
}
