// Stand-in for Flutter's engine (not served): a plain in-process messenger that keeps each
// channel's handler by name, so a host driver can call into the plugin as the Dart side would.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The MethodCallHandler or StreamHandler set on a channel, or null. */
    public Object getHandler(String channel) {
        return handlers.get(channel);
    }
}
