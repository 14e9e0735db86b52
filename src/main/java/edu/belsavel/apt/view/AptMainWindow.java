/*
 * Shows one proposal document at a time in a window: a tree of its elements, the form of the
 * element selected there, and the document's diagnostics. setDocument attaches a listener to the
 * document, and scheduleRefresh merges its change events into one later refresh. That refresh
 * rebuilds the tree only when elements were added or removed, and otherwise just relabels it.
 * Selecting a tree node goes through the tree's selection listener to showElement, which sets
 * fSelected, the controller's lead element, the Element menu and the form. fSelected is the state
 * that the menus, the popup and the listener all read.
 */
package edu.belsavel.apt.view;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.undo.AbstractUndoableEdit;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.TargetFolder;
import edu.belsavel.apt.model.TargetPosition;
import edu.belsavel.hst.apt.io.HstTargetImporter;
import edu.belsavel.hst.apt.model.HstFluxInformation;
import edu.belsavel.hst.apt.model.Phase1OrbitEstimates;
import edu.belsavel.hst.apt.model.Phase1ProposalInformation;
import edu.belsavel.hst.apt.model.Phase2ProposalInformation;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.form.TinaFormBuilder;
import edu.belsavel.tina.form.actions.ChangeContextAction;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.tina.undo.TinaUndoManager;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.progress.ProgressMonitor;

/**
 * The main window: the document tree, the form of the selected element, the document's
 * diagnostics, and the File, Edit, Element and Export menus.
 */
public class AptMainWindow extends JFrame {

    private static final long serialVersionUID = 1L;

    private HSTProposalSpecification fDocument;
    /**
     * The element whose form is shown, or null when none is shown. Only showElement sets it;
     * Delete, the popup and the document listener read it.
     */
    private TinaDocumentElement fSelected;
    private final JTree fTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
    private final JScrollPane fFormPane = new JScrollPane();
    private final DefaultListModel<String> fDiagnostics = new DefaultListModel<String>();
    private final JLabel fStatus = new JLabel(" ");
    private final JMenu fElementMenu = new JMenu("Element");
    private final JMenu fExportMenu = new JMenu("Export");
    /**
     * True while a merged refresh is queued; fTreeRefreshPending remembers whether any of the
     * merged events asked for a tree rebuild.
     */
    private boolean fRefreshPending = false;
    private boolean fTreeRefreshPending = false;

