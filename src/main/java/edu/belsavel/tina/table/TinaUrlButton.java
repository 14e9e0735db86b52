package edu.belsavel.tina.table;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JButton;

import edu.belsavel.CoSI.Calculator;
import gov.nasa.gsfc.util.MessageLogger;

/**
 * A button that opens the URL its calculator gives (at the time of the click) in the desktop's
 * web browser.
 */
public class TinaUrlButton extends JButton {

    private static final long serialVersionUID = 1L;

    /**
     * The URL is computed at click time, so it reflects the data as it is then, not when the
     * button was built.
     */
    public TinaUrlButton(final Calculator<String> pUrl) {
        super("View");
        addActionListener(pEvent -> {
            String url = pUrl.calculate();
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                // Catches every failure: a null URL (NullPointerException from URI), a malformed
                // one, a desktop without browse support, or an I/O error. The failure is only
                // logged.
                MessageLogger.getInstance().writeError(TinaUrlButton.this, "Cannot open " + url + " in a browser: " + e);
            }
        });
    }
}
