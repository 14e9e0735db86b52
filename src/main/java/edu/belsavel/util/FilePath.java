package edu.belsavel.util;

import edu.belsavel.apt.controller.AptController;

import java.io.File;

/**
 * Where batch work reads and writes files: the output folder of the -output option, and files
 * named in settings.
 */
public class FilePath {

    /** The file of that name, as given, or else in the output folder; null when neither exists. */
    public static File findFile(String name) {
        File file = new File(name);
        // Only a relative name that does not exist as given is tried in the output folder. Calling
        // getOutputDirectory may create that folder.
        if (!file.exists() && !file.isAbsolute() && getOutputDirectory() != null) {
            file = new File(getOutputDirectory(), name);
        }
        return file.exists() ? file : null;
    }

    /** The -output folder, made when missing; null when none was given or it cannot be written. */
    public static File getOutputDirectory() {
        String name = AptController.getOutputDirectory();
        if (name == null) {
            return null;
        }
        File folder = new File(name);
        // mkdirs also creates missing parent folders. A path that exists as a plain file gives
        // null.
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite() ? folder : null;
    }

    /** The -output value as given (for messages when {@link #getOutputDirectory} refuses it). */
    public static String getFailedOutputDirectory() {
        return AptController.getOutputDirectory();
    }
}
