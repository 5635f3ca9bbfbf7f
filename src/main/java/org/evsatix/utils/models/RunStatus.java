package org.evsatix.utils.models;

/** State of one run or of a whole simulation group. */
public enum RunStatus {
    PENDING, RUNNING, FINISHED, ERROR, CANCELLED
}
