/*
 * Builds the form of a document element row by row on a JGoodies FormLayout. buildForm resets the
 * layout and the cursor, records the model with the Propagator, and lets appendEditors add the
 * rows. append places each component at the cursor column of the current row, moves past one gap
 * column, and starts a new row when the row is full. prepareEditorComponent looks up a field by
 * name and picks a button, label, check box, combo box or text field for it. It then listens to
 * the field, refreshing the editor or asking for a rebuild when the kind of editor must change.
 * Subclasses change the column spec, the rows and the embedded cells.
 */
package edu.belsavel.tina.form;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import edu.belsavel.CoSI.Propagator;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaActionField;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaLabelField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnostic;

/**
 * Builds the form of a document element with a JGoodies FormLayout: rows of field labels and
 * editors. Components take the odd columns of the column spec; the even ones are gaps. A span
 * counts layout columns; a negative span runs to the end of the row.
 */
public class TinaFormBuilder<T> {

    /** The label of a field row. */
    public static class FieldLabel extends JLabel {

        private static final long serialVersionUID = 1L;

        public FieldLabel(String text) {
            super(text);
        }
    }

    /**
     * The Propagator uses this single object as the cell of the model: buildForm notes a change on
     * it and getFormModel notes a read.
     */
    private final Object fModelCell = new Object();
    private T fFormModel;
    private JPanel fPanel;
    private FormLayout fLayout;
    private final CellConstraints fCells = new CellConstraints();
    /**
     * A value of 0 means no row exists yet, and append then creates the first row on demand.
     */
    private int fRow = 0;
    /**
     * The 1-based layout column where the next component goes.
     */
    private int fColumn = 1;
    /**
     * Added to column 1 on each new row, so an offset of 2 starts rows at column 3. It takes
     * effect at the next buildForm or nextLine.
     */
    private int fLeadingColumnOffset = 0;

    protected String getColumnSpec() {
        // The spec has three layout columns: a right-aligned label, a 5dlu gap, and an editor
        // column of at least 150dlu that takes spare width.
        return "right:pref, 5dlu, fill:max(150dlu;pref):grow";
    }

    /** Appends the rows of the form; by default one row for each property of the model. */
    protected void appendEditors() {
        // The model must be a TinaDocumentElement for this cast. The span of -1000 is negative, so
        // each editor runs to the end of its row.
        for (TinaField field : ((TinaDocumentElement) getFormModel()).getProperties()) {
            appendFieldRow(field.getName(), -1000);
        }
    }

    /** Fields shown inside another component rather than in a cell of their own. */
    protected Collection<String> getEmbeddedCellNames() {
        return Collections.emptyList();
    }

    public boolean shouldRebuildForm() {
        return true;
    }

    /** The element the form shows (a tracked read). */
    public T getFormModel() {
        Propagator.noteRead(fModelCell);
        return fFormModel;
    }

    /** Builds the form of this element. */
    public JComponent buildForm(T model) {
        fFormModel = model;
        // The row spec is empty because rows are added by nextLine as components arrive.
        fLayout = new FormLayout(getColumnSpec(), "");
        fPanel = new JPanel(fLayout);
        fRow = 0;
        fColumn = 1 + fLeadingColumnOffset;
        Propagator.noteChange(fModelCell);
        appendEditors();
        return fPanel;
    }

