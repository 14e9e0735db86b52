/*
 * Declares one node of a document tree: links to its parent, its children and its owning document,
 * conversion to and from a JDOM element, its array of fields, an active flag, the actions that
 * create it, its diagnostics and property-change notification. Children can be fetched with a
 * filter, a type, or both.
 */
package edu.belsavel.tina.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.Diagnostic;

/**
 * A node of a document: it has a parent, children, fields and diagnostics, and saves itself to XML.
 */
public interface TinaDocumentElement extends Diagnosable {

    /** Filter for {@link #getChildren(Object)}: all children, inactive ones too. */
    Object ALL = "ALL";

    List getChildren();

    List getChildren(Object filter);

    <T> List<T> getChildren(Class<T> type);

    <T> List<T> getChildren(Class<T> type, Object filter);

    TinaDocumentElement getParent();

    void setParent(TinaDocumentElement parent);

    TinaDocument getTinaDocument();

    void setTinaDocument(TinaDocument document);

    void add(TinaDocumentElement child, boolean announce);

    void insert(TinaDocumentElement child, int index, boolean announce);

    void remove(TinaDocumentElement child);

    Element getDomElement();

    void initializeFromDom(Element element);

    TinaField[] getProperties();

    void setActive(boolean active);

    boolean isActive();

    String getTypeName();

    List<CreationAction> getCreationActions();

    Collection<Diagnostic> getDiagnostics();

    /**
     * getDiagnostics covers this element alone, while this method also gathers those of its
     * children.
     */
    Collection<Diagnostic> getDiagnosticsIncludingChildren();

    void firePropertyChange(PropertyChangeEvent event);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String name, PropertyChangeListener listener);

    void removePropertyChangeListener(String name, PropertyChangeListener listener);
}
