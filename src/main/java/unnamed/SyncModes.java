package unnamed;

public class SyncModes {


    public static enum Mode {
        ALL, INTENT, LIST
    }


}
