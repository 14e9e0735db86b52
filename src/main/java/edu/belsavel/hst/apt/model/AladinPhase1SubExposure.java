package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.model.toolinterfaces.aladin.AladinExposureCopy;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.TinaField;

import org.jdom2.Element;

/**
 * One tile of a Phase 1 Aladin mosaic: its pattern position and its POS-TARG offset in arcsec.
 * Tiles that the mosaic generated may be deleted when the mosaic is rebuilt.
 */
public class AladinPhase1SubExposure extends AbstractTinaDocumentElement implements AladinExposureCopy {

    private final ConstrainedDouble fPosTargX = new ConstrainedDouble(this, "POS-TARG X (arcsec)");
    private final ConstrainedDouble fPosTargY = new ConstrainedDouble(this, "POS-TARG Y (arcsec)");
    private int fPrimaryPatternPosition;
    private boolean fGenerated;

    /** A tile at the pattern position; the parallel position is always 0 in Phase 1 and is not kept. */
    public AladinPhase1SubExposure(AladinPhase1Requirements requirements, int patternPosition, int parallelPosition) {
        this(requirements, patternPosition, parallelPosition, false);
    }

    /**
     * requirements and parallelPosition are not kept. The tile reaches its requirements through
     * getParent once it is added.
     */
    public AladinPhase1SubExposure(AladinPhase1Requirements requirements, int patternPosition, int parallelPosition, boolean generated) {
        fPrimaryPatternPosition = patternPosition;
        fGenerated = generated;
        setPosTargAbsolute(0, 0);
        setProperties(new TinaField[] { fPosTargX, fPosTargY });
    }

    /** True for a tile that the mosaic generated, which rebuilding the mosaic deletes. */
    public boolean isInternalDeleteAcceptable() {
        return fGenerated;
    }

    public void setPosTargAbsolute(double x, double y) {
        fPosTargX.setValue(x);
        fPosTargY.setValue(y);
    }

    public double getPosTargX() {
        // An offset that is not set reads as 0.
        return fPosTargX.getValue() == null ? 0 : fPosTargX.getValue();
    }

    public double getPosTargY() {
        return fPosTargY.getValue() == null ? 0 : fPosTargY.getValue();
    }

    public void setPosTargEditable(boolean editable) {
        fPosTargX.setEditable(editable);
        fPosTargY.setEditable(editable);
    }

    public int getPrimaryPatternPosition() {
        return fPrimaryPatternPosition;
    }

    /** Moves the tile; its offset then follows the mosaic's lock again (the tile at position 0 is never offset-editable). */
    public void setPrimaryPatternPosition(int position) {
        fPrimaryPatternPosition = position;
        // The tile must be a child of AladinPhase1Requirements. With no parent this throws a
        // NullPointerException.
        AladinPhase1Requirements requirements = (AladinPhase1Requirements) getParent();
        // Offsets become editable unless the requirements are a coordinated parallel.
        requirements.setPatternEditable(!requirements.getCoordinatedParallel());
    }

    public String getTypeName() {
        return "Mosaic Tile";
    }

    public String toString() {
        return "Tile " + fPrimaryPatternPosition;
    }

    protected void initializeDomElement(Element element) {
        element.setAttribute("PatternPosition", Integer.toString(fPrimaryPatternPosition));
        element.setAttribute("Generated", Boolean.toString(fGenerated));
        writeFields(element, fPosTargX, fPosTargY);
    }

    public void initializeFromDom(Element element) {
        // A file without PatternPosition loads the tile at position 0. A value that is not an
        // integer throws NumberFormatException.
        fPrimaryPatternPosition = Integer.parseInt(element.getAttributeValue("PatternPosition", "0"));
        // Any value but "true" (case ignored), or none, loads as false, so such a tile survives
        // rebuilding the mosaic.
        fGenerated = Boolean.parseBoolean(element.getAttributeValue("Generated"));
        readFields(element, fPosTargX, fPosTargY);
    }
}
