package factories;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

/** What BackendCache hands each backend it creates: the context and the wall and monotonic clocks. */
public final class BackendConfig {
    public final Context context;
    public final Clock wallClock;
    public final Clock monotonicClock;

    public BackendConfig(Context context, Clock wallClock, Clock monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
