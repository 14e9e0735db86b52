/*
 * Holds one Phase 1 observation's choice of detector and aperture, its mosaic height, width, tile
 * overlap and orientation angle, and up to three choosers naming coordinated parallel
 * observations. It turns these into child AladinPhase1SubExposure tiles whose offsets drive the
 * Aladin display. Property-change listeners send every relevant edit to updatePattern.
 * updatePattern removes the generated tiles and rebuilds height times width tiles from the primary
 * exposure's geometry, then repeats the rebuild for each chosen parallel. A parallel finds its
 * primary by scanning sibling observations' choosers. A static table maps detector display names
 * to instrument names and aperture definitions, and the XML round trip runs through
 * initializeFromDom and initializeDomElement.
 */
package edu.belsavel.hst.apt.model;

import com.google.common.collect.ImmutableList;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiBoolean;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.ScanLine;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinExposure;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinExposureCopy;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinExposureGroup;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinTarget;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinVisit;
import edu.belsavel.hst.apt.view.DefaultHstFormBuilder;
import edu.belsavel.msa.model.MsaPointInfo;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaActionField;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaLabelField;
import edu.belsavel.tina.util.HelpManager;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;
import edu.belsavel.util.moss.MossPosition;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

/**
 * Serves as both a single exposure and its own exposure group: getPattern returns this instance,
 * getGroupExposures holds only this instance, and the tiles are its child sub-exposures.
 */
public class AladinPhase1Requirements extends AbstractTinaDocumentElement implements AladinExposure, AladinExposureGroup {

    /**
     * The constructor passes only this label to setProperties.
     */
    private TinaLabelField fLabelField;

    public ConstrainedString getDetectorObject() {
        return fDetector;
    }

    public ConstrainedString getApertureObject() {
        return fAperture;
    }

    public ConstrainedInt getMosaicHeightObject() {
        return fMosaicHeight;
    }

    public ConstrainedInt getMosaicWidthObject() {
        return fMosaicWidth;
    }

    public ConstrainedDouble getMosaicTileOverlapObject() {
        return fMosaicTileOverlap;
    }

    public TinaLabelField getAladinOrientationAngle() {
        return fAladinOrientationAngle;
    }

    /**
     * Marks whether this object has enough information to supply additional mosaic tiles.
     *
     * @param enable true to make it possible to add additional tiles.
     */
    public void enableTileAddition(boolean enable) {
        // updatePattern sets this flag from isPatternDataSufficient on every call, before its
        // guards, so the flag follows the primary's data even while a rebuild is skipped.
        fTileAddition.set(enable);
    }

    public boolean isTileAdditionEnabled() {
        return fTileAddition.get();
    }

    public TinaActionField getAladinFAQField() {
        return fAladinFAQActionField;
    }

    public TinaLabelField getParallelLabel() {
        return fParallelLabel;
    }

    public void setDetector(String detector) {
        fDetector.setValue(detector);
    }

    public void setAperture(String aperture) {
        fAperture.setValue(aperture);
    }

    public void setMosaicHeight(String mosaicHeight) {
        fMosaicHeight.setValue(mosaicHeight);
    }

    public void setMosaicHeight(Integer mosaicHeight) {
        fMosaicHeight.setValue(mosaicHeight);
    }

    public void setMosaicWidth(String mosaicWidth) {
        fMosaicWidth.setValue(mosaicWidth);
    }

    public void setMosaicWidth(Integer mosaicWidth) {
        fMosaicWidth.setValue(mosaicWidth);
    }

    public void setMosaicTileOverlap(String mosaicTileOverlap) {
        fMosaicTileOverlap.setValue(mosaicTileOverlap);
    }

    public void setAladinOrientationAngle(Double angle) {
        fAladinOrientationAngle.setValue(angle == null ? null : Double.toString(angle));
    }

    public void setMosaicTileOverlap(Double mosaicTileOverlap) {
        fMosaicTileOverlap.setValue(mosaicTileOverlap);
    }

    public void setAladinOrientationAngle(String aladinOrientationAngle) {
        fAladinOrientationAngle.setValue(aladinOrientationAngle);
    }

    public String getDetectorDisplayName() {
        return fDetector.getValue();
    }

    public String getApertureDisplayName() {
        return fAperture.getValue();
    }

    public Integer getMosaicHeight() {
        return fMosaicHeight.getValue();
    }

    public Integer getMosaicWidth() {
        return fMosaicWidth.getValue();
    }

    public Double getMosaicTileOverlap() {
        return fMosaicTileOverlap.getValue();
    }

    /**
     * Delegates to the parent observation; getPrimaryExposure and the APERTURE listener both
     * branch on this flag.
     */
    public Boolean getCoordinatedParallel() {
        return fParent.getCoordinatedParallel();
    }

    /**
     * Looks up the detector display name in the static table; the result is null when no detector
     * is chosen or the name is not in the table.
     */
    public String getInstrumentName() {
        return sSupportedDetectors.get(getDetectorDisplayName()) == null ? null
                : sSupportedDetectors.get(getDetectorDisplayName()).fInstrumentName;
    }

    public String getDetectorName() {
        return sSupportedDetectors.get(getDetectorDisplayName()) == null ? null
                : sSupportedDetectors.get(getDetectorDisplayName()).fDetectorName;
    }

    /**
     * Maps the aperture display name to its aperture name within the selected detector. For
     * example, detector STIS/CCD with display name Imaging gives 50CCD; the result is null when
     * either name is unknown.
     */
    public String getApertureName() {
        if (sSupportedDetectors.get(getDetectorDisplayName()) == null) {
            return null;
        }
        for (ApertureDefinition ad : sSupportedDetectors.get(getDetectorDisplayName()).fSupportedApertures) {
            if (ad.fDisplayName.equals(getApertureDisplayName())) {
                return ad.fApertureName;
            }
        }
        return null;
    }

    public static final String XMLNAME = "AladinPhase1Requirements";
    public static final String DETECTOR = "Detector";
    public static final String APERTURE = "Aperture";
    public static final String MOSAIC_HEIGHT_DOM = "MosaicHeight";
    public static final String MOSAIC_WIDTH_DOM = "MosaicWidth";
    public static final String MOSAIC_TILE_OVERLAP_DOM = "MosaicTileOverlap";
    public static final String ALADIN_ORIENTATION_ANGLE_DOM = "AladinOrientationAngle";
    /**
     * Sets the number of choosers, of their generated names, and of the ParallelN indexes written
     * to XML.
     */
    public static final int MAX_NUMBER_OF_PARALLELS = 3;

