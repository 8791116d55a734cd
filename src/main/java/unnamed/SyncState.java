/*
 * Holds one process-wide, lazily created syncing flag that the contact sync reads and sets to skip
 * starting a run while another is marked active.
 */
package unnamed;

public class SyncState {

        private final String logTag = getClass().getSimpleName();
        private static SyncState instance = null;
        private boolean syncing = false;

        private SyncState() {
        }

        public static synchronized SyncState getInstance() {
            if (instance == null) {
                instance = new SyncState();
            }
            return instance;
        }

        public boolean isSyncing () {
            return syncing;
        }

        public void setSyncing (boolean b) {
            syncing = b;
        }

    }
