package edu.belsavel.hst.apt.view;

/**
 * The form of the element this builder is registered for: one row for each of its current
 * properties, which change with the proposal's phase and category.
 */
public class HstProposalInformationFormBuilder<T> extends HstFormBuilder<T> {
}
