package edu.belsavel.apt.view;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The tool actions that the Element menu offers for an element, besides its creation actions.
 */
public class ElementActions {

    public static List<Action> actionsFor(final TinaDocumentElement element) {
        List<Action> actions = new ArrayList<Action>();
        return actions;
    }
}
