/* Stand-in for the Flutter engine's Dart executor: it supplies the binary messenger. */
package unnamed;

public final class DartExecutorHandle {
    public final MessengerHandle messenger = new MessengerHandle();
}
