/*
 * Stand-in for the Flutter engine's binary messenger. A caller plays the Dart side: send hands a
 * method call to the handler registered under a channel name and returns the reply (unreplied when
 * no handler is there); toDart keeps what the app invokes toward Dart.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MessengerHandle {

    final Map<String, ChannelHandle.CallHandler> handlers = new HashMap<>();

    public final List<ChannelCall> toDart = new ArrayList<>();

    public ChannelResult send(String channel, String method, Map<String, Object> arguments) {
        ChannelResult result = new ChannelResult();
        ChannelHandle.CallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new ChannelCall(method, arguments), result);
        }
        return result;
    }
}
