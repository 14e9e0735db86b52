package edu.belsavel.hst.apt.view;

import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.tina.model.TinaField;

/**
 * The form of the target this builder is registered for: one row for each of its current
 * columns (its properties, which change with the proposal's phase and category, and its flux fields).
 */
public class HstFixedTargetFormBuilder<T> extends HstFormBuilder<T> {

    protected void appendEditors() {
        // The model must be a NumberedTarget; any other model fails with ClassCastException.
        NumberedTarget target = (NumberedTarget) getFormModel();
        for (int i = 0; i < target.getColumnCount(); i++) {
            appendFieldRow(target.getTinaFieldAt(i).getName(), -1000);
        }
    }

    /** The target's field of this name, or else its column of this name (a flux field). */
    public TinaField getTinaField(String name) {
        TinaField field = super.getTinaField(name);
        NumberedTarget target = (NumberedTarget) getFormModel();
        // Columns are searched only when no field has that name. The first column with a matching
        // name wins.
        for (int i = 0; field == null && i < target.getColumnCount(); i++) {
            TinaField column = target.getTinaFieldAt(i);
            if (column.getName().equals(name)) {
                field = column;
            }
        }
        return field;
    }
}
