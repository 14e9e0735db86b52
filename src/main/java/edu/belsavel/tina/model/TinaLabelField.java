package edu.belsavel.tina.model;

import javax.swing.Icon;

/**
 * A read-only text (plain or HTML), with an optional icon, shown in a form.
 */
public class TinaLabelField extends AbstractTinaField<String> {

    private final Icon fIcon;

    public TinaLabelField(TinaDocumentElement container, String name, String text, Icon icon) {
        super(container, name);
        fValue = text;
        fIcon = icon;
        setEditable(false);
    }

    protected String parse(String text) {
        return text;
    }

    public Icon getIcon() {
        return fIcon;
    }
}
