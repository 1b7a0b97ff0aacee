package crash;

import lang.NoResult;

import tasks.CallbackRunnable;

import listeners.PayloadListener;

public final class RemoveCallbackAction implements PayloadListener {
    public final CallbackRunnable action;
    public final CrashHost host;

    public RemoveCallbackAction(CrashHost hostObject, CallbackRunnable itemGroup) {
        super();
        this.host = hostObject;
        this.action = itemGroup;
    }

    /**
     * Cancels the pending action on the host's handler. The payload is ignored, and removing an
     * action that is not queued has no effect.
     */
    @Override
    public final Object invoke(Object obj) {
        this.host.handler.removeCallbacks(this.action);
        return NoResult.INSTANCE;
    }
}
