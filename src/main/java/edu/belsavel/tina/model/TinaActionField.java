package edu.belsavel.tina.model;

import javax.swing.Action;

/**
 * A button in a form: its value is the action that the button runs.
 */
public class TinaActionField extends AbstractTinaField<Action> {

    public TinaActionField(TinaDocumentElement container, String name) {
        super(container, name);
        // Never editable: the value is set only in code.
        setEditable(false);
    }

    protected Action parse(String text) {
        // setValueFromString catches this, so any text given turns into a Format error.
        throw new UnsupportedOperationException("An action has no text form");
    }

    protected String format(Action value) {
        return String.valueOf(value.getValue(Action.NAME));
    }
}
