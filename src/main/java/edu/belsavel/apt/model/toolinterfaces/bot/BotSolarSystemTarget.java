package edu.belsavel.apt.model.toolinterfaces.bot;

/**
 * A solar system target as the brightness-check tool sees it.
 */
public interface BotSolarSystemTarget {
}
