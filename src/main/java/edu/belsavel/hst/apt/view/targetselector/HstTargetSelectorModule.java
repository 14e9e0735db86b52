/*
 * Handles HST-specific target selection: creating a fixed target is recorded on the undo manager
 * inside one begin/end update, a catalog magnitude is copied into the target's HST flux
 * information unless it is NaN or beyond a per-catalog limit, and updating a target hands the old
 * and new magnitude to a parameter edit.
 */
package edu.belsavel.hst.apt.view.targetselector;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.Targets;
import edu.belsavel.apt.view.targetselector.AptTargetSelectorModule;
import edu.belsavel.hst.apt.model.HstFluxInformation;
import edu.belsavel.tina.controller.TinaContext;
import edu.belsavel.tina.undo.ContextFocusEdit;
import edu.belsavel.tina.undo.TinaDocumentElementAddEdit;
import edu.belsavel.tina.undo.TinaUndoManager;

import gov.nasa.gsfc.sea.science.Target;

public class HstTargetSelectorModule extends AptTargetSelectorModule {
    public HstTargetSelectorModule(Targets targets)
    {
        super(targets);
    }

    protected void addCreationToUndoStack(FixedTarget target)
    {
        try {
            // The finally block ensures endUpdate runs even if adding either edit throws.
            TinaUndoManager.getInstance().beginUpdate("Add Fixed Target");
            TinaUndoManager.getInstance().addEdit(new TinaDocumentElementAddEdit(target));
            TinaContext context = AptController.getController().getContext();
            // The same lead element is passed as both arguments, so the focus edit records the
            // current focus without changing it.
            TinaUndoManager.getInstance().addEdit(new ContextFocusEdit(context.getLeadDocumentElement(), context.getLeadDocumentElement(), AptController.getController()));
        }
        finally {
            TinaUndoManager.getInstance().endUpdate();
        }
    }

    protected void applyParameters(FixedTarget target, Target scienceTarget, String catalog)
    {
        // Assumes the target's flux information is HstFluxInformation; any other type throws
        // ClassCastException.
        HstFluxInformation fluxInformation = (HstFluxInformation) target.getFluxInformation();
        double magnitude = scienceTarget.getModel().getMagnitude();

        if (Double.isNaN(magnitude)) {
            fluxInformation.setMagnitude((Double) null);
        }
        else if ("GSC 2.3".equals(catalog) && magnitude >= 99.0) {
            // For GSC 2.3, a magnitude of 99.0 is left unset, while 98.5 is stored.
            fluxInformation.setMagnitude((Double) null);
        }
        else if ((("NED".equals(catalog) || "SIMBAD".equals(catalog) || catalog == null) && magnitude >= 26.0)) {
            // Magnitudes of 26 or fainter from NED, SIMBAD or an unknown catalog are left unset.
            fluxInformation.setMagnitude((Double) null);
        }
        else {
            fluxInformation.setMagnitude((new Double(magnitude)));
        }
    }

    protected void updateParameters(FixedTarget target, FixedTarget newTarget)
    {
        // The old magnitude comes from target and the new one from newTarget; either may be null.
        addEditIfRequired(new ParameterEdit(target, ((HstFluxInformation) target.getFluxInformation()).getMagnitude(),
                ((HstFluxInformation) newTarget.getFluxInformation()).getMagnitude())
        {
            // A null value clears the magnitude on the target.
            public void applyParameter(Object value)
            {
                ((HstFluxInformation) fTarget.getFluxInformation()).setMagnitude((Double) value);
            }
        });
    }
}