    /** The model's field of this name, or null. */
    public TinaField getTinaField(String name) {
        // Fields are searched with getAllFields first and then with the element's properties; the
        // first name match wins.
        T model = getFormModel();
        if (model instanceof AbstractTinaDocumentElement) {
            for (TinaField field : ((AbstractTinaDocumentElement) model).getAllFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        if (model instanceof TinaDocumentElement) {
            for (TinaField field : ((TinaDocumentElement) model).getProperties()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        // Null when no field has the name, or when the model is neither kind of element.
        return null;
    }

    public int getLeadingColumnOffset() {
        return fLeadingColumnOffset;
    }

    public void setLeadingColumnOffset(int offset) {
        fLeadingColumnOffset = offset;
    }

    public void append(Component component) {
        append(component, 1);
    }

    /**
     * With the default three columns, a label at column 1 gets width 1 and moves fColumn to 3. An
     * editor with a negative span then gets width 3-3+1=1 at column 3, and fColumn becomes 5. The
     * next append finds 5 > 3 and starts a new row.
     */
    public void append(Component component, int span) {
        if (fRow == 0) {
            nextLine();
        }
        int columns = fLayout.getColumnCount();
        if (fColumn > columns) {
            nextLine();
        }
        // A positive span is capped so it never runs past the last column.
        int width = span < 0 ? columns - fColumn + 1 : Math.min(span, columns - fColumn + 1);
        fPanel.add(component, fCells.xyw(fColumn, fRow, width));
        // The extra 1 skips the gap column that follows the component.
        fColumn += width + 1;
    }

    public void nextLine() {
        nextLine(0);
    }

    /** Starts a new row, after the given number of gap rows. */
    public void nextLine(int gaps) {
        for (int i = 0; i < gaps; i++) {
            fLayout.appendRow(RowSpec.decode("3dlu"));
        }
        fLayout.appendRow(RowSpec.decode("pref"));
        // Rows are 1-based and the new row is the last one, so the row count is its index.
        fRow = fLayout.getRowCount();
        fColumn = 1 + fLeadingColumnOffset;
    }

    public FieldLabel appendFieldLabel(String name) {
        FieldLabel label = new FieldLabel(name + ":");
        TinaField field = getTinaField(name);
        // The label takes the field's tooltip when the name matches a field that has one.
        if (field != null && field.getToolTipText() != null) {
            label.setToolTipText(field.getToolTipText());
        }
        append(label);
        return label;
    }

    /** Labels do not keep their fields, so this does nothing. */
    public void addFieldToCurrentFieldLabel(TinaField field) {
    }

    public void appendFieldEditor(String name, int span) {
        append(prepareEditorComponent(name), span);
    }

    public void appendEditorAndLabel(String name, int span) {
        appendFieldLabel(name);
        appendFieldEditor(name, span);
    }

    public void appendFieldRow(String name, int span) {
        appendEditorAndLabel(name, span);
        nextLine();
    }

    /**
     * Puts two fields on one row, with a caller-supplied label between the first editor and the
     * second field.
     */
    public void appendFieldRow(String name, int span, JLabel text, int textSpan, String secondName, int secondSpan) {
        appendEditorAndLabel(name, span);
        append(text, textSpan);
        appendFieldEditor(secondName, secondSpan);
        nextLine();
    }

    public JComponent prepareEditorComponent(String name) {
        return prepareEditorComponent(name, null);
    }

    /** An editor for the model's field of this name, kept in step with the field; the label is not used. */
    public JComponent prepareEditorComponent(String name, FieldLabel label) {
        final TinaField field = getTinaField(name);
        if (field == null) {
            // An unknown name still gets an empty label, so the cells after it keep their columns.
            return new JLabel();
        }
        final JComponent editor = createEditor(field);
        final Object model = getFormModel();
        final Runnable refresh = new Runnable() {
            public void run() {
                updateEditor(editor, field);
            }
        };
        // The editor is filled once before the listener is added, so it shows the current value
        // from the start.
        refresh.run();
        field.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The field counts as a choice when legalValues returns a list, which matches how
                // createEditor chose a combo box.
                boolean choice = legalValues(field) != null;
                if (editor instanceof JComboBox && !choice || editor instanceof JTextField && choice) {
                    // A choice that gained or lost its legal values needs the other kind of editor: the shown form is built again.
                    if (editor.isShowing()) {
                        ((AbstractTinaDocumentElement) model).firePropertyChange(new PropertyChangeEvent(model, "FormCells", null, null), false);
                    }
                } else {
                    // When the kind of editor still fits, only its value, enabled state and
                    // tooltip are refreshed.
                    refresh.run();
                }
            }
        });
        return editor;
    }

    private JComponent createEditor(final TinaField field) {
        if (field instanceof TinaActionField) {
            // An action field's value must be an Action, which becomes the button's text and
            // handler.
            return new JButton((Action) field.getValue());
        }
        if (field instanceof TinaLabelField) {
            return new JLabel();
        }
        // A check box is also used for any field whose current value is a Boolean.
        if (field instanceof TinaBooleanField || field instanceof CosiBooleanField || field.getValue() instanceof Boolean) {
            final JCheckBox box = new JCheckBox();
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    field.setValue(Boolean.valueOf(box.isSelected()));
                }
            });
            return box;
        }
        List<?> legal = legalValues(field);
        if (legal != null) {
            final JComboBox<Object> combo = new JComboBox<Object>();
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object selected = combo.getSelectedItem();
                    // Only a user choice writes back to the field. updateEditor's removeAllItems,
                    // addItem and setSelectedItem also fire action events, and without this check
                    // each refill would write into the field.
                    if (combo.isPopupVisible() || combo.hasFocus()) {
                        field.setValueFromString(selected == null ? null : selected.toString());
                    }
                }
            });
            return combo;
        }
        final JTextField text = new JTextField(20);
        text.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                field.setValueFromString(text.getText());
            }
        });
        text.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // The text is written back only when it differs from the field's own text, so
                // moving focus without editing leaves the field untouched.
                if (!text.getText().equals(field.toString())) {
                    field.setValueFromString(text.getText());
                }
            }
        });
        return text;
    }

    /**
     * A null result marks a field that is not a choice, and that field gets a text field.
     */
    private static List<?> legalValues(TinaField field) {
        if (field instanceof CosiConstrainedSelection) {
            return ((CosiConstrainedSelection<?>) field).getLegalValues();
        }
        if (field instanceof ConstrainedString) {
            return ((ConstrainedString) field).getLegalValuesList();
        }
        return null;
    }

    private static void updateEditor(JComponent editor, TinaField field) {
        // Action buttons stay enabled even when the field is not editable.
        editor.setEnabled(field.isEditable() || field instanceof TinaActionField);
        StringBuilder tip = new StringBuilder(field.getToolTipText() == null ? "" : field.getToolTipText());
        for (Diagnostic d : (Collection<Diagnostic>) field.getDiagnostics()) {
            // The field's tooltip is followed by each diagnostic as "severity: text", with a space
            // before each diagnostic when there is text already.
            tip.append(tip.length() > 0 ? " " : "").append(d.getSeverity()).append(": ").append(d.getText());
        }
        editor.setToolTipText(tip.length() == 0 ? null : tip.toString());
        if (editor instanceof JCheckBox) {
            ((JCheckBox) editor).setSelected(Boolean.TRUE.equals(field.getValue()));
        } else if (editor instanceof JComboBox) {
            JComboBox<Object> combo = (JComboBox<Object>) editor;
            combo.removeAllItems();
            // A blank first item allows no selection, unless a ConstrainedString says no selection
            // is not allowed.
            if (!(field instanceof ConstrainedString) || ((ConstrainedString) field).getAllowsNoSelection()) {
                combo.addItem("");
            }
            for (Object value : legalValues(field)) {
                combo.addItem(value);
            }
            // A null value selects the blank item.
            combo.setSelectedItem(field.getValue() == null ? "" : field.getValue());
        } else if (editor instanceof JTextField) {
            ((JTextField) editor).setText(field.toString());
        } else if (editor instanceof JLabel) {
            ((JLabel) editor).setText(field.getValueAsString());
        }
    }

    /** No help text ships with the program, so the topic is not recorded. */
    public static void registerHelpTopic(JComponent component, String topic, HelpSets set) {
    }
}
