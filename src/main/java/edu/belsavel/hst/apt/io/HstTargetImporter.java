package edu.belsavel.hst.apt.io;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;

/**
 * The importer of target lists (comma-separated columns) of the proposal's targets.
 */
public class HstTargetImporter extends AbstractTinaDocumentElement {
}
