package edu.belsavel.hst.apt.view;

import java.util.ArrayList;
import java.util.List;

import edu.belsavel.tina.form.FormCellEditorProvider;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.datastructures.HelperFactory;

/**
 * The editors that a form builder (B) uses for fields of a given class and name.
 */
public class HstFormCellEditorsInfo<B> implements FormCellEditorProvider {

    private final List<Object[]> fEditors = new ArrayList<Object[]>();

    /** Edits the fields of this class and name with editors of that factory. */
    public void setEditorForField(Class<?> pFieldClass, String pFieldName, HelperFactory pFactory) {
        // Entries are appended and never replaced.
        fEditors.add(new Object[] { pFieldClass, pFieldName, pFactory });
    }

    public HelperFactory getEditorFactory(TinaField pField) {
        // The first matching entry in registration order wins. isInstance means subclasses of a
        // registered class match as well.
        for (Object[] editor : fEditors) {
            if (((Class<?>) editor[0]).isInstance(pField) && editor[1].equals(pField.getName())) {
                return (HelperFactory) editor[2];
            }
        }
        return null;
    }
}