    static {
        // Runs once when the class loads, so forms for this element are built by
        // DefaultHstFormBuilder.
        FormFactory.registerFormBuilder(AladinPhase1Requirements.class, new DefaultHstFormBuilder());
    }

    /**
     * The constructor fills this with "Parallel Observation 1" to "Parallel Observation 3"; the
     * same strings serve as the choosers' property names for the listeners.
     */
    private static final String[] OBSERVATION_CHOOSER_NAMES = new String[MAX_NUMBER_OF_PARALLELS];
    public static ImageIcon sAladinIcon = null;

    protected AbstractAction fAladinFAQAction;
    protected TinaActionField fAladinFAQActionField;

    private ConstrainedString fDetector;
    private ConstrainedString fAperture;

    // Mosaic settings of the primary observation.
    private final ConstrainedInt fMosaicHeight;
    private final ConstrainedInt fMosaicWidth;
    private final ConstrainedDouble fMosaicTileOverlap;
    /**
     * Holds the angle as text in a label field; the Double setter stores Double.toString of the
     * angle, or null.
     */
    private final TinaLabelField fAladinOrientationAngle;

    private final TinaLabelField fParallelLabel;
    /**
     * Holds MAX_NUMBER_OF_PARALLELS choosers in index order; the chooser at index i is saved as
     * the XML attribute Parallel i.
     */
    private Vector<AladinObservationChooser> fCoordinatedParallelObservations;

    /**
     * Caches the definitions for the selected detector and aperture, refreshed by
     * setCurrentDetector and setCurrentAperture; computePatternOffset and getOrient read them.
     */
    private ApertureDefinition fCurrentApertureDefinition;
    private DetectorDefinition fCurrentDetectorDefinition;
    /**
     * Guards updatePattern against re-entry; it is set inside the try and cleared in the finally.
     */
    private boolean fUpdatePatternInProgress;
    private final CosiBoolean fTileAddition;

    /**
     * The owning observation supplies the coordinated-parallel flag, the target and the visit
     * number, and through its parent it gives access to the sibling observations.
     */
    private Phase1Observation fParent;

    // Aladin 1 pattern options.
    private static HashMap<String, DetectorDefinition> sSupportedDetectors;
    /**
     * The table is keyed by detector display name, filled once in the static block below and only
     * read afterwards. The name array is built by the first constructor from the map's keys, so
     * its order is the HashMap's iteration order.
     */
    private static String[] sSupportedDetectorNames;

    // Maps the ACS/COS/FGS/NICMOS/STIS/WFC3/WFPC2 detectors to their apertures.
    static {
        try {
            // An image that is missing or unreadable is ignored and leaves the icon null, so the
            // help label then shows without an icon.
            sAladinIcon = new ImageIcon(Phase1Observation.class.getResource("/resources/images" + "/AladinLogo.gif"));
        } catch (Exception e) {
            // ignore exception.
        }

        sSupportedDetectors = new HashMap<>();

        DetectorDefinition dd;
        // Each ApertureDefinition takes a display name, an optional aperture name, a pattern
        // orient and a side angle in degrees, a height and a width in arcseconds, and an optional
        // pattern-support flag that defaults to true.
        dd = new DetectorDefinition("ACS", "ACS/HRC");
        dd.fSupportedApertures.add(new ApertureDefinition("HRC", 5.85, 90, 25.3, 29.3));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("ACS", "ACS/SBC");
        dd.fSupportedApertures.add(new ApertureDefinition("SBC", 5.76, 90, 31, 34.6));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("ACS", "ACS/WFC");
        dd.fSupportedApertures.add(new ApertureDefinition("WFC", 4.02, 88.3, 202.2, 205.2));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("COS", "COS/FUV");
        // Apertures built with false do not support patterns, so setPatternEditable locks the
        // mosaic fields for them. Their zero width and height also give every tile the same zero
        // offset.
        dd.fSupportedApertures.add(new ApertureDefinition("PSA/BOA", "PSA", 0, 0, 0, 0, false));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("COS", "COS/NUV");
        dd.fSupportedApertures.add(new ApertureDefinition("PSA/BOA", "PSA", 0, 0, 0, 0, false));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("FGS", "FGS");
        dd.fSupportedApertures.add(new ApertureDefinition("1", 0, 0, 0, 0, false));
        dd.fSupportedApertures.add(new ApertureDefinition("2", 0, 0, 0, 0, false));
        dd.fSupportedApertures.add(new ApertureDefinition("3", 0, 0, 0, 0, false));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("NIC1", "NIC1");
        dd.fSupportedApertures.add(new ApertureDefinition("NIC1", 0, 90, 11.03, 11.14));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("NIC2", "NIC2");
        dd.fSupportedApertures.add(new ApertureDefinition("NIC2", 0, 90, 19.24, 19.51));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("NIC3", "NIC3");
        dd.fSupportedApertures.add(new ApertureDefinition("NIC3", 0, 90, 51.58, 52.03));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("STIS", "STIS/CCD");
        // When a separate aperture name is given, the display name shown in the form differs from
        // the name that getApertureName returns.
        dd.fSupportedApertures.add(new ApertureDefinition("1st-order", "52X2", 0, 0, 0, 0, false));
        dd.fSupportedApertures.add(new ApertureDefinition("Imaging", "50CCD", 0, 90, 50.95, 50.83));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("STIS", "STIS/FUV-MAMA");
        dd.fSupportedApertures.add(new ApertureDefinition("1st-order", "52X2", 0, 0, 0, 0, false));
        dd.fSupportedApertures.add(new ApertureDefinition("Echelle", "0.2X0.2", 0, 0, 0, 0, false));
        dd.fSupportedApertures.add(new ApertureDefinition("Imaging", "25MAMA", 0, 90, 25.42, 25.12));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("STIS", "STIS/NUV-MAMA");
        dd.fSupportedApertures.add(new ApertureDefinition("1st-order", "52X2", 0, 0, 0, 0, false));
        dd.fSupportedApertures.add(new ApertureDefinition("Echelle", "0.2X0.2", 0, 0, 0, 0, false));
        dd.fSupportedApertures.add(new ApertureDefinition("Imaging", "25MAMA", 0, 90, 25.42, 25.12));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("WFPC2", "WFPC2");
        dd.fSupportedApertures.add(new ApertureDefinition("PC1", 0, 90, 80.05, 79.61));
        dd.fSupportedApertures.add(new ApertureDefinition("WF2", 0, 90, 80.05, 79.61));
        dd.fSupportedApertures.add(new ApertureDefinition("WF3", 0, 90, 80.05, 79.61));
        dd.fSupportedApertures.add(new ApertureDefinition("WF4", 0, 90, 80.05, 79.61));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("WFC3", "WFC3/IR");
        dd.fSupportedApertures.add(new ApertureDefinition("IR", 0, 90, 122.4, 142.8));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        dd = new DetectorDefinition("WFC3", "WFC3/UVIS");
        dd.fSupportedApertures.add(new ApertureDefinition("UVIS", 2.2, 90, 165.6, 162.0));
        sSupportedDetectors.put(dd.fDisplayName, dd);

        // Left null here; the first constructor builds the array from the map.
        sSupportedDetectorNames = null;
    }

