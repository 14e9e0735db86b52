package edu.belsavel.hst.apt.view;

import javax.swing.JComponent;

import edu.belsavel.CoSI.Propagator;
import edu.belsavel.tina.adapter.TinaAdapterFactory;
import edu.belsavel.tina.form.FormCellEditorProvider;
import edu.belsavel.tina.form.TinaFormBuilder;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.datastructures.HelperFactory;

/**
 * The base of the proposal's form builders. A builder's constraints that read the form model run
 * again once the form is laid out, and the builder's {@link FormCellEditorProvider}, if one is
 * registered for it, gives the editors of its fields.
 */
public class HstFormBuilder<T> extends TinaFormBuilder<T> {

    private final Object fLayoutCell = new Object();

    public T getFormModel() {
        // Registers the constraint being evaluated as a reader of the layout cell.
        Propagator.noteRead(fLayoutCell);
        return super.getFormModel();
    }

    public JComponent buildForm(T model) {
        JComponent form = super.buildForm(model);
        // Signals the change after layout, so constraints that read the form model run again.
        Propagator.noteChange(fLayoutCell);
        return form;
    }

    public JComponent prepareEditorComponent(String name, FieldLabel label) {
        TinaField field = getTinaField(name);
        // The provider is looked up by this builder's runtime class.
        FormCellEditorProvider provider = TinaAdapterFactory.getAdapter(getClass(), FormCellEditorProvider.class);
        HelperFactory factory = field == null || provider == null ? null : provider.getEditorFactory(field);
        // Falls back to the default editor when there is no field, no provider or no factory.
        return factory == null ? super.prepareEditorComponent(name, label) : (JComponent) factory.makeHelper(field);
    }
}
