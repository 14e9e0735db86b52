package edu.belsavel.hst.apt.model;

/**
 * A QELOGSHEET requirement of an exposure (implementation only): a log sheet parameter and its
 * value, written like a QESIPARM.
 */
public class Qelogsheet extends Qesiparm {

    /**
     * Read and written exactly as a QESIPARM, "PARAM=VALUE".
     */
    public Qelogsheet(String text) {
        super(text);
    }
}
