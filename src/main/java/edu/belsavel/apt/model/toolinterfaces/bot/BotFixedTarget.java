package edu.belsavel.apt.model.toolinterfaces.bot;

/**
 * A fixed target as the BOT tool sees it.
 */
public interface BotFixedTarget {
}
