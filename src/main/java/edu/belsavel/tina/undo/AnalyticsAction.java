package edu.belsavel.tina.undo;

import javax.swing.AbstractButton;

import edu.belsavel.apt.tracking.AnalyticsTracker;

/**
 * Ties buttons to the analytics tracker.
 */
public class AnalyticsAction {

    /** Tracks each click of the button, under its text, in that category. */
    public static void addListner(final AbstractButton pButton, final AnalyticsTracker.Category pCategory) {
        // The text is read on each click, so a renamed button is tracked under its new text. Each
        // call adds another listener, so calling twice tracks every click twice.
        pButton.addActionListener(pEvent -> AnalyticsTracker.trackEvent(pCategory, pButton.getText()));
    }
}
