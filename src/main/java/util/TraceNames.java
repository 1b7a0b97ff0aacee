package util;

/** Section names handed to android.os.Trace. */
public final class TraceNames {
    private TraceNames() {}

    /** The name as the section is called: the platform takes it as it is. */
    public static String format(String name) {
        return name;
    }
}
