package edu.belsavel.hst.apt.model;

/**
 * The constants of the HST exposure special requirements.
 */
public interface HstExposureRequirementsConstants {
}
