package edu.belsavel.hst.apt.view;

/**
 * The form of a solar-system target: one row for each of its current columns, as for a fixed target.
 */
public class HstSolarSystemTargetFormBuilder<T> extends HstFixedTargetFormBuilder<T> {
}
