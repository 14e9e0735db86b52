package edu.belsavel.util.moss;

/**
 * A position of a solar-system target from an updated ephemeris.
 */
public class MossPosition {
}
