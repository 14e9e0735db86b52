/*
 * Combo box that mirrors a CosiConstrainedSelection. A Propagator constraint calls refresh, which
 * rebuilds the items from the legal values and the current value. User selections are written back
 * through setValue. The fUpdating flag keeps refresh's own item changes from being written back to
 * the field.
 */
package edu.belsavel.tina.table;

import java.util.List;

import javax.swing.JComboBox;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.util.datastructures.HelperFactory;

/**
 * A combo-box editor of a constrained selection: its legal values, after an entry for "no value"
 * when that is allowed. It follows the field's value, legal values and editability.
 */
public class CosiConstrainedSelectionEditor extends JComboBox<Object> {

    private static final long serialVersionUID = 1L;

    private final CosiConstrainedSelection<Object> fField;
    private final boolean fAllowNone;
    private final String fNoneText;
    private boolean fUpdating = false;

    @SuppressWarnings("unchecked")
    public CosiConstrainedSelectionEditor(CosiConstrainedSelection<?> pField, boolean pAllowNone, String pNoneText) {
        fField = (CosiConstrainedSelection<Object>) pField;
        fAllowNone = pAllowNone;
        fNoneText = pNoneText;
        Propagator.addConstraint(new Constraint(this, "Editor of " + pField.getName()) {
            public void run() {
                refresh();
            }
        });
        // A change of editability triggers the same rebuild, so setEnabled follows it.
        fField.addPropertyChangeListener("Editable", pEvent -> refresh());
        addActionListener(pEvent -> {
            // When fAllowNone is set, index 0 is the none entry, so choosing it writes null; a
            // negative index means nothing is selected and nothing is written.
            if (!fUpdating && getSelectedIndex() >= 0) {
                fField.setValue(fAllowNone && getSelectedIndex() == 0 ? null : getSelectedItem());
            }
        });
    }

    /** A factory of these editors; pNoneText labels the "no value" entry that pAllowNone adds. */
    public static HelperFactory makeFactory(final boolean pAllowNone, final String pNoneText) {
        return pSubject -> new CosiConstrainedSelectionEditor((CosiConstrainedSelection<?>) pSubject, pAllowNone, pNoneText);
    }

    private void refresh() {
        fUpdating = true;
        removeAllItems();
        if (fAllowNone) {
            addItem(fNoneText);
        }
        List<Object> legal = fField.getLegalValues();
        for (Object value : legal) {
            addItem(value);
        }
        Object value = fField.getValue();
        // A current value missing from the legal list is still shown, appended at the end, so the
        // box does not jump to another entry.
        if (value != null && !legal.contains(value)) {
            addItem(value);
        }
        // With no value and no none entry, the selection is cleared to null.
        setSelectedItem(value == null ? (fAllowNone ? fNoneText : null) : value);
        setEnabled(fField.isEditable());
        fUpdating = false;
    }
}
