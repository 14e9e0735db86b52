package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.ocm.Instrument;
import edu.belsavel.ocm.hst.HstConstraintManager;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

import java.util.ArrayList;
import java.util.List;

/**
 * How an exposure uses its instrument: configuration, operating mode, aperture, spectral
 * elements, central wavelength and optional parameters. The fields belong to the exposure.
 */
public class InstrumentUsage {

    final HstCosiConstrainedSelection<String> fConfig;
    final HstCosiConstrainedSelection<String> fMode;
    final HstCosiConstrainedSelection<String> fAperture;
    final HstCosiConstrainedSelection<String> fSpectralElement;
    final HstCosiConstrainedSelection<String> fPolarizer;
    final HstCosiConstrainedSelection<String> fCrossedFilter;
    final ConstrainedString fWavelength;
    final ConstrainedString fWavelengthNumber;
    private final InstrumentParameters fOptionalParameters;
    private final ExposureSpecification fExposure;

    InstrumentUsage(ExposureSpecification pExposure) {
        fExposure = pExposure;
        fConfig = HstCosiConstrainedSelection.<String>builder(pExposure, "Config", false).build();
        fMode = HstCosiConstrainedSelection.<String>builder(pExposure, "Mode", false).build();
        fAperture = HstCosiConstrainedSelection.<String>builder(pExposure, "Aperture", false).build();
        fSpectralElement = HstCosiConstrainedSelection.<String>builder(pExposure, "Spectral Element", false).build();
        fPolarizer = HstCosiConstrainedSelection.<String>builder(pExposure, "Polarizer", false).build();
        fCrossedFilter = HstCosiConstrainedSelection.<String>builder(pExposure, "Crossed Filter", false).build();
        fWavelength = new ConstrainedString(pExposure, "Wavelength");
        fWavelengthNumber = new ConstrainedString(pExposure, "Wavelength Number");
        fOptionalParameters = new InstrumentParameters(pExposure);
        // Config offers every config name the constraint manager knows. The other selections get
        // their values from the config through the constraint below.
        fConfig.setLegalValues(HstConstraintManager.getInstance().getConfigNames());
        // The exposure form locks Config and Mode while optional parameters are set; removing them unlocks.
        fOptionalParameters.addPropertyChangeListener(AbstractTinaField.VALUE, pEvent -> {
            // A read-only exposure keeps Config and Mode locked even after its optional parameters
            // are removed.
            if (!fOptionalParameters.isSpecified() && pExposure.isEditable()) {
                pExposure.setConfigModeEditable(true);
            }
        });
        // Mode, Aperture and the spectral elements offer the values of the chosen config.
        Propagator.addConstraint(new Constraint(pExposure, "Instrument legal values") {
            public void run() {
                Instrument.Config config = HstConstraintManager.getInstance().getConfig(fConfig.get());
                // The constraint is re-run with the Config value, so a config change resets the
                // choices of all five fields together.
                HstCosiConstrainedSelection[] fields = { fMode, fAperture, fSpectralElement, fPolarizer, fCrossedFilter };
                for (HstCosiConstrainedSelection field : fields) {
                    // Polarizer and Crossed Filter are second spectral elements.
                    String data = field == fMode || field == fAperture ? field.getName() : fSpectralElement.getName();
                    // An unset Config, or one the constraint manager does not know, gives null
                    // legal values to all five fields.
                    field.setLegalValues(config == null ? null : config.getLegalValues(data));
                }
            }
        });
    }

    /**
     * Checks what the legal values of the fields do not: an error on Optional Parameters while one
     * of them is not allowed with the config; it is cleared once they all are.
     */
    void runOcm() {
        Instrument.Config config = HstConstraintManager.getInstance().getConfig(fConfig.get());
        String illegal = null;
        List<InstrumentParameter> parameters = fOptionalParameters.get();
        // With no known config nothing is checked, so illegal stays null and the error is cleared
        // rather than raised against an unknown config.
        for (InstrumentParameter parameter : config == null ? new ArrayList<InstrumentParameter>() : parameters) {
            // Only the first parameter the config does not allow is named in the error.
            if (illegal == null && !config.getLegalValues(fOptionalParameters.getName()).contains(parameter.getName())) {
                illegal = parameter.getName();
            }
        }
        // The last argument decides whether the error is present. The message is built even when
        // it is not, and then contains "null".
        DiagnosticManager.ensureDiagnostic(fOptionalParameters, "OCM", this, Severity.ERROR,
                illegal + " is not an optional parameter of " + fConfig.get() + ".", null, illegal != null);
    }

    TinaField[] getFields() {
        return new TinaField[] { fConfig, fMode, fAperture, fSpectralElement, fPolarizer, fCrossedFilter, fWavelength, fWavelengthNumber,
                fOptionalParameters };
    }

    public String getConfig() {
        return fConfig.get();
    }

    public String getMode() {
        return fMode.get();
    }

    /** The instrument: the configuration up to its first "/" ("WFC3" for "WFC3/UVIS"); null when unset. */
    public String getInstrument() {
        // A config with no "/" is returned whole, so "ACS" gives "ACS".
        return fConfig.get() == null ? null : fConfig.get().split("/")[0];
    }

    public ExposureSpecification getExposureSpec() {
        return fExposure;
    }

    public InstrumentParameters getOptionalParameters() {
        return fOptionalParameters;
    }
}
