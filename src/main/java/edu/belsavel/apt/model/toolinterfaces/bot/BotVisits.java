package edu.belsavel.apt.model.toolinterfaces.bot;

/**
 * What the tools see of a proposal's visits folder.
 */
public interface BotVisits {
}
