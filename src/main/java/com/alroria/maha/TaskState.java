package com.alroria.maha;

/**
 * Progress of a PlaylistStore or PlaylistBuilder job. CANCELLING marks a cancel that arrived while
 * the job was running and that the job has not reached yet.
 */
public enum TaskState {
    PENDING, RUNNING, CANCELLING, CANCELLED, FINISHED, FAILED
}
