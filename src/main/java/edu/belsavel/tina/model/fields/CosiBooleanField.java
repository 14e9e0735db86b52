package edu.belsavel.tina.model.fields;

import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * A tracked yes/no field; it starts with the given value and may be set to null (unset).
 */
public class CosiBooleanField extends AbstractTinaField<Boolean> {

    public CosiBooleanField(TinaDocumentElement container, String name, boolean initial) {
        super(container, name);
        fValue = initial;
    }

    protected Boolean parse(String text) {
        return Boolean.valueOf(text);
    }

    public void set(boolean value) {
        // The primitive argument is boxed, so this call can never unset the field; setValue(null)
        // does that.
        setValue(value);
    }
}
