package edu.belsavel.tina.table;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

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

    /**
     * A panel with the builder's editor of the field, which takes the width, and the navigation
     * button after it. Components added later without a place (such as a strut) go above them, where
     * they widen the panel's preferred size but take none of the editor's width.
     */
    public static JComponent prepareEditorWithNavButton(String pFieldName, TinaFormBuilder<?> pBuilder, String pToolTip) {
        // The field is looked up once, when the panel is built. If it is not found, the button
        // does nothing.
        final TinaField field = pBuilder.getTinaField(pFieldName);
        JPanel box = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            protected void addImpl(Component pComponent, Object pPlace, int pIndex) {
                // BorderLayout lays out one component per place, so of several components added
                // without a place, only the last one in NORTH is shown.
                super.addImpl(pComponent, pPlace == null ? BorderLayout.NORTH : pPlace, pIndex);
            }
        };
        box.add(pBuilder.prepareEditorComponent(pFieldName), BorderLayout.CENTER);
        JButton button = new JButton("\u2192");
        button.setToolTipText(pToolTip);
        button.addActionListener(pEvent -> {
            TinaDocumentElement target = field == null ? null : referencedElement(field);
            if (target != null) {
                AptController.getController().performAction(new ChangeContextAction(target, true));
            }
        });
        box.add(button, BorderLayout.EAST);
        return box;
    }

    private static TinaDocumentElement referencedElement(TinaField field) {
        // An element value is used directly. Otherwise, the text is compared with each element's
        // toString.
        if (field.getValue() instanceof TinaDocumentElement) {
            return (TinaDocumentElement) field.getValue();
        }
        // An unspecified field, or one whose container has no document, refers to nothing.
        if (!field.isSpecified() || field.getContainer().getTinaDocument() == null) {
            return null;
        }
        // The first match in depth-first document order wins. The document itself is never a
        // candidate.
        for (TinaDocumentElement element : field.getContainer().getTinaDocument().getChildren(TinaDocumentElement.class)) {
            if (field.getValueAsString().equals(element.toString())) {
                return element;
            }
        }
        return null;
    }
}