    /**
     * Builds all fields, wires the listeners, then creates the choosers and one default tile.
     * While no document is attached, isDocumentLoading is true, so any updatePattern call
     * triggered here returns before it touches tiles.
     */
    public AladinPhase1Requirements(Phase1Observation parent) {
        // Each construction rewrites the shared static names, always with the same values.
        for (int i = 0; i < MAX_NUMBER_OF_PARALLELS; i++) {
            OBSERVATION_CHOOSER_NAMES[i] = "Parallel Observation " + (i + 1);
        }

        fLabelField = new TinaLabelField(this,
                "Mosaic Help",
                "<HTML>To set up a mosaic for viewing in Aladin,<BR>"
                        + "please go to the bottom of the Observation form<BR>"
                        + "(below Scheduling Requirements).</HTML>",
                sAladinIcon);

        // Both fields stay null until they are built further down, after the detector name list
        // exists.
        fDetector = null;
        fAperture = null;

        fParallelLabel = new TinaLabelField(this,
                "Aladin Parallel Observation",
                "" + "<html>This observation is a cordinated parallel. To allow<BR>"
                        + "it to be displayed in Aladin, please go to the primary<BR>"
                        + "observation and select this observation as its parallel.</html>",
                null);

        fCoordinatedParallelObservations = new Vector<AladinObservationChooser>();

        // Height and width start unset with a minimum of 1; overlap defaults to 10 percent,
        // limited to 0 through 100.
        fMosaicHeight = new ConstrainedInt(this, "Mosaic Height", null, 1, Integer.MAX_VALUE);
        fMosaicWidth = new ConstrainedInt(this, "Mosaic Width", null, 1, Integer.MAX_VALUE);
        fMosaicTileOverlap = new ConstrainedDouble(this, "Mosaic Tile Overlap (%)", 10.0, 0.0, 100.0);
        fAladinOrientationAngle = new TinaLabelField(this, "Aladin Orientation Angle", "", null);
        fCurrentApertureDefinition = null;
        fCurrentDetectorDefinition = null;
        // Stays false until updatePattern finds the primary's pattern data complete.
        fTileAddition = new CosiBoolean(false);

        // A failure to show help is printed to standard error and not passed on to the Swing
        // caller.
        fAladinFAQAction = new AbstractAction("Aladin FAQ...") {
            public void actionPerformed(ActionEvent e) {
                try {
                    HelpManager.getInstance().displayTopic("AladinPhase1FAQ", "Aladin Phase 1 FAQ");
                } catch (Exception x) {
                    System.err.println("Exception occurred while trying to display Aladin Phase 1 FAQ Help");
                    x.printStackTrace();
                }
            }
        };

        fAladinFAQActionField = new TinaActionField(this, "Aladin FAQ");
        fAladinFAQActionField.setValue(fAladinFAQAction);

        fUpdatePatternInProgress = false;

        // Set parent.
        fParent = parent;

        // The steps run in order: the detector definition is refreshed first, updateAperture then
        // installs that detector's apertures, and only after that is the pattern rebuilt from the
        // new geometry.
        addPropertyChangeListener(DETECTOR, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setCurrentDetector();
                updateAperture();
                updatePattern();
            }
        });

        // A parallel's pattern fields are locked because its tiles follow the primary. A primary's
        // fields are editable unless its aperture lacks pattern support.
        addPropertyChangeListener(APERTURE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setCurrentAperture();
                setPatternEditable(!getCoordinatedParallel());
                updatePattern();
            }
        });

        // These property names are the same strings as the field labels given to the constructors
        // above.
        addPropertyChangeListener("Mosaic Height", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updatePattern();
            }
        });

        addPropertyChangeListener("Mosaic Width", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updatePattern();
            }
        });

        addPropertyChangeListener("Mosaic Tile Overlap (%)", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updatePattern();
            }
        });

        // Copies this observation's orientation angle text to each chosen parallel, so the
        // parallels carry the same angle.
        addPropertyChangeListener("Aladin Orientation Angle", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                for (AladinExposure e : getParallelExposures()) {
                    ((AladinPhase1Requirements)e).setAladinOrientationAngle(fAladinOrientationAngle.toString());
                }
            }
        });

        // Chooser numbers run from 1 to 3 while the indexes run from 0 to 2, hence the index - 1
        // below.
        for (int i = 1; i <= MAX_NUMBER_OF_PARALLELS; i++) {
            final int index = i;
            addPropertyChangeListener(getObservationChooserName(index), new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    updatePattern(); // Update pattern.
                    ensureDuplicateParallelDiagnostic(index - 1); //ensure that there's no duplicate parallel
                    // A change to one chooser can create or clear a duplicate seen by other
                    // observations' choosers, so every chooser of every observation is
                    // re-checked.
                    for (Phase1Observation obs : fParent.getParent().getChildren(Phase1Observation.class)) {
                        for (int j = 0; j < AladinPhase1Requirements.MAX_NUMBER_OF_PARALLELS; j++) {
                            obs.getAladinPhase1Requirements().ensureDuplicateParallelDiagnostic(j);
                        }
                    }
                }
            });
        }

        // The first instance built creates the name array; later instances reuse it.
        if (sSupportedDetectorNames == null) {
            // initialize the supported detector names from the hash map data.
            sSupportedDetectorNames = new String[sSupportedDetectors.keySet().size()];
            int detectorIndex = 0;
            for (String detector : sSupportedDetectors.keySet()) {
                sSupportedDetectorNames[detectorIndex++] = sSupportedDetectors.get(detector).fDisplayName;
            }
        }

        // Every detector display name is a legal value; the value starts null.
        fDetector = new ConstrainedString(this, DETECTOR, null, sSupportedDetectorNames);

        // The first aperture choices come from whichever detector the map iterates first.
        // updateAperture replaces them right away, and because the detector is still null it
        // clears the legal list.
        Vector<ApertureDefinition> apertures = sSupportedDetectors.get(sSupportedDetectorNames[0]).fSupportedApertures;
        String[] apertureDisplayNames = new String[apertures.size()];
        for (int apertureCount = 0; apertureCount < apertures.size(); apertureCount++) {
            apertureDisplayNames[apertureCount] = apertures.get(apertureCount).fDisplayName;
        }
        fAperture = new ConstrainedString(this, APERTURE, null, apertureDisplayNames);

        updateAperture();

        // Chooser i is named by number i + 1, which matches the listener registered for that
        // number above.
        for (int i = 0; i < MAX_NUMBER_OF_PARALLELS; i++) {
            AladinObservationChooser chooser = new AladinObservationChooser(this, getObservationChooserName(i + 1));
            fCoordinatedParallelObservations.add(chooser);
        }

        // The help label is the only field passed to setProperties; the other fields are reached
        // through their getters.
        setProperties(new TinaField[] { fLabelField });

        // There is always at least one exposure copy.
        add(new AladinPhase1SubExposure(this, 0, 0), true);

        // Runs only after all fields, listeners and the first tile exist.
        Cosi.completeInitialization(this, AladinPhase1Requirements.class);
    }

    /**
     * Forwards diagnostic changes on this element's fields to the owning observation.
     */
    public void propertyDiagnosticChange(TinaField tf, Diagnostic oldDiagnostic, Diagnostic newDiagnostic) {
        fParent.diagnosticChange(oldDiagnostic, newDiagnostic);
    }

    /**
     * An element not yet attached to a document counts as loading, so pattern rebuilds wait until
     * it sits in a document that has finished loading.
     */
    private boolean isDocumentLoading() {
        return getTinaDocument() == null || getTinaDocument().isLoading();
    }

    /**
     * Refreshes the aperture choices to match the selected detector.
     */
    private void updateAperture() {
        // A cleared detector clears the aperture value and its legal list. A detector name missing
        // from the table leaves the aperture unchanged.
        if (fDetector.getValue() == null) {
            fAperture.setValue(null);
            fAperture.setLegalValues((List)null);
        } else {
            DetectorDefinition dd = sSupportedDetectors.get(fDetector.getValue());
            if (dd != null) {
                String[] apertures = new String[dd.fSupportedApertures.size()];
                for (int i = 0; i < apertures.length; i++) {
                    apertures[i] = dd.fSupportedApertures.get(i).fDisplayName;
                }
                fAperture.setLegalValues(apertures);
                // A detector with apertures always moves the aperture to its first entry; for
                // example, STIS/FUV-MAMA gives 1st-order.
                if (apertures.length > 0) {
                    fAperture.setValue(apertures[0]);
                }

            }
        }
    }


    /**
     * The detector definition is refreshed before the aperture lookup, because that lookup
     * searches only the apertures of this definition.
     */
    private void setCurrentDetector() {
        setCurrentDetectorDefinition(sSupportedDetectors.get(getDetectorDisplayName()));
        setCurrentAperture();
    }

    private void setCurrentAperture() {
        if (getCurrentDetectorDefinition() == null) {
            setCurrentApertureDefinition(null);
        } else {
            // If no aperture matches the current display name, the cached aperture definition is
            // left as it was.
            for (ApertureDefinition ad : getCurrentDetectorDefinition().fSupportedApertures) {
                if (ad.fDisplayName.equals(getApertureDisplayName())) {
                    setCurrentApertureDefinition(ad);
                    return;
                }
            }
        }
    }

    /**
     * Passes the chooser as the diagnostic's target and duplicateParallelDetected as the condition
     * for this error.
     */
    private void ensureDuplicateParallelDiagnostic(int chooserIndex) {
        DiagnosticManager.ensureDiagnostic(getObservationChooser(chooserIndex),
                "Phase1ObservationAladinDuplicateParallelObservationsCheck",
                this,
                Severity.ERROR,
                "This Observation is already in parallel with another Observation.",
                "This Observation is already in parallel with another Observation.",
                duplicateParallelDetected(chooserIndex));
    }

    private boolean duplicateParallelDetected(int chooserIndex) {
        Phase1Observation obs = getObservationChooser(chooserIndex).getValue();
        // An empty chooser cannot be a duplicate.
        if (obs == null) {
            return false;
        }

        // getParent gives the observation, and its parent is the Observations container. If either
        // is missing, there is nothing to compare against.
        Phase1Observation parentObs = (Phase1Observation)getParent();
        if (parentObs == null) {
            return false;
        }
        Observations observations = (Observations)parentObs.getParent();
        if (observations == null) {
            return false;
        }

        int count = 0;

        // This counts how often the chosen observation appears across all choosers of the
        // observations. Seeing it twice means it is in parallel with two observations. A single
        // chooser can never trigger the error by itself.
        for (Phase1Observation o : observations.getChildren(Phase1Observation.class)) {
            AladinPhase1Requirements ob = o.getAladinPhase1Requirements();
            for (int i = 0; i < AladinPhase1Requirements.MAX_NUMBER_OF_PARALLELS; i++) {
                Phase1Observation chosen = ob.getObservationChooser(i).getValue();
                if (chosen == obs) {
                    count++;
                }
                // For example, if observation A's chooser 0 and observation B's chooser 2 both
                // hold C, the second match makes count 2 and the method returns true. The same
                // happens when two choosers of one observation both hold C.
                if (count > 1) {
                    return true; //duplicate detected
                }
            }
        }

        return false;
    }

    /**
     * Takes a zero-based index, unlike the chooser names; an index out of range throws from
     * Vector.get.
     */
    public AladinObservationChooser getObservationChooser(int index) {
        return fCoordinatedParallelObservations.get(index);
    }

    /**
     * Takes a one-based number, so 1 gives "Parallel Observation 1", while 0 or 4 throw
     * IllegalArgumentException.
     */
    public static String getObservationChooserName(int number) {
        if (number < 1 || number > MAX_NUMBER_OF_PARALLELS) {
            throw new IllegalArgumentException("Index must be between 1 and " + MAX_NUMBER_OF_PARALLELS);
        }
        return OBSERVATION_CHOOSER_NAMES[number - 1];
    }

    public static String[] getObservationChooserNames() {
        String[] names = new String[MAX_NUMBER_OF_PARALLELS];
        for (int i = 1; i <= MAX_NUMBER_OF_PARALLELS; i++) {
            names[i - 1] = getObservationChooserName(i);
        }
        return names;
    }

    /**
     * Parses the text after the prefix and the space that follows it, so "Parallel Observation 2"
     * gives 2. A name of any other shape throws.
     */
    public static int getObsNumberFromName(String choserName) {
        return Integer.parseInt(choserName.substring("Parallel Observation".length() + 1, choserName.length()));
    }

    /**
     * Orientation editability follows the flag as passed in, before an aperture without pattern
     * support can switch the flag off for the mosaic fields.
     */
    public void setPatternEditable(boolean icanhaz) {
        // Allow for the Orientation Angle to be changed.
        fAladinOrientationAngle.setEditable(icanhaz);

        if (getCurrentApertureDefinition() != null && !getCurrentApertureDefinition().supportsPatterns()) {
            icanhaz = false;
        }

        // Allow for the Pattern to be changed.
        fMosaicHeight.setEditable(icanhaz);
        fMosaicWidth.setEditable(icanhaz);
        fMosaicTileOverlap.setEditable(icanhaz);

        // The tile at pattern position 0 always keeps its offset locked; every other tile follows
        // the flag.
        for (AladinPhase1SubExposure ape : getChildren(AladinPhase1SubExposure.class)) {
            if (ape.getPrimaryPatternPosition() == 0) {
                ape.setPosTargEditable(false);
            } else {
                ape.setPosTargEditable(icanhaz);
            }
        }
    }

    /**
     * Reads the primary's fields, so a parallel is judged by its primary's detector, aperture and
     * mosaic settings.
     */
    private boolean isPatternDataSufficient() {
        AladinPhase1Requirements primaryExposure = (AladinPhase1Requirements)getPrimaryExposure();
        if (primaryExposure == null) {
            return false;
        }
        return (primaryExposure.getMosaicHeightObject().getValue() != null &&
                primaryExposure.getMosaicWidthObject().getValue() != null &&
                primaryExposure.getMosaicTileOverlapObject().getValue() != null &&
                primaryExposure.getApertureObject().getValue() != null &&
                primaryExposure.getDetectorObject().getValue() != null) ?
                        true :
                        false;
    }

    /**
     * Removes the generated tiles and rebuilds height times width tiles from the primary's
     * settings. For example, a 2 by 3 mosaic keeps the existing copy, which moves to position 1,
     * and adds positions 2 through 6 with layout indexes 1 through 5.
     */
    public void updatePattern() {
        // Runs before the guards so the flag stays current even when the rebuild is skipped.
        enableTileAddition(isPatternDataSufficient());

        // A nested call made while a rebuild is running returns here, which stops the listeners
        // fired by the tile changes below from rebuilding again.
        if (fUpdatePatternInProgress) {
            return;
        }

        if (isDocumentLoading()) {
            return;
        }

        // The status is shown only past the guards, so the finally block always clears it.
        AptController.getController().setStatusText("Updating Aladin pattern...");
        // A return inside this try still runs the finally, so the parallels are refreshed and the
        // flag and status text are cleared even when no primary exists or the data is incomplete.
        try {
            fUpdatePatternInProgress = true;

            AladinPhase1Requirements primaryExposure = (AladinPhase1Requirements)getPrimaryExposure();

            if (primaryExposure == null) {
                return;
            }

            // Remove the generated tiles.
            for (AladinPhase1SubExposure ape : getChildren(AladinPhase1SubExposure.class)) {
                // Only tiles that report isInternalDeleteAcceptable are removed; all other
                // children stay in place.
                if (ape.isInternalDeleteAcceptable()) {
                    remove(ape);
                }
            }

            // Reset the tile at pattern position 1 to offset 0,0.
            if (getExposureCopy(1) != null) {
                // Moves the surviving tile at position 1 back to position 0 with a zero offset,
                // ready for the centering step at the end.
                AladinPhase1SubExposure s = (AladinPhase1SubExposure)getExposureCopy(1);
                s.setPosTargAbsolute(0, 0);
                s.setPrimaryPatternPosition(0);
            }

            // Only remove the old tiles, but don't create the new ones if we don't
            // have enough information.
            if (!isPatternDataSufficient()) {
                return;
            }

            enableTileAddition(true);

            // The tile count comes from the primary, so a parallel gets as many tiles as its
            // primary's mosaic, laid out with the primary's geometry.
            int patternSize = primaryExposure.getMosaicHeight() * primaryExposure.getMosaicWidth();

            // Rebuild the tiles after the first one.
            for (int i = 2; i <= patternSize; i++) {
                // Positions start at 2 because the copy at position 0 becomes position 1 below;
                // position i uses layout index i - 1.
                AladinPhase1SubExposure s = new AladinPhase1SubExposure(this, i, 0, true);
                add(s, true);

                double[] newPosTarg = primaryExposure.computeCenteredPatternOffset(i - 1);
                s.setPosTargAbsolute(newPosTarg[0], newPosTarg[1]);
            }

            // Set the pointing position at index 0.
            double[] newPosTarg = primaryExposure.computeCenteredPatternOffset(0);
            ((AladinPhase1SubExposure)getExposureCopy(0)).setPosTargAbsolute(newPosTarg[0], newPosTarg[1]);
            ((AladinPhase1SubExposure)getExposureCopy(0)).setPrimaryPatternPosition(1);

            // The old and new values are both null, so listeners can only react to the property
            // name itself.
            firePropertyChange(new PropertyChangeEvent(this, "Event to manually update Patterns in Aladin for Phase 1", null, null));
        } finally {
            // Update parallels as well.
            for (AladinExposure e : getParallelExposures()) {
                ((AladinPhase1Requirements)e).updatePattern();
            }

            // Always make sure to set back to false.
            fUpdatePatternInProgress = false;

            // Clears the status text that was set just before the try.
            AptController.getController().setStatusText(null);
        }
    }

    /**
     * The detector is set first because the DETECTOR listener's updateAperture would replace an
     * earlier aperture with the detector's first choice.
     */
    @Override
    public void initializeFromDom(Element element) {
        if (element.getAttribute(DETECTOR) != null) {
            setDetector(element.getAttribute(DETECTOR).getValue());
        }

        if (element.getAttribute(APERTURE) != null) {
            setAperture(element.getAttribute(APERTURE).getValue());
        }

        // The parallels are restored before the mosaic values are read.
        Element parallels = element.getChild("CoordinatedParallels");
        if (parallels != null) {
            setCoordParallelElement(parallels);
        }

        if (element.getAttribute(MOSAIC_HEIGHT_DOM) != null) {
            try {
                setMosaicHeight(element.getAttribute(MOSAIC_HEIGHT_DOM).getIntValue());
            } catch (DataConversionException e) {
                // A non-integer attribute clears the value instead of failing the load.
                setMosaicHeight((Integer)null);
            }
        }

        if (element.getAttribute(MOSAIC_WIDTH_DOM) != null) {
            try {
                setMosaicWidth(element.getAttribute(MOSAIC_WIDTH_DOM).getIntValue());
            } catch (DataConversionException e) {
                setMosaicWidth((Integer)null);
            }
        }

        // Overlap and angle are passed as text, so parsing them is left to the fields' setValue.
        if (element.getAttribute(MOSAIC_TILE_OVERLAP_DOM) != null) {
            setMosaicTileOverlap(element.getAttribute(MOSAIC_TILE_OVERLAP_DOM).getValue());
        }

        if (element.getAttribute(ALADIN_ORIENTATION_ANGLE_DOM) != null) {
            setAladinOrientationAngle(element.getAttribute(ALADIN_ORIENTATION_ANGLE_DOM).getValue());
        }

        // Copies are read as AladinPhase1SubExposure0, 1, 2 and so on, and reading stops at the
        // first missing index, so a gap drops every later copy.
        int i = 0;
        Element pe = element.getChild("AladinPhase1SubExposure" + i++);
        // Existing children, including the constructor's default tile, are removed only when the
        // element holds at least one saved copy.
        if (pe != null) {
            for (AladinPhase1SubExposure ape : getChildren(AladinPhase1SubExposure.class)) {
                remove(ape);
            }
        }
        while (pe != null) {
            // Each copy is created empty, filled from its own element, and only then added.
            AladinPhase1SubExposure ape = new AladinPhase1SubExposure(this, 0, 0);
            ape.initializeFromDom(pe);
            add(ape, true);
            pe = element.getChild("AladinPhase1SubExposure" + i++);
        }
    }

    /**
     * Field values are written as attributes from toString, followed by the parallels child and
     * one renamed child element for each exposure copy.
     */
    @Override
    protected void initializeDomElement(Element e) {
        super.initializeDomElement(e);
        if (fDetector != null) {
            e.setAttribute(DETECTOR, fDetector.toString());
        }
        if (fAperture != null) {
            e.setAttribute(APERTURE, fAperture.toString());
        }
        // The three choosers exist from construction, so a CoordinatedParallels child is always
        // added; choosers with no selection add no attribute to it.
        if (fCoordinatedParallelObservations != null) {
            e.addContent(getCoordParallelElement());
        }
        if (fMosaicHeight != null) {
            e.setAttribute(MOSAIC_HEIGHT_DOM, fMosaicHeight.toString());
        }
        if (fMosaicWidth != null) {
            e.setAttribute(MOSAIC_WIDTH_DOM, fMosaicWidth.toString());
        }
        // The overlap and angle attributes are written only when their text is non-null.
        if (fMosaicTileOverlap != null && fMosaicTileOverlap.toString() != null) {
            e.setAttribute(MOSAIC_TILE_OVERLAP_DOM, fMosaicTileOverlap.toString());
        }
        if (fAladinOrientationAngle != null && fAladinOrientationAngle.toString() != null) {
            e.setAttribute(ALADIN_ORIENTATION_ANGLE_DOM, fAladinOrientationAngle.toString());
        }

        // Copies are named by their order among the exposure-copy children, which gives the names
        // that initializeFromDom reads back.
        int i = 0;
        for (TinaDocumentElement tde : (List<TinaDocumentElement>)getChildren()) {
            if (tde instanceof AladinExposureCopy) {
                Element dom = ((AladinExposureCopy)tde).getDomElement();
                dom.setName("AladinPhase1SubExposure" + i);
                e.addContent(dom);
                i++;
            }
        }
    }

    @Override
    public Element getDomElement() {
        // Each call builds a new element named XMLNAME.
        Element e = new Element(XMLNAME);
        initializeDomElement(e);
        return e;
    }

    /**
     * The superclass attaches the document first; then each chooser's legal values are recomputed
     * against it.
     */
    @Override
    public void setTinaDocument(TinaDocument document) {
        super.setTinaDocument(document);
        refreshCoordParallelLegalValues();
    }


    public void refreshCoordParallelLegalValues() {
        for (AladinObservationChooser ac : fCoordinatedParallelObservations) {
            ac.refreshLegalValues();
        }
    }

    private Element getCoordParallelElement() {
        if (fCoordinatedParallelObservations == null || fCoordinatedParallelObservations.size() <= 0) {
            return null;
        }
        Element parallels = new Element("CoordinatedParallels");
        for (int i = 0; i < fCoordinatedParallelObservations.size(); i++) {
            // The attribute name uses the zero-based chooser index and the value is the selection
            // UID's text; setCoordParallelElement reads back the same names.
            if (fCoordinatedParallelObservations.get(i).getSelectionUID() != null) {
                parallels.setAttribute("Parallel" + i, fCoordinatedParallelObservations.get(i).getSelectionUID().toString());
            }
        }
        return parallels;
    }

    private void setCoordParallelElement(Element parallelsElement) {
        for (int i = 0; i < MAX_NUMBER_OF_PARALLELS; i++) {
            Attribute a = parallelsElement.getAttribute("Parallel" + i);
            if (a != null) {
                // Only Parallel0 to Parallel2 are read, and any other attribute is ignored; the
                // UID text is handed to the chooser's setValue as a string.
                fCoordinatedParallelObservations.get(i).setValue(a.getValue());
            }
        }
    }

    // Offset of the tile at the given index relative to the first tile, filling the mosaic row by row.
    private double[] computePatternOffset(int index) {
        // With no aperture selected, the offset is zero.
        if (getCurrentApertureDefinition() == null) {
            return new double[] { 0, 0 };
        }

        // Overlap is a percentage, so 10 shrinks each step to 90 percent of the aperture size.
        double overlap = fMosaicTileOverlap.getValue() / 100.0;
        double dx = getCurrentApertureDefinition().getWidthArcsec() * (1.0 - overlap);
        double dy = getCurrentApertureDefinition().getHeightArcsec() * (1.0 - overlap);
        int columns = fMosaicWidth.getValue();
        // Column steps run along the pattern orient and row steps along the side angle, both
        // converted from degrees to radians.
        double primary = getCurrentApertureDefinition().getPatternOrient() / 180.0 * Math.PI;
        double secondary = getCurrentApertureDefinition().getAnglesBetweenSide() / 180.0 * Math.PI;

        // Worked example for NIC1 (width 11.14, height 11.03, orient 0, side angle 90) with 10
        // percent overlap and a mosaic width of 2: dx = 10.026 and dy = 9.927. Index 3 is column
        // 1, row 1, which gives an offset of about (10.026, 9.927).
        int x = index % columns;
        int y = index / columns;

        double primaryX = dx * Math.cos(primary) * x;
        double primaryY = dx * Math.sin(primary) * x;
        double secondaryX = dy * Math.cos(secondary) * y;
        double secondaryY = dy * Math.sin(secondary) * y;

        return new double[] { primaryX + secondaryX, primaryY + secondaryY };
    }

    /**
     * Subtracts half of the last tile's offset so the mosaic is centered on the origin. In the
     * NIC1 2 by 2 case, the last index 3 gives (10.026, 9.927), so index 0 becomes about (-5.013,
     * -4.964) and index 3 about (5.013, 4.964).
     */
    public double[] computeCenteredPatternOffset(int index) {
        // A missing height or width gives a zero offset instead of a layout.
        if (fMosaicWidth.getValue() == null || fMosaicHeight.getValue() == null) {
            return new double[] { 0, 0 };
        }
        double[] formatNumbers = computePatternOffset(fMosaicWidth.getValue() * fMosaicHeight.getValue() - 1);
        double[] newNumbers = computePatternOffset(index);

        return new double[] { newNumbers[0] - formatNumbers[0] / 2, newNumbers[1] - formatNumbers[1] / 2 };
    }

    /**
     * Left empty because this element's offsets live on its child tiles.
     */
    public void setMsaPoints(MsaPointInfo[] msaPoints) {}

    public void setPosTarg(double newPosTargX, double newPosTargY) {}

    public String getTypeName() {
        return "Mosaic Tiles";
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    /**
     * Always returns the primary, whatever exposure is passed in.
     */
    @Override
    public AladinExposure computePointingExposure(AladinExposure exposure) {
        return getPrimaryExposure();
    }

    public String getAperture() {
        return getApertureName();
    }

    public String getConfig() {
        return getDetectorName();
    }

    @Override
    public List<AladinExposureCopy> getExposureCopies() {
        return getChildren(AladinExposureCopy.class);
    }

    /**
     * The lookup matches on pattern position alone; the offset and parallel arguments are ignored.
     */
    public AladinExposureCopy getExposureCopy(int posTarg) {
        return getExposureCopy(posTarg, 0, 0, 0);
    }

    @Override
    public AladinExposureCopy getExposureCopy(int posTarg, int ignoreRaOffset, int ignoreDecOffset, int ignoreParallel) {
        // Returns the first child at that position in child order, or null if none matches.
        for (Object e : getChildren()) {
            if (e instanceof AladinPhase1SubExposure) {
                AladinPhase1SubExposure ape = (AladinPhase1SubExposure)e;
                if (ape.getPrimaryPatternPosition() == posTarg) {
                    return ape;
                }
            }
        }
        return null;
    }

    /**
     * An existing copy's stored offset takes precedence over the computed one. The computed
     * fallback uses layout index exposureNumber - 1, as updatePattern does; position 0 takes the
     * first tile's offset.
     */
    public double[] getGenericPatternOffset(int exposureNumber, int parallelObsNumber) {
        AladinPhase1SubExposure ape = (AladinPhase1SubExposure)getExposureCopy(exposureNumber);
        if (ape != null) {
            return new double[] { ape.getPosTargX(), ape.getPosTargY() };
        }
        if (getPrimaryExposure() == null) {
            return new double[] { 0, 0 };
        }
        // For example, exposure number 3 with no stored copy uses layout index 2, while numbers 0
        // and 1 both use index 0.
        return ((AladinPhase1Requirements)getPrimaryExposure()).computeCenteredPatternOffset(Math.max(exposureNumber - 1, 0));
    }

    public MsaPointInfo[] getMsaPoints() {
        return null;
    }

    /**
     * An aperture name of "NIC2" gives "2"; any aperture name not starting with NIC gives null.
     */
    public String getNICFocus() {
        if (getApertureName() != null && getApertureName().startsWith("NIC")) {
            return getApertureName().substring(3, 4);
        }

        return null;
    }

    public Point2D.Double getAladinFovOffset() {
        return null;
    }

    public String getNoDisplay() {
        return null;
    }

    public String getNumber() {
        return "1";
    }

    /**
     * Counts every child element.
     */
    public Integer getNumberOfIterations() {
        return getChildren().size();
    }

    public int getNumberOfSplits() {
        return 1;
    }

    public Object getOptionalParameterByName(String parameterName) {
        return null;
    }

    @Override
    public AladinExposureGroup getParallelGroup() {
        return fParent;
    }

    /**
     * Empty choosers are skipped, so the result holds zero to three entries in chooser order.
     */
    public Vector<AladinExposure> getParallelExposures() {
        Vector<AladinExposure> ape = new Vector<AladinExposure>();
        for (AladinObservationChooser c : fCoordinatedParallelObservations) {
            Phase1Observation o = c.getValue();
            if (o != null) {
                ape.add(o.getAladinPhase1Requirements());
            }
        }
        return ape;
    }

    @Override
    public AladinExposureGroup getPattern() {
        return this;
    }

    @Override
    public AladinExposure getPrimaryExposure() {
        // An observation that is not a coordinated parallel is its own primary.
        if (!fParent.getCoordinatedParallel()) {
            return this;
        }

        Observations observations = (Observations)fParent.getParent();
        if (observations == null) {
            return null;
        }

        // The primary is the first non-parallel sibling that has this observation in any chooser.
        // The result is null when no sibling does, and also when the observation has no container.
        for (Phase1Observation obs : observations.getChildren(Phase1Observation.class)) {
            if (!obs.getCoordinatedParallel()) {
                for (int i = 0; i < MAX_NUMBER_OF_PARALLELS; i++) {
                    if (obs.getAladinPhase1Requirements().getObservationChooser(i).getValue() == fParent) {
                        return obs.getAladinPhase1Requirements();
                    }
                }
            }
        }

        return null;
    }

    public String getSpectralElement() {
        return null;
    }

    public String getSpectralElement2() {
        return null;
    }

    @Override
    public AladinTarget getTarget() {
        return fParent.getTarget();
    }

    @Override
    public AladinVisit getVisit() {
        return fParent;
    }

    public String getVisitNumber() {
        return fParent.getNumber();
    }

    public boolean isParallel() {
        AladinExposure ae = getPrimaryExposure();
        // Returns false when the primary is null or is this element, and true when another element
        // is the primary.
        return ae == this ? false : ae != null ? true : false;
    }

    public String getCoordinateFrame() {
        return "POS-TARG";
    }

    public Vector<AladinExposure> getGroupExposures() {
        Vector<AladinExposure> v = new Vector<AladinExposure>();
        v.add(this);
        return v;
    }

    public Double getOrient() {
        // If setCurrentAperture finds no definition either, there is no orient.
        if (getCurrentApertureDefinition() == null) {
            setCurrentAperture();
        }
        return getCurrentApertureDefinition() == null ? null : getCurrentApertureDefinition().getPatternOrient();
    }

    public String getSecondaryCoordinateFrame() {
        throw new UnsupportedOperationException("This AladinPhase1Requirements method getSecondaryCoordinateFrame is not yet implemented!");
    }

    public Double getSecondaryOrient() {
        return null;
    }

    public String getType() {
        throw new UnsupportedOperationException("This AladinPhase1Requirements method getType is not yet implemented!");
    }

    public String toShortString() {
        throw new UnsupportedOperationException("This AladinPhase1Requirements method toShortString is not yet implemented!");
    }

    /**
     * Tile offsets are stored on the children, so this element itself reports zero.
     */
    public double getPosTargX() {
        return 0;
    }

    public double getPosTargY() {
        return 0;
    }

    public void setCurrentDetectorDefinition(DetectorDefinition fCurrentDetectorDefinition) {
        this.fCurrentDetectorDefinition = fCurrentDetectorDefinition;
    }

    public DetectorDefinition getCurrentDetectorDefinition() {
        return fCurrentDetectorDefinition;
    }

    public void setCurrentApertureDefinition(ApertureDefinition fCurrentApertureDefinition) {
        this.fCurrentApertureDefinition = fCurrentApertureDefinition;
    }

    public ApertureDefinition getCurrentApertureDefinition() {
        return fCurrentApertureDefinition;
    }

    public Collection<ScanLine> getSpatialScanLines(double angle) {
        return ImmutableList.of();
    }

    /**
     * The display name is both the map key and the form choice; the two-argument constructor also
     * uses it as the detector name.
     */
    private static class DetectorDefinition {
        public String fDisplayName = null;
        public String fDetectorName = null;
        public String fInstrumentName = null;
        public Vector<ApertureDefinition> fSupportedApertures = new Vector<ApertureDefinition>();

        public DetectorDefinition(String instrumentName, String displayName) {
            this(instrumentName, displayName, displayName);
        }

        public DetectorDefinition(String instrumentName, String displayName, String detectorName) {
            fInstrumentName = instrumentName;
            fDisplayName = displayName;
            fDetectorName = detectorName;
        }

        @Override
        public String toString() {
            return fDisplayName;
        }
    }


    /**
     * The aperture name defaults to the display name and pattern support defaults to true, so only
     * apertures built with false lack pattern support.
     */
    public static class ApertureDefinition {
        public String fDisplayName = null;
        public String fApertureName = null;

        /**
         * The angles are in degrees and the sizes in arcseconds, which is how computePatternOffset
         * converts and uses them.
         */
        private final double fPatternOrient;
        private final double fSidesAngle;
        private final double fHeightArcsec;
        private final double fWidthArcsec;
        private final boolean fSupportsPatterns;

        public ApertureDefinition(String displayName, double patternOrient, double sidesAngle, double heightArcsec, double widthArcsec) {
            this(displayName, patternOrient, sidesAngle, heightArcsec, widthArcsec, true);
        }

        public ApertureDefinition(String displayName, double patternOrient, double sidesAngle, double heightArcsec, double widthArcsec,
                boolean supportsPatterns) {
            this(displayName, displayName, patternOrient, sidesAngle, heightArcsec, widthArcsec, supportsPatterns);
        }

        public ApertureDefinition(String displayName, String apertureName, double patternOrient, double sidesAngle, double heightArcsec,
                double widthArcsec) {
            this(displayName, apertureName, patternOrient, sidesAngle, heightArcsec, widthArcsec, true);
        }

        public ApertureDefinition(String displayName, String apertureName, double patternOrient, double sidesAngle, double heightArcsec,
                double widthArcsec, boolean supportsPatterns) {
            fDisplayName = displayName;
            fApertureName = apertureName;

            fPatternOrient = patternOrient;
            fSidesAngle = sidesAngle;
            fHeightArcsec = heightArcsec;
            fWidthArcsec = widthArcsec;
            fSupportsPatterns = supportsPatterns;
        }

        @Override
        public String toString() {
            return fDisplayName;
        }

        public double getPatternOrient() {
            return fPatternOrient;
        }

        public double getAnglesBetweenSide() {
            return fSidesAngle;
        }

        public double getHeightArcsec() {
            return fHeightArcsec;
        }

        public double getWidthArcsec() {
            return fWidthArcsec;
        }

        public boolean supportsPatterns() {
            return fSupportsPatterns;
        }
    }

    public List<MossPosition> getUpdatedEphemeris() {
        throw new UnsupportedOperationException("This method has not been implemented.");
    }

}
