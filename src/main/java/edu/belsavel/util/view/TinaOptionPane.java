/*
 * Routes every dialog request through isBatchMode first. With a display and batch mode off, the
 * call goes straight to JOptionPane; otherwise log() writes the title and message at a level
 * chosen from the message type. The shorter showMessageDialog overloads fill in defaults and end
 * in the five-argument form, and the extra-button form falls back to that form whenever no buttons
 * can be shown.
 */
package edu.belsavel.util.view;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import gov.nasa.gsfc.util.MessageLogger;

/**
 * Modal message and option dialogs. Without a display, or in batch mode, a message goes to the log
 * instead and an option dialog answers with its initial option.
 */
public class TinaOptionPane {

    /**
     * Static and shared by every caller; it is off by default, so dialogs appear whenever a
     * display exists.
     */
    private static boolean sBatchMode = false;

    public static void setBatchMode(boolean batch) {
        sBatchMode = batch;
    }

    public static boolean isBatchMode() {
        // The headless check keeps Swing dialogs from opening where there is no display, even when
        // batch mode was never set; JOptionPane would throw HeadlessException there.
        return sBatchMode || GraphicsEnvironment.isHeadless();
    }

    public static void showMessageDialog(Component parent, Object message) {
        showMessageDialog(parent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        showMessageDialog(parent, message, title, messageType, null);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType, Icon icon) {
        if (isBatchMode()) {
            log(title, message, messageType);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, messageType, icon);
    }

    /**
     * A message with extra buttons; key names the dialog (for instance to remember a choice).
     */
    public static void showMessageDialog(Component parent, Object message, String title, int messageType, String key, Action[] extraButtons) {
        // Batch mode, or null or empty extraButtons, falls back to a plain message dialog, so in
        // these cases no action runs.
        if (isBatchMode() || extraButtons == null || extraButtons.length == 0) {
            showMessageDialog(parent, message, title, messageType);
            return;
        }
        // Button names come first and OK last: with two actions the options are [name0, name1,
        // "OK"], and OK, at index 2, is the default.
        Object[] options = new Object[extraButtons.length + 1];
        for (int i = 0; i < extraButtons.length; i++) {
            options[i] = extraButtons[i].getValue(Action.NAME);
        }
        options[extraButtons.length] = "OK";
        int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, options[extraButtons.length]);
        // OK returns extraButtons.length and closing the dialog returns -1, so only the action
        // buttons run anything; key becomes the event's action command.
        if (choice >= 0 && choice < extraButtons.length) {
            extraButtons[choice].actionPerformed(new java.awt.event.ActionEvent(TinaOptionPane.class, 0, key));
        }
    }

    public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initial) {
        if (isBatchMode()) {
            log(title, message, messageType);
            // Answers with the index of the first option equal to initial, so options {"Yes",
            // "No"} with initial "No" give 1; null options, null initial or no match give 0.
            if (options != null && initial != null) {
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(initial)) {
                        return i;
                    }
                }
            }
            return 0;
        }
        return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initial);
    }

    private static void log(String title, Object message, int messageType) {
        // A JLabel is logged by its text rather than its toString, and a null title drops the
        // prefix.
        String text = (title == null ? "" : title + ": ") + (message instanceof javax.swing.JLabel ? ((javax.swing.JLabel) message).getText() : message);
        if (messageType == JOptionPane.ERROR_MESSAGE) {
            MessageLogger.getInstance().writeError(TinaOptionPane.class, text);
        } else if (messageType == JOptionPane.WARNING_MESSAGE) {
            MessageLogger.getInstance().writeWarning(TinaOptionPane.class, text);
        } else {
            MessageLogger.getInstance().writeInfo(TinaOptionPane.class, text);
        }
    }
}
