/*
 * Sends a proposal's XML to the ProPer service in one HTTP POST, at the address in the system
 * property apt.proper.url. Any I/O failure or non-2xx answer is reported as a ProPerException that
 * names the proposal's Phase II id.
 */
package edu.belsavel.apt.io;

import edu.belsavel.hst.apt.model.HSTProposalSpecification;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Hands proposals to the ProPer service: an HTTP POST of the proposal's XML to the address in the
 * setting apt.proper.url. Without that setting the hand-off is off.
 */
public class ProPerClient {

    public static boolean isEnabled() {
        return System.getProperty("apt.proper.url") != null;
    }

    public static void sendProposal(HSTProposalSpecification proposal) throws ProPerException {
        String address = System.getProperty("apt.proper.url");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and reading each give up after 30 seconds, turning a silent server into
            // an IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                // The request body is the proposal's element, pretty-printed as a whole XML
                // document.
                new XMLOutputter(Format.getPrettyFormat()).output(new Document(proposal.getDomElement()), out);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps the status class: 201 gives 2 and passes, 302 gives 3 and 404
            // gives 4, and both are refused.
            if (status / 100 != 2) {
                throw new ProPerException("ProPer refused proposal " + proposal.getPhase2ID() + ": HTTP " + status);
            }
        } catch (IOException e) {
            // The exception carries only the message text.
            throw new ProPerException("Cannot send proposal " + proposal.getPhase2ID() + " to " + address + ": " + e.getMessage());
        }
    }
}
