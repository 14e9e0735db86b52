package edu.belsavel.apt.controller;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import edu.belsavel.apt.view.AptMainWindow;
import edu.belsavel.hst.apt.io.HstChangeChecker;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.tina.controller.TinaContext;
import edu.belsavel.tina.form.actions.ChangeContextAction;
import edu.belsavel.tina.form.actions.TinaActionPerformer;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.tina.model.TinaExportActionImproved;
import edu.belsavel.tina.tools.DiagnosticSummary;
import edu.belsavel.util.ExitStatus;
import edu.belsavel.util.FilePath;
import edu.belsavel.util.differences.DifferenceManager;
import edu.belsavel.util.view.TinaOptionPane;
import gov.nasa.gsfc.util.MessageLogger;

/**
 * The program's start and controller: it reads the command line, keeps the settings that the model
 * reads, and opens the main window.
 */
public class AptController implements TinaActionPerformer {

    private static final String VERSION = "26.1";

    /**
     * Created at class load, so getController never returns null, even in batch runs where no
     * window opens.
     */
    private static AptController sController = new AptController();

    /** The settings given on the command line, by option name. */
    private static final Map<String, String> sSettings = new HashMap<String, String>();

    /** Options that take a value; every other option is a switch. */
    private static final String[] VALUE_OPTIONS = {"export", "changecheck", "output", "visits", "BelsaVelEditNumber", "libraryversion", "checkindate"};

    private final TinaContext fContext = new TinaContext();
    /** The tools (such as an orbit planner) that the model may call on; by default the Errors and Warnings summary. */
    private final List<Object> fTools = new ArrayList<Object>(java.util.Arrays.asList(new DiagnosticSummary()));
    private AptMainWindow fWindow;

