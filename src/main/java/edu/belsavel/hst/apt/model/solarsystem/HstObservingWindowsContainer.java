package edu.belsavel.hst.apt.model.solarsystem;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

import edu.belsavel.apt.model.solarsystem.AngularDiameterWindow;
import edu.belsavel.apt.model.solarsystem.AngularVelocityWindow;
import edu.belsavel.apt.model.solarsystem.CentralMeridianLongitudeWindow;
import edu.belsavel.apt.model.solarsystem.EclipseWindow;
import edu.belsavel.apt.model.solarsystem.ObservingWindowSpec;
import edu.belsavel.apt.model.solarsystem.OccultationWindow;
import edu.belsavel.apt.model.solarsystem.OrbitalLongitudeWindow;
import edu.belsavel.apt.model.solarsystem.RadialVelocityWindow;
import edu.belsavel.apt.model.solarsystem.RangeWindow;
import edu.belsavel.apt.model.solarsystem.SolarPhaseWindow;
import edu.belsavel.apt.model.solarsystem.TransitWindow;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.util.HelpSets;

/**
 * The observing windows of a solar system target, saved as its "Windows" element. "New Window" adds
 * a separation window from the target; each other kind of window has a creation action of its own.
 */
public class HstObservingWindowsContainer extends AbstractTinaDocumentElement {

    /** The kinds of window that are saved and loaded, by their class names. */
    private static final List<Class<? extends ObservingWindowSpec>> sWindowKinds = Arrays.<Class<? extends ObservingWindowSpec>>asList(
            HstDefaultAngularSeparationWindow.class, RangeWindow.class, AngularVelocityWindow.class, RadialVelocityWindow.class,
            AngularDiameterWindow.class, OccultationWindow.class, TransitWindow.class, EclipseWindow.class,
            CentralMeridianLongitudeWindow.class, OrbitalLongitudeWindow.class, SolarPhaseWindow.class);

    public HstObservingWindowsContainer(final HstSolarSystemTarget target) {
        setLabel(HstSolarSystemTarget.WINDOWS);
        // Captures this target, so every "New Window" separation refers to it.
        fActions = CreationAction.listOf(new CreationAction<HstDefaultAngularSeparationWindow>(HstDefaultAngularSeparationWindow.class,
                this, "New Window", null, "Add an angular separation window for this target") {
            public HstDefaultAngularSeparationWindow makeInstance() {
                return new HstDefaultAngularSeparationWindow(target);
            }
        });
        // Skips the first kind, the default separation window, because "New Window" above already
        // covers it.
        for (Class<? extends ObservingWindowSpec> kind : sWindowKinds.subList(1, sWindowKinds.size())) {
            fActions.add(newWindowAction(kind));
        }
    }

    private <T extends ObservingWindowSpec> CreationAction<T> newWindowAction(final Class<T> kind) {
        // Inserts a space at each lower-to-upper case change, so "RadialVelocityWindow" becomes
        // "Radial Velocity Window".
        String name = kind.getSimpleName().replaceAll("(?<=[a-z])(?=[A-Z])", " ");
        return new CreationAction<T>(kind, this, "New " + name, null, "Add a window to this target: " + name) {
            public T makeInstance() {
                return newWindow(kind);
            }
        };
    }

    private static <T extends ObservingWindowSpec> T newWindow(Class<T> kind) {
        try {
            // Every kind needs a public no-argument constructor. A reflective failure is rethrown
            // as IllegalStateException.
            return kind.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Has no effect: the container is shown as a tree node of its own either way. */
    public void setEmbedded(boolean embedded) {
    }

    /** Nothing reads a help topic of the container, so none is kept. */
    public void setHelpSetAndTag(String tag, HelpSets set) {
    }

    /**
     * The windows' texts, one per line ("" when there are none). Windows hold neither special
     * requirements nor coordinates, so both flags leave the text as it is.
     */
    public String getText(boolean allowSpecialRequirements, boolean allowCoordinateEditing) {
        return joinTexts("\n");
    }

    /** The windows as the .prop "Window:" value, continuation lines aligned under the first. */
    public String getPropWindowsString() {
        // The continuation indent is 16 spaces.
        return joinTexts("\n                ");
    }

    private String joinTexts(String separator) {
        StringBuilder b = new StringBuilder();
        for (ObservingWindowSpec window : getChildren(ObservingWindowSpec.class)) {
            // The separator goes only between texts, so with no windows the result is "".
            b.append(b.length() == 0 ? "" : separator).append(window.getText());
        }
        return b.toString();
    }

    /** A change of the windows is a change of their target. */
    public void firePropertyChange(PropertyChangeEvent event, boolean markChanged) {
        super.firePropertyChange(event, markChanged);
        if (getParent() != null) {
            // Sent to the parent with the parent as source, property WINDOWS, and this container
            // as the new value. This happens for every change of a window.
            getParent().firePropertyChange(new PropertyChangeEvent(getParent(), HstSolarSystemTarget.WINDOWS, null, this));
        }
    }

    protected String getDomName() {
        return HstSolarSystemTarget.WINDOWS;
    }

    protected void initializeDomElement(Element element) {
        for (ObservingWindowSpec window : getChildren(ObservingWindowSpec.class)) {
            element.addContent(window.getDomElement());
        }
    }

    public void initializeFromDom(Element element) {
        for (Element child : element.getChildren()) {
            for (Class<? extends ObservingWindowSpec> kind : sWindowKinds) {
                // Matches by simple class name. Elements matching no kind are skipped without
                // notice.
                if (kind.getSimpleName().equals(child.getName())) {
                    ObservingWindowSpec window = newWindow(kind);
                    window.initializeFromDom(child);
                    add(window, true);
                }
            }
        }
    }
}
