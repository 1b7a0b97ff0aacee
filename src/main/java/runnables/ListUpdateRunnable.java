package runnables;

import java.util.List;

import network.ConnectivityStreamHandler;

/** Sends a list of connection types to the stream handler's sink. */
public final class ListUpdateRunnable implements Runnable {
    public final int kind;
    public final ConnectivityStreamHandler handler;
    public final List<String> list;

    public ListUpdateRunnable(int kind, ConnectivityStreamHandler handler, List<String> list) {
        this.kind = kind;
        this.handler = handler;
        this.list = list;
    }

    @Override
    public void run() {
        handler.eventSink.success(list);
    }
}