    /**
     * Starts the program: reads the options, then opens the main window on the proposal file named
     * on the command line, or on a new proposal.
     */
    public static void main(String[] args) {
        List<String> files;
        try {
            // Must come first: the batch modes and the model read the settings this fills.
            files = parseCommandLine(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: java -jar proposal-tool.jar [-P name=value] [-export FILE,...] [-changecheck PREVIOUS.xml] [-output DIR] [-visits A,B] [-BelsaVelEditNumber N]"
                    + " [-belsavel] [-nosubexposures] [-dbupdate] [-hstdbtest] [-status] [-libraryversion V] [-checkindate D] [proposal.xml]");
            // Exit code 2 marks a usage error, the same as in the batch modes.
            System.exit(2);
            return;
        }
        // When both are given, -export wins over -changecheck, since System.exit does not return.
        if (sSettings.containsKey("export")) {
            System.exit(export(files));
        }
        if (sSettings.containsKey("changecheck")) {
            System.exit(changeCheck(files));
        }
        // Only the first remaining argument is opened. Any others are ignored.
        final File file = files.isEmpty() ? null : new File(files.get(0));
        // Checked before invokeLater, so a headless run exits with 1 instead of failing on the
        // event thread.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("No display: the main window cannot open.");
            System.exit(1);
        }
        // Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sController.openWindow(file);
            }
        });
    }

    /**
     * Reads the options into the settings ("-P name=value" sets a system property) and returns the
     * other arguments.
     */
    public static List<String> parseCommandLine(String[] args) {
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-P")) {
                if (i + 1 >= args.length || args[i + 1].indexOf('=') < 0) {
                    throw new IllegalArgumentException("-P needs name=value");
                }
                String setting = args[++i];
                // Splits at the first '=', so "-P a=b=c" sets a to "b=c".
                System.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            } else if (arg.startsWith("-") && arg.length() > 1) {
                String name = arg.substring(1);
                if (java.util.Arrays.asList(VALUE_OPTIONS).contains(name)) {
                    if (i + 1 >= args.length) {
                        throw new IllegalArgumentException(arg + " needs a value");
                    }
                    // The next argument is taken as the value even when it starts with '-'.
                    String value = args[++i];
                    // A repeated -export accumulates: "-export a.txt -export b.txt" gives
                    // "a.txt,b.txt". Any other repeated option keeps its last value.
                    setSetting(name, name.equals("export") && sSettings.containsKey(name) ? sSettings.get(name) + "," + value : value);
                } else {
                    // Unknown switches are stored as well and are not reported.
                    setSetting(name, "true");
                }
            } else {
                rest.add(arg);
            }
        }
        return rest;
    }

    /**
     * The batch export (-export): loads the proposal file, writes each named file (into -output when
     * given, made when missing) with the first export action that accepts its name, and returns the
     * exit code: 0 when every file was written. Dialogs go to the log.
     */
    public static int export(List<String> files) {
        // Set before loading, so any dialog raised from here on goes to the log instead of waiting
        // for a user.
        TinaOptionPane.setBatchMode(true);
        if (files.size() != 1) {
            System.err.println("-export needs one proposal file");
            return 2;
        }
        HSTProposalSpecification proposal;
        try {
            proposal = HSTProposalSpecification.load(new File(files.get(0)));
        } catch (IOException e) {
            MessageLogger.getInstance().writeError(AptController.class, e.getMessage());
            return 1;
        }
        File folder = FilePath.getOutputDirectory();
        // A null folder while -output is set means that folder could not be used. With no -output,
        // new File(null, name) resolves the name against the working directory.
        if (folder == null && getOutputDirectory() != null) {
            MessageLogger.getInstance().writeError(AptController.class, "Cannot write into " + FilePath.getFailedOutputDirectory());
            return 1;
        }
        int code = 0;
        for (String name : sSettings.get("export").split(",")) {
            File file = new File(folder, name);
            TinaExportAction exporter = null;
            for (TinaExportAction action : proposal.getExportActions()) {
                // The first accepting action wins. Later matches are ignored.
                if (exporter == null && action.canExport(name)) {
                    exporter = action;
                }
            }
            if (exporter == null) {
                MessageLogger.getInstance().writeError(AptController.class, "No export writes " + name);
                code = 1;
            } else if (exporter.export(file) == null) {
                // A null result counts as a failure, and the remaining files are still written.
                code = 1;
            } else {
                MessageLogger.getInstance().writeInfo(AptController.class, "Wrote " + file);
            }
        }
        // 1 if any file failed. One bad name does not stop the others.
        return code;
    }

    /**
     * The batch change check (-changecheck PREVIOUS.xml): compares the proposal file with its previous
     * revision and writes the change report NAME-changes.txt (into -output when given), with -dbupdate
     * updating the database too. Returns the exit code: 0, 1 when a file or the visit statuses could
     * not be read, 100 when the database update failed.
     */
    public static int changeCheck(List<String> files) {
        TinaOptionPane.setBatchMode(true);
        // && binds tighter than ||, so the revision check applies only with -dbupdate. Without
        // -libraryversion the version falls back to VERSION, "26.1", which is not all digits, so
        // -dbupdate then requires that option.
        if (files.size() != 1 || isDBUpdate() && !getProposalLibraryVersion().matches("\\d+")) {
            System.err.println("-changecheck needs one proposal file; -dbupdate needs -libraryversion N (a revision number)");
            return 2;
        }
        File file = new File(files.get(0));
        // Starts the exit status at 0. The work below may raise it, and the value read at the end
        // becomes the exit code.
        ExitStatus.put(0);
        try {
            DifferenceManager.diffDocuments(HSTProposalSpecification.load(file), HSTProposalSpecification.load(new File(sSettings.get("changecheck"))));
            // "prop.xml" gives "prop-changes.txt". Only a lower-case trailing ".xml" is removed,
            // so "PROP.XML" gives "PROP.XML-changes.txt".
            HstChangeChecker.reportChangeMessages(new File(FilePath.getOutputDirectory(), file.getName().replaceFirst("\\.xml$", "") + "-changes.txt"));
        } catch (IOException | IllegalStateException e) {
            MessageLogger.getInstance().writeError(AptController.class, e.getMessage());
            return 1;
        }
        return ExitStatus.get();
    }

    /** Opens the main window on the file, or on a new proposal. */
    public void openWindow(File file) {
        HSTProposalSpecification document = new HSTProposalSpecification();
        fWindow = new AptMainWindow(document);
        CreationAction.setActionPerformer(this);
        // With no file, the window shows the new, empty proposal.
        if (file != null) {
            fWindow.open(file);
        }
        fWindow.setVisible(true);
    }

    public AptMainWindow getWindow() {
        return fWindow;
    }

    /** The registered tool of that name (its toString()), or null. */
    public Object getToolByName(String name) {
        for (Object tool : fTools) {
            // Matches toString exactly. When names repeat, the first registered tool wins.
            if (name.equals(tool.toString())) {
                return tool;
            }
        }
        return null;
    }

    /** The registered tools of that type. */
    public <T> List<T> getToolsOfType(Class<T> type) {
        List<T> tools = new ArrayList<T>();
        for (Object tool : fTools) {
            if (type.isInstance(tool)) {
                tools.add(type.cast(tool));
            }
        }
        return tools;
    }

    public TinaContext getContext() {
        return fContext;
    }

    public void performAction(ChangeContextAction action) {
        // Ignored before the window opens and in batch runs.
        if (fWindow != null) {
            fWindow.performAction(action);
        }
    }

    /** Shows the text in the window's status bar; null clears it. */
    public void setStatusText(String text) {
        if (fWindow != null) {
            fWindow.setStatusText(text);
        } else if (text != null) {
            MessageLogger.getInstance().writeDebug(this, text);
        }
    }

    /** The output folder of batch work (-output), or null. */
    public static String getOutputDirectory() {
        return sSettings.get("output");
    }

    public static AptController getController() {
        return sController;
    }

    /** The header of exported files: the program version and the date, as comment lines. */
    public TinaExportActionImproved.HeaderProvider getHeaderProvider() {
        return new TinaExportActionImproved.HeaderProvider() {
            public String getHeader(String commentPrefix) {
                // trim removes the final newline and any space at the ends, so the header ends
                // right after the date.
                return getStandardHeaderString(commentPrefix).trim();
            }
        };
    }

    /** The header of exported reports: version and date lines, each starting with the prefix (none when null). */
    public static String getStandardHeaderString(String linePrefix) {
        // With prefix "#", each line starts with "# ". With null, the lines have no prefix.
        String prefix = linePrefix == null ? "" : linePrefix + " ";
        // Date.toString formats the date in the default time zone.
        return prefix + getApplicationVersionString() + "\n" + prefix + "Written " + new java.util.Date() + "\n";
    }

    public static String getApplicationVersionString() {
        return "Proposal Tool " + VERSION;
    }

    public static String getApplicationShortVersionString() {
        return VERSION;
    }

    public String getApplicationShortVersion() {
        return getApplicationShortVersionString();
    }

    public static boolean isBelsavelMode() {
        return sSettings.containsKey("belsavel");
    }

    public static boolean isNoSubExposures() {
        return sSettings.containsKey("nosubexposures");
    }

    public static boolean isDBUpdate() {
        return sSettings.containsKey("dbupdate");
    }

    public static boolean isHstDbTestMode() {
        return sSettings.containsKey("hstdbtest");
    }

    public static boolean isStatusEnabled() {
        return sSettings.containsKey("status");
    }

    /** The -visits list, a new copy on each call; null when not given. */
    public static String[] getVisitsToProcess() {
        String visits = sSettings.get("visits");
        // split drops trailing empty strings: "A,B," gives [A, B], but "A,,B" keeps an empty
        // middle entry.
        return visits == null ? null : visits.split(",");
    }

    /** The -BelsaVelEditNumber option, or null. */
    public static String getBelsaVelEditNumber() {
        return sSettings.get("BelsaVelEditNumber");
    }

    public static String getProposalLibraryVersion() {
        // Falls back to the program version when -libraryversion is absent.
        return sSettings.containsKey("libraryversion") ? sSettings.get("libraryversion") : VERSION;
    }

    public static String getProposalCheckinDate() {
        return sSettings.get("checkindate");
    }

    /** Sets one setting; null removes it. Used by the command line. */
    public static void setSetting(String name, String value) {
        if (value == null) {
            sSettings.remove(name);
        } else {
            sSettings.put(name, value);
        }
    }
}
