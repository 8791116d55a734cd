/*
 * Result of a task sync: whether it succeeded, plus a message that stays null when the
 * one-argument constructor is used. It has no setters.
 */
package unnamed;

public class TaskSyncedEvent {

    private String message;
    private boolean synced;

    public TaskSyncedEvent(boolean synced) {
        this.synced = synced;
    }

    public TaskSyncedEvent(boolean synced, String message) {
        this.synced = synced;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSynced() {
        return synced;
    }

}
