package edu.belsavel.apt.model.toolinterfaces.bot;

/**
 * The targets of a proposal as the BOT tool sees them.
 */
public interface BotTargets {
}
