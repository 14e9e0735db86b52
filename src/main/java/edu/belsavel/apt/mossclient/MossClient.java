package edu.belsavel.apt.mossclient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import edu.belsavel.tina.TinaConstants;
import edu.belsavel.apt.model.solarsystem.ObservingWindowSpec;
import gov.nasa.gsfc.moss.MossService;
import gov.nasa.gsfc.util.MessageLogger;

/**
 * Client of the moving object support system (MOSS), which computes a moving target's ephemeris and
 * windows. It writes the target's request as "prefix.moss" into the product directory and hands it
 * to the service, which puts the products beside it.
 */
public class MossClient {

    private String fError;

    /** Writes the target's request and has the service make the products; false if that failed. */
    public boolean getMossProducts(File directory, String filePrefix, MossTarget target) {
        try {
            // Each call writes "prefix.moss" anew, replacing any earlier request with that name.
            File request = new File(directory, filePrefix + ".moss");
            Writer out = new FileWriter(request);
            // The writer is closed in finally, so a failed write still releases the file. The
            // IOException then skips the service.
            try {
                out.write(getRequest(target));
            } finally {
                out.close();
            }
            // The service runs only after the file is closed and complete.
            MossService.process(request);
            return true;
        } catch (IOException e) {
            // The message is kept for getError and is not cleared by a later success.
            fError = e.getMessage();
            MessageLogger.getInstance().writeError(this, "Could not get the MOSS products: " + fError);
            return false;
        }
    }

    /** Why the last request failed. */
    public String getError() {
        return fError;
    }

    /** The request: one "KEY: value" line for each input, and one WINDOW line for each window. */
    public String getRequest(MossTarget target) {
        // For example, the request holds "TARGET: IO", then one line per key, then one "WINDOW:
        // SEP OF IO JUPITER FROM EARTH GT 10.0D" line per window.
        StringBuilder b = new StringBuilder();
        line(b, "TARGET", target.getName());
        line(b, "LEVEL_1", target.getLevel1());
        line(b, "LEVEL_2", target.getLevel2());
        line(b, "LEVEL_3", target.getLevel3());
        line(b, "EPHEM_CENTER", target.getEphemCenter());
        line(b, "START", format(target.getMossPlanningBeginDate()));
        line(b, "END", format(target.getMossPlanningEndDate()));
        line(b, "STEP", target.getDefaultStepInterval());
        line(b, "SHOW_WINDOWS", target.getMossShowWindowsFlag());
        // A target with no windows gets no WINDOW lines.
        for (ObservingWindowSpec window : target.getObservingWindowsList()) {
            line(b, "WINDOW", window.getText());
        }
        return b.toString();
    }

    private static void line(StringBuilder b, String key, Object value) {
        // A null value gives an empty value, so every key line is always written, for example
        // "LEVEL_3: ".
        b.append(key).append(": ").append(value == null ? "" : value).append('\n');
    }

    private static String format(Date date) {
        if (date == null) {
            return null;
        }
        // The shared DateFormat is not thread-safe, so formatting holds its lock, as parsing in
        // MovingTargetSpecification does.
        synchronized (TinaConstants.sDateFormatFull) {
            return TinaConstants.sDateFormatFull.format(date);
        }
    }
}
