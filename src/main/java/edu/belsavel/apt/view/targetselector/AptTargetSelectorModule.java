package edu.belsavel.apt.view.targetselector;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;

import com.google.common.base.Objects;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.Targets;
import edu.belsavel.tina.undo.TinaUndoManager;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.coords.Coords;
import edu.belsavel.util.view.TinaOptionPane;

import gov.nasa.gsfc.sea.science.CatalogResolver;
import gov.nasa.gsfc.sea.science.Target;

/**
 * The target selector: it turns catalog entries into fixed targets of the proposal. A mission
 * subclass copies the catalog values it wants and records the undo steps.
 */
public abstract class AptTargetSelectorModule {

    /**
     * A change of one value of a target that undo and redo apply again.
     */
    public abstract static class ParameterEdit extends AbstractUndoableEdit {

        private static final long serialVersionUID = 1L;

        protected final FixedTarget fTarget;
        private final Object fOldValue;
        private final Object fNewValue;

        /**
         * Creating an edit changes nothing; addEditIfRequired applies the new value.
         */
        public ParameterEdit(FixedTarget target, Object oldValue, Object newValue) {
            fTarget = target;
            fOldValue = oldValue;
            fNewValue = newValue;
        }

        public abstract void applyParameter(Object value);

        /**
         * Undo puts the old value back and redo the new one; the superclass calls first refuse an
         * edit that is not in the right state.
         */
        public void undo() {
            super.undo();
            applyParameter(fOldValue);
        }

        public void redo() {
            super.redo();
            applyParameter(fNewValue);
        }
    }

    protected final Targets fTargets;

    public AptTargetSelectorModule(Targets targets) {
        fTargets = targets;
    }

    /** Records the addition of a new target as an undoable step. */
    protected abstract void addCreationToUndoStack(FixedTarget target);

    /** Copies values of the catalog entry (from the named catalog, or null) into a new target. */
    protected abstract void applyParameters(FixedTarget target, Target scienceTarget, String catalog);

    /** Brings a target up to date with a new resolution of it. */
    protected abstract void updateParameters(FixedTarget target, FixedTarget newTarget);

    /** Applies the edit's new value and records it, when it differs from the old one. */
    protected void addEditIfRequired(ParameterEdit edit) {
        // Null-safe comparison: an unchanged value is neither applied nor recorded, so no empty
        // undo steps build up.
        if (!Objects.equal(edit.fOldValue, edit.fNewValue)) {
            edit.applyParameter(edit.fNewValue);
            TinaUndoManager.getInstance().addEdit(edit);
        }
    }

    /**
     * Adds a fixed target for the catalog entry; when a target of that name exists it is updated
     * instead. Returns the added or updated target.
     */
    public FixedTarget addResolvedTarget(Target scienceTarget, String catalog) {
        // The new target is filled in completely before the name check so it can be the source for
        // updating an existing one; in that case it is never added.
        FixedTarget target = fTargets.createNewFixedTarget();
        target.setName(scienceTarget.getName());
        target.setCoordinates(new Coords(Angle.degrees(scienceTarget.getRaDegrees()), Angle.degrees(scienceTarget.getDecDegrees())));
        applyParameters(target, scienceTarget, catalog);
        for (FixedTarget existing : fTargets.getChildren(FixedTarget.class)) {
            // Names match exactly, case included, and only the first existing target of that name
            // is updated.
            if (scienceTarget.getName().equals(existing.getName())) {
                updateParameters(existing, target);
                return existing;
            }
        }
        fTargets.getFixedTargetFolder().add(target, true);
        // The creation is recorded only for a target that was actually added.
        addCreationToUndoStack(target);
        return target;
    }

    /**
     * Looks the name up in the catalog ("NED", "SIMBAD" or "GSC 2.3") and adds or updates its
     * target. A name the catalog does not know is refused with an IOException.
     */
    public FixedTarget resolve(String name, String catalog) throws IOException {
        Target scienceTarget = CatalogResolver.resolve(name, catalog);
        if (scienceTarget == null) {
            throw new IOException("\"" + name + "\" is not known to " + catalog + ".");
        }
        return addResolvedTarget(scienceTarget, catalog);
    }

    /** Asks for a name and a catalog, and resolves the name. */
    public void showSelector() {
        Component window = AptController.getController().getWindow();
        String name = JOptionPane.showInputDialog(window, "Target name:", "Target Selector", JOptionPane.QUESTION_MESSAGE);
        // Cancel or a blank name ends the selector; the name itself is passed on untrimmed.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        Object catalog = JOptionPane.showInputDialog(window, "Catalog:", "Target Selector", JOptionPane.QUESTION_MESSAGE, null,
                CatalogResolver.CATALOGS, CatalogResolver.CATALOGS[0]);
        if (catalog != null) {
            try {
                resolve(name, (String) catalog);
            } catch (IOException e) {
                TinaOptionPane.showMessageDialog(window, e.getMessage(), "Target Selector", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
