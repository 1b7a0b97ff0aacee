// Stand-in for the Flutter embedding's BinaryMessenger, which no registry serves. It carries no
// messages and has no codec: channels register their handler under their name, and the engine's
// side reaches that handler through getMessageHandler.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
