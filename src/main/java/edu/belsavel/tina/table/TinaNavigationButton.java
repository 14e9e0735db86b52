package edu.belsavel.tina.table;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.tina.form.TinaFormBuilder;
import edu.belsavel.tina.form.actions.ChangeContextAction;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

/**
 * A field editor with a button that makes the element the field refers to (its value, or the
 * document element named by its text) the current one.
 */
public class TinaNavigationButton {

    /** A horizontal box with the builder's editor of the field and the navigation button. */
    public static JComponent prepareEditorWithNavButton(String pFieldName, TinaFormBuilder<?> pBuilder, String pToolTip) {
        final TinaField field = pBuilder.getTinaField(pFieldName);
        Box box = Box.createHorizontalBox();
        box.add(pBuilder.prepareEditorComponent(pFieldName));
        JButton button = new JButton("\u2192");
        button.setToolTipText(pToolTip);
        button.addActionListener(pEvent -> {
            TinaDocumentElement target = field == null ? null : referencedElement(field);
            if (target != null) {
                AptController.getController().performAction(new ChangeContextAction(target, true));
            }
        });
        box.add(button);
        return box;
    }

    private static TinaDocumentElement referencedElement(TinaField field) {
        if (field.getValue() instanceof TinaDocumentElement) {
            return (TinaDocumentElement) field.getValue();
        }
        if (!field.isSpecified() || field.getContainer().getTinaDocument() == null) {
            return null;
        }
        for (TinaDocumentElement element : field.getContainer().getTinaDocument().getChildren(TinaDocumentElement.class)) {
            if (field.getValueAsString().equals(element.toString())) {
                return element;
            }
        }
        return null;
    }
}
