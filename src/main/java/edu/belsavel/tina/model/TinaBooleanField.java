/*
 * Stores an optional Boolean parsed from text.
 */
package edu.belsavel.tina.model;

/**
 * A yes/no field that may also be unset.
 */
public class TinaBooleanField extends AbstractTinaField<Boolean> {

    public TinaBooleanField(TinaDocumentElement container, String name) {
        super(container, name);
    }

    public TinaBooleanField(TinaDocumentElement container, String name, Boolean initial) {
        super(container, name);
        fValue = initial;
    }

    protected Boolean parse(String text) {
        // Only "true", in any case, gives true; other text, such as "yes", gives false, so no
        // Format error arises.
        return Boolean.valueOf(text);
    }
}
