package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * A folder of the targets of one kind. It makes new targets of its kind, and gives the targets it
 * receives the document's editing mode.
 */
public abstract class TargetFolder<T extends NumberedTarget> extends AbstractTinaDocumentElement {

    private final Class<T> fType;

    protected TargetFolder(Class<T> type, String label) {
        fType = type;
        setLabel(label);
    }

    public abstract T createNewTarget();

    /** True when the element is a target of this folder's kind. */
    public boolean accepts(TinaDocumentElement element) {
        // False for null, and for targets of any other kind.
        return fType.isInstance(element);
    }

    /** An action that adds a new target of this folder's kind. */
    protected CreationAction<T> newTargetAction(String name) {
        // The instance comes from createNewTarget, so each subclass decides which target class it
        // makes.
        return new CreationAction<T>(fType, this, name, null, name) {
            public T makeInstance() {
                return createNewTarget();
            }
        };
    }

    public void add(TinaDocumentElement child, boolean announce) {
        // Goes through insert, so an added target also gets the editing mode.
        insert(child, Integer.MAX_VALUE, announce);
    }

    public void insert(TinaDocumentElement child, int index, boolean announce) {
        super.insert(child, index, announce);
        TinaDocument document = getTinaDocument();
        // A folder not yet in a document skips this step; its targets get the mode later, through
        // propagateEditingMode.
        if (child instanceof NumberedTarget && document != null) {
            ((NumberedTarget) child).propagateEditingMode(document.getProposalPhase());
        }
    }

    public void propagateEditingMode(TinaDocument.ProposalPhase phase) {
        // ALL reaches every target, whatever its filter state.
        for (NumberedTarget target : getChildren(NumberedTarget.class, ALL)) {
            target.propagateEditingMode(phase);
        }
    }
}
