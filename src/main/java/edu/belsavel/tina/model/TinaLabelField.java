package edu.belsavel.tina.model;

import javax.swing.Icon;

/**
 * A read-only text (plain or HTML) shown in a form.
 */
public class TinaLabelField extends AbstractTinaField<String> {

    /** The form shows the text only; the icon is not kept. */
    public TinaLabelField(TinaDocumentElement container, String name, String text, Icon icon) {
        super(container, name);
        // The text is assigned directly, not through setValue, so construction fires no change
        // event.
        fValue = text;
        setEditable(false);
    }

    protected String parse(String text) {
        return text;
    }
}
