/*
 * Work states stored by name through WorkSpecDao, so the names must stay stable.
 */
package unnamed;

/**
 * The states a piece of work passes through.
 */
public enum WorkState {
    ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED
}
