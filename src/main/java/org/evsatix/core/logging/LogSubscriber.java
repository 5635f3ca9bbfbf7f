package org.evsatix.core.logging;

/** Receives every event published through {@link LogBroadcaster}, on the publishing thread. */
public interface LogSubscriber {
    void onLogEvent(LogEvent event);
}
