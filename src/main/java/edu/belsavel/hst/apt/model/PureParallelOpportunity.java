package edu.belsavel.hst.apt.model;

/**
 * A pure-parallel opportunity: a prime observation whose time a pure-parallel proposal may share.
 */
public class PureParallelOpportunity {
}
