/* Stand-in for Flutter's method channel: a name on a messenger, with a handler for calls from Dart. */
package unnamed;

public final class ChannelHandle {

    /** What a channel hands each call from Dart to. */
    public interface CallHandler {
        void onMethodCall(ChannelCall call, ChannelResult result);
    }

    private final MessengerHandle messenger;
    private final String name;

    public ChannelHandle(MessengerHandle messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.toDart.add(new ChannelCall(method, arguments));
    }
}
