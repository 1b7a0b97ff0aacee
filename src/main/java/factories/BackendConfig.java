package factories;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

/** What BackendCache hands each backend it creates: the context and the wall and monotonic clocks. */
public final class BackendConfig {
    public final Context context;
    public final Clock options;
    public final Clock fallbackOptions;

    public BackendConfig(Context context, Clock options, Clock fallbackOptions) {
        this.context = context;
        this.options = options;
        this.fallbackOptions = fallbackOptions;
    }
}
