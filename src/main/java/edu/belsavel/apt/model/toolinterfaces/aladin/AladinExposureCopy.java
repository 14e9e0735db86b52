package edu.belsavel.apt.model.toolinterfaces.aladin;

import org.jdom2.Element;

/**
 * One copy (mosaic tile) of an exposure as the Aladin viewer sees it.
 */
public interface AladinExposureCopy {

    /**
     * The copy's XML element, which the viewer reads.
     */
    Element getDomElement();
}
