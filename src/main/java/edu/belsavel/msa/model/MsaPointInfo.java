package edu.belsavel.msa.model;

/**
 * A point of a micro-shutter plan, as exchanged with the Aladin viewer.
 */
public class MsaPointInfo {
}
