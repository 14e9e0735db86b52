package edu.belsavel.hst.apt.view;

import edu.belsavel.tina.form.TinaFormBuilder;

/**
 * The base of the proposal's form builders.
 */
public class HstFormBuilder<T> extends TinaFormBuilder<T> {
}
