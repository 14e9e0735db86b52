package edu.belsavel.apt.model;

/**
 * Anything an exposure can point at: a numbered target of the proposal or a predefined one.
 */
public interface Target {

    String getName();
}
