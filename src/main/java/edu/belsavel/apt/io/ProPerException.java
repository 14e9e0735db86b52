package edu.belsavel.apt.io;

/**
 * The ProPer service could not be reached or refused a proposal.
 */
public class ProPerException extends Exception {

    public ProPerException(String message) {
        // A checked exception, so callers must handle a failed hand-off. It carries only a
        // message, with no cause.
        super(message);
    }
}
