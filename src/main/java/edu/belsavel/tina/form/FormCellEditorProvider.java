package edu.belsavel.tina.form;

import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.datastructures.HelperFactory;

/**
 * Gives a form builder its own editors for some fields (found through the adapter factory).
 */
public interface FormCellEditorProvider {

    /** The factory of the editor for this field, or null for the builder's default editor. */
    HelperFactory getEditorFactory(TinaField pField);
}
