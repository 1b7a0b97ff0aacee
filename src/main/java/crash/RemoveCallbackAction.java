/*
 * A Kotlin function object that ignores its argument, removes this runnable's pending posts from
 * the host's handler, and returns Unit.
 */
package crash;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RemoveCallbackAction implements Function1<Object, Object> {
    public final Runnable action;
    public final CrashHost host;

    public RemoveCallbackAction(CrashHost host, Runnable action) {
        this.host = host;
        this.action = action;
    }

    @Override
    public final Object invoke(Object obj) {
        this.host.handler.removeCallbacks(this.action);
        return Unit.INSTANCE;
    }
}
