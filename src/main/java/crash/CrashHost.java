package crash;

import android.os.Handler;

/** Holds the handler on which crash-time actions are posted. */
public class CrashHost {
    public final Handler handler;

    public CrashHost(Handler handler) {
        this.handler = handler;
    }
}
