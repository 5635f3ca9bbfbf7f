package org.evsatix.core.logging;

/** One log message with its level (e.g. INFO) and the name of the logger that wrote it. */
public record LogEvent(String level, String loggerName, String message) {
}
