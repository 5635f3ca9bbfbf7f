package org.evsatix.core.logging;

import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide, thread-safe fan-out of log events to the subscribers. */
public final class LogBroadcaster {
    private static final CopyOnWriteArrayList<LogSubscriber> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    private LogBroadcaster() {}

    public static void subscribe(LogSubscriber subscriber) {
        SUBSCRIBERS.addIfAbsent(subscriber);
    }

    public static void unsubscribe(LogSubscriber subscriber) {
        SUBSCRIBERS.remove(subscriber);
    }

    /** Hands the event to every current subscriber. */
    public static void publish(LogEvent event) {
        for (LogSubscriber subscriber : SUBSCRIBERS) {
            subscriber.onLogEvent(event);
        }
    }
}
