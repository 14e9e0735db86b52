package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;

/**
 * How an exposure uses its instrument: configuration, operating mode, aperture, spectral
 * elements, central wavelength and optional parameters. The fields belong to the exposure.
 */
public class InstrumentUsage {

    final ConstrainedString fConfig;
    final ConstrainedString fMode;
    final ConstrainedString fAperture;
    final ConstrainedString fSpectralElement;
    final ConstrainedString fWavelength;
    private final InstrumentParameters fOptionalParameters;

    InstrumentUsage(ExposureSpecification pExposure) {
        fConfig = new ConstrainedString(pExposure, "Config");
        fMode = new ConstrainedString(pExposure, "Mode");
        fAperture = new ConstrainedString(pExposure, "Aperture");
        fSpectralElement = new ConstrainedString(pExposure, "Spectral Element");
        fWavelength = new ConstrainedString(pExposure, "Wavelength");
        fOptionalParameters = new InstrumentParameters(pExposure);
    }

    TinaField[] getFields() {
        return new TinaField[] { fConfig, fMode, fAperture, fSpectralElement, fWavelength, fOptionalParameters };
    }

    public InstrumentParameters getOptionalParameters() {
        return fOptionalParameters;
    }
}