    /**
     * Every document event schedules a refresh, with a tree rebuild only for an "Elements" change.
     * A change of the shown element's properties or form cells also rebuilds its form, but later,
     * so that the rebuild follows the current event.
     */
    private final PropertyChangeListener fDocumentListener = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent evt) {
            scheduleRefresh("Elements".equals(evt.getPropertyName()));
            if (evt.getSource() == fSelected && ("Properties".equals(evt.getPropertyName()) || "FormCells".equals(evt.getPropertyName()))) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Checked again because the selection may have moved to another element
                        // before this runs.
                        if (evt.getSource() == fSelected) {
                            showElement(fSelected);
                        }
                    }
                });
            }
        }
    };

    public AptMainWindow(HSTProposalSpecification document) {
        super(AptController.getApplicationVersionString());
        // A null lead path (the selection cleared, or the model replaced) and a node holding no
        // document element both empty the form.
        fTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath();
                Object node = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                showElement(node instanceof TinaDocumentElement ? (TinaDocumentElement) node : null);
            }
        });
        // Both press and release are checked because platforms differ on which of them is the
        // popup trigger.
        fTree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
        JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(fTree), fFormPane);
        top.setDividerLocation(260);
        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(new JList<String>(fDiagnostics)));
        // The top split, with the tree and the form, takes 80% of any extra height; the
        // diagnostics list takes the rest.
        main.setResizeWeight(0.8);
        getContentPane().add(main, BorderLayout.CENTER);
        getContentPane().add(fStatus, BorderLayout.SOUTH);
        setJMenuBar(createMenus());
        // Closing goes through exit() so that unsaved changes can stop it.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setSize(1000, 700);
        ProgressMonitor.setListener(new ProgressMonitor.Listener() {
            public void progressChanged(String label, double percent) {
                // A label of " " rather than "" keeps the status line's height when idle. For
                // example, label "Loading" at 42.6 shows "Loading: 43%", and 100 or more clears
                // the line. The label is painted at once instead of waiting for a queued repaint.
                fStatus.setText(percent >= 100 ? " " : label + ": " + Math.round(percent) + "%");
                fStatus.paintImmediately(fStatus.getVisibleRect());
            }
        });
        // Called last, because it fills the Export menu that createMenus made.
        setDocument(document);
    }

    private JMenuBar createMenus() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(new AbstractAction("New") {
            public void actionPerformed(ActionEvent e) {
                setDocument(new HSTProposalSpecification());
            }
        });
        file.add(new AbstractAction("Open...") {
            public void actionPerformed(ActionEvent e) {
                // The chooser starts in the folder of the document's file; a document with no file
                // starts it in the default folder.
                JFileChooser chooser = new JFileChooser(fDocument.getFile());
                if (chooser.showOpenDialog(AptMainWindow.this) == JFileChooser.APPROVE_OPTION) {
                    open(chooser.getSelectedFile());
                }
            }
        });
        file.add(new AbstractAction("Save") {
            public void actionPerformed(ActionEvent e) {
                // A document that was never saved has no file, so save(null) then asks for one, as
                // Save As does.
                save(fDocument.getFile());
            }
        });
        file.add(new AbstractAction("Save As...") {
            public void actionPerformed(ActionEvent e) {
                save(null);
            }
        });
        file.addSeparator();
        file.add(new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        JMenu edit = new JMenu("Edit");
        edit.add(new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent e) {
                // Each step is checked first, so choosing Undo or Redo with nothing to undo or
                // redo does nothing.
                if (TinaUndoManager.getInstance().canUndo()) {
                    TinaUndoManager.getInstance().undo();
                }
            }
        });
        edit.add(new AbstractAction("Redo") {
            public void actionPerformed(ActionEvent e) {
                if (TinaUndoManager.getInstance().canRedo()) {
                    TinaUndoManager.getInstance().redo();
                }
            }
        });
        edit.add(new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                TreePath path = fTree.getSelectionPath();
                // The root, which holds the document, has no parent path and so is never deleted.
                // The parent taken here is the tree parent; for an element in a target folder,
                // that is the element above the folder, since folders get no node.
                if (path != null && path.getParentPath() != null) {
                    TinaDocumentElement parent = (TinaDocumentElement) ((DefaultMutableTreeNode) path.getParentPath().getLastPathComponent()).getUserObject();
                    delete(parent, fSelected);
                    // A parent that refused the removal leaves the element attached, so only a
                    // removed element moves the selection to its tree parent.
                    if (fSelected.getParent() == null) {
                        select(parent);
                    }
                }
            }
        });
        bar.add(file);
        bar.add(edit);
        bar.add(fElementMenu);
        bar.add(fExportMenu);
        return bar;
    }

    /**
     * Removes the element through the remove of its parent in the tree (which may refuse it), as one
     * undoable step: undo puts it back where it was, as the undo of a creation does.
     */
    public static void delete(final TinaDocumentElement parent, final TinaDocumentElement element) {
        // The holder is the element's own parent, which may be a target folder that is not in the
        // tree. The holder and the index are taken before removal, so undo puts the element back
        // where it was, for example at index 2 of the holder's children.
        final TinaDocumentElement holder = element.getParent();
        final int index = holder.getChildren(TinaDocumentElement.ALL).indexOf(element);
        parent.remove(element);
        // Nothing is recorded when the parent refused the removal, so undo never reinserts an
        // element that was not removed.
        if (element.getParent() == null) {
            TinaUndoManager.getInstance().addEdit(new AbstractUndoableEdit() {
                public void undo() {
                    super.undo();
                    holder.insert(element, index, true);
                }

                public void redo() {
                    super.redo();
                    // Redo removes the element through the tree parent again, as the first delete
                    // did.
                    parent.remove(element);
                }

                public String getPresentationName() {
                    return "Delete " + element;
                }
            });
        }
    }

    public void setDocument(HSTProposalSpecification document) {
        // Only one document at a time gets the listener; the old one is detached so that its
        // changes no longer refresh this window.
        if (fDocument != null) {
            fDocument.removeDocumentListener(fDocumentListener);
        }
        fDocument = document;
        fDocument.addDocumentListener(fDocumentListener);
        fExportMenu.removeAll();
        for (TinaExportAction action : fDocument.getExportActions()) {
            // Only export actions that accept their own default file name get a menu entry.
            if (action.canExport(action.getDefaultFile().getName())) {
                fExportMenu.add(action);
            }
        }
        setTitle(AptController.getApplicationVersionString() + (document.getFile() == null ? "" : " - " + document.getFile().getName()));
        // The tree is rebuilt before selecting, so the proposal information has a node to select;
        // when it has none, its form is shown directly.
        refresh(true);
        select(fDocument.getProposalInformation());
    }

    public void open(File file) {
        try {
            setDocument(HSTProposalSpecification.load(file));
        } catch (IOException e) {
            // On a failed load the message is shown and the current document stays.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void save(File file) {
        // With no file, the user is asked for one; cancelling saves nothing.
        if (file == null) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            file = chooser.getSelectedFile();
        }
        try {
            fDocument.save(file);
            // The title changes only after a successful save.
            setTitle(AptController.getApplicationVersionString() + " - " + file.getName());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exit() {
        // A clean document exits without asking; answering No or closing the dialog keeps the
        // program running.
        if (fDocument.isDirty() && JOptionPane.showConfirmDialog(this, "Discard the unsaved changes?", "Exit",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        dispose();
        System.exit(0);
    }

    public void setStatusText(String text) {
        // Null clears the text but keeps a space, so the label keeps its height.
        fStatus.setText(text == null ? " " : text);
    }

    /** Makes the element the current one: selected in the tree, its form shown. */
    public void performAction(ChangeContextAction action) {
        // Targets that are not document elements are ignored. The tree is rebuilt first, so an
        // element added since the last rebuild has a node to select.
        if (action.getTarget() instanceof TinaDocumentElement) {
            refresh(true);
            select((TinaDocumentElement) action.getTarget());
        }
    }

    private void select(TinaDocumentElement element) {
        // Setting the selection path fires the tree's listener, which shows the form. An element
        // left out of the tree, such as a target's position, is shown without a tree selection.
        DefaultMutableTreeNode node = find((DefaultMutableTreeNode) fTree.getModel().getRoot(), element);
        if (node != null) {
            TreePath path = new TreePath(node.getPath());
            fTree.setSelectionPath(path);
            fTree.scrollPathToVisible(path);
        } else {
            showElement(element);
        }
    }

    private static DefaultMutableTreeNode find(DefaultMutableTreeNode node, Object element) {
        // Compares by identity, depth first; the first matching node is returned.
        if (node.getUserObject() == element) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode found = find((DefaultMutableTreeNode) node.getChildAt(i), element);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void showElement(TinaDocumentElement element) {
        fSelected = element;
        // The controller's context gets the same lead element, null included.
        AptController.getController().getContext().setLeadDocumentElement(element);
        fElementMenu.removeAll();
        if (element == null) {
            fFormPane.setViewportView(null);
            return;
        }
        // Creation actions come first, then the tool actions from ElementActions.
        for (Action action : actionsOf(element)) {
            fElementMenu.add(action);
        }
        for (Action action : ElementActions.actionsFor(element)) {
            fElementMenu.add(action);
        }
        TinaFormBuilder builder = FormFactory.getFormBuilder(element.getClass());
        // Element classes with no registered builder get the generic form.
        if (builder == null) {
            builder = new TinaFormBuilder<TinaDocumentElement>();
        }
        fFormPane.setViewportView(builder.buildForm(element));
    }

    /** The creation actions of the element, and those of its parent folder. */
    private static List<Action> actionsOf(TinaDocumentElement element) {
        List<Action> actions = new ArrayList<Action>();
        // The walk stops at the first element, the given one or an ancestor, that has any creation
        // actions, and lists only that one's actions. For example, an element with none gets its
        // parent's, and when the parent has some the grandparent is not asked. Null gives an empty
        // list.
        for (TinaDocumentElement e = element; e != null && actions.isEmpty(); e = e.getParent()) {
            for (CreationAction action : e.getCreationActions()) {
                actions.add(action);
            }
        }
        return actions;
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        TreePath path = fTree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return;
        }
        // Selecting first fires the selection listener, which sets fSelected to the clicked
        // element before its actions are read. The popup offers creation actions only.
        fTree.setSelectionPath(path);
        JPopupMenu menu = new JPopupMenu();
        for (Action action : actionsOf(fSelected)) {
            menu.add(action);
        }
        menu.show(fTree, e.getX(), e.getY());
    }

    /** Refreshes once for all the events until then; the tree too if any of them asked for it. */
    private void scheduleRefresh(boolean tree) {
        // The tree flag is merged before the early return, so an "Elements" event that arrives
        // while a plain refresh is queued still gets the tree rebuilt. For example, the events
        // Properties, Elements, Properties give one refresh, with the tree.
        fTreeRefreshPending |= tree;
        if (fRefreshPending) {
            return;
        }
        fRefreshPending = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The flags are cleared before refreshing, so events fired during the refresh
                // queue a new one.
                boolean tree = fTreeRefreshPending;
                fRefreshPending = false;
                fTreeRefreshPending = false;
                refresh(tree);
            }
        });
    }

    /** Rebuilds the diagnostics list and, when asked, the tree; else the tree's labels follow their elements. */
    private void refresh(boolean tree) {
        if (!tree) {
            // nodeChanged on every node makes the tree read each label again without touching
            // expansion or selection.
            relabel((DefaultTreeModel) fTree.getModel(), (DefaultMutableTreeNode) fTree.getModel().getRoot());
        } else {
            // Kept in a local because replacing the model clears the tree's selection, and its
            // listener then sets fSelected to null. The old element is selected again if it is
            // still in the new tree; otherwise the form stays empty.
            TinaDocumentElement selected = fSelected;
            DefaultMutableTreeNode root = node(fDocument);
            fTree.setModel(new DefaultTreeModel(root));
            // The row count grows as rows expand, so this loop opens every level.
            for (int i = 0; i < fTree.getRowCount(); i++) {
                fTree.expandRow(i);
            }
            if (selected != null && find(root, selected) != null) {
                fTree.setSelectionPath(new TreePath(find(root, selected).getPath()));
            }
        }
        fDiagnostics.clear();
        for (Diagnostic d : fDocument.getDiagnosticsIncludingChildren()) {
            // Each line is the severity, a colon, the text and, in brackets, where the diagnostic
            // is; for a field, that is the field's name.
            fDiagnostics.addElement(d.getSeverity() + ": " + d.getText() + "  [" + where(d) + "]");
        }
    }

    private static void relabel(DefaultTreeModel model, DefaultMutableTreeNode node) {
        model.nodeChanged(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            relabel(model, (DefaultMutableTreeNode) node.getChildAt(i));
        }
    }

    private static String where(Diagnostic d) {
        Object on = d.getDiagnosable();
        // A field is named by its name, anything else by its string form, which is "null" when
        // there is none.
        return on instanceof edu.belsavel.tina.model.TinaField ? ((edu.belsavel.tina.model.TinaField) on).getName() : String.valueOf(on);
    }

    private static DefaultMutableTreeNode node(TinaDocumentElement element) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(element);
        addChildren(node, element);
        return node;
    }

    /**
     * Adds the child nodes: parts whose fields show in their owner's form are left out, and the
     * contents of target folders stand directly under the targets.
     */
    private static void addChildren(DefaultMutableTreeNode node, TinaDocumentElement element) {
        for (Object child : element.getChildren()) {
            if (child instanceof TargetFolder) {
                // A target folder gets no node; its children go straight under this node, so the
                // tree parent of a target is the folder's own parent.
                addChildren(node, (TinaDocumentElement) child);
            } else if (!(child instanceof TargetPosition || child instanceof HstFluxInformation || child instanceof HstTargetImporter
                    || child instanceof Phase1ProposalInformation || child instanceof Phase1OrbitEstimates || child instanceof Phase2ProposalInformation)) {
                node.add(node((TinaDocumentElement) child));
            }
        }
    }
}
